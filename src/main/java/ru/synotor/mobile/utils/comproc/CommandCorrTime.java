/*
 * Builds a time-correction request in four parts: a CP1251 header with the password, ten random
 * non-zero bytes, the new time, and a closing zero byte. The time is four little-endian bytes,
 * XOR-masked with the leading bytes of the confirm key's MD5 text and written as uppercase hex.
 * The reply is a result, then a zero.
 */
package ru.synotor.mobile.utils.comproc;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import ru.synotor.mobile.utils.Utils;

public class CommandCorrTime extends CommandBase {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public CommandCorrTime(){
        super(CommandProcessor.COMMAND_CORR_TIME, new States[] {
                States.READ_RESULT,
                States.READ_ZERO,
        });
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example 0x3A gives "3A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the ASCII bytes of the lowercase hex MD5 digest, 32 bytes long, not the raw 16-byte
     * digest; if MD5 is unavailable it returns an empty array.
     */
    public static final byte[] md5(byte[] data) {
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(data);
            byte[] digest = md5Digest.digest();
            StringBuilder hex = new StringBuilder();
            for(final byte byteDt: digest){
                int bi = byteDt & 0xFF;
                String strHex = Integer.toHexString(bi);
                // Pads single-digit values, so 0x0A becomes "0a".
                while (strHex.length() < 2)
                    strHex = "0" + strHex;

                hex.append(strHex);
            }
            return hex.toString().toLowerCase().getBytes();
        }
        catch (NoSuchAlgorithmException e) { e.printStackTrace(); }

        return new byte[0];
    }

    @Override
    public byte[] genRequest(Object... values) throws Exception {
        if(values.length != 3)
            throw new Exception("Wrong param count!");

        String strPassword = (String)values[0];
        String strConfirmKey = (String)values[1];
        // values[2] must be a boxed Long; a boxed Integer fails this cast.
        long lNewTime = (long)values[2];

        byte[] bRequest = ("$RL_CORR_TIME\n" + strPassword + "\n").getBytes(Charset.forName("CP1251"));

        byte[] bRandomSeq = new byte[10];
        new SecureRandom().nextBytes(bRandomSeq);
        //Убираем нулевые байты, чтобы не было проблем с парсингом
        for(int i = 0; i < bRandomSeq.length; i++){
            if(bRandomSeq[i] == 0)
                bRandomSeq[i] = 1;
        }
        bRequest = Utils.concat(bRequest, bRandomSeq);

        byte[] bKey = md5(strConfirmKey.getBytes());
        byte[] bNewTime = new byte[4];
        // Low byte first: 0x01020304 gives 04 03 02 01.
        bNewTime[0] = (byte)(lNewTime & 0xFF);
        bNewTime[1] = (byte)((lNewTime >> 8) & 0xFF);
        bNewTime[2] = (byte)((lNewTime >> 16) & 0xFF);
        bNewTime[3] = (byte)((lNewTime >> 24) & 0xFF);
        // Only the first four key bytes mask the time, that is the first four hex characters of
        // the MD5 text.
        for(int i = 0; i < bNewTime.length; i++)
            bNewTime[i] ^= bKey[i];

        bRequest = Utils.concat(bRequest,
                bytesToHex(bNewTime).getBytes());

        bRequest = Utils.concat(bRequest,
                new byte[] { 0 });

        return bRequest;
    }
}
