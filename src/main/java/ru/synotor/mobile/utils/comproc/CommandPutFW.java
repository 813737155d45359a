/*
 * Builds one PUT_FW request carrying part of a firmware update. It sends header lines with name,
 * version, current Unix seconds, number and info, then a zero byte, then at most 200 content bytes
 * and a closing zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

import ru.synotor.mobile.utils.Utils;

/**
 * Отправка обновления программного обеспечения
 * (содержимое не более 200 байт за запрос)
 */
public class CommandPutFW extends CommandBase
{
	public CommandPutFW()
	{
		super(CommandProcessor.COMMAND_PUT_FW, new States[]{States.READ_RESULT, States.READ_ZERO});
	}

	@Override
	public byte[] genRequest(Object... params) throws Exception
	{
		// Params in order: String name, Integer version, Integer number, String info, InputStream
		// content.
		if (params.length != 5) //NAME, version, number, info, content
			throw new Exception("Wrong param count!");

		String NAME = (String) params[0];
		int version = (Integer) params[1];
		int number = (Integer) params[2];
		String info = (String) params[3];
		InputStream content = (InputStream) params[4];

		//get data
		byte[] header = ("$RL_PUT_FW\n" +
				NAME                + "\n" +
				String.valueOf(version) + "\n" +
				String.valueOf(Utils.getUnixsecs(new Date()))    + "\n" + //UnixTime
				String.valueOf(number)  + "\n" +
				info).getBytes(Charset.forName("CP1251")); //\0 to end

		// For example, with 500 bytes available only 200 are read. The stream is then closed after
		// this one read.
		int fwVerContentSize = content.available();
		if (fwVerContentSize > 200) fwVerContentSize = 200;

		byte[] data = new byte[fwVerContentSize + 1];

		content.read(data);
		content.close();

		data[data.length - 1] = 0; //set zero end content!

		return Utils.concat(Utils.concat(header, new byte[]{0x00}), data);
	}
}
