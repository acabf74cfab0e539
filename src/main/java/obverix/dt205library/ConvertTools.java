/*
 * Static helpers that convert between raw bytes and ASCII hex text, truncate characters to bytes,
 * and pack pairs of ASCII hex characters into single bytes. DT205 uses the hex formatter to log
 * packets and the ASCII-hex parser to read the usage counter.
 */
package obverix.dt205library;

public class ConvertTools
{
    /**
     * 將位元組陣列轉換為HEX字串。
     * @param data 欲轉換的位元組陣列
     * @param splitChar 每個位元組之間的分隔字元
     * @return HEX字串
     */
    public static String ByteArrayToHexString(byte[] data, String splitChar)
    {
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        final StringBuffer buf = new StringBuffer();
        // Null data gives an empty string, and a null splitChar gives no separators. For example,
        // {0x1A, (byte)0xFF} with " " gives "1A FF".
        int len = (data==null) ? 0 : data.length;
        for (int i=0; i<len; i++) {
            byte v = data[i];
            if (i > 0 && splitChar != null)
                buf.append(splitChar);
            // The shift sign-extends negative bytes, so the mask is what keeps the index in 0..15:
            // (byte)0xFF >> 4 is -1, and -1 & 0xF is 15.
            buf.append(digits[(v >> 4) & 0xF]);
            buf.append(digits[v & 0xF]);
        }
        return buf.toString();
    }

    /**
     * 將HEX字串轉換位元組陣列。
     * @param str HEX字串
     * @return 據此HEX字串轉換之位元組陣列
     */
    public static byte[] HexStringToByteArray(String str)
    {
        // Padding at the front pairs the digits from the right end: "ABC" becomes "0ABC" and gives
        // {0x0A, (byte)0xBC}.
        if(str.length()%2 == 1)
            str = "0" + str;
        int len = str.length()/2;
        byte[] resultData = new byte[len];
        for (int i=0; i<len*2; i=i+2){
            resultData[i/2] = (byte) ((Character.digit(str.charAt(i), 16)<<4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return resultData;
    }

    /**
     * 將ASCII字串轉為位元組陣列
     * @param str 欲轉換的字串
     * @return StringData 據此字串轉換之位元組陣列
     */
    public static byte[] stringToASCII(String str) {

        byte[] StringData = new byte[str.length()];

        for (int i =0; i<str.length();i++)
        {
            // The cast keeps only the low 8 bits of each char.
            StringData[i] = (byte)str.charAt(i);
        }

        return StringData;
    }

    /**
     * 將位元組陣列形式的ASCII HEX字串轉換為整數型態
     * @param byteArray  要轉換的ASCII HEX字串
     * @return 轉換後的數值
     */
    public static int BytesASCIItoInteger(byte[] byteArray)
    {
        StringBuffer resultString = new StringBuffer();

        for (int j = 0; j < byteArray.length ; j++)
        {
            resultString.append(Character.toString((char) byteArray[j]));
        }


        // The parse uses radix 16, so the bytes "001A" give 26. An empty array or a non-hex
        // character makes parseInt throw NumberFormatException.
        return Integer.parseInt(resultString.toString(), 16);
    }

    // 每兩個 ASCII HEX 字元合併為一個位元組；長度為奇數時補 0x0F。
    public static byte[] TwoBytesASCIICombineOne(byte[] ASCIIData)
    {
        byte[] tempByte;

        byte[] resultData;

        if(ASCIIData.length % 2 == 1){
            tempByte = new byte[ASCIIData.length + 1];
            System.arraycopy(ASCIIData,0,tempByte,0,ASCIIData.length);
            tempByte[ASCIIData.length] = 0x0F;
        }
        else{
            tempByte = new byte[ASCIIData.length];
            System.arraycopy(ASCIIData,0,tempByte,0,ASCIIData.length);
        }

        resultData = new byte[tempByte.length / 2];

        for (int idx =0;idx < resultData.length; idx++)
        {
            // Only '0'..'9' and 'A'..'F' are converted, so the 0x0F padding byte stays 15. For
            // example, "123" pairs as "12" and "3"+0x0F, giving {0x12, 0x3F}.
            int beCalculMSBData = tempByte[idx * 2 ];
            int beCalculLSBData = tempByte[idx * 2 + 1];

            if (beCalculMSBData >= 'A' && beCalculMSBData <= 'F')
            {
                beCalculMSBData = (beCalculMSBData - 65) +10;
            }
            else if (beCalculMSBData >= '0' && beCalculMSBData <= '9')
            {
                beCalculMSBData = beCalculMSBData - 48;
            }

            if (beCalculLSBData >= 'A' && beCalculLSBData <= 'F')
            {
                beCalculLSBData = (beCalculLSBData - 65) +10;
            }
            else if (beCalculLSBData >= '0' && beCalculLSBData <= '9')
            {
                beCalculLSBData = beCalculLSBData - 48;
            }

            resultData[idx] = (byte)((beCalculMSBData  << 4) | beCalculLSBData);

        }
        return resultData;
    }

    public static int UnsignedByteToInteger(byte b)
    {
        // (byte)0xF0, which is -16 as a byte, returns 240.
        return b & 0xFF;
    }
}
