/*
 * Drives a paired Bluetooth printer by writing raw ESC-prefixed command bytes and encoded text to
 * one static socket shared by every instance. getBoundedPrinter picks a paired device that looks
 * like a printer and caches it in cur_printer; Connect must run before the printing methods, since
 * each writes straight to socket. Methods taking onlyCalcLen write nothing when it is true, and
 * those returning int still report the height they would add, so the same call sequence can be run
 * once to measure and once to print. charsetName is static too, so a code-page switch affects the
 * later text of every instance.
 */
package ru.synotor.mobile.utils.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.Set;

import ru.synotor.mobile.utils.Log;
import ru.synotor.mobile.utils.bluetooth.BluetoothConnector;

public class BtPrinter {
    /**
     * Cached result of getBoundedPrinter, replaced when the matching device has a different
     * address.
     */
    public static BtPrinter cur_printer;
    /**
     * One connection for all BtPrinter objects; Connect sets it and every write goes through it.
     */
    public static BluetoothConnector.BluetoothSocketWrapper socket;
    public static String logTag = "BtPrinter";
    /**
     * Height reported per printed line; the SelectLineSpacing methods keep it equal to the spacing
     * last selected.
     */
    public int lineSpacing = 24;
    /**
     * When true, print_image sends no line feed after each 24-row band.
     */
    public boolean innerPrinter = false;
    /**
     * Encoding for every text write; SelectCP866 and SelectCP1251 change it for all instances at
     * once.
     */
    public static String charsetName = "CP1251";
    public BluetoothDevice device = null;

    public BtPrinter(BluetoothDevice device)
    {
        this.device = device;
        // Exact, case-sensitive name match decides innerPrinter.
        innerPrinter = device.getName().equals("InnerPrinter");
    }

    /**
     * Uses the same name and device-class test as getBoundedPrinter and stops at the first paired
     * device that passes.
     */
    public static boolean hasPrinter(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices)
        {
            if (device.getName().contains("Printer") || device.getName().equals("JSPEED-BT") || device.getName().equals("") || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING){
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first paired device passing the test is considered. A cached printer with the same
     * address is reused as is; otherwise the old one is disconnected and replaced, and if that
     * disconnect throws, cur_printer is cleared and null comes back even though a device matched.
     * With no match, null is returned and cur_printer is left untouched.
     */
    public static BtPrinter getBoundedPrinter()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName().contains("Printer") || device.getName().equals("JSPEED-BT") || device.getName().equals("") || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                if (cur_printer == null) {
                    cur_printer = new BtPrinter(device);
                }
                else {
                    if (!cur_printer.getDevice().getAddress().equals(device.getAddress())){
                        try {
                            cur_printer.Disconnect();
                            cur_printer = null;
                            cur_printer = new BtPrinter(device);
                        }
                        catch (IOException e) {
                            cur_printer = null;
                        }
                    }
                }
                return cur_printer;
            }
        }

