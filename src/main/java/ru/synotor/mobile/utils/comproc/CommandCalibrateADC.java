/*
 * Builds the ADC calibration request as CP1251 text, with each of three string arguments after a
 * newline and one zero byte at the end; the reply is read as a result, then a zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.utils.Utils;

public class CommandCalibrateADC extends CommandBase {
    public CommandCalibrateADC(){
        super(CommandProcessor.COMMAND_CALIBRATE_ADC, new States[] {
                States.READ_RESULT,
                States.READ_ZERO,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        // Any count other than three is rejected before casting.
        if(values.length != 3)
            throw new Exception("Wrong param count!");

        String strRequest = "$RL_CALIBRATE_ADC\n"
                + (String)values[0] + "\n"
                + (String)values[1] + "\n"
                + (String)values[2];

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
