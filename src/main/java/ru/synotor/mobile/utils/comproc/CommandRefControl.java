/*
 * Builds the $RL_REF_CONTROL request: five arguments become newline-separated lines after the
 * command name, encoded as CP1251 and ended by one zero byte. The states handed to CommandBase
 * list READ_RESULT before READ_ZERO.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandRefControl extends CommandBase {
    public CommandRefControl() {
        super(CommandProcessor.COMMAND_REF_CONTROL, new States[]{States.READ_RESULT, States.READ_ZERO});
    }

    @Override
    public byte[] genRequest(Object... params) throws Exception {
        // $RL_REF_CONTROL
        // #версия
        // #код_пользователя
        // Ts
        // Y1
        // Y2;
        if (params.length != 5) {
            throw new Exception("Wrong param count!");
        }
        String board_version = (String) params[0];
        String user_code = (String) params[1];
        // Casting Object to double needs a boxed Double, so an Integer or Float here fails with
        // ClassCastException.
        double Ts = (double) params[2];
        double Y1 = (double) params[3];
        double Y2 = (double) params[4];

        // String.valueOf prints doubles Java-style: 20 gives "20.0" and 0.0001 gives "1.0E-4".
        String request_data = "$RL_REF_CONTROL" + "\n"
                + board_version + "\n"
                + user_code + "\n"
                + String.valueOf(Ts) + "\n"
                + String.valueOf(Y1) + "\n"
                + String.valueOf(Y2);

        return Utils.concat(request_data.getBytes(Charset.forName("CP1251")), new byte[]{0});
    }
}
