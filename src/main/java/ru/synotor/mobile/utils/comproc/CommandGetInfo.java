/*
 * Builds the GET_INFO request from a single string argument as CP1251 text plus a zero byte; the
 * reply is a result, a divider and raw text read up to a zero byte.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandGetInfo extends CommandBase {
    public CommandGetInfo(){
        super(CommandProcessor.COMMAND_GET_INFO, new States[] {
                States.READ_RESULT,
                States.READ_DIVIDER,
                States.READ_RAWZEROEND,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        if(values.length != 1)
            throw new Exception("Wrong param count!");

        String strRequest = "$RL_GET_INFO\n"
                + (String)values[0];

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
