/*
 * Builds the $RL_SET_TIME request: a string and a long become two newline-separated lines after
 * the command name, CP1251-encoded and zero-terminated.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandSetTime extends CommandBase {
    public CommandSetTime() {
        super(CommandProcessor.COMMAND_SET_TIME, new States[]{States.READ_RESULT, States.READ_ZERO});
    }

    @Override
    public byte[] genRequest(Object... params) throws Exception {
        // $RL_SET_TIME
        // #код_прибора
        // #новое время в UnixTime формате;

        if (params.length != 2) {
            throw new Exception("Wrong param count!");
        }

        String address = (String) params[0];
        // Needs a boxed Long; an Integer argument fails the cast with ClassCastException.
        long new_time = (long) params[1];

        String request_data = "$RL_SET_TIME" + "\n"
                + address + "\n"
                + String.valueOf(new_time);

        return Utils.concat(request_data.getBytes(Charset.forName("CP1251")), new byte[]{0});
    }
}
