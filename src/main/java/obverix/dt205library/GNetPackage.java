package obverix.dt205library;

/**
 * A GNet or GNetPlus package, and the assembler that rebuilds packages from BLE notifications.
 *
 * Frame: START | LENGTH | DATA[LENGTH] | CHECKSUM
 * - START is 0x01 for a GNet package and 0x02 for a GNetPlus package.
 * - LENGTH is the number of DATA bytes, read unsigned.
 * - DATA[0] is the code: the command code from the phone, or 'A' (ACK), 'N' (NAK) or '*' (event)
 *   from the device. The rest is the content, for example 'A' "00" or '*' 'c' "01".
 * - CHECKSUM is the low 8 bits of the sum of LENGTH and the DATA bytes.
 *
 * Commands are sent as GNet packages whose content is the ASCII text. For a setting command
 * ("system,value") the value's hex digits are packed two to a byte, so "00,01" is sent as '0' '0'
 * ',' 0x01. An event package carries its event letter in DATA[1], which is its event ID.
 */
public class GNetPackage
{
    public interface IOnPackageListener
    {
        void onPackage(GNetPackage package_);
    }

    private static final byte START_GNET = 0x01;
    private static final byte START_GNET_PLUS = 0x02;
    private static final byte CODE_EVENT = 0x2A;        // ASCII code: '*'
    private static final int HEADER_LENGTH = 2;         // START and LENGTH

    private byte m_bStart;
    private byte[] m_bData;
    private boolean m_bCheckError;

    // Assembler only.
    private IOnPackageListener m_oPackageListener;
    private byte[] m_bBuffer;
    private int m_iBufferCount = 0;
    private int m_iSkipCount = 0;


    /**
     * Builds the GNet command package for bCommand with its content (null for none).
     */
    public GNetPackage(byte bCommand, String strContent, boolean bSettingCommand)
    {
        byte[] bContent = ConvertTools.stringToASCII(strContent != null ? strContent : "");
        int iComma = (strContent != null) ? strContent.indexOf(',') : -1;

        if(bSettingCommand && (iComma >= 0))
        {
            byte[] bValue = ConvertTools.TwoBytesASCIICombineOne(ConvertTools.stringToASCII(strContent.substring(iComma + 1)));
            byte[] bSetting = new byte[iComma + 1 + bValue.length];
            System.arraycopy(bContent, 0, bSetting, 0, iComma + 1);
            System.arraycopy(bValue, 0, bSetting, iComma + 1, bValue.length);
            bContent = bSetting;
        }

        this.m_bStart = START_GNET;
        this.m_bData = new byte[bContent.length + 1];
        this.m_bData[0] = bCommand;
        System.arraycopy(bContent, 0, this.m_bData, 1, bContent.length);
    }


    /**
     * Makes an assembler that holds at most iSize bytes of one package. Each whole package fed to
     * appendData is handed to oPackageListener as a new GNetPackage.
     */
    public GNetPackage(int iSize, IOnPackageListener oPackageListener)
    {
        this.m_bBuffer = new byte[iSize];
        this.m_oPackageListener = oPackageListener;
    }


    private GNetPackage(byte[] bFrame, int iFrameLength)
    {
        this.m_bStart = bFrame[0];
        this.m_bData = new byte[iFrameLength - HEADER_LENGTH - 1];
        System.arraycopy(bFrame, HEADER_LENGTH, this.m_bData, 0, this.m_bData.length);
        this.m_bCheckError = (bFrame[iFrameLength - 1] != checksum(this.m_bData));
    }


    /**
     * Bytes before a start byte are skipped. A package longer than the assembler's size is
     * dropped whole, and the search for a start byte goes on after it.
     */
    public void appendData(byte[] bData)
    {
        for(byte bValue : bData)
        {
            if(this.m_iSkipCount > 0)
            {
                this.m_iSkipCount--;
                continue;
            }

            if((this.m_iBufferCount == 0) && (bValue != START_GNET) && (bValue != START_GNET_PLUS))
            {
                continue;
            }

            this.m_bBuffer[this.m_iBufferCount++] = bValue;

            if(this.m_iBufferCount < HEADER_LENGTH)
            {
                continue;
            }

            int iFrameLength = HEADER_LENGTH + ConvertTools.UnsignedByteToInteger(this.m_bBuffer[1]) + 1;

            if(iFrameLength > this.m_bBuffer.length)
            {
                this.m_iSkipCount = iFrameLength - HEADER_LENGTH;
                this.m_iBufferCount = 0;
            }
            else if(this.m_iBufferCount == iFrameLength)
            {
                this.m_iBufferCount = 0;
                this.m_oPackageListener.onPackage(new GNetPackage(this.m_bBuffer, iFrameLength));
            }
        }
    }


    public byte[] toBytes()
    {
        byte[] bFrame = new byte[HEADER_LENGTH + this.m_bData.length + 1];

        bFrame[0] = this.m_bStart;
        bFrame[1] = (byte)this.m_bData.length;
        System.arraycopy(this.m_bData, 0, bFrame, HEADER_LENGTH, this.m_bData.length);
        bFrame[bFrame.length - 1] = checksum(this.m_bData);

        return bFrame;
    }


    private static byte checksum(byte[] bData)
    {
        int iSum = bData.length;

        for(byte bValue : bData)
        {
            iSum += bValue;
        }

        return (byte)iSum;
    }


    public boolean isGNetPackage()
    {
        return this.m_bStart == START_GNET;
    }


    public boolean isGNetPlusPackage()
    {
        return this.m_bStart == START_GNET_PLUS;
    }


    public boolean isCheckError()
    {
        return this.m_bCheckError;
    }


    public boolean isEvent()
    {
        return (this.getCode() == CODE_EVENT) && (this.m_bData.length > 1);
    }


    /**
     * The event letter, or -1 for a package that is not an event.
     */
    public int getEventID()
    {
        return this.isEvent() ? this.m_bData[1] : -1;
    }


    /**
     * DATA[0], or 0 for a package without data.
     */
    public int getCode()
    {
        return (this.m_bData.length > 0) ? this.m_bData[0] : 0;
    }


    /**
     * The whole DATA field, code included.
     */
    public byte[] getBytesData()
    {
        return this.m_bData;
    }
}
