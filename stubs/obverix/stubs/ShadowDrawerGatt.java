/*
 * Stand-in for the phone's GATT link to a CashDrawer: Robolectric's ShadowBluetoothGatt, with the
 * connection, service discovery, writes, notifications and RSSI answered by the drawer at the
 * gatt's address. Callbacks arrive later on the main looper, as the Bluetooth stack delivers them.
 */
package obverix.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowDrawerGatt extends ShadowBluetoothGatt implements CashDrawer.Link
{
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject private BluetoothGatt m_RealGatt;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private BluetoothGattService m_Service;
    private boolean m_bLinked = false;


    private CashDrawer drawer()
    {
        return CashDrawer.at(this.m_RealGatt.getDevice().getAddress());
    }


    /** Links to the drawer if it is on; otherwise the attempt fails with GATT_FAILURE. */
    @Implementation
    @Override
    protected boolean connect()
    {
        this.m_Handler.post(() ->
        {
            CashDrawer drawer = this.drawer();
            if(this.m_bLinked)
            {
                return;
            }
            if((drawer != null) && drawer.isOn)
            {
                this.m_bLinked = true;
                drawer.attach(this);
                this.notifyConnection(drawer.address);
            }
            else
            {
                this.getGattCallback().onConnectionStateChange(this.m_RealGatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        return true;
    }


    @Implementation
    @Override
    protected void disconnect()
    {
        super.disconnect();
        this.unlink();
    }


    @Implementation
    @Override
    protected void close()
    {
        super.close();
        this.unlink();
    }


    private void unlink()
    {
        this.m_bLinked = false;
        CashDrawer drawer = this.drawer();
        if(drawer != null)
        {
            drawer.detach(this);
        }
    }


    @Implementation
    @Override
    protected boolean discoverServices()
    {
        if(!this.m_bLinked)
        {
            return false;
        }
        if(this.m_Service == null)
        {
            this.m_Service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic oNotify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            oNotify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            this.m_Service.addCharacteristic(oNotify);
            this.m_Service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            this.addDiscoverableService(this.m_Service);
            this.allowCharacteristicNotification(oNotify);
        }
        return super.discoverServices();
    }


    /** The drawer takes the write; onCharacteristicWrite follows once it is sent. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic)
    {
        // Only the drawer's write characteristic, taken from a discovered service, is accepted
        // here, and any other characteristic makes the call return false; the real BluetoothGatt
        // accepts a write to any characteristic of the remote device that allows writing.
        if(!this.m_bLinked || (characteristic.getService() == null) || !WRITE.equals(characteristic.getUuid()))
        {
            return false;
        }
        final byte[] bValue = characteristic.getValue();
        this.m_Handler.post(() ->
        {
            if(this.m_bLinked)
            {
                this.drawer().receive(bValue);
                this.getGattCallback().onCharacteristicWrite(this.m_RealGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }


    @Implementation
    @Override
    protected boolean readRemoteRssi()
    {
        if(!this.m_bLinked)
        {
            return false;
        }
        this.m_Handler.post(() -> this.getGattCallback().onReadRemoteRssi(this.m_RealGatt, this.drawer().rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }


    /** A notification reaches the app only while its client configuration enables them. */
    @Override
    public void notifyPhone(byte[] bChunk)
    {
        BluetoothGattCharacteristic oNotify = this.m_Service.getCharacteristic(NOTIFY);
        byte[] bConfig = oNotify.getDescriptor(CLIENT_CONFIG).getValue();

        if(this.m_bLinked && Arrays.equals(bConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            oNotify.setValue(bChunk);
            this.getGattCallback().onCharacteristicChanged(this.m_RealGatt, oNotify, bChunk);
        }
    }


    /** The drawer went away: the link drops and the app hears STATE_DISCONNECTED. */
    @Override
    public void dropLink()
    {
        this.m_bLinked = false;
        this.notifyDisconnection(this.m_RealGatt.getDevice().getAddress());
    }
}
