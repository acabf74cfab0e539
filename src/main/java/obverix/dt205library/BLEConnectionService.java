/*
 * Runs an Android bound service that finds, bonds to and talks with one BLE device over a fixed
 * GATT service, with one characteristic written for sending and one notified for receiving. A
 * client binds, takes the service from BleBinder, sets an IBleEventsListener, scans into a list
 * adapter, then picks a device and connects. A device that is not yet bonded is bonded first and
 * is connected only when the bond broadcast reports success. GATT and bond callbacks are wrapped
 * in GattCallback runnables and posted to m_Handler, which forwards them to the listener and
 * drives the follow-up steps: service discovery after connecting, then notification setup.
 * Incoming notification bytes feed a GNetPackage collector, whose finished packages, checksum
 * errors and events reach the listener the same way.
 */
package obverix.dt205library;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds at most one GATT client, in m_btGatt, at a time; every listener call is made from
 * GattCallback.run on the thread that m_Handler was created on in onCreate.
 */
public class BLEConnectionService extends Service
{
    private static final String TAG = "BLEConnectionService";


    //region <Bluetooth service and characteristic>
    private BluetoothAdapter m_btAdapter = null;
    /**
     * Null until connectGatt opens a client, and null again after close() or onDestroy();
     * GattCallback drops every event while it is null.
     */
    private BluetoothGatt m_btGatt = null;
    // The device connectToBleDevice was last asked for; only its bond opens a connection.
    private BluetoothDevice m_btDevice = null;

    /**
     * Holds both characteristics below; sendDataToDevice and enableNotification report a
     * *_GET_SERVICE error when the connected device lacks it.
     */
    private final UUID UUID_COMMUNICATE_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic the device notifies on; its changes are appended to m_oGNetPackage.
     */
    private final UUID UUID_COMMUNICATE_RECIEVE_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic that sendDataToDevice writes without response.
     */
    private final UUID UUID_COMMUNICATE_SEND_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Standard client characteristic configuration descriptor; writing it is what turns the
     * device's notifications on or off.
     */
    private final UUID UUID_CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Static, so it is shared by every instance of the service; it is null until the first
     * services-discovered event is handled, then replaced on each discovery.
     */
    private static List<BluetoothGattService> m_btServiceList;
    //endregion


    //region <Error code>
    public static class ERROR_CODE
    {
        /**
         * Codes are grouped by range: 0 means no failure, 1 to 3 are for sending, 16 to 21 are for
         * notification setup and 33 is for a received package. getErrorContent has a text for each
         * one.
         */
        static public final int OK = 0;
        static public final int SEND_MESSAGE_FAILED_GATT_GET_SERVICE = 1;
        static public final int SEND_MESSAGE_FAILED_GATT_GET_CHARACTERISTIC = 2;
        static public final int SEND_MESSAGE_FAILED_GATT_WRITE_CHARACTERISTIC = 3;

        static public final int ENABLE_NOTIFICATION_FAILED_GATT_IS_NULL = 16;
        static public final int ENABLE_NOTIFICATION_FAILED_GATT_GET_SERVICE = 17;
        static public final int ENABLE_NOTIFICATION_FAILED_GATT_GET_CHARACTERISTIC = 18;
        static public final int ENABLE_NOTIFICATION_FAILED_GATT_GET_DESCRIPTOR = 19;
        static public final int ENABLE_NOTIFICATION_FAILED_GATT_WRITE_DESCRIPTOR = 20;
        static public final int ENABLE_NOTIFICATION_FAILED_GATT_SET_CHARACTERISTIC_NOTIFICATION = 21;

        static public final int GNETPLUS_PACKAGE_INVALID_CHECKSUM = 33;
    }
    //endregion


    //region <Android Serivce and Binder>
    private Handler m_Handler;


