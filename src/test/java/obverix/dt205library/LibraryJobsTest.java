/*
 * Drives the library the way a caller's app does, against simulated drawers. Every callback,
 * whether from the DT205 listener or the service's own listener, is written as a short string into
 * heard, and each test asserts the whole sequence. connect binds the service, connects the first
 * drawer, puts DT205 on top and clears the expected connection entries, so each test starts from
 * an empty log. The scan test calls only bind, and two tests replace DT205's listener on the
 * service to watch raw notifications, packages, events and failures.
 */
package obverix.dt205library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import obverix.stubs.CashDrawer;
import obverix.stubs.Phone;
import obverix.stubs.ShadowDrawerGatt;

/** The library as a caller's app uses it: BLEConnectionService bound, DT205 on top. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest
{
    private final Phone phone = Phone.withDrawersInRange();
    private final CashDrawer drawer = phone.drawers.get(0);
    /**
     * Both listeners append here, and the assertions compare whole lists, so both the order and
     * the number of entries matter.
     */
    private final List<String> heard = new ArrayList<>();
    private BLEConnectionService service;
    private DT205 dt205;

    private final DT205.IDT205CallbackListener listener = new DT205.IDT205CallbackListener()
    {
        public void onConnectionStateChange(int status, int newState) { heard.add("ConnectionState " + newState); }
        public void onNotificationEnabled() { heard.add("NotificationEnabled"); }
        public void onReadRemoteRssi(int rssi) { heard.add("Rssi " + rssi); }
        public void didCMD_General_Success(String name) { heard.add("Success " + name); }
        public void didCMD_General_Error(String name, String message) { heard.add("Error " + name + ": " + message); }
        public void didEvent_StatusChanged(boolean open) { heard.add("StatusChanged " + open); }
        public void didEvent_OpenAlert(boolean alert) { heard.add("OpenAlert " + alert); }
        public void didEvent_OpenReminding(boolean reminding) { heard.add("OpenReminding " + reminding); }
        // The status byte is printed as a char, so the asserted "WIMBE 0" means status '0'.
        public void didCMD_Polling(String type, byte status, byte[] serial)
        {
            heard.add("Polling " + type + " " + (char) status + " " + new String(serial));
        }
        public void didCMD_FW_Ver(String version, String build) { heard.add("FW " + version + " " + build); }
        public void didCMD_GetCashDrawerStatus(boolean open) { heard.add("CashDrawerStatus " + open); }
        public void didCMD_GetUsageCounter(int count) { heard.add("UsageCounter " + count); }
        public void didCMD_GetSensorType(boolean isDefault) { heard.add("SensorType " + isDefault); }
        public void didCMD_GetSensorEnable(boolean enabled) { heard.add("SensorEnable " + enabled); }
    };

    /** Hears the service itself, in place of DT205. */
    private final BLEConnectionService.IBleEventsListener bleListener = new BLEConnectionService.IBleEventsListener()
    {
        // getErrorContent turns the code into its text, so the assertions match messages rather
        // than numbers.
        public void onFailureOccurred(Object sender, int code) { heard.add("Failure " + service.getErrorContent(code)); }
        public void onConnectionStateChange(Object sender, BLEConnectionService.GattConnectionStateEventArgs args)
        {
            heard.add("ConnectionState " + args.NewState);
        }
        public void onServicesDiscovered(Object sender, BLEConnectionService.GattServicesDiscoveredEventArgs args) { }
        public void onCharacteristicChanged(Object sender, BLEConnectionService.GattCharacteristicChangedEventArgs args)
        {
            // Only the length is logged, which shows how a package was split across notifications.
            heard.add("Notification " + args.bDatas.length);
        }
        public void onCharacteristicWrite(Object sender, BLEConnectionService.GattCharacteristicWriteEventArgs args) { }
        public void onDescriptorWrite(Object sender, BLEConnectionService.GattDescriptorWriteEventArgs args) { }
        public void onReadRemoteRssi(Object sender, BLEConnectionService.GattReadRemoteRssiEventArgs args) { }
        public void onGNetPackageReceived(Object sender, GNetPackage oPackage)
        {
            // ISO-8859-1 maps each byte to exactly one char, so content bytes above 0x7F cannot
            // merge or be replaced.
            heard.add("Package " + new String(oPackage.getBytesData(), java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        public void onGNetEvent(Object sender, BLEConnectionService.GNetPlusEventArgs args)
        {
            heard.add("GNetEvent " + (char) args.EventID);
        }
        public void onBondStateChanged(Object sender, BLEConnectionService.DeviceBondArgs args) { }
    };


    /**
     * service is set only inside onServiceConnected, so callers use it only after the settle below
     * has run.
     */
    private void bind()
    {
        phone.app.bindService(new Intent(phone.app, BLEConnectionService.class), new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                service = ((BLEConnectionService.BleBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        phone.settle();
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }


    private void connect()
    {
        bind();
        // The connection starts before DT205 exists and before its listener is set, yet the
        // assertion below still finds the connected state (2, BluetoothProfile.STATE_CONNECTED)
        // and NotificationEnabled. Those callbacks therefore reach the listener during the settle.
        service.connectToBleDevice(drawer.device);
        dt205 = new DT205(service);
        dt205.setDT205CallbackListener(listener);
        phone.settle();
        assertEquals(Arrays.asList("ConnectionState 2", "NotificationEnabled"), heard);
        // Clearing here keeps each test's assertions to the callbacks its own commands cause.
        heard.clear();
    }


    @Test
    public void loginSetPasswordLogoutAndAWrongPassword()
    {
        connect();

        dt205.cmdLogin("0000");
        phone.settle();
        dt205.cmdSetPassword("2468");
        phone.settle();
        dt205.cmdLogout();
        phone.settle();
        dt205.cmdLogin("0000");
        phone.settle();

        // The second login with "0000" fails because the password was changed to "2468" in
        // between.
        assertEquals(Arrays.asList("Success Login", "Success SetPassword", "Success Logout", "Error Login: Password error"), heard);
    }


    @Test
    public void setPasswordWithoutLoginIsRefusedWithTheAccessLevelMessage()
    {
        connect();

        dt205.cmdSetPassword("2468");
        phone.settle();

        // Without a login the command is refused, and the drawer keeps its password "0000".
        assertEquals(Collections.singletonList("Error SetPassword: Access level error"), heard);
        assertEquals("0000", drawer.password);
    }


    @Test
    public void pollingGivesTheDrawerTypeStatusAndSerial()
    {
        connect();

        dt205.cmdPolling();
        phone.settle();

        assertEquals(Collections.singletonList("Polling WIMBE 0 SN00112233440100"), heard);
    }


    @Test
    public void usageCounterCountsOpeningsAndResetStartsItAgain()
    {
        connect();
        // One opening by hand plus one triggered by the command gives the count of 2. heard is
        // cleared afterwards so that only the counter replies are compared.
        drawer.openByHand();
        drawer.closeByHand();
        dt205.cmdCtrlTriggerToOpen();
        phone.settle();
        heard.clear();

        dt205.cmdGetUsageCounter();
        phone.settle();
        dt205.cmdCtrlResetTriggerCounter();
        phone.settle();
        dt205.cmdGetUsageCounter();
        phone.settle();

        assertEquals(Arrays.asList("UsageCounter 2", "Success CtrlResetTriggerCounter", "UsageCounter 0"), heard);
    }


    @Test
    public void deviceNameAndWiFiGoOutAsCommand0x51InTwentyByteWritesAndAreReportedUnderThePreviousCommand()
    {
        connect();
        dt205.cmdLogin("0000");
        phone.settle();

        dt205.cmdSetDeviceName("Till 2");
        phone.settle();
        dt205.cmdGetDeviceName();
        phone.settle();
        dt205.cmdSetWiFiSSIDnPassword("ShopFloorNetwork", "correct-horse-battery");
        phone.settle();
        dt205.cmdGetWiFiSSID();
        phone.settle();

        // Each of these goes out as code 'Q' followed by a digit: '2' for the name and '0' for
        // WiFi, with the get forms sending the digit alone. The WiFi text stays plain ASCII, so it
        // is not a setting command. Its data is 40 bytes and its frame 43 bytes, which the drawer
        // receives whole.
        assertEquals(Arrays.asList("Q2Till 2", "Q2", "Q0ShopFloorNetwork,correct-horse-battery", "Q0"),
                drawer.commandsReceived.subList(drawer.commandsReceived.size() - 4, drawer.commandsReceived.size()));
        // Five successes, for the login and the four commands, all carry the login's name, so
        // these replies are reported under the previous command.
        assertEquals(Collections.nCopies(5, "Success Login"), heard);
        assertEquals("Till 2", drawer.device.getName());
        assertEquals("correct-horse-battery", drawer.wifiPassword);
    }


    @Test
    public void scansFilterByNameAndATimedScanStopsByItself()
    {
        bind();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // The filter is set straight on the service field before scanning, and it keeps only
        // drawer 1 in the list.
        service.m_szFilterDeviceName = "DT205-B";
        service.scanLeDevice(true);
        phone.advance(1000);
        service.scanLeDevice(false);
        assertEquals(1, service.getLeDeviceAdapter().getCount());
        assertEquals(phone.drawers.get(1).device, service.getDeviceFromLeDeviceList(0));

        // The timed scan registers its callback at once and removes it by itself once 500 ms have
        // passed.
        service.scanLeDevice(500);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        phone.advance(500);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }


    @Test
    public void bondedDevicesDisconnectReconnectServicesAndNotificationsOff()
    {
        connect();
        shadowOf(phone.drawers.get(1).device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new java.util.HashSet<>(Arrays.asList(drawer.device, phone.drawers.get(1).device)));

        // Both devices are bonded, but only the one named exactly "DT205" is returned, so the name
        // list is not matched by prefix. A null list returns every bonded device.
        assertEquals(Collections.singletonList(drawer.device),
                BLEConnectionService.getBondedDevices(phone.app, Collections.singletonList("DT205")));
        assertEquals(2, BLEConnectionService.getBondedDevices(phone.app, null).size());
        // FFF0 is written in the 16-bit form on the Bluetooth base UUID.
        assertEquals(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), service.getGattServiceList().get(0).getUuid());

        service.disconnect();
        phone.settle();
        service.reconnect();
        phone.settle();
        // With DT205's listener still in place, a disconnect and reconnect bring state 0, then 2,
        // then notifications switched on again.
        assertEquals(Arrays.asList("ConnectionState " + BluetoothProfile.STATE_DISCONNECTED,
                "ConnectionState " + BluetoothProfile.STATE_CONNECTED, "NotificationEnabled"), heard);

        heard.clear();
        assertEquals(BLEConnectionService.ERROR_CODE.OK, service.enableNotification(false));
        phone.settle();
        dt205.cmdGetFWVersion();
        phone.settle();
        // Replies arrive by notification, so with notifications off no firmware version is heard.
        assertFalse(heard.toString(), heard.stream().anyMatch(s -> s.startsWith("FW")));
    }


    @Test
    public void anotherDevicePairedMeanwhileGetsNoLinkAndTheServiceClosesItsLinkWhenDestroyed()
    {
        connect();
        BluetoothDevice other = phone.drawers.get(1).device;
        ShadowDrawerGatt gatt = Shadow.extract(shadowOf(drawer.device).getBluetoothGatts().get(0));

        other.createBond();
        phone.settle();
        // Bonding another device while connected opens no GATT link to it.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        service.onDestroy();
        assertTrue(gatt.isClosed());
    }


    @Test
    public void sendBeforeDiscoveryReachesOnFailureOccurredWithItsText()
    {
        bind();
        service.setBleEventsListener(new BLEConnectionService.IBleEventsListener()
        {
            // Only failures are forwarded to bleListener, so heard can hold nothing but the
            // failure text.
            public void onFailureOccurred(Object sender, int code) { bleListener.onFailureOccurred(sender, code); }
            public void onConnectionStateChange(Object sender, BLEConnectionService.GattConnectionStateEventArgs args)
            {
                // Sending inside the first connection callback comes before service discovery,
                // which gives the gatt.getService failure.
                service.sendDataToDevice(new GNetPackage((byte) 0x46, null, false).toBytes());
            }
            public void onServicesDiscovered(Object sender, BLEConnectionService.GattServicesDiscoveredEventArgs args) { }
            public void onCharacteristicChanged(Object sender, BLEConnectionService.GattCharacteristicChangedEventArgs args) { }
            public void onCharacteristicWrite(Object sender, BLEConnectionService.GattCharacteristicWriteEventArgs args) { }
            public void onDescriptorWrite(Object sender, BLEConnectionService.GattDescriptorWriteEventArgs args) { }
            public void onReadRemoteRssi(Object sender, BLEConnectionService.GattReadRemoteRssiEventArgs args) { }
            public void onGNetPackageReceived(Object sender, GNetPackage oPackage) { }
            public void onGNetEvent(Object sender, BLEConnectionService.GNetPlusEventArgs args) { }
            public void onBondStateChanged(Object sender, BLEConnectionService.DeviceBondArgs args) { }
        });

        service.connectToBleDevice(drawer.device);
        phone.settle();

        assertEquals(Collections.singletonList("Failure Send message failed at gatt.getService."), heard);
    }


    @Test
    public void splitPackagesBadChecksumAndGNetPlusEventsReachTheServiceListener()
    {
        connect();
        // From here on only bleListener hears the service, so no DT205 entries appear.
        service.setBleEventsListener(bleListener);
        ShadowDrawerGatt gatt = Shadow.extract(shadowOf(drawer.device).getBluetoothGatts().get(0));

        dt205.cmdPolling();
        phone.settle();
        // The 25-byte reply "AWIMBE,0,SN00112233440100" makes a 28-byte frame that arrives as
        // notifications of 20 and 8 bytes. The package is logged before the notification that
        // completed it.
        assertEquals(Arrays.asList("Notification 20", "Package AWIMBE,0,SN00112233440100", "Notification 8"), heard);

        heard.clear();
        byte[] corrupted = new GNetPackage((byte) 0x41, "00", false).toBytes();
        corrupted[corrupted.length - 1]++;
        gatt.notifyPhone(corrupted);
        phone.settle();
        // The 'A' "00" frame is 6 bytes, and its bumped checksum gives the failure text instead of
        // a Package entry, again before the notification is logged.
        assertEquals(Arrays.asList("Failure Received data is wrong since invalid checksum ", "Notification 6"), heard);

        heard.clear();
        drawer.openByHand();
        phone.settle();
        // Each opening sends two 7-byte GNetPlus event frames, '*' 'c' "01" and '*' 'a' "01". Each
        // is reported as a package, then as an event with its letter, then as its notification.
        assertEquals(Arrays.asList("Package *c01", "GNetEvent c", "Notification 7", "Package *a01", "GNetEvent a", "Notification 7"), heard);
    }
}
