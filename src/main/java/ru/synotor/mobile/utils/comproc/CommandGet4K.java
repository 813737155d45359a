/*
 * Builds the GET_4K request from one string argument as CP1251 text ending in a zero byte; the
 * reply is read as result, divider, length, a raw data block and a closing zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandGet4K extends CommandBase {
    public CommandGet4K(){
        super(CommandProcessor.COMMAND_GET_4K, new States[] {
                States.READ_RESULT,
                States.READ_DIVIDER,
                States.READ_LEN_WITH_DIVIDER,
                States.READ_RAW_DATA,
                States.READ_ZERO,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        // One argument only; any other count throws before encoding.
        if(values.length != 1)
            throw new Exception("Wrong param count!");

        String strRequest = "$RL_GET_4K\n"
                + (String)values[0];

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
