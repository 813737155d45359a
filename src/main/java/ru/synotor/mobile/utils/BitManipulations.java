/*
 * Packs and unpacks integers at any bit position in a byte array, treating bit n as bit n%8 of
 * byte n/8, least significant first, and also decodes four big-endian bytes.
 */
package ru.synotor.mobile.utils;

public class BitManipulations {
	
	public static byte[] writeIntToBitArr(byte[] dst, int start_pos, int bitCount, int val){
		
		for ( int i = 0 ; i< bitCount ; ++i ){
            // Writes the low bitCount bits of val; e.g. val 5 at start 6 with 3 bits sets bit 6,
            // clears bit 7 and sets bit 0 of the next byte.
            boolean set = ( val & (1 << i) ) != 0;
			setBit(dst,start_pos + i, set);
		}
		
		return dst;
		
	}
	
	public static byte[] setBit(byte[] dst, int index, boolean val){
		int pos = index/8;
		int offset = index % 8;
		
		if (val == true){
			dst[pos] |= (byte)(1 << offset);
		} else {
			dst[pos] &= (byte)(~(1 << offset));
		}

		return dst;
		
	}
	

	
	public static int readIntFromBitArr(byte[] src, int start_pos, int bitCount){
		
		int pos = start_pos/8;
		int offset = start_pos % 8;

		int ret= 0;
		
		for ( int i = 0 ; i< bitCount ; ++i ){
			int mask =  src[pos] >> offset;

			if ((mask & 0x01) > 0){
                ret |= 1 << i;
			} else {
                ret &= ~(1 << i);
			}
			
			offset++;
			if ( (offset % 8 ) == 0 ){
				pos++;
				offset = 0;
			}
		}

        return ret;

	}
	
	/**
	 * Big-endian: {0,0,1,2} gives 258.
	 */
	public static int byteArrayToInt(byte[] arr){
		return     (arr[3] & 0xFF) |
		            (arr[2] & 0xFF) << 8 |
		            (arr[1] & 0xFF) << 16 |
		            (arr[0] & 0xFF) << 24;
	}
	
	
	

}
