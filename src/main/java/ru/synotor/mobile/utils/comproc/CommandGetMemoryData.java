/*
 * Requests a block of device memory by sending password, offset and size as decimal text lines in
 * CP1251 with a closing zero byte; the reply carries result, divider, length, the raw bytes and a
 * zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandGetMemoryData extends CommandBase {
    public CommandGetMemoryData(){
        super(CommandProcessor.COMMAND_GET_MEMORY_DATA, new States[] {
                States.READ_RESULT,
                States.READ_DIVIDER,
                States.READ_LEN_WITH_DIVIDER,
                States.READ_RAW_DATA,
                States.READ_ZERO,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        if(values.length != 3)
            throw new Exception("Wrong param count!");

        String strPassword = (String)values[0];
        // Offset and size must be boxed Longs, and Integer arguments fail the cast; for example 0
        // and 4096 become the lines "0" and "4096".
        long lOffset = (long)values[1];
        long lRequestSize = (long)values[2];

        String strRequest = "$RL_GET_MEMORY_DATA\n"
                + strPassword + "\n"
                + String.valueOf(lOffset) + "\n"
                + String.valueOf(lRequestSize);

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
