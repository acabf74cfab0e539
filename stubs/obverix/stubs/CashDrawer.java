/*
 * Stand-in for the DT205 cash drawer, a Bluetooth LE device these machines lack. It is not the
 * device's firmware: it keeps the state the DT205 class asks about and answers its GNet commands
 * from that state, in notifications of at most 20 bytes, as the protocol in GNetPackage describes
 * (replies as GNet packages, events as GNetPlus packages). ShadowDrawerGatt is its GATT link and
 * ShadowDrawerDevice its bonding; the drawer owner's actions are its public methods.
 */
package obverix.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import obverix.dt205library.GNetPackage;

public class CashDrawer
{
    /** The link a connected phone holds; ShadowDrawerGatt implements it. */
    public interface Link
    {
        void notifyPhone(byte[] bChunk);

        void dropLink();
    }

    public static final int ADVERTISE_INTERVAL_MS = 1000;
    public static final int REMIND_AFTER_MS = 30000;
    public static final int MTU_PAYLOAD = 20;

    private static final byte START_GNET = 0x01;
    private static final byte START_GNET_PLUS = 0x02;
    private static final Map<String, CashDrawer> AIR = new LinkedHashMap<>();

    public final String address;
    public final BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isOn = true;
    public boolean isOpen = false;
    public int usageCounter = 0;
    public boolean sensorTypeDefault = true;     // WIMBE; false is TC33
    public boolean sensorEnabled = true;
    public String password = "0000";
    public boolean loggedIn = false;
    public String wifiSsid = "";
    public String wifiPassword = "";
    public String firmwareVersion = "1.0.3";
    public String firmwareBuild = "B20170601";
    public final byte[] serialNumber;
    public final List<String> commandsReceived = new ArrayList<>();

    private boolean m_bPendingType;
    private boolean m_bPendingEnabled;
    private int m_iOpening = 0;
    private final List<Link> m_Links = new ArrayList<>();
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final GNetPackage m_oReceiver = new GNetPackage(262, this::onCommand);


    public CashDrawer(String szAddress, String szName, int iRssi)
    {
        this.address = szAddress;
        this.name = szName;
        this.rssi = iRssi;
        this.serialNumber = ("SN" + szAddress.replace(":", "") + "00").getBytes(StandardCharsets.US_ASCII);
        this.m_bPendingType = this.sensorTypeDefault;
        this.m_bPendingEnabled = this.sensorEnabled;
        this.device = adapter().getRemoteDevice(szAddress);
        ((ShadowBluetoothDevice) Shadow.extract(this.device)).setName(szName);
        AIR.put(szAddress, this);
        this.m_Handler.postDelayed(this::advertise, ADVERTISE_INTERVAL_MS);
    }


    public static CashDrawer at(String szAddress)
    {
        return AIR.get(szAddress);
    }


    /** Forgets every drawer; each test's phone starts with an empty room. */
    static void clearAir()
    {
        AIR.clear();
    }


    static BluetoothAdapter adapter()
    {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }


    private void advertise()
    {
        if(this.isOn && adapter().isEnabled())
        {
            ShadowBluetoothAdapter oAdapter = Shadow.extract(adapter());
            for(BluetoothAdapter.LeScanCallback callback : new ArrayList<>(oAdapter.getLeScanCallbacks()))
            {
                // Each scan callback gets an empty scan record here, whereas on a real phone
                // onLeScan receives the advertisement's bytes, so only the device, its name and
                // the RSSI reach the app.
                callback.onLeScan(this.device, this.rssi, new byte[0]);
            }
        }
        this.m_Handler.postDelayed(this::advertise, ADVERTISE_INTERVAL_MS);
    }


    //region <The drawer owner's actions>
    public void openByHand()
    {
        if(!this.isOpen)
        {
            this.open();
            this.sendEvent('a', "01");
        }
    }


    public void closeByHand()
    {
        if(this.isOpen)
        {
            this.isOpen = false;
            this.m_iOpening++;
            this.sendEvent('c', "00");
        }
    }


    /** Switching off drops every link; the drawer neither advertises nor answers until it is on. */
    public void switchOff()
    {
        this.isOn = false;
        for(Link link : new ArrayList<>(this.m_Links))
        {
            link.dropLink();
        }
        this.m_Links.clear();
    }


    public void switchOn()
    {
        this.isOn = true;
    }
    //endregion


    //region <The GATT link>
    void attach(Link link)
    {
        if(!this.m_Links.contains(link))
        {
            this.m_Links.add(link);
        }
    }


    void detach(Link link)
    {
        this.m_Links.remove(link);
    }


    /** Takes what one characteristic write carries: only its first 20 bytes reach the drawer. */
    void receive(byte[] bWritten)
    {
        this.m_oReceiver.appendData(Arrays.copyOf(bWritten, Math.min(bWritten.length, MTU_PAYLOAD)));
    }
    //endregion


    private void open()
    {
        this.isOpen = true;
        this.usageCounter++;
        final int iOpening = ++this.m_iOpening;
        this.sendEvent('c', "01");
        this.m_Handler.postDelayed(() ->
        {
            if(this.isOpen && (this.m_iOpening == iOpening))
            {
                this.sendEvent('r', "01");
            }
        }, REMIND_AFTER_MS);
    }


