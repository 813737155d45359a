/*
 * Builds the $RL_REBOOT request: the keyword, a line feed, the given ID string and a zero
 * terminator. It expects a status token followed by a zero byte.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

/**
 * Перезагрузка устройства
 */
public class CommandReboot extends CommandBase
{
	public CommandReboot()
	{
		super(CommandProcessor.COMMAND_REBOOT, new States[]{States.READ_RESULT, States.READ_ZERO});
	}
	
	@Override
	public byte[] genRequest(Object... params) throws Exception
	{
		if (params.length != 1) //ID
			throw new Exception("Wrong param count!");
		
		return Utils.concat(
					("$RL_REBOOT" + "\n" + 
					(String) params[0] 
					).getBytes(Charset.forName("CP1251")), 
				new byte[] {0});
	}
}
