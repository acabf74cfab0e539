/*
 * Builds frames with GNetPackage and feeds them back through a 262-byte assembler whose listener
 * collects every finished package in received, so each test can count and inspect what came out.
 * The tests cover input split into pieces, packing of setting values, noise before the start byte,
 * checksum errors, GNetPlus events and frames too long for the assembler.
 */
package obverix.dt205library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GNetPackageTest
{
    private final List<GNetPackage> received = new ArrayList<>();
    private final GNetPackage assembler = new GNetPackage(262, received::add);


    /**
     * Cuts bytes into chunks of pieceSize, the last one shorter, like successive BLE
     * notifications.
     */
    private void feedInPieces(byte[] bytes, int pieceSize)
    {
        for(int i = 0; i < bytes.length; i += pieceSize)
        {
            assembler.appendData(Arrays.copyOfRange(bytes, i, Math.min(i + pieceSize, bytes.length)));
        }
    }


    @Test
    public void builtPackageComesOutWholeWhenFedInTwentyBytePieces()
    {
        // Code 0x51 is 'Q', and the 32-character content makes a 36-byte frame (2 header, 33 data,
        // 1 checksum). The 20-byte pieces are therefore 20 and 16 bytes, and the package completes
        // only on the second.
        byte[] frame = new GNetPackage((byte) 0x51, "0MyWiFiNetwork,averylongpassword", false).toBytes();

        feedInPieces(frame, 20);

        assertEquals(1, received.size());
        GNetPackage oPackage = received.get(0);
        assertTrue(oPackage.isGNetPackage());
        assertFalse(oPackage.isGNetPlusPackage());
        assertFalse(oPackage.isCheckError());
        assertEquals(0x51, oPackage.getCode());
        assertEquals("Q0MyWiFiNetwork,averylongpassword", new String(oPackage.getBytesData()));
    }


    @Test
    public void settingCommandPacksItsValueTwoDigitsToAByte()
    {
        byte[] frame = new GNetPackage((byte) 0x43, "01,01", true).toBytes();

        // The value "01" after the comma becomes the single byte 0x01, so LENGTH is 5: the code
        // plus '0', '1', ',' and 0x01.
        assertArrayEquals(new byte[] {0x01, 5, 0x43, '0', '1', ',', 0x01, (byte) (5 + 0x43 + '0' + '1' + ',' + 0x01)}, frame);
    }


    @Test
    public void corruptedChecksumIsReportedAndBytesBeforeTheStartAreSkipped()
    {
        byte[] frame = new GNetPackage((byte) 0x46, null, false).toBytes();
        frame[frame.length - 1]++;
        // None of the three noise bytes is 0x01 or 0x02, so the assembler drops them until the
        // frame's start byte.
        byte[] noisy = new byte[frame.length + 3];
        noisy[0] = 0x7F;
        noisy[1] = 0x00;
        noisy[2] = 0x41;
        System.arraycopy(frame, 0, noisy, 3, frame.length);

        assembler.appendData(noisy);

        assertEquals(1, received.size());
        assertTrue(received.get(0).isCheckError());
        assertArrayEquals(new byte[] {0x46}, received.get(0).getBytesData());
    }


    @Test
    public void gnetPlusEventCarriesItsLetterAsEventId()
    {
        assembler.appendData(new byte[] {0x02, 4, '*', 'c', '0', '1', (byte) (4 + '*' + 'c' + '0' + '1')});

        GNetPackage oEvent = received.get(0);
        assertTrue(oEvent.isGNetPlusPackage());
        assertTrue(oEvent.isEvent());
        assertEquals('c', oEvent.getEventID());
        assertEquals(-1, new GNetPackage((byte) 0x41, "00", false).getEventID());
    }


    @Test
    public void packageLongerThanTheAssemblerIsDroppedAndTheNextOneStillArrives()
    {
        GNetPackage small = new GNetPackage(8, received::add);
        // "account" plus the code makes 8 data bytes and an 11-byte frame, which overflows the
        // 8-byte buffer. Exactly the 9 bytes after its header are skipped, so the next frame is
        // found.
        byte[] tooLong = new GNetPackage((byte) 0x4C, "account", false).toBytes();
        byte[] fits = new GNetPackage((byte) 0x4F, null, false).toBytes();

        small.appendData(tooLong);
        small.appendData(fits);

        assertEquals(1, received.size());
        assertEquals(0x4F, received.get(0).getCode());
    }
}
