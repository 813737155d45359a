/*
 * Sends the same $RL_REBOOT bytes as CommandReboot but declares no reply states. runCommand's
 * listener returns needAnswer() false for this ID, so no response is parsed.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

/**
 * Перезагрузка устройства по старому протоколу (без ответа)
 */
public class CommandRebootOld extends CommandBase
{
	public CommandRebootOld()
	{
		super(CommandProcessor.COMMAND_REBOOT_OLD, new States[]{});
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
