/*
 * Builds the LOG request from three string arguments, each on its own line after the command name,
 * in CP1251 with a closing zero byte; the reply is result, divider, length, then raw text up to a
 * zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandLog extends CommandBase {
    public CommandLog(){
        super(CommandProcessor.COMMAND_LOG, new States[] {
                States.READ_RESULT,
                States.READ_DIVIDER,
                States.READ_LEN_WITH_DIVIDER,
                States.READ_RAWZEROEND,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        if(values.length != 3)
            throw new Exception("Wrong param count!");

        String strRequest = "$RL_LOG\n"
                + (String)values[0] + "\n"
                + (String)values[1] + "\n"
                + (String)values[2];

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
