package obverix.dt205_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import obverix.stubs.CashDrawer;
import obverix.stubs.Phone;
import obverix.stubs.ShadowDrawerGatt;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest
{
    private final Phone phone = Phone.withDrawersInRange();
    private final CashDrawer drawer = phone.drawers.get(0);


    private SharedPreferences prefs()
    {
        return phone.app.getSharedPreferences("DT-205", Context.MODE_PRIVATE);
    }


    private String text(String id)
    {
        return ((TextView) phone.find(id)).getText().toString();
    }


    private String drawable(String id)
    {
        return phone.app.getResources().getResourceEntryName(
                shadowOf(((ImageButton) phone.find(id)).getDrawable()).getCreatedFromResId());
    }


    private String dialogMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }


    private void assertCheckResultInRed(int message)
    {
        assertEquals(phone.app.getString(message), text("tvCheckResult"));
        assertEquals(Color.RED, ((TextView) phone.find("tvCheckResult")).getCurrentTextColor());
    }


    private void scan()
    {
        phone.launch();
        phone.answerPermission(true);
        phone.answerPermission(true);
        phone.tap("switchBT");
        phone.advance(1000);
    }


    /** The first run, as a user makes it: scan, pick the first row, the same PIN twice. */
    private void pairWithFirstDrawer()
    {
        scan();
        phone.pick(0);
        phone.type("etPW_1", "1234");
        phone.type("etPW_2", "1234");
        phone.tap("Confirm");
        phone.advance(1000);
    }


    @Test
    public void startScreenShowsTheLogoForASecondTheVersionAndAsksPermissions()
    {
        phone.launch();

        assertEquals("APP v1.0, SDK v1.0.0", text("tvVersion"));
        assertTrue(phone.find("llInitialScene").isShown());
        assertTrue(phone.hasPermissionRequest());
        phone.answerPermission(true);
        assertTrue(phone.hasPermissionRequest());
        phone.answerPermission(true);
        assertFalse(phone.hasPermissionRequest());
        phone.advance(1000);
        assertFalse(phone.find("llInitialScene").isShown());
    }


    @Test
    public void phoneWithoutBleIsToldAndTheScreenCloses()
    {
        Phone noBle = new Phone(false);

        noBle.launch();

        assertEquals("BLE is not supported on this device.", dialogMessage());
        assertNull(noBle.top());
    }


    @Test
    public void scanListsEachDeviceOnceUpdatesItsRssiAndEmptiesASecondAfterOff()
    {
        scan();
        drawer.rssi = -60;
        phone.advance(1000);

        String screen = phone.screen();
        assertTrue(screen, screen.contains("3 row(s)"));
        assertTrue(screen, screen.contains("0: device_name: DT205 | device_address: 00:11:22:33:44:01 | device_rssi: RSSI: -60"));
        assertTrue(screen, screen.contains("2: device_name: Unknown Device"));
        phone.tap("switchBT");
        assertEquals(3, ((ListView) phone.find("lvDevices")).getAdapter().getCount());
        phone.advance(1000);
        assertEquals(0, ((ListView) phone.find("lvDevices")).getAdapter().getCount());
    }


    @Test
    public void nothingIsScannedWhileBluetoothOrLocationIsOffOrLocationIsRefused()
    {
        phone.launch();
        phone.answerPermission(false);
        phone.answerPermission(true);
        phone.tap("switchBT");
        phone.advance(1000);
        assertEquals(0, ((ListView) phone.find("lvDevices")).getAdapter().getCount());

        shadowOf(phone.app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.setLocation(false);
        phone.tap("switchBT");
        phone.tap("switchBT");
        phone.advance(1000);
        assertEquals(0, ((ListView) phone.find("lvDevices")).getAdapter().getCount());
        assertTrue(phone.systemRequests.contains(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        phone.setLocation(true);
        phone.setBluetooth(false);
        phone.tap("switchBT");
        phone.tap("switchBT");
        phone.advance(1000);
        assertEquals(0, ((ListView) phone.find("lvDevices")).getAdapter().getCount());
        assertTrue(phone.systemRequests.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }


    @Test
    public void pinDialogKeepsDifferentPinsAndSavesEqualOnesThenOpensMainActivity()
    {
        scan();
        phone.pick(1);
        assertFalse(phone.find("etContinuationCode").isShown());
        phone.tap("cbUseCC");
        assertTrue(phone.find("etContinuationCode").isShown());
        phone.tap("cbUseCC");
        assertFalse(phone.find("etContinuationCode").isShown());

        phone.type("etPW_1", "1234");
        phone.type("etPW_2", "4321");
        phone.tap("Confirm");
        assertCheckResultInRed(R.string.pw_inconsistent);

        phone.type("etPW_2", "1234");
        phone.tap("Confirm");
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("00:11:22:33:44:02", prefs().getString("DEVICE_ADDRESS", null));
        assertEquals("1234", prefs().getString("PIN_CODE", null));
        assertEquals("DT205-B", text("tvDeviceName"));
    }


    @Test
    public void rememberedBondedDeviceOpensMainActivityAtOnceAndTheMobileUuidIsKept()
    {
        shadowOf(drawer.device).setBondState(BluetoothDevice.BOND_BONDED);
        prefs().edit().putString("DEVICE_ADDRESS", drawer.address).commit();

        phone.launch();
        phone.advance(1000);

        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("CONNECTED", text("tvConnectionStatus"));
        String uuid = prefs().getString("MOBILE_UUID", null);
        phone.back();
        phone.tap("YES");
        phone.launch();
        assertEquals(uuid, prefs().getString("MOBILE_UUID", null));
    }


    @Test
    public void newDeviceIsBondedThenConnectedAndReconnectsTwoSecondsAfterTheLinkDrops()
    {
        pairWithFirstDrawer();

        assertEquals(BluetoothDevice.BOND_BONDED, drawer.device.getBondState());
        assertEquals("CONNECTED", text("tvConnectionStatus"));
        assertEquals(Color.GREEN, ((ColorDrawable) phone.find("tvConnectionStatus").getBackground()).getColor());
        assertEquals("DT205", text("tvDeviceName"));

        drawer.switchOff();
        phone.settle();
        assertEquals("DISCONNECTED", text("tvConnectionStatus"));
        assertEquals(Color.RED, ((ColorDrawable) phone.find("tvConnectionStatus").getBackground()).getColor());
        drawer.switchOn();
        phone.advance(1900);
        assertEquals("DISCONNECTED", text("tvConnectionStatus"));
        phone.advance(200);
        assertEquals("CONNECTED", text("tvConnectionStatus"));
    }


    @Test
    public void startupQueriesFillTheScreenAndSendNothingBack()
    {
        drawer.isOpen = true;
        drawer.sensorTypeDefault = false;

        pairWithFirstDrawer();

        assertEquals("Rom Version: 1.0.3 B20170601", text("tvRomVersion"));
        assertEquals("open", drawable("imbtnDrawer"));
        assertFalse(((Switch) phone.find("swSensorType")).isChecked());
        assertTrue(((Switch) phone.find("swSensorEnabled")).isChecked());
        assertEquals(Arrays.asList("F", "Jc", "B00", "B01"), drawer.commandsReceived);
    }


    @Test
    public void drawerOpensOnlyWithinTheSeekbarDistance()
    {
        pairWithFirstDrawer();

        phone.tap("imbtnDrawer");
        assertEquals("Distance is too far.", dialogMessage());
        assertFalse(drawer.isOpen);
        phone.tap("OK");

        phone.seek("sbRssiSetting", 10);
        phone.tap("imbtnDrawer");
        assertTrue(drawer.isOpen);
        assertEquals("open", drawable("imbtnDrawer"));
    }


    @Test
    public void distanceIsSavedAndComesBackAtTheNextStart()
    {
        pairWithFirstDrawer();
        phone.seek("sbRssiSetting", 20);
        phone.back();
        phone.tap("YES");

        phone.launch();

        assertEquals(20, ((SeekBar) phone.find("sbRssiSetting")).getProgress());
    }


    @Test
    public void flippingASensorSwitchSetsItThenUpdatesTheSettingsOnce()
    {
        pairWithFirstDrawer();
        drawer.commandsReceived.clear();

        phone.tap("swSensorType");
        phone.advance(500);
        phone.tap("swSensorEnabled");
        phone.advance(500);

        assertEquals(Arrays.asList("C00,\u0001", "R", "C01,\u0001", "R"), drawer.commandsReceived);
        assertFalse(drawer.sensorTypeDefault);
        assertFalse(drawer.sensorEnabled);
    }


    @Test
    public void openAlertAndReminderBlinkRedWithTheAlarmUntilTheDrawerCloses()
    {
        pairWithFirstDrawer();

        drawer.openByHand();
        phone.settle();
        assertEquals("open", drawable("imbtnDrawer"));
        assertTrue(phone.screen().contains("image open on roundedbutton_red (blinking)"));
        assertTrue(phone.isSoundLooping());
        assertEquals("dt205.broadcast.action.alarm", shadowOf(phone.app).getBroadcastIntents().get(
                shadowOf(phone.app).getBroadcastIntents().size() - 1).getAction());

        drawer.closeByHand();
        phone.settle();
        assertTrue(phone.screen().contains("image closed on roundedbutton_green\n"));
        assertFalse(phone.isSoundLooping());

        phone.seek("sbRssiSetting", 50);
        phone.tap("imbtnDrawer");
        assertTrue(phone.screen().contains("image open on roundedbutton_green\n"));
        phone.advance(CashDrawer.REMIND_AFTER_MS);
        assertTrue(phone.screen().contains("image open on roundedbutton_red (blinking)"));
    }


    @Test
    public void alarmInTheBackgroundPostsANotificationAndOpensTheAlert()
    {
        pairWithFirstDrawer();
        phone.leaveApp();

        drawer.openByHand();
        phone.settle();

        assertEquals("Cash Drawer has been opened not via app.",
                phone.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(phone.top() instanceof NotificationActivity);
        phone.tap("btnOk");
        assertTrue(phone.top() instanceof MainActivity);
    }


    @Test
    public void unpairNeedsTheRightPinThenForgetsTheDeviceWithoutReconnecting()
    {
        pairWithFirstDrawer();
        ShadowDrawerGatt gatt = Shadow.extract(shadowOf(drawer.device).getBluetoothGatts().get(0));

        phone.longPress("imbtnUnpair");
        phone.type("etPW_1", "9999");
        phone.tap("Confirm");
        assertCheckResultInRed(R.string.pw_wrong);

        phone.type("etPW_1", "1234");
        phone.tap("Confirm");
        phone.advance(3000);

        assertNull(prefs().getString("DEVICE_ADDRESS", null));
        assertNull(prefs().getString("PIN_CODE", null));
        assertEquals(BluetoothDevice.BOND_NONE, drawer.device.getBondState());
        assertTrue(gatt.isClosed());
        assertEquals(1, shadowOf(drawer.device).getBluetoothGatts().size());
        assertTrue(phone.top() instanceof ConnectActivity);
        assertFalse(phone.find("llInitialScene").isShown());
    }


    @Test
    public void aboutShowsTheVersionsAndTheContinuationCodeFromTheImei()
    {
        String versions = "APP Version: V1.0\r\n\r\nSDK Version: V1.0.0\r\n\r\nFirmware Version: 1.0.3 B20170601\r\n\r\n";
        pairWithFirstDrawer();

        phone.tap("About");
        assertEquals(versions + "Continuation Code: 356938035643809F", dialogMessage());
        phone.tap("Back");

        // The phone-state permission taken back in the phone's settings: About asks for it again.
        shadowOf(phone.app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        phone.tap("About");
        assertEquals(versions, dialogMessage());
        phone.tap("Back");
        phone.answerPermission(true);
        phone.tap("About");
        assertEquals(versions + "Continuation Code: 356938035643809F", dialogMessage());
    }


    @Test
    public void testButtonAsksTheFirmwareVersionAgain()
    {
        pairWithFirstDrawer();
        drawer.firmwareVersion = "1.0.4";

        phone.tap("Test");

        assertEquals("Rom Version: 1.0.4 B20170601", text("tvRomVersion"));
    }


    @Test
    public void backAsksBeforeClosing()
    {
        pairWithFirstDrawer();
        Activity main = phone.top();

        phone.back();
        assertEquals("Do you want to exit this app ?", dialogMessage());
        phone.tap("NO");
        assertEquals(main, phone.top());

        phone.back();
        phone.tap("YES");
        assertNull(phone.top());
    }
}
