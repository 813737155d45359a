/*
 * Builds a PUT_DATA request that uploads a whole stream. It sends a header with the name, the byte
 * count from available() and the current Unix seconds, then a zero byte, then the content with its
 * own closing zero. The stream is read once and closed here.
 */
package ru.synotor.mobile.utils.comproc;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

import ru.synotor.mobile.utils.Utils;

public class CommandPutData extends CommandBase
{
	public CommandPutData()
	{
		super(CommandProcessor.COMMAND_PUT_DATA, new States[]{States.READ_RESULT, States.READ_ZERO});
	}
	
	@Override
	public byte[] genRequest(Object... params) throws Exception
	{
		if (params.length != 2) //NAME, Content
			throw new Exception("Wrong param count!");
		
		String NAME = (String) params[0];
		InputStream content = (InputStream) params[1];
			
		//get data
		byte[] pred = ("$RL_PUT_DATA\n" + NAME + "\n" + String.valueOf(content.available()) + "\n" + String.valueOf(Utils.getUnixsecs(new Date()))).getBytes(Charset.forName("CP1251")); //\0 to end
		// The array is one byte longer than the content, so its last slot can be set to zero after
		// the single read.
		byte[] data = new byte[content.available() + 1];
		
		content.read(data);
		content.close();

		data[data.length - 1] = 0; //set zero end content!
		
		return Utils.concat(Utils.concat(pred, new byte[]{0x00}), data);
	}
}
