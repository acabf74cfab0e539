/*
 * Checks the ConvertTools helpers on small fixed inputs, where each assertion pins one conversion
 * together with its edge case.
 */
package obverix.dt205library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertToolsTest
{
    @Test
    public void hexTextAndBytesConvertBothWays()
    {
        assertEquals("01 AB", ConvertTools.ByteArrayToHexString(new byte[] {0x01, (byte) 0xAB}, " "));
        // A null array gives an empty result rather than an exception.
        assertEquals("", ConvertTools.ByteArrayToHexString(null, " "));
        // An odd digit count is padded in front, so "ABC" reads as 0A BC.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, ConvertTools.HexStringToByteArray("ABC"));
        assertArrayEquals(new byte[] {31}, ConvertTools.HexStringToByteArray("1F"));
    }


    @Test
    public void asciiDigitsConvertToBytesAndNumbers()
    {
        assertArrayEquals(new byte[] {'A', 'z'}, ConvertTools.stringToASCII("Az"));
        assertEquals(26, ConvertTools.BytesASCIItoInteger(new byte[] {'1', 'A'}));
        // Here an odd count is padded at the end with F, giving 12 3F, while the line above reads
        // '1' 'A' as hex 0x1A = 26.
        assertArrayEquals(new byte[] {0x12, 0x3F}, ConvertTools.TwoBytesASCIICombineOne(new byte[] {'1', '2', '3'}));
        assertEquals(254, ConvertTools.UnsignedByteToInteger((byte) 0xFE));
    }
}
