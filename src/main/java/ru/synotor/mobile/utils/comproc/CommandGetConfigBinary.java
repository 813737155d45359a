/*
 * Sends the same GET_CONFIG text request as CommandGetConfig, a string and an Integer id in CP1251
 * ended by a zero byte. It reads the reply as result, divider, length, raw data and zero, so the
 * value arrives as a length-prefixed binary block.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandGetConfigBinary extends CommandBase {
    public CommandGetConfigBinary(){
        super(CommandProcessor.COMMAND_GET_CONFIG_BINARY, new States[] {
                States.READ_RESULT,
                States.READ_DIVIDER,
                States.READ_LEN_WITH_DIVIDER,
                States.READ_RAW_DATA,
                States.READ_ZERO,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        if(values.length != 2)
            throw new Exception("Wrong param count!");

        String strRequest = "$RL_GET_CONFIG\n"
                + (String)values[0] + "\n"
                + String.valueOf(((Integer)values[1]).intValue());

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
