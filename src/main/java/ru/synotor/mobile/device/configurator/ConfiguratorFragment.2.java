/*
 * Holds the state and reply handling for a device configuration screen: per-channel inputs,
 * spinners, thresholds and coefficients, flags that record which values changed, and fields for a
 * firmware upload. Static helpers take the fragment as an argument and either read a field, assign
 * one and return the assigned value, or forward to an instance method. Device replies arrive
 * through OnCommandComplete and are handled by command code on the activity's UI thread. Value
 * replies are decoded and applied, and write acknowledgements trigger the next write, so writes go
 * out one after another. Code 228 repeats chunk uploads until the firmware size is reached.
 */
package ru.synotor.mobile.device.configurator;

import android.text.InputFilter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.nio.charset.Charset;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * Gets command results and send progress as a CommandProcessor.OnCommandCompleteListener, and
 * selection events as an AdapterView.OnItemSelectedListener. All of its fields are public, so
 * other code can touch them directly as well as through the static helpers below.
 */
public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener,
        AdapterView.OnItemSelectedListener {
    public EditText channel2Input;
    public EditText channel3Input;
    public Spinner channel1Spinner;
    public EditText channel1ThresholdInput;
    public Spinner channel2Spinner;
    public EditText channel2ThresholdInput;
    public Spinner channel3Spinner;
    public EditText channel3ThresholdInput;
    public EditText channel1CoefficientInput;
    public EditText channel2CoefficientInput;
    public EditText channel3CoefficientInput;
    public TextView infoText;
    public LinearLayout configLayout;
    public InputFilter inputFilter;
    public LinearLayout bottomLayout;
    public String deviceName;
    public String responseText;
    public CheckBox alarmCheck;
    public CheckBox cfgCheck2;
    public CheckBox cfgCheck3;
    public CheckBox cfgCheck4;
    public CheckBox cfgCheck5;
    public CheckBox cfgCheck6;
    public CheckBox autoStartCheck;
    public CheckBox enableFlagCheck;
    public Button actionButton;
    public Button resetButton;
    public Button applyButton;
    public TextView versionText;
    public LinearLayout containerLayout;
    public EditText channel1Input;
    /**
     * The numeric settings and counters start at 0, and the text fields start as empty strings, so
     * they are never null before the first assignment.
     */
    public int reftypeId = 0;
    public int intervalValue = 0;
    public int digitalBindingValue = 0;
    public int baudRate = 0;
    public int errorCode = 0;
    public String channel1Text = "";
    public String channel2Text = "";
    public String channel3Text = "";
    public int modbusAddress = 0;
    public int dataFormat = 0;
    public int chunkIndex = 0;
    public String fileName = "";
    public String message = "";
    public String channelValue1 = "";
    public String channelValue2 = "";
    public String aliasText = "";
    public String channelValue4 = "";
    public boolean aliasChanged = false;
    public boolean isBusy = false;
    public boolean enableFlag = false;
    /**
     * Each channel's threshold starts at 12.0 and its coefficient at 0.34. These values stay in
     * place until something assigns a new value, for example the static setters below.
     */
    public double channel1Threshold = 12.0;
    public double channel2Threshold = 12.0;
    public double channel3Threshold = 12.0;
    public double channel1Coefficient = 0.34;
    public double channel2Coefficient = 0.34;
    public double channel3Coefficient = 0.34;
    public boolean baudRateChanged = false;
    public boolean needsReset = false;
    public boolean channel1Changed = false;
    public boolean channel2Changed = false;
    public boolean channel3Changed = false;
    public boolean autoRetry = false;
    public boolean configLoaded = false;
    public boolean verifying = false;
    public boolean logVisible = false;
    public boolean sensorModeChanged = false;
    public boolean paused = false;
    public boolean locked = false;
    public boolean skipErase = false;
    public boolean readOnly = false;
    /**
     * Each threshold and coefficient has its own changed flag per channel. The flags start false
     * and are read and set through the isChannelN…Changed and setChannelN…Changed helpers.
     */
    public boolean channel1ThresholdChanged = false;
    public boolean channel2ThresholdChanged = false;
    public boolean channel3ThresholdChanged = false;
    public boolean flashing = false;
    public boolean channel1CoefficientChanged = false;
    public boolean channel2CoefficientChanged = false;
    public boolean channel3CoefficientChanged = false;
    public int attempts = 0;
    public int baudRateEvents = 0;
    public int nextStep = 0;
    public int elapsed = 0;
    public int sensor5Stored = 0;
    public int offset = 0;
    public String currentVersion = "";
    /**
     * The size that firmware chunk uploads run up to. The code-228 branch compares the upload
     * offset against it, and OnSndProgress forwards progress only while it is still 0.
     */
    public int firmwareSize = 0;

    /**
     * The getters return the field as stored, with no copy or check. A fragment whose views were
     * never assigned returns null here.
     */
    public static EditText getChannel1CoefficientInput(ConfiguratorFragment fragment) {
        return fragment.channel1CoefficientInput;
    }

    /**
     * The same entry point OnCommandComplete uses for every reply that carries a value. The code
     * tells the callee which setting the CP1251-decoded text belongs to.
     */
    public static void callApplyConfigValue(ConfiguratorFragment fragment, int code, String text) {
        fragment.applyConfigValue(code, text);
    }

    public static String getChannelValue4(ConfiguratorFragment fragment) {
        return fragment.channelValue4;
    }

    public static boolean isChannel1CoefficientChanged(ConfiguratorFragment fragment) {
        return fragment.channel1CoefficientChanged;
    }

    /**
     * Runs after each acknowledged write in OnCommandComplete, which is what moves a
     * multi-parameter write on to its next step.
     */
    public static void callSendNextParam(ConfiguratorFragment fragment) {
        fragment.sendNextParam();
    }

    /**
     * Like every set helper here, it returns the value just assigned, so a caller can use the
     * assignment as an expression, as with Java's own a = b.
     */
    public static String setChannelValue4(ConfiguratorFragment fragment, String value) {
        fragment.channelValue4 = value;
        return value;
    }

    public static boolean setChannel1CoefficientChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.channel1CoefficientChanged = value;
        return value;
    }

    /**
     * Reached when a code-8 command completes with $RL_OK.
     */
    public static void callShowRebootAndFinish(ConfiguratorFragment fragment) {
        fragment.showRebootAndFinish();
    }

    public static EditText getChannel1ThresholdInput(ConfiguratorFragment fragment) {
        return fragment.channel1ThresholdInput;
    }

    public static double getChannel1Coefficient(ConfiguratorFragment fragment) {
        return fragment.channel1Coefficient;
    }

    /**
     * Called from the code-228 branch while at least one more 200-byte step fits below
     * firmwareSize.
     */
    public static void callUploadNextChunk(ConfiguratorFragment fragment) {
        fragment.uploadNextChunk();
    }

    public static boolean isChannel1ThresholdChanged(ConfiguratorFragment fragment) {
        return fragment.channel1ThresholdChanged;
    }

    public static double setChannel1Coefficient(ConfiguratorFragment fragment, double value) {
        fragment.channel1Coefficient = value;
        return value;
    }

    public static String getDeviceName(ConfiguratorFragment fragment) {
        return fragment.deviceName;
    }

    public static boolean setChannel1ThresholdChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.channel1ThresholdChanged = value;
        return value;
    }

    public static EditText getChannel2CoefficientInput(ConfiguratorFragment fragment) {
        return fragment.channel2CoefficientInput;
    }

    public static boolean isChannel1Changed(ConfiguratorFragment fragment) {
        return fragment.channel1Changed;
    }

    public static double getChannel1Threshold(ConfiguratorFragment fragment) {
        return fragment.channel1Threshold;
    }

    public static boolean isChannel2CoefficientChanged(ConfiguratorFragment fragment) {
        return fragment.channel2CoefficientChanged;
    }

    public static boolean setChannel1Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.channel1Changed = value;
        return value;
    }

    public static double setChannel1Threshold(ConfiguratorFragment fragment, double value) {
        fragment.channel1Threshold = value;
        return value;
    }

    public static boolean setChannel2CoefficientChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.channel2CoefficientChanged = value;
        return value;
    }

    public static EditText getChannel1Input(ConfiguratorFragment fragment) {
        return fragment.channel1Input;
    }

    public static EditText getChannel2ThresholdInput(ConfiguratorFragment fragment) {
        return fragment.channel2ThresholdInput;
    }

    public static double getChannel2Coefficient(ConfiguratorFragment fragment) {
        return fragment.channel2Coefficient;
    }

    public static String getChannel1Text(ConfiguratorFragment fragment) {
        return fragment.channel1Text;
    }

    public static boolean isChannel2ThresholdChanged(ConfiguratorFragment fragment) {
        return fragment.channel2ThresholdChanged;
    }

    public static double setChannel2Coefficient(ConfiguratorFragment fragment, double value) {
        fragment.channel2Coefficient = value;
        return value;
    }

    public static String setChannel1Text(ConfiguratorFragment fragment, String value) {
        fragment.channel1Text = value;
        return value;
    }

    public static boolean setChannel2ThresholdChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.channel2ThresholdChanged = value;
        return value;
    }

    public static EditText getChannel3CoefficientInput(ConfiguratorFragment fragment) {
        return fragment.channel3CoefficientInput;
    }

    public static void callSendPassword(ConfiguratorFragment fragment) {
        fragment.sendPassword();
    }

    public static LinearLayout getBottomLayout(ConfiguratorFragment fragment) {
        return fragment.bottomLayout;
    }

    public static boolean isChannel3CoefficientChanged(ConfiguratorFragment fragment) {
        return fragment.channel3CoefficientChanged;
    }

    public static void callUpdateFab(ConfiguratorFragment fragment) {
        fragment.updateFab();
    }

    public static double getChannel2Threshold(ConfiguratorFragment fragment) {
        return fragment.channel2Threshold;
    }

    public static boolean setChannel3CoefficientChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.channel3CoefficientChanged = value;
        return value;
    }

    public static boolean isChannel2Changed(ConfiguratorFragment fragment) {
        return fragment.channel2Changed;
    }

    public static double setChannel2Threshold(ConfiguratorFragment fragment, double value) {
        fragment.channel2Threshold = value;
        return value;
    }

    /**
     * Read by the code-228 branch of OnCommandComplete to decide whether another chunk follows or
     * the upload ends.
     */
    public static int getFirmwareSize(ConfiguratorFragment fragment) {
        return fragment.firmwareSize;
    }

    public static boolean setChannel2Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.channel2Changed = value;
        return value;
    }

    public static EditText getChannel3ThresholdInput(ConfiguratorFragment fragment) {
        return fragment.channel3ThresholdInput;
    }

    public static double getChannel3Coefficient(ConfiguratorFragment fragment) {
        return fragment.channel3Coefficient;
    }

    public static EditText getChannel2Input(ConfiguratorFragment fragment) {
        return fragment.channel2Input;
    }

    public static boolean isChannel3ThresholdChanged(ConfiguratorFragment fragment) {
        return fragment.channel3ThresholdChanged;
    }

    public static double setChannel3Coefficient(ConfiguratorFragment fragment, double value) {
        fragment.channel3Coefficient = value;
        return value;
    }

    public static String getChannel2Text(ConfiguratorFragment fragment) {
        return fragment.channel2Text;
    }

    public static boolean setChannel3ThresholdChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.channel3ThresholdChanged = value;
        return value;
    }

    public static Spinner getChannel1Spinner(ConfiguratorFragment fragment) {
        return fragment.channel1Spinner;
    }

    public static String setChannel2Text(ConfiguratorFragment fragment, String value) {
        fragment.channel2Text = value;
        return value;
    }

    public static double getChannel3Threshold(ConfiguratorFragment fragment) {
        return fragment.channel3Threshold;
    }

    public static Spinner getChannel2Spinner(ConfiguratorFragment fragment) {
        return fragment.channel2Spinner;
    }

    public static boolean isChannel3Changed(ConfiguratorFragment fragment) {
        return fragment.channel3Changed;
    }

    public static double setChannel3Threshold(ConfiguratorFragment fragment, double value) {
        fragment.channel3Threshold = value;
        return value;
    }

    public static Spinner getChannel3Spinner(ConfiguratorFragment fragment) {
        return fragment.channel3Spinner;
    }

    /**
     * Called when a command finishes. The first int i and the second int code can differ. The
     * exception path runs first, then the status string picks the branch. Only the "$RL_OK" branch
     * switches on code.
     */
    @Override
    public void OnCommandComplete(int i, final int code, String status, final byte[] data, CommandBase.States state, Exception e) {
        // Any exception ends handling here, so status and data are not looked at.
        if (e != null) {
            // An exception on code 9 whose message is exactly "Zero wrong" is not reported. It
            // takes the same updateSettings path as a successful code 9.
            if (code == 9 && "Zero wrong".equals(e.getMessage())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConfiguratorFragment.updateSettings(ConfiguratorFragment.this);
                    }
                });
                // The return keeps this case from falling through to showErrorMessage below.
                return;
            }
            showErrorMessage(e.getMessage());
            return;
        }

        // The exact status "$RL_OK" is required, and the dispatch is posted with runOnUiThread so
        // it runs on the activity's UI thread.
        if (status.equals("$RL_OK")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case 1:
                            // The reply to code 1 is decoded from CP1251 bytes into a Java string
                            // before it is passed on. Other charsets would garble Cyrillic text.
                            ConfiguratorFragment.handleInitialResponse(ConfiguratorFragment.this,
                                    new String(data, Charset.forName("CP1251")));
                            break;

                        // replies carrying a value to show
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 134:
                        case 136:
                        case 137:
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                        case 204:
                        case 205:
                        case 213:
                        case 216:
                        case 217:
                        case 220:
                        case 221:
                        case 222:
                        case 225:
                        case 227: {
                            // All these codes share one path: the payload is decoded as CP1251 and
                            // passed with its code, and applyConfigValue decides which setting it
                            // fills.
                            ConfiguratorFragment.callApplyConfigValue(ConfiguratorFragment.this, code,
                                    new String(data, Charset.forName("CP1251")));
                            break;
                        }

                        case 8:
                            // A successful code 8 goes to the reboot-and-finish helper, not to the
                            // next parameter.
                            ConfiguratorFragment.callShowRebootAndFinish(ConfiguratorFragment.this);
                            break;

                        case 9:
                            // A successful code 9 and the "Zero wrong" exception both lead here.
                            ConfiguratorFragment.updateSettings(ConfiguratorFragment.this);
                            break;

                        // acknowledged writes
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 121:
                        case 122:
                        case 123:
                        case 124:
                        case 125:
                        case 126:
                        case 127:
                        case 128:
                        case 129:
                        case 130:
                        case 131:
                        case 132:
                        case 133:
                        case 135:
                        case 138:
                        case 139:
                        case 206:
                        case 207:
                        case 208:
                        case 209:
                        case 210:
                        case 211:
                        case 214:
                        case 218:
                        case 219:
                        case 223:
                        case 224:
                        case 226: {
                            // A write is acknowledged with no payload. Sending the next parameter
                            // only after this acknowledgement keeps at most one write in flight.
                            // If an acknowledgement never arrives, the chain stops there.
                            ConfiguratorFragment.callSendNextParam(ConfiguratorFragment.this);
                            break;
                        }

                        case 228: {
                            // keep sending while firmware data remains beyond the next 200 bytes
                            if (ConfiguratorFragment.getUploadOffset(ConfiguratorFragment.this) + 200
                                    < ConfiguratorFragment.getFirmwareSize(ConfiguratorFragment.this)) {
                                ConfiguratorFragment.callUploadNextChunk(ConfiguratorFragment.this);
                                break;
                            }
                            ConfiguratorFragment.updateSettings(ConfiguratorFragment.this);
                            break;
                        }

                        // Any other code with an OK status only closes the progress dialog, and
                        // only if it is showing.
                        default:
                            if (ConfiguratorFragment.getProgressDialog(ConfiguratorFragment.this).isShowing())
                                ConfiguratorFragment.getProgressDialog(ConfiguratorFragment.this).dismiss();
                    }
                }
            });
        } else if (status.equals("$RL_PSW_WRONG")) {
            // A wrong-password status shows the password error. The next branch tests i, not code:
            // i equal to 10 with any status other than OK or wrong-password, or i equal to 22 with
            // $RL_DATA_OUT_OF_RANGE, reports that the firmware is too large for the free temporary
            // area. These messages are shown straight from the callback, without runOnUiThread.
            showErrorMessage("Неверный пароль!");
        } else if (i == 10 || (i == 22 && status.equals("$RL_DATA_OUT_OF_RANGE")))
            showErrorMessage("Размер прошивки слишком велик, нет свободной временной области!");
        else {
            // Every other status is reported as an unknown error, with the status text appended
            // when it is not null.
            if (status != null)
                showErrorMessage("Неизвестная ошибка! " + status.toString());
            else
                showErrorMessage("Неизвестная ошибка!");
        }
    }

    @Override
    public void OnSndProgress(int i, final int progress) {
        // Progress reaches the dialog only for i equal to 9, and only while firmwareSize is 0. Any
        // other i, or a nonzero size, is ignored.
        if (i == 9 && firmwareSize == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress value is captured as a final parameter so the posted Runnable
                    // can set it on the dialog from the UI thread.
                    ConfiguratorFragment.getProgressDialog(ConfiguratorFragment.this).setProgress(progress);
                }
            });
        }
    }
}
