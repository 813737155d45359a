/*
 * Builds the text PUT_CONFIG request: the keyword, config name, numeric ID and content on separate
 * lines, encoded as CP1251 and ended with one zero byte. The reply is read as a status token
 * followed by a zero byte.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

/**
 * Комманда PUT_CONFIG
 */
public class CommandPutConfig extends CommandBase
{
	public CommandPutConfig()
	{
		super(CommandProcessor.COMMAND_PUT_CONFIG, new States[]{States.READ_RESULT, States.READ_ZERO});
	}

	@Override
	public byte[] genRequest(Object... params) throws Exception
	{
		// Needs a String name, an Integer ID and a String content; other types fail the casts with
		// ClassCastException.
		if (params.length != 3) //NAME_ID, ID, Content
			throw new Exception("Wrong param count!");
		
		return Utils.concat(("$RL_PUT_CONFIG" + "\n" +
					(String) params[0] + "\n" +
					Integer.toString((Integer) params[1]) + "\n" + 
					(String) params[2]
					).getBytes(Charset.forName("CP1251")),
					new byte[] {0}
					);
	}
}
