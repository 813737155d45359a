/*
 * Sends the same $RL_PUT_CONFIG header as the text version, but the content is a raw binary block
 * followed by a zero terminator. The reply is a status token, then a zero byte.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

/**
 * Отсылка конфигурационного файла (бинарная версия)
 */
public class CommandPutConfigBinary extends CommandBase
{
	public CommandPutConfigBinary()
	{
		super(CommandProcessor.COMMAND_PUT_CONFIG_BINARY, new States[]{States.READ_RESULT, States.READ_ZERO});
	}

	@Override
	public byte[] genRequest(Object... params) throws Exception
	{
		if (params.length != 3) //NAME_ID, ID, Content
			throw new Exception("Wrong param count!");
		
		String ConfigName = (String) params[0];
		String ConfigID = Integer.toString((Integer) params[1]);
		byte[] CONTENT = (byte[]) params[2];
		
		// The block length is fixed. For example, name "A" and ID 5 give a 19-byte header, so the
		// request is 19 + 64 + 1 = 84 bytes.
		if (CONTENT.length != 64) //always 64 byte
			throw new Exception("Binary param must be 64 bytes length!");
			
		return Utils.concat(
				Utils.concat(("$RL_PUT_CONFIG" + "\n" +
					ConfigName + "\n" +
					ConfigID + "\n" 
					).getBytes(Charset.forName("CP1251")),
					CONTENT),
				new byte[] {0});
	}
}