        return null;
    }

    /**
     * Closes the old output stream and waits one second before Connect, ignoring any error from
     * closing or waiting; a dry run does nothing.
     */
    public void ReConnect(boolean onlyCalcLen) throws IOException {
        if (onlyCalcLen) return;
        if (socket != null)
            try {
                socket.getOutputStream().close();
                Thread.sleep(1000);
            }
            catch (Exception e){

            }
        Connect();
    }

    /**
     * Closes the shared socket only while its underlying socket reports connected; the field
     * itself keeps the wrapper.
     */
    public void Disconnect() throws IOException {
        if (socket != null)
            if (socket.getUnderlyingSocket().isConnected())
                socket.close();
    }

    /**
     * An existing socket is kept if writing the init command to it succeeds, so that write doubles
     * as a liveness probe; any failure falls through to opening a fresh connection.
     */
    public void Connect() throws IOException {
        boolean normal = false;
        if (socket != null)
        {
            try {
                Init(false);
                normal = true;
            } catch (Exception e){

            }
        }
        if (!normal){
            // The new wrapper replaces the shared socket for every instance.
            BluetoothConnector bluetoothConnector = new BluetoothConnector(device, true, BluetoothAdapter.getDefaultAdapter(), null, null, new Handler(Looper.getMainLooper()));
            socket = bluetoothConnector.connect(true);
        }
    }

    /**
     * Text uses the current static charset and is always followed by a line feed, so the return is
     * lineSpacing in both modes.
     */
    public int PrintString(String text, boolean onlyCalcLen) throws IOException{
        if (!onlyCalcLen)
            socket.getOutputStream().write(text.getBytes(Charset.forName(charsetName)));
        return LineFeed(onlyCalcLen);
    }

    /**
     * Lays out one line of fixed-width columns: each text is cut to len[i] characters, optionally
     * underlined, then padded with spaces to len[i]. For example "ab" in width 5 gives "ab" plus
     * three spaces, "abcdef" in width 4 gives "abcd", and an empty text gives only spaces. len and
     * underline need at least text.length entries; padding is never underlined since underline is
     * switched off first.
     */
    public int PrintColumnsText(String[] text, int[] len, boolean[] underline, boolean onlyCalcLen) throws IOException {
        if (onlyCalcLen)
            return lineSpacing;
        for (int i=0; i<text.length; i++)
        {
            if (text[i].length() > 0)
            {
                if (underline[i]) UnderlineModeOn(onlyCalcLen);
                socket.getOutputStream().write(text[i].substring(0, len[i] > text[i].length()?text[i].length():len[i]).getBytes(Charset.forName(charsetName)));
                if (underline[i]) UnderlineModeOff(onlyCalcLen);
            }
            // Negative when the text was truncated, so no spaces follow.
            int pad = len[i] - text[i].length();
            for (int d = 0; d < pad; d++)
            {
                socket.getOutputStream().write(" ".getBytes(Charset.forName(charsetName)));
            }
        }
        return LineFeed(onlyCalcLen);
    }

    /**
     * The returned lineSpacing is the height this line adds, letting a caller total the output
     * height.
     */
    public int LineFeed(boolean onlyCalcLen) throws IOException {//Перевод строки
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x0A});
        return lineSpacing;
    }

    /**
     * Connect also sends this to test whether an existing socket still works.
     */
    public void Init(boolean onlyCalcLen) throws IOException {//Инициализация принтера
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x40});
    }

    /**
     * Has no dry-run flag and always writes, so it needs a connected socket even while measuring.
     */
    public void SelectCP866() throws IOException {
        charsetName = "CP866";
        socket.getOutputStream().write(new byte[]{0x1B, 0x74, 17});
    }

    /**
     * The charset changes even in a dry run; only the printer command is skipped.
     */
    public void SelectCP1251(boolean onlyCalcLen) throws IOException {
        charsetName = "CP1251";
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x74, 46});
    }

    /**
     * Width is sent as two bytes, low then high: 384 columns become 0x80, 0x01; bits above 16 are
     * dropped.
     */
    public void SelectBitImageMode(int mode, int len ) throws IOException {
        socket.getOutputStream().write(new byte[]{0x1B, 0x2A, (byte) mode, (byte) len, (byte) (len >> 8)});
    }

    /**
     * print_image uses this fixed-mode form and follows it with three data bytes per column.
     */
    public void SelectBitImageMode33(int len) throws IOException {
        socket.getOutputStream().write(new byte[]{0x1B, 0x2A, 33, (byte) len, (byte) (len >> 8)});
    }

    public void SelectBitImageMode0(int len) throws IOException {
        socket.getOutputStream().write(new byte[]{0x1B, 0x2A, 0, (byte) len, (byte) (len >> 8)});
    }

    public void SelectBitImageMode1(int len) throws IOException {
        socket.getOutputStream().write(new byte[]{0x1B, 0x2A, 1, (byte) len, (byte) (len >> 8)});
    }

    public void AlignLeft(boolean onlyCalcLen) throws IOException {// по левому краю
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x61, 0});
    }

    public void AlignCenter(boolean onlyCalcLen) throws IOException {// по центру
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x61, 1});
    }

    public void AlignRight() throws IOException {//по правому краю
        socket.getOutputStream().write(new byte[]{0x1B, 0x61, 2});
    }

    /**
     * lineSpacing is updated in both modes so dry-run heights use the new spacing.
     */
    public void SelectLineSpacing24(boolean onlyCalcLen) throws IOException {
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x33, 24});
        lineSpacing = 24;
    }

    public void SelectLineSpacing30(boolean onlyCalcLen) throws IOException {
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x33, 30});
        lineSpacing = 30;
    }

    public void SelectLineSpacing8(boolean onlyCalcLen) throws IOException {
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x33, 8});
        lineSpacing = 8;
    }

    public void UnderlineModeOff(boolean onlyCalcLen) throws IOException {//Отключить подчеркивание
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x2D, 0});
    }

    public void UnderlineModeOn(boolean onlyCalcLen) throws IOException {//Включить подчеркивание
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x2D, 1});
    }

    public void SelectFontA(boolean onlyCalcLen) throws IOException {
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x4D, 0});
    }

    public void SelectFontB(boolean onlyCalcLen) throws IOException {
        if (!onlyCalcLen)
            socket.getOutputStream().write(new byte[]{0x1B, 0x4D, 1});
    }

    public void SelectFontC() throws IOException {
        socket.getOutputStream().write(new byte[]{0x1B, 0x4D, 2});
    }

    /**
     * Bits are indexed row by row as y*mWidth+x and set for dark pixels. Pure red (255,0,0) weighs
     * in at 76, not below 0x37, so it stays 0, while grey (50,50,50) gives 50 and is set. Alpha is
     * ignored, so a transparent pixel with zero colour bytes counts as black. Any exception from
     * reading a pixel, such as coordinates past the bitmap, makes the whole result null.
     */
    public final BitSet bitmapToBitSet(Bitmap inputBitmap, int mWidth, int mHeight) {
        BitSet bits = new BitSet();

        int color;
        int index = 0;

        for( int y = 0; y < mHeight; y++ ){
            for( int x = 0; x < mWidth; x++ ){
                try {
                    color = inputBitmap.getPixel(x, y);
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);
                    // a fixed luminance threshold decides the bit:
                    // lighter colour means zero in the resulting bits

                    int intensity = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
                    if( intensity < 0x37 ){ // this is BLACK, bit == 1
                        bits.set(index);
                    } // else default bit == 0
                    index++;
                } catch (Exception e){
                    Log.e(logTag, e.toString());
                    return null;
                }
            }
        }
        return bits;
    }

    //convert Bitmap to BitSet
    public BitSet convertBitmap(Bitmap inputBitmap) {

        int mWidth = inputBitmap.getWidth();
        int mHeight = inputBitmap.getHeight();

        // Using the full bitmap size keeps bit indices equal to print_image's row*width+column
        // lookup.
        return bitmapToBitSet(inputBitmap, mWidth, mHeight);
    }

    public BluetoothDevice getDevice(){
        return this.device;
    }

    /**
     * Sends the image in bands 24 rows tall; inside a band each column becomes three bytes of
     * eight stacked pixels. A dry run returns the height without converting anything.
     */
    public int print_image(Bitmap bm, boolean onlyCalcLen) throws IOException {
        if (onlyCalcLen) return bm.getHeight();

        BitSet bs = convertBitmap(bm);

        int nLinesCount = bm.getHeight();
        int nWidth = bm.getWidth();

        SelectLineSpacing24(onlyCalcLen);

        // A last partial band is padded white: rows past the bottom map beyond the BitSet's length
        // and read false. A 50-row image gives bands starting at 0, 24 and 48.
        for (int i=0; i< nLinesCount; i+=24){
            SelectBitImageMode33(bm.getWidth());
            for (int j=0; j<nWidth; j++) {
                for (int byteRow=0; byteRow < 3; byteRow++){
                    byte dots = 0;
                    for (int k=1; k<9; k++) {
                        // Since i is a multiple of 24, i/8*8 equals i, so the row is i + 8*byteRow
                        // + k-1; i=24, byteRow=1, k=1 gives row 32.
                        int pixel = ((i/8 + byteRow)*8 + (k-1)) * bm.getWidth() + j;
                        boolean black = pixel < bs.length() ? bs.get(pixel) : false;
                        // Pixel k lands on bit 8-k, so the topmost pixel of the byte is its most
                        // significant bit.
                        dots = (byte) (dots | (byte) ((black ? 1 : 0) << (8-k)));
                    }
                    socket.getOutputStream().write(dots);
                }
            }
            // Spacing was set to 24 above, so each feed advances exactly one band.
            if (!innerPrinter) LineFeed(onlyCalcLen);
        }
        if (!onlyCalcLen)
            socket.getOutputStream().flush();
        // Same value the dry run returns, so measured and printed heights agree.
        return bm.getHeight();
    }
}