    @Override
    public IBinder onBind(Intent intent)
    {
        // The binder is built by a field initializer, so it exists before the system can call
        // onBind.
        return this.m_BleBinder;
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Undoes the registration made in onCreate; the GATT client is closed, but unlike close()
        // the bond is kept.
        this.unregisterReceiver(this.searchDevices);
        if(this.m_btGatt != null)
        {
            this.m_btGatt.close();
            this.m_btGatt = null;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate()
    {
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // A Handler made with no looper uses the looper of the thread running onCreate, which for
        // a service is the main thread, so every posted GattCallback and scan result runs there.
        this.m_Handler = new Handler();
        this.m_btAdapter = btManager.getAdapter();

        // Needs a Context for its LayoutInflater, so it is built here rather than in the
        // constructor; a custom adapter passed later to setLeDeviceAdapter replaces it.
        this.setDefaultLeDeviceAdapter();
        // Null means scan results are not filtered by name.
        this.m_szFilterDeviceName = null;

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Bond broadcasts received here complete connectToBleDevice for devices that had to be
        // bonded first.
        this.registerReceiver(this.searchDevices, filter);
        super.onCreate();
    }


    /**
     * When binding BLEConnectionService class in activity class,
     * Activity class can use BLEConnectionService class methods via this binder.
     */
    public class BleBinder extends Binder
    {
        public BLEConnectionService getService()
        {
            return BLEConnectionService.this;
        }
    }
    public BleBinder m_BleBinder = new BleBinder();
    //endregion


    //region <Greate toolbox for developer>
    public BluetoothDevice getDeviceFromLeDeviceList(int index)
    {
        // The index is a position in the adapter's list, as a list view click gives it; an index
        // out of range throws from the ArrayList.
        return this.m_LeDeviceAdapter.getDevice(index);
    }


    public List<BluetoothGattService> getGattServiceList()
    {
        // Returns null before any service discovery has been handled.
        return this.m_btServiceList;
    }


    public BaseLeDeviceAdapter getLeDeviceAdapter()
    {
        return this.m_LeDeviceAdapter;
    }


    public BLEConnectionService()
    {

    }


    /**
     * Walks from service to characteristic to descriptor, then switches notifications locally and
     * writes the descriptor so the device does the same. Returns the first failing step's code, or
     * OK, and a failure is also posted to the listener's onFailureOccurred. OK only means the
     * descriptor write was started; its result arrives later through onDescriptorWrite.
     */
    public int enableNotification(boolean state)
    {
        int iErrorCode = ERROR_CODE.OK;

        if(this.m_btGatt != null)
        {
            BluetoothGattService oService = this.m_btGatt.getService(UUID_COMMUNICATE_SERVICE);

            if(oService != null)
            {
                BluetoothGattCharacteristic oCharacteristic = oService.getCharacteristic(UUID_COMMUNICATE_RECIEVE_CHARACTERISTIC);

                if(oCharacteristic != null)
                {
                    BluetoothGattDescriptor oDescriptor = oCharacteristic.getDescriptor(UUID_CLIENT_CONFIG_DESCRIPTOR);

                    if(oDescriptor != null)
                    {
                        // The local registration comes first; if it fails, the descriptor is never
                        // written and code 21 is returned.
                        if(this.m_btGatt.setCharacteristicNotification(oCharacteristic, state))
                        {
                            if(state)
                            {
                                oDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                            else
                            {
                                oDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }

                            if(this.m_btGatt.writeDescriptor(oDescriptor) == false)
                            {
                                iErrorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_WRITE_DESCRIPTOR;
                            }
                        }
                        else
                        {
                            iErrorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_SET_CHARACTERISTIC_NOTIFICATION;
                        }
                    }
                    else
                    {
                        iErrorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_DESCRIPTOR;
                    }
                }
                else
                {
                    iErrorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_CHARACTERISTIC;
                }
            }
            else
            {
                iErrorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_SERVICE;
            }
        }
        else
        {
            iErrorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_IS_NULL;
        }

        this.handleErrorCode(iErrorCode);
        return iErrorCode;
    }


    /**
     * Posts rather than calls, so onFailureOccurred runs later on the handler thread even when the
     * caller is already on it; OK posts nothing.
     */
    private void handleErrorCode(int iErrorCode)
    {
        if(iErrorCode != ERROR_CODE.OK)
        {
            this.m_Handler.post(new GattCallback<Integer>(iErrorCode));
        }
    }


    public String getErrorContent(int iErrorCode)
    {
        String szRet = "Wrong error code is assigned. Error code is not existed.";
        // Any code not listed in ERROR_CODE keeps the default text.
        switch(iErrorCode)
        {
            case ERROR_CODE.OK :
                szRet = "OK";
                break;

            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_CHARACTERISTIC:
                szRet = "Enable notification failed at gatt.getCharacteristic.";
                break;

            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_DESCRIPTOR:
                szRet = "Enable notification failed at gatt.getDescriptor.";
                break;

            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_SERVICE:
                szRet = "Enable notification failed at gatt.getService.";
                break;

            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_IS_NULL:
                szRet = "Enable notification failed because gatt is null.";
                break;

            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_SET_CHARACTERISTIC_NOTIFICATION:
                szRet = "Enable notification failed at gatt.setCharacteristicNotification.";
                break;

            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_WRITE_DESCRIPTOR:
                szRet = "Enable notification failed at gatt.writeDescriptor.";
                break;

            case ERROR_CODE.GNETPLUS_PACKAGE_INVALID_CHECKSUM:
                szRet = "Received data is wrong since invalid checksum ";
                break;

            case ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_CHARACTERISTIC:
                szRet = "Send message failed at gatt.getCharacteristic.";
                break;

            case ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_SERVICE:
                szRet = "Send message failed at gatt.getService.";
                break;

            case ERROR_CODE.SEND_MESSAGE_FAILED_GATT_WRITE_CHARACTERISTIC:
                szRet = "Send message failed at gatt.writeCharacteristic.";
                break;
        }

        return szRet;
    }
    //endregion


    //region <GATT Callback>
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // The Bluetooth stack calls these overrides on its own binder threads; each one packs its
        // arguments into an event object and posts it, so listener code and follow-up steps run on
        // the handler thread.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            GattReadRemoteRssiEventArgs oArgs = new GattReadRemoteRssiEventArgs(gatt, rssi, status);

            m_Handler.post(new GattCallback<>(oArgs));

            super.onReadRemoteRssi(gatt, rssi, status);
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            byte[] btData = characteristic.getValue();

            // Sends long data in pieces: when the value read back holds more than 20 bytes,
            // everything after the first 20 is sent again. A 45-byte value sends a 25-byte tail,
            // whose own write callback sends a 5-byte tail, after which nothing more is sent. The
            // listener still gets one write event per callback.
            if(btData.length > 20)
            {
                byte[] btSecondData = new byte[btData.length - 20];
                System.arraycopy(btData, 20, btSecondData, 0, btSecondData.length);

                sendDataToDevice(btSecondData);
            }

            GattCharacteristicWriteEventArgs oArgs = new GattCharacteristicWriteEventArgs(gatt, characteristic, status);
            m_Handler.post(new GattCallback<>(oArgs));

            super.onCharacteristicWrite(gatt, characteristic, status);
        }


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            GattConnectionStateEventArgs EventArgs = new GattConnectionStateEventArgs(gatt, status, newState);

            // Discovery after a successful connection is started from GattCallback.run, not here.
            m_Handler.post(new GattCallback<>(EventArgs));
            super.onConnectionStateChange(gatt, status, newState);
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            GattServicesDiscoveredEventArgs EventArgs = new GattServicesDiscoveredEventArgs(gatt, status);

            // Notifications are turned on in GattCallback.run, after the listener sees this event.
            m_Handler.post(new GattCallback<>(EventArgs));
            super.onServicesDiscovered(gatt, status);
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            byte[] btData = characteristic.getValue();


            // Bytes reach the package collector here, on the callback thread, before the raw event
            // is posted; completed packages come back through the listener given to
            // m_oGNetPackage.
            m_oGNetPackage.appendData(btData);

            GattCharacteristicChangedEventArgs EventArgs = new GattCharacteristicChangedEventArgs(gatt, characteristic);

            m_Handler.post(new GattCallback<>(EventArgs));
            super.onCharacteristicChanged(gatt, characteristic);
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            GattDescriptorWriteEventArgs EventArgs = new GattDescriptorWriteEventArgs(gatt, descriptor, status);

            m_Handler.post(new GattCallback<>(EventArgs));
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };
    /**
     * Null until setBleEventsListener is called; while it is null, every posted event is dropped.
     */
    private IBleEventsListener m_oBleEventsListener = null;


    /**
     * Dispatches one event by its runtime type to the matching listener method; the listener
     * receives this runnable as oSender, not the service.
     */
    private class GattCallback<T> implements Runnable
    {
        T EventArgs;


        GattCallback(T EventArgs)
        {
            this.EventArgs = EventArgs;
        }


        @Override
        public void run()
        {
            // Both checks are made when the runnable runs, not when it is posted. Any event
            // handled while m_btGatt is null, bond changes and the GATT_IS_NULL error included,
            // reaches no listener.
            if((m_oBleEventsListener != null) && (m_btGatt != null))
            {
                if(EventArgs instanceof GattConnectionStateEventArgs)
                {
                    m_oBleEventsListener.onConnectionStateChange(this, (GattConnectionStateEventArgs)EventArgs);

                    // Only a change to STATE_CONNECTED starts discovery; a disconnect leaves
                    // m_btGatt in place so reconnect() can reuse it.
                    if(((GattConnectionStateEventArgs)EventArgs).NewState == BluetoothProfile.STATE_CONNECTED)
                    {
                        m_btGatt.discoverServices();
                    }
                }
                else if(EventArgs instanceof GattServicesDiscoveredEventArgs)
                {
                    // Order matters: the listener sees the discovery first, then notification
                    // setup starts, and only then is the service list stored. Inside
                    // onServicesDiscovered, getGattServiceList therefore still returns the
                    // previous list, or null the first time.
                    m_oBleEventsListener.onServicesDiscovered(this, (GattServicesDiscoveredEventArgs)EventArgs);
                    enableNotification(true);
                    m_btServiceList = m_btGatt.getServices();
                }
                else if(EventArgs instanceof GattCharacteristicChangedEventArgs)
                {
                    m_oBleEventsListener.onCharacteristicChanged(this, (GattCharacteristicChangedEventArgs)EventArgs);
                }
                else if(EventArgs instanceof GattDescriptorWriteEventArgs)
                {
                    m_oBleEventsListener.onDescriptorWrite(this, (GattDescriptorWriteEventArgs)EventArgs);
                }
                else if(EventArgs instanceof Integer)
                {
                    // Integer events are the ERROR_CODE values posted by handleErrorCode and by
                    // the package listener.
                    m_oBleEventsListener.onFailureOccurred(this, (Integer)EventArgs);
                }
                else if(EventArgs instanceof GNetPackage)
                {
                    m_oBleEventsListener.onGNetPackageReceived(this, (GNetPackage)EventArgs);
                }
                else if(EventArgs instanceof GNetPlusEventArgs)
                {
                    m_oBleEventsListener.onGNetEvent(this, (GNetPlusEventArgs)EventArgs);
                }
                else if(EventArgs instanceof GattCharacteristicWriteEventArgs)
                {
                    m_oBleEventsListener.onCharacteristicWrite(this, (GattCharacteristicWriteEventArgs)EventArgs);
                }
                else if(EventArgs instanceof GattReadRemoteRssiEventArgs)
                {
                    m_oBleEventsListener.onReadRemoteRssi(this, (GattReadRemoteRssiEventArgs)EventArgs);
                }
                else if(EventArgs instanceof DeviceBondArgs)
                {
                    m_oBleEventsListener.onBondStateChanged(this, (DeviceBondArgs)EventArgs);
                }
            }
        }
    }


    /**
     * Replaces any earlier listener; passing null silences all events.
     */
    public void setBleEventsListener(IBleEventsListener oBleEventsListener)
    {
        this.m_oBleEventsListener = oBleEventsListener;
    }


    /**
     * onFailureOccurred receives ERROR_CODE values, which getErrorContent turns into text.
     */
    public interface IBleEventsListener
    {
        void onFailureOccurred(Object oSender, int iFailedCode);
        void onConnectionStateChange(Object oSender, GattConnectionStateEventArgs eventArgs);
        void onServicesDiscovered(Object oSender, GattServicesDiscoveredEventArgs eventArgs);
        void onCharacteristicChanged(Object oSender, GattCharacteristicChangedEventArgs eventArgs);
        void onCharacteristicWrite(Object oSender, GattCharacteristicWriteEventArgs eventArgs);
        void onDescriptorWrite(Object oSender, GattDescriptorWriteEventArgs eventArgs);
        void onReadRemoteRssi(Object oSender, GattReadRemoteRssiEventArgs eventArgs);
        void onGNetPackageReceived(Object oSender, GNetPackage oGNetPackage);
        void onGNetEvent(Object oSender, GNetPlusEventArgs oEventArgs);
        void onBondStateChanged(Object oSender, DeviceBondArgs oEventArgs);
    }


    /**
     * Posted for GNetPlus packages that report an event and for packages of neither GNet kind;
     * EventID comes from the package's getEventID().
     */
    public class GNetPlusEventArgs
    {
        public final int EventID;
        public final GNetPackage GNetPackage;

        GNetPlusEventArgs(GNetPackage oPackage, int iEventID)
        {
            this.EventID = iEventID;
            this.GNetPackage = oPackage;
        }
    }


    /**
     * BondState and previousBondState hold BluetoothDevice BOND_* values, or BluetoothDevice.ERROR
     * when the broadcast lacked the extra.
     */
    public class DeviceBondArgs
    {
        public final BluetoothDevice Device;
        public final int BondState;
        public final int previousBondState;

        DeviceBondArgs(BluetoothDevice device, int iBondState, int iPreviousBondState)
        {
            Device = device;
            BondState = iBondState;
            previousBondState = iPreviousBondState;
        }
    }


    public class GattDescriptorWriteEventArgs extends GattEventArgs
    {
        public final BluetoothGattDescriptor Descriptor;
        public final int Status;

        GattDescriptorWriteEventArgs(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super(gatt);

            this.Descriptor = descriptor;
            this.Status = status;
        }
    }


    public class GattCharacteristicWriteEventArgs extends GattEventArgs
    {
        public final BluetoothGattCharacteristic Characteristic;
        public final int Status;

        GattCharacteristicWriteEventArgs(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super(gatt);

            this.Characteristic = characteristic;
            this.Status = status;
        }
    }


    public class GattCharacteristicChangedEventArgs extends GattEventArgs
    {
        public final BluetoothGattCharacteristic Characteristic;
        public final byte[] bDatas;

        GattCharacteristicChangedEventArgs(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super(gatt);
            this.Characteristic = characteristic;
            // Read when the event is built on the callback thread, not when the listener runs
            // later.
            this.bDatas = this.Characteristic.getValue();
        }
    }


    public class GattServicesDiscoveredEventArgs extends GattEventArgs
    {
        public final int Status;

        GattServicesDiscoveredEventArgs(BluetoothGatt gatt, int status)
        {
            super(gatt);
            this.Status = status;
        }
    }


    public class GattConnectionStateEventArgs extends GattEventArgs
    {
        public final int Status;
        public final int NewState;

        GattConnectionStateEventArgs(BluetoothGatt gatt, int status, int newState)
        {
            super(gatt);
            this.Status = status;
            this.NewState = newState;
        }
    }


    public class GattReadRemoteRssiEventArgs extends GattEventArgs
    {
        public final int Rssi;
        public final int Status;


        GattReadRemoteRssiEventArgs(BluetoothGatt gatt, int rssi, int status)
        {
            super(gatt);
            this.Rssi = rssi;
            this.Status = status;
        }
    }


    /**
     * Base of the GATT event types; Gatt is the client handed to the Bluetooth callback.
     */
    public class GattEventArgs
    {
        public final BluetoothGatt Gatt;

        GattEventArgs(BluetoothGatt gatt)
        {
            this.Gatt = gatt;
        }
    }
    //endregion


    //region <Bluetooth and GPS permission check, turn on>
    public boolean checkBlePermission()
    {
        // Checks, in order, that Bluetooth is on and then, on Android 6 and later, the GPS
        // provider and the coarse location permission, stopping at the first failure. The first
        // two checks open a system settings screen when they fail; a missing permission is only
        // reported and never requested. On older versions it returns true as soon as Bluetooth is
        // on.
        if(IsBluetoothEnabled() == false)
        {
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(IsLocationEnabled() == false)
            {
                return false;
            }

            if(IsLocationPermitted() == false)
            {
                return false;
            }
        }

        return true;
    }


    private boolean IsBluetoothEnabled()
    {
        if(this.m_btAdapter.isEnabled() == false)
        {
            Intent scanIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; without it,
            // startActivity throws.
            scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(scanIntent);

            return false;
        }

        return true;
    }


    private boolean IsLocationPermitted()
    {
        // Only coarse location is checked; when it is missing, both starting and stopping a scan
        // return early.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        return true;
    }


    private boolean IsLocationEnabled()
    {
        LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider counts, so a device with network location on but GPS off is sent
        // to the settings screen.
        if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
        {
            Intent scanIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(scanIntent);

            return false;
        }
        else
            return true;
    }
    //endregion


    //region <Connect ble device>
    public void setLeDeviceAdapter(BaseLeDeviceAdapter LeDeviceAdapter)
    {
        // Null is ignored, so an adapter is always present after onCreate.
        if(LeDeviceAdapter != null)
        {
            this.m_LeDeviceAdapter = LeDeviceAdapter;
        }
    }


    /**
     * Unlike disconnect(), this removes the device's bond, frees the client and forgets the asked
     * device, so later bond broadcasts for it open no connection; reconnect() does nothing
     * afterwards.
     */
    public void close()
    {
        if(this.m_btGatt != null)
        {
            this.removeBond(this.m_btGatt.getDevice());
            this.m_btGatt.close();
            this.m_btGatt = null;
        }
        this.m_btDevice = null;
    }


    public void disconnect()
    {
        if(this.m_btGatt != null)
        {
            // Keeps m_btGatt, so reconnect() can call connect() on the same client; the resulting
            // state change arrives through onConnectionStateChange.
            this.m_btGatt.disconnect();
        }
    }


    public void reconnect()
    {
        if(this.m_btGatt != null)
        {
            this.m_btGatt.connect();
        }
    }


    /**
     * Stops scanning, then connects at once when the device is already bonded, or starts bonding
     * and leaves the connection to the bond receiver. Null is ignored. The stop goes through
     * checkBlePermission, so with Bluetooth or location off the stop is skipped and a settings
     * screen opens.
     */
    public void connectToBleDevice(BluetoothDevice btDevice)
    {
        if(btDevice != null)
        {
            this.scanLeDevice(false);
            // Recorded before bonding starts, because the bond receiver compares each broadcast's
            // device against it.
            this.m_btDevice = btDevice;

            if(btDevice.getBondState() != BluetoothDevice.BOND_BONDED)
            {
                this.createBond(btDevice);
            }
            else
            {
                this.connectGatt(btDevice);
            }
        }
    }


    /**
     * An existing GATT client is closed before the new one replaces it; the bond is left alone.
     */
    private void connectGatt(BluetoothDevice btDevice)
    {
        if(this.m_btGatt != null)
        {
            this.m_btGatt.close();
        }
        // autoConnect is false, so this is a direct connection attempt; its results arrive in
        // mGattCallback.
        this.m_btGatt = btDevice.connectGatt(this, false, mGattCallback);
    }


    /**
     * true starts and false stops an LE scan with m_LeScanCallback; both are skipped when
     * checkBlePermission fails.
     */
    public void scanLeDevice(final boolean scanState)
    {
        if(this.checkBlePermission() == false)
        {
            return;
        }

        if(scanState)
        {
            this.m_btAdapter.startLeScan(m_LeScanCallback);
        }
        else
        {
            this.m_btAdapter.stopLeScan(m_LeScanCallback);
        }
    }


    /**
     * Starts a scan and posts its stop after the given delay; the scan runs once and is not
     * repeated. The delayed stop does not recheck permissions, and a second call before it fires
     * posts a second stop.
     */
    public void scanLeDevice(int recurrentTimeInMilliSec)
    {
        if(this.checkBlePermission() == false)
        {
            return;
        }

        this.m_btAdapter.startLeScan(m_LeScanCallback);
        this.m_Handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                m_btAdapter.stopLeScan(m_LeScanCallback);
            }
        }, recurrentTimeInMilliSec);
    }


    private BluetoothAdapter.LeScanCallback m_LeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
        {
            // Scan results are posted so that the adapter and its notifyDataSetChanged are touched
            // only on the handler thread.
            m_Handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // With a filter set, only devices whose name equals it exactly are listed, and
                    // unnamed devices are skipped.
                    if(m_szFilterDeviceName != null)
                    {
                        String name = device.getName();

                        if((name != null) && (name.equals(m_szFilterDeviceName)))
                        {
                            m_LeDeviceAdapter.addDevice(device, rssi);
                            m_LeDeviceAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        m_LeDeviceAdapter.addDevice(device, rssi);
                        m_LeDeviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };
    //endregion


    //region <GNetPackage event handling>
    private GNetPackage m_oGNetPackage = new GNetPackage(262, new GNetPackage.IOnPackageListener()
    {
        // Called with each package that the collector completes from the bytes appended in
        // onCharacteristicChanged.
        @Override
        public void onPackage(GNetPackage package_)
        {
            // Decides by package kind. A GNetPlus package is posted, and is also posted as an
            // event when isEvent() is true. A GNet package is posted but never as an event. A
            // package of neither kind is posted only as a GNetPlusEventArgs, because isPlusEvent
            // stays true. A checksum error posts code 33 in place of the package, and for GNetPlus
            // the event decision still follows isEvent().
            boolean isPlusEvent = true;

            if(package_.isGNetPlusPackage())
            {
                if(package_.isCheckError() == false)
                {
                    m_Handler.post(new GattCallback<GNetPackage>(package_));
                }
                else
                {
                    m_Handler.post(new GattCallback<Integer>(ERROR_CODE.GNETPLUS_PACKAGE_INVALID_CHECKSUM));
                }

                isPlusEvent = package_.isEvent();
            }
            else if(package_.isGNetPackage())
            {
                isPlusEvent = false;

                if(package_.isCheckError() == false)
                {
                    m_Handler.post(new GattCallback<GNetPackage>(package_));
                }
                else
                {
                    m_Handler.post(new GattCallback<Integer>(ERROR_CODE.GNETPLUS_PACKAGE_INVALID_CHECKSUM));
                }
            }

            if(isPlusEvent)
            {
                m_Handler.post(new GattCallback<GNetPlusEventArgs>(new GNetPlusEventArgs(package_, package_.getEventID())));
            }
        }
    });
    //endregion


    //region <Communicate to BLE device>
    public void sendDataToDevice(byte[] bDatas)
    {
        // Returns without posting an error when there is no client or no data.
        if((m_btGatt == null) || (bDatas == null))
        {
            return;
        }

        int error = ERROR_CODE.OK;
        BluetoothGattService oService = m_btGatt.getService(UUID_COMMUNICATE_SERVICE);

        if(oService != null)
        {
            BluetoothGattCharacteristic oCharacteristic = oService.getCharacteristic(UUID_COMMUNICATE_SEND_CHARACTERISTIC);

            if(oCharacteristic != null)
            {
                oCharacteristic.setValue(bDatas);
                // Written without response; any onCharacteristicWrite callback for it then sends
                // the bytes past the first 20.
                oCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // false means the write was not started; the error code is posted to the listener.
                if(m_btGatt.writeCharacteristic(oCharacteristic) == false)
                {
                    error = ERROR_CODE.SEND_MESSAGE_FAILED_GATT_WRITE_CHARACTERISTIC;
                }
            }
            else
            {
                error = ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_CHARACTERISTIC;
            }
        }
        else
        {
            error = ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_SERVICE;
        }

        this.handleErrorCode(error);
    }


    public void readRemoteRssi()
    {
        if(m_btGatt != null)
        {
            // The result arrives later through onReadRemoteRssi as a GattReadRemoteRssiEventArgs.
            m_btGatt.readRemoteRssi();
        }
    }
    //endregion


    //region <Others>
    private void setDefaultLeDeviceAdapter()
    {
        // The default adapter shows name, address and RSSI per row from the listitem_device
        // layout. Each row's view holder is kept in the view's tag, so recycled rows skip
        // findViewById.
        LayoutInflater oInflater = LayoutInflater.from(this);

        this.m_LeDeviceAdapter = new BaseLeDeviceAdapter(oInflater)
        {
            @Override
            public View getView(int i, View view, ViewGroup viewgroup)
            {
                DeviceViewHolder deviceViewHolder = null;

                if(view == null)
                {
                    view = this.mInflator.inflate(R.layout.listitem_device, null);
                    deviceViewHolder = new DeviceViewHolder();
                    deviceViewHolder.deviceAddress = (TextView)view.findViewById(R.id.device_address);
                    deviceViewHolder.deviceName = (TextView)view.findViewById(R.id.device_name);
                    deviceViewHolder.deviceRssi = (TextView)view.findViewById(R.id.device_rssi);
                    view.setTag(deviceViewHolder);
                }
                else
                {
                    deviceViewHolder = (DeviceViewHolder)view.getTag();
                }

                BluetoothDevice bluetoothDevice = this.mLeDevices.get(i);
                int iDeviceRssi = this.mLeDeviceRssi.get(i);

                String szDeviceName = bluetoothDevice.getName();
                // Null or empty names are shown as Unknown Device.
                if((szDeviceName != null) && (szDeviceName.length() > 0))
                {
                    deviceViewHolder.deviceName.setText("Device: " + szDeviceName);
                }
                else
                {
                    deviceViewHolder.deviceName.setText("Device: Unknown Device");
                }

                deviceViewHolder.bluetoothDevice = bluetoothDevice;
                deviceViewHolder.deviceAddress.setText("MAC Address: " + bluetoothDevice.getAddress());
                deviceViewHolder.deviceRssi.setText("RSSI: " + String.valueOf(iDeviceRssi));

                return view;
            }
        };
    }


    /**
     * Static, so it works without a bound service. A null or empty filter returns every bonded
     * device; otherwise a device's name must equal a list entry exactly, and a device with no name
     * matches only if the list holds null.
     */
    public static List<BluetoothDevice> getBondedDevices(Context context, List<String> szFilterDevicesName)
    {
        List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
        BluetoothAdapter btAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        if(!pairedDevices.isEmpty())
        {
            for(BluetoothDevice device : pairedDevices)
            {
                if((szFilterDevicesName != null) && (szFilterDevicesName.size() >= 1))
                {
                    if(szFilterDevicesName.contains(device.getName()))
                    {
                        deviceList.add(device);
                    }
                }
                else
                {
                    deviceList.add(device);
                }
            }
        }

        return deviceList;
    }


    /**
     * createBond is called by reflection; any failure is only logged, and no error reaches the
     * listener.
     */
    private void createBond(BluetoothDevice btDevice)
    {
        try
        {
            Method method = btDevice.getClass().getMethod("createBond", (Class[])null);
            method.invoke(btDevice, (Object[])null);
        }
        catch(Exception e)
        {
            Log.d(TAG, e.getMessage());
        }
    }


    /**
     * Called by reflection like createBond; a failure is only logged, and close() goes on to close
     * the client anyway.
     */
    private void removeBond(BluetoothDevice btDevice)
    {
        try
        {
            Method method = btDevice.getClass().getMethod("removeBond", (Class[])null);
            method.invoke(btDevice, (Object[])null);
        }
        catch(Exception e)
        {
            Log.d(TAG, e.getMessage());
        }
    }
    //endregion


    //region <Broadcast Receiver for searching devices>
    private BroadcastReceiver searchDevices = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            intent.getExtras().keySet().toArray();

            // 裝置已連接狀態改變
            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int iBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int iPreviousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // False once close() has cleared m_btDevice, so a bond that finishes after close
                // opens no connection.
                final boolean bIsAskedDevice = (m_btDevice != null) && m_btDevice.equals(device);

                DeviceBondArgs bondArgs = new DeviceBondArgs(device, iBondState, iPreviousBondState);
                // Every device's bond change is posted to the listener, not only the asked
                // device's.
                m_Handler.post(new GattCallback<DeviceBondArgs>(bondArgs));

                switch(iBondState)
                {
                    case BluetoothDevice.BOND_BONDED:
                        break;

                    case BluetoothDevice.BOND_BONDING:
                        break;

                    // A drop from BONDING back to NONE starts bonding again for the device that
                    // connectToBleDevice was asked for. This repeats for as long as the device keeps
                    // refusing, and the connection waits until a bond exists.
                    case BluetoothDevice.BOND_NONE:
                    {
                        if((iPreviousBondState == BluetoothDevice.BOND_BONDING) && bIsAskedDevice)
                        {
                            createBond(device);
                        }

                        break;
                    }
                }

                // This is the second half of connectToBleDevice for devices that were not bonded:
                // the GATT connection is opened only on the BONDING to BONDED step. A device that
                // is already bonded is connected directly. Other devices' bonds open nothing.
                if((iPreviousBondState == BluetoothDevice.BOND_BONDING) && bIsAskedDevice)
                {
                    switch(iBondState)
                    {
                        case BluetoothDevice.BOND_BONDED:
                            connectGatt(device);
                            break;

                        case BluetoothDevice.BOND_BONDING:
                            break;

                        case BluetoothDevice.BOND_NONE:
                            break;
                    }
                }
            }
        }
    };
    //endregion


    //region <Class member>
    public static abstract class BaseLeDeviceAdapter extends BaseAdapter
    {
        /**
         * Base for scan-result adapters: subclasses supply only getView and read rows from the two
         * public lists, which addDevice and clear keep index-aligned.
         */
        public LayoutInflater mInflator;
        public ArrayList<BluetoothDevice> mLeDevices;
        public ArrayList<Integer> mLeDeviceRssi;


        public BaseLeDeviceAdapter(LayoutInflater inflator)
        {
            this.mLeDevices = new ArrayList<BluetoothDevice>();
            this.mLeDeviceRssi = new ArrayList<>();
            this.mInflator = inflator;
        }


        /**
         * A new device is appended to both lists, while a known one only has its RSSI replaced.
         * Seeing A at -70, then B at -60, then A at -55 leaves [A, B] with [-55, -60].
         */
        public void addDevice(BluetoothDevice device, int rssi)
        {
            if(!this.mLeDevices.contains(device))
            {
                this.mLeDevices.add(device);
                this.mLeDeviceRssi.add(rssi);
            }
            else
            {
                int iIndex = this.mLeDevices.indexOf(device);
                this.mLeDeviceRssi.set(iIndex, rssi);
            }
        }


        public BluetoothDevice getDevice(int i)
        {
            return this.mLeDevices.get(i);
        }


        /**
         * Clears both lists together so they stay aligned; the caller must still call
         * notifyDataSetChanged for the view to update.
         */
        public void clear()
        {
            this.mLeDevices.clear();
            this.mLeDeviceRssi.clear();
        }


        @Override
        public Object getItem(int i)
        {
            return this.mLeDevices.get(i);
        }


        @Override
        public long getItemId(int i)
        {
            // The position doubles as the id, so ids change when the list is cleared and refilled.
            return i;
        }


        @Override
        public int getCount()
        {
            return this.mLeDevices.size();
        }


        @Override
        public abstract View getView(int i, View view, ViewGroup viewGroup);
    }


    /**
     * getView sets bluetoothDevice to the row's current device each time, so a click handler can
     * read it from the view's tag.
     */
    public class DeviceViewHolder
    {
        BluetoothDevice bluetoothDevice;
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
    }


    /**
     * Read on the handler thread for each scan result, so a change applies to results handled
     * after it.
     */
    public String m_szFilterDeviceName;
    /**
     * This null initializer runs at construction, before onCreate assigns the default adapter, so
     * its late place in the class does not undo that assignment.
     */
    private BaseLeDeviceAdapter m_LeDeviceAdapter = null;
    //endregion
}
