/*
 * Static helpers that read and write 16-, 32- and 64-bit integers in byte arrays with the lowest
 * byte at the offset. Others format byte ranges as upper-case hex and turn an exception and its
 * stack trace into text. The integer helpers do not check bounds, so an offset too near the array
 * end throws ArrayIndexOutOfBoundsException.
 */
package com.lordanex.wokkalokkanew;

public class ParserHelpers {
    public static short getShortBE(byte[] data, int offset){
        // Bytes {0x34, 0x12} at the offset give 0x1234; masking with 0xFF stops a negative byte
        // from sign-extending into the high bits.
        return (short)(((int)data[offset] & 0xFF) | (((int)data[offset + 1] & 0xFF) << 8));
    }

    public static void setShorBE(short data, byte[] buffer, int offset){
        buffer[offset] = (byte)data;
        buffer[offset + 1] = (byte)(data >>> 8);
    }

    public static int getIntBE(byte[] data, int offset){
        int result = 0;
        for(int i = 0; i < 4; ++i){
            // Each masked byte is shifted by 8*i, so the additions never carry and act as OR.
            // Bytes 01 02 00 00 give 513; a top byte of 0x80 or more gives a negative int.
            result += ((int)data[offset + i] & 0xFF) << i * 8;
        }
        return result;
    }

    public static void setIntBE(int data, byte[] buffer, int offset) {
        buffer[offset + 0] = (byte) (data);
        buffer[offset + 1] = (byte) (data >>> 8);
        buffer[offset + 2] = (byte) (data >>> 16);
        buffer[offset + 3] = (byte) (data >>> 24);
    }

    public static void setLongBE(long data, byte[] buffer, int offset) {
        buffer[offset + 0] = (byte)(data);
        buffer[offset + 1] = (byte)(data >>> 8);
        buffer[offset + 2] = (byte)(data >>> 16);
        buffer[offset + 3] = (byte)(data >>> 24);
        buffer[offset + 4] = (byte)(data >>> 32);
        buffer[offset + 5] = (byte)(data >>> 40);
        buffer[offset + 6] = (byte)(data >>> 48);
        buffer[offset + 7] = (byte)(data >>> 56);
    }

    public static long getLongBE(byte[] data, int offset){
        long result = 0;
        for(int i = 0; i < 8; ++i){
            // The cast to long comes before the shift, so shifts of 32 to 56 bits land in the high
            // half instead of wrapping.
            result += ((long)data[offset + i] & 0xFF) << i * 8;
        }
        return result;
    }

    public static String getHexString(byte[] data){
        return getHexString(data, 0, data.length);
    }

    public static String getHexString(byte[] data, int start, int end){
        return getHexString(data, start, end, true);
    }

    public static String getHexStringNoSpaces(byte[] data){
        return getHexString(data, 0, data.length, false);
    }

    public static String getHexStringNoSpaces(byte[] data, int start, int end){
        return getHexString(data, start, end, false);
    }

    private static String getHexString(byte[] data, int start, int end, boolean spaces) {
        StringBuffer answer = new StringBuffer();

        int i = start;
        // Stops at end or at the array length, whichever comes first, so an end past the array is
        // clamped. A space goes between bytes but not after the last one, so {0x0A, 0xFF} gives
        // "0A FF".
        while(i < end && i < data.length){
            answer.append(String.format("%02X", data[i]));

            if(spaces && i < (end - 1) && i < (data.length - 1)) answer.append(" ");
            ++i;
        }

        return answer.toString();
    }

    public static String getExceptionDesription(Exception exc){
        StringBuilder desc = new StringBuilder(exc.toString());
        for(StackTraceElement el : exc.getStackTrace()){
            desc.append("\n\t");
            desc.append(el.toString());
        }
        return desc.toString();
    }
}
