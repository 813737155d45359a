/*
 * Defines numeric ids for device configuration entries, decides which ids a device supports, and
 * builds the text request that reads one entry. Support is checked in two steps. First, the block
 * number caps the highest id through getMaxConfigId. Then, for the three serial-mode ids, the
 * firmware version string must also pass comparisons made by ConfiguratorFragment.compareVersions.
 * The request is CP1251 text holding a string argument and the id, ended by a zero byte.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;

import ru.synotor.mobile.device.configurator.ConfiguratorFragment;
import ru.synotor.mobile.utils.Utils;

public class CommandGetConfig extends CommandBase {
    /**
     * The ids run without gaps from 0 to 71. getMaxConfigId depends on this order, since an id
     * counts as supported when it is at or below the block's maximum.
     */
    public static final int CONFIG_METADATA_VERSION_ID = 0;
    public static final int CONFIG_REF_TYPE_ID = 1;
    public static final int CONFIG_BOOTLOADER_BUILD_ID = 2;
    public static final int CONFIG_WRITE_SPI_MEM_PERIOD_ID = 3;
    public static final int CONFIG_COM_PERIOD_ID = 4;
    public static final int CONFIG_CAN_PERIOD_ID = 5;
    public static final int CONFIG_CAN_SPEED_ID = 6;
    public static final int CONFIG_PROGRAM_DATE_ID = 7;
    public static final int CONFIG_MODIF_DATE_ID = 8;
    public static final int CONFIG_DEV_PSW_ID = 9;
    public static final int CONFIG_VERSION_ID = 10;
    public static final int CONFIG_BT_NAME_ID = 11;
    public static final int CONFIG_BT_PSW_ID = 12;
    public static final int CONFIG_SIMULATOR_FLAG_ID = 13;
    public static final int CONFIG_LIC_TYPE_ID = 14;
    public static final int CONFIG_VRN_ID = 15;
    public static final int CONFIG_CALIB_ADC1_ID = 16;
    public static final int CONFIG_CALIB_ADC2_ID = 17;
    public static final int CONFIG_CALIB_ADC3_ID = 18;
    public static final int CONFIG_CALIB_ADC4_ID = 19;
    public static final int CONFIG_CALIB_ADC5_ID = 20;
    public static final int CONFIG_CALIB_ADC6_ID = 21;
    public static final int CONFIG_SENSOR1_NAME_ID = 22;
    public static final int CONFIG_SENSOR2_NAME_ID = 23;
    public static final int CONFIG_SENSOR3_NAME_ID = 24;
    public static final int CONFIG_SENSOR4_NAME_ID = 25;
    public static final int CONFIG_SENSOR5_NAME_ID = 26;
    public static final int CONFIG_SENSOR6_NAME_ID = 27;
    public static final int CONFIG_SENSOR_HUMIDITY_NAME_ID = 28;
    public static final int CONFIG_CHECK_DATE_ID = 29;
    public static final int CONFIG_MANUFACTURER_DATE_ID = 30;
    public static final int CONFIG_VRN_DATE_ID = 31;
    public static final int CONFIG_REFTYPE_DATE_ID = 32;
    public static final int CONFIG_SENSORS_INFO_ID = 33;

    public static final int CONFIG_WIRE_LEN_ADC1_ID = 34;
    public static final int CONFIG_WIRE_LEN_ADC2_ID = 35;
    public static final int CONFIG_WIRE_LEN_ADC3_ID = 36;
    public static final int CONFIG_WIRE_LEN_ADC4_ID = 37;
    public static final int CONFIG_WIRE_LEN_ADC5_ID = 38;
    public static final int CONFIG_WIRE_LEN_ADC6_ID = 39;

    public static final int CONFIG_WIRE_S_ADC1_ID = 40;
    public static final int CONFIG_WIRE_S_ADC2_ID = 41;
    public static final int CONFIG_WIRE_S_ADC3_ID = 42;
    public static final int CONFIG_WIRE_S_ADC4_ID = 43;
    public static final int CONFIG_WIRE_S_ADC5_ID = 44;
    public static final int CONFIG_WIRE_S_ADC6_ID = 45;

    public static final int CONFIG_WIRE_RES_ADC1_ID = 46;
    public static final int CONFIG_WIRE_RES_ADC2_ID = 47;
    public static final int CONFIG_WIRE_RES_ADC3_ID = 48;
    public static final int CONFIG_WIRE_RES_ADC4_ID = 49;
    public static final int CONFIG_WIRE_RES_ADC5_ID = 50;
    public static final int CONFIG_WIRE_RES_ADC6_ID = 51;

    //Данные о бирке
    public static final int CONFIG_TICKET_ID_ID = 52;
    public static final int CONFIG_TICKET_DATE_ID = 53;
    //Настройки дополнительных каналов
    public static final int CONFIG_IN1_MODE_ID = 54;
    public static final int CONFIG_IN2_MODE_ID = 55;
    public static final int CONFIG_MOBILESETTINGS_ID = 56;
    public static final int CONFIG_ALARM_PHONE_ID = 57;
    public static final int CONFIG_ALARM_EMAIL_ID = 58;
    public static final int CONFIG_MODBUS_ID_ID = 59;
    public static final int CONFIG_OWNER_NAME_ID = 60;
    public static final int CONFIG_ALLOW_MANAGE_ID = 61;

    public static final int CONFIG_DATA_FW_LEN = 62;
    public static final int CONFIG_DATA_FW_ADDR = 63;

    //Флаг обновления
    public static final int CONFIG_UPGRADE_FLAG = 64;

    public static final int CONFIG_RS232_1_MODE_ID = 65;
    public static final int CONFIG_RS232_2_MODE_ID = 66;
    public static final int CONFIG_RS485_MODE_ID = 67;
    public static final int CONFIG_CAN_MODE = 68;

    public static final int CONFIG_ADC_SYNC_ID = 69;
    //ID записей журнала событий
    public static final int CONFIG_LOG_IDS_ID = 70;
    //Скорость работы шины RS485
    public static final int CONFIG_RS485_SPEED_ID = 71;

    /**
     * True when iConfig does not exceed the block's maximum id; for example block 2 allows up to
     * 53, so id 54 gives false.
     */
    public static boolean isConfigSupported(int iBlock, int iConfig){
        return getMaxConfigId(iBlock) >= iConfig;
    }

    /**
     * Applies the block check first, then version gates for the RS232 and RS485 mode ids; any
     * other id passes once the block check does.
     */
    public static boolean isConfigSupported(int iBlock, int iConfig, String strVersion){
        if(!isConfigSupported(iBlock, iConfig))
            return false;

        // The second RS232 mode is allowed when compareVersions reports the version equal to
        // 5.0.22 or 5.0.039, or at least 5.0.52.
        if(iConfig == CONFIG_RS232_2_MODE_ID){
            String[] cOldVersion = "5.0.22".split("\\.");
            String[] cOldVersion2 = "5.0.039".split("\\.");
            // strVersion must be non-null and dot-separated; it is split into parts the same way
            // as the reference versions.
            String[] cVersion = strVersion.split("\\.");

            String[] cVersionSupport = "5.0.52".split("\\.");

            return ((ConfiguratorFragment.compareVersions(cVersion, cOldVersion) == 0) ||
                    (ConfiguratorFragment.compareVersions(cVersion, cOldVersion2) == 0) ||
                    ConfiguratorFragment.compareVersions(cVersion, cVersionSupport) >= 0);
        }
        else if(iConfig == CONFIG_RS232_1_MODE_ID){
            String[] cVersion = strVersion.split("\\.");
            String[] cVersionSupport = "5.0.53".split("\\.");
            return ConfiguratorFragment.compareVersions(cVersion, cVersionSupport) >= 0;
        }
        else if(iConfig == CONFIG_RS485_MODE_ID){
            String[] cVersion = strVersion.split("\\.");
            String[] cVersionSupport = "5.1.31".split("\\.");
            return ConfiguratorFragment.compareVersions(cVersion, cVersionSupport) >= 0;
        }
        else
            return true;
    }

    /**
     * Maps a block number to the highest config id it holds. Blocks 4 and 5 share one limit, as do
     * 6 and 7. Any unlisted block, including 0 or negatives, falls back to 14.
     */
    public static int getMaxConfigId(int iBlock){
        switch(iBlock){
            case 1: return CONFIG_CALIB_ADC6_ID;
            case 2: return CONFIG_TICKET_DATE_ID;
            case 3: return CONFIG_IN2_MODE_ID;
            case 4: return CONFIG_MODBUS_ID_ID;
            case 5: return CONFIG_MODBUS_ID_ID;
            case 6: return CONFIG_ALLOW_MANAGE_ID;
            case 7: return CONFIG_ALLOW_MANAGE_ID;
            case 8: return CONFIG_DATA_FW_ADDR;
            case 9: return CONFIG_CAN_MODE;
            case 10: return CONFIG_ADC_SYNC_ID;
            case 11: return CONFIG_LOG_IDS_ID;
            // Block 12 is the highest listed and reaches the last defined id, 71.
            case 12: return CONFIG_RS485_SPEED_ID;

            default:
                return CONFIG_LIC_TYPE_ID;
        }
    }

    public CommandGetConfig(){
        // CommandGetConfigBinary sends the same request, but this class reads the reply as result,
        // divider and zero-terminated raw text rather than a length-prefixed block.
        super(CommandProcessor.COMMAND_GET_CONFIG, new States[] {
                States.READ_RESULT,
                States.READ_DIVIDER,
                States.READ_RAWZEROEND,
        });
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        // Takes a string, then an id that must be a boxed Integer; the id is written in decimal
        // after a newline.
        if(values.length != 2)
            throw new Exception("Wrong param count!");

        // With arguments "abc" and 15 the bytes are $RL_GET_CONFIG, newline, abc, newline, 15,
        // then 0.
        String strRequest = "$RL_GET_CONFIG\n"
                + (String)values[0] + "\n"
                + String.valueOf(((Integer)values[1]).intValue());

        return Utils.concat(
                strRequest.getBytes(Charset.forName("CP1251")),
                new byte[] { 0 });
    }
}
