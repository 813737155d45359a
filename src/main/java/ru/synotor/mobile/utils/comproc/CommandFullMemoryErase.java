/*
 * Builds the full memory erase request from the command name, a newline and the single string
 * argument, as CP1251 text with a terminating zero byte; the reply is a result, then a zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandFullMemoryErase extends CommandBase {
    public CommandFullMemoryErase(){
        super(CommandProcessor.COMMAND_FULL_MEMORY_ERASE, new States[] {
                States.READ_RESULT,
                States.READ_ZERO,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        // Exactly one argument, cast to String.
        if(values.length != 1)
            throw new Exception("Wrong param count!");

        String strRequest = "$RL_FULL_MEMORY_ERASE\n"
                + (String)values[0];

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
