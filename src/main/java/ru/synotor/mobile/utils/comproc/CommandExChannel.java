/*
 * Builds an exchange-channel request: a CP1251 text header with channel name, id, message type,
 * available stream length, index and length, then a zero byte, then the raw stream contents. The
 * reply runs result, divider, length, raw data, zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.io.InputStream;
import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandExChannel extends CommandBase {
    public CommandExChannel(){
        super(CommandProcessor.COMMAND_EX_CHANNEL, new States[] {
                States.READ_RESULT,
                States.READ_DIVIDER,
                States.READ_LEN_WITH_DIVIDER,
                States.READ_RAW_DATA,
                States.READ_ZERO,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        if(values.length != 6)
            throw new Exception("Wrong param count!");

        String strChannelName = (String)values[0];
        int iChannelId = (int)values[1];
        int iTypeMessageProto = (int)values[2];
        // values[3] must be an InputStream; values 1, 2, 4 and 5 must be boxed Integers.
        InputStream inData = (InputStream)values[3];
        int iIndex = (int)values[4];
        int iLength = (int)values[5];

        String strRequest = "$RL_EX_CHANNEL\n"
                + strChannelName + "\n"
                + String.valueOf(iChannelId) + "\n"
                + String.valueOf(iTypeMessageProto) + "\n"
                + String.valueOf(inData.available()) + "\n"
                + String.valueOf(iIndex) + "\n"
                + String.valueOf(iLength);

        byte[] bRequest = strRequest.getBytes(Charset.forName("CP1251"));

        bRequest = Utils.concat(
                bRequest,
                new byte[] { 0 });

        // The buffer is sized from available(), as the header's length field is; the stream is
        // closed here, so the caller cannot reuse it.
        byte[] bBuffer = new byte[inData.available()];
        inData.read(bBuffer);
        inData.close();

        bRequest = Utils.concat(
                bRequest, bBuffer);

        return bRequest;
    }
}