    private void onCommand(GNetPackage oCommand)
    {
        byte[] bData = oCommand.getBytesData();
        String szText = new String(bData, 1, Math.max(bData.length - 1, 0), StandardCharsets.ISO_8859_1);
        char cCode = (char) oCommand.getCode();
        this.commandsReceived.add(cCode + szText);

        if(oCommand.isCheckError())
        {
            this.nak("07");
            return;
        }

        switch(cCode)
        {
            case 'L':
                this.loggedIn = szText.equals(this.password);
                if(this.loggedIn) this.ack(""); else this.nak("02");
                break;
            case 'P':
                if(!this.loggedIn)
                {
                    this.nak("00");
                    break;
                }
                this.password = szText;
                this.ack("");
                break;
            case 'O':
                this.loggedIn = false;
                this.ack("");
                break;
            case 'D':
                ByteArrayOutputStream oPolling = new ByteArrayOutputStream();
                oPolling.writeBytes(((this.sensorTypeDefault ? "WIMBE" : "TC33") + "," + (this.isOpen ? "1" : "0") + ",").getBytes(StandardCharsets.US_ASCII));
                oPolling.writeBytes(this.serialNumber);
                this.ack(oPolling.toByteArray());
                break;
            case 'F':
                this.ack(this.firmwareVersion + " " + this.firmwareBuild);
                break;
            case 'K':
                if(szText.equals("c"))
                {
                    this.ack("");
                    if(!this.isOpen)
                    {
                        this.open();
                    }
                }
                else if(szText.equals("r"))
                {
                    this.usageCounter = 0;
                    this.ack("");
                }
                else
                {
                    this.nak("04");
                }
                break;
            case 'J':
                if(szText.equals("c")) this.ack(this.isOpen ? "01" : "00");
                else if(szText.equals("a")) this.ack(String.format("%04X", this.usageCounter));
                else this.nak("04");
                break;
            case 'C':
                this.setSetting(bData);
                break;
            case 'B':
                if(szText.equals("00")) this.ack(this.sensorTypeDefault ? "00" : "01");
                else if(szText.equals("01")) this.ack(this.sensorEnabled ? "00" : "01");
                else this.nak("05");
                break;
            case 'R':
                this.sensorTypeDefault = this.m_bPendingType;
                this.sensorEnabled = this.m_bPendingEnabled;
                this.ack("");
                break;
            case 'Q':
                this.notDefined(szText);
                break;
            default:
                this.nak("03");
                break;
        }
    }


    /** 'C' system(2 ASCII) ',' value(1 packed byte): value 0x00 is true, anything else false. */
    private void setSetting(byte[] bData)
    {
        if((bData.length != 5) || (bData[3] != ','))
        {
            this.nak("04");
            return;
        }

        String szSystem = new String(bData, 1, 2, StandardCharsets.US_ASCII);
        boolean bValue = (bData[4] == 0x00);

        if(szSystem.equals("00")) this.m_bPendingType = bValue;
        else if(szSystem.equals("01")) this.m_bPendingEnabled = bValue;
        else
        {
            this.nak("05");
            return;
        }
        this.ack("");
    }


    /** Command 0x51: type '0' is the Wi-Fi SSID (and password), type '2' the device name. */
    private void notDefined(String szText)
    {
        String szType = szText.isEmpty() ? "" : szText.substring(0, 1);
        String szData = szText.isEmpty() ? "" : szText.substring(1);

        if(szType.equals("0"))
        {
            if(szData.isEmpty())
            {
                this.ack(this.wifiSsid);
                return;
            }
            int iComma = szData.indexOf(',');
            if(iComma < 0)
            {
                this.nak("04");
                return;
            }
            this.wifiSsid = szData.substring(0, iComma);
            this.wifiPassword = szData.substring(iComma + 1);
            this.ack("");
        }
        else if(szType.equals("2"))
        {
            if(szData.isEmpty())
            {
                this.ack(this.name);
                return;
            }
            this.name = szData;
            ((ShadowBluetoothDevice) Shadow.extract(this.device)).setName(szData);
            this.ack("");
        }
        else
        {
            this.nak("04");
        }
    }


    private void ack(String szContent)
    {
        this.ack(szContent.getBytes(StandardCharsets.ISO_8859_1));
    }


    private void ack(byte[] bContent)
    {
        this.send(START_GNET, (byte) 'A', bContent);
    }


    private void nak(String szErrorCode)
    {
        this.send(START_GNET, (byte) 'N', szErrorCode.getBytes(StandardCharsets.US_ASCII));
    }


    private void sendEvent(char cEvent, String szDetail)
    {
        this.send(START_GNET_PLUS, (byte) '*', (cEvent + szDetail).getBytes(StandardCharsets.US_ASCII));
    }


    /** START | LENGTH | code, content | CHECKSUM (low 8 bits of LENGTH plus the data bytes). */
    static byte[] frame(byte bStart, byte bCode, byte[] bContent)
    {
        byte[] bFrame = new byte[bContent.length + 4];
        bFrame[0] = bStart;
        bFrame[1] = (byte) (bContent.length + 1);
        bFrame[2] = bCode;
        System.arraycopy(bContent, 0, bFrame, 3, bContent.length);
        int iSum = 0;
        for(int i = 1; i < bFrame.length - 1; i++)
        {
            iSum += bFrame[i];
        }
        bFrame[bFrame.length - 1] = (byte) iSum;
        return bFrame;
    }


    private void send(byte bStart, byte bCode, byte[] bContent)
    {
        byte[] bFrame = frame(bStart, bCode, bContent);
        for(int i = 0; i < bFrame.length; i += MTU_PAYLOAD)
        {
            final byte[] bChunk = Arrays.copyOfRange(bFrame, i, Math.min(i + MTU_PAYLOAD, bFrame.length));
            for(final Link link : new ArrayList<>(this.m_Links))
            {
                this.m_Handler.post(() -> link.notifyPhone(bChunk));
            }
        }
    }
}
