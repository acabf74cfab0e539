/*
 * Lets the user pick a scanned BLE device, type a PIN twice and pass the chosen device to
 * MainActivity. onCreate binds BLEConnectionService, and once the binding arrives the activity
 * puts its own list adapter into the service and shows that adapter in the device list, so devices
 * the service collects during a scan appear as rows. The switch starts and stops scanning through
 * the bound service, and tapping a row opens the PIN dialog. A device address saved in the
 * "DT-205" preferences by an earlier confirmation skips this screen: onCreate forwards straight to
 * MainActivity with that device. The same preferences hold a random UUID, created the first time
 * none is stored.
 */
package obverix.dt205_demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import obverix.dt205library.BLEConnectionService;
import obverix.dt205library.MessageBox;

import java.util.UUID;

public class ConnectActivity extends Activity {

    LinearLayout llInitialScene;
    ListView lvDevices;
    TextView tvVersion;
    Switch switchBT;

    /**
     * Holds the bound service only between onServiceConnected and onServiceDisconnected; the
     * switch and list listeners reach the service through this field.
     */
    private BLEConnectionService m_BleConn = null;
    public ServiceConnection m_oServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The binder is cast to the library's BleBinder, so this connection works only with
            // BLEConnectionService as bound in onCreate.
            m_BleConn = ((BLEConnectionService.BleBinder) rawBinder).getService();

            // The service must receive the adapter before the list reads it back through
            // getLeDeviceAdapter. m_ConnectAdapter is already built because initialConnectAdapter
            // runs inside onCreate, and binding callbacks are delivered on the main thread after
            // onCreate returns.
            m_BleConn.setLeDeviceAdapter(m_ConnectAdapter);
            lvDevices.setAdapter(m_BleConn.getLeDeviceAdapter());

            Log.d("ContentValues", "on Service Connected");
        }

        public void onServiceDisconnected(ComponentName classname) {
            m_BleConn = null;
            Log.d("ContentValues", "on Service Disconnected");
        }
    };

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult tells the answers
     * apart by these values.
     */
    private final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 99;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 88;
    private BLEConnectionService.BaseLeDeviceAdapter m_ConnectAdapter;

    /**
     * The row position indexes the service's device list, which lines up with the adapter rows
     * because the list shows the service's adapter.
     */
    AdapterView.OnItemClickListener m_lvOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final BluetoothDevice device = m_BleConn.getDeviceFromLeDeviceList(position);
            // If the switch was on, unchecking it fires mOnCheckedChangeListener, which stops the
            // scan and empties the list one second later. The chosen device is held in the final
            // local, so clearing the list does not lose it.
            switchBT.setChecked(false);

            // get PIN code
            LayoutInflater factory = LayoutInflater.from(ConnectActivity.this);
            View textEntryView = factory.inflate(R.layout.alertdialog_enterpin, null);
            final EditText etPW_1 = (EditText) textEntryView.findViewById(R.id.etPW_1);
            final EditText etPW_2 = (EditText) textEntryView.findViewById(R.id.etPW_2);
            final TextView tvCheckResult = (TextView) textEntryView.findViewById(R.id.tvCheckResult);
            final CheckBox cbUseCC = (CheckBox) textEntryView.findViewById(R.id.cbUseCC);
            final EditText etContinuationCode = (EditText) textEntryView.findViewById(R.id.etContinuationCode);

            // Shows the continuation code field only while the box is ticked. INVISIBLE keeps its
            // space in the layout, so the dialog does not change size.
            cbUseCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etContinuationCode.setVisibility(View.VISIBLE);
                    } else {
                        etContinuationCode.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Puts a fresh dialog view into its starting state: second PIN field shown, code field
            // hidden, no check message.
            etPW_2.setVisibility(View.VISIBLE);
            etContinuationCode.setVisibility(View.INVISIBLE);
            tvCheckResult.setText("");

            AlertDialog.Builder ad = new AlertDialog.Builder(ConnectActivity.this);
            ad.setTitle("Notice");
            ad.setView(textEntryView);
            ad.setNegativeButton("Cancel", null);
            // A null listener here is only a placeholder; the real handler is attached in onShow.
            ad.setPositiveButton("Confirm", null);
            ad.setCancelable(false); // DO not disappear when click outside
            final AlertDialog alert = ad.create(); // use this form to use setOnShowListener
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // getButton returns the button only once the dialog is showing. The listener
                    // set here replaces the builder's default, which would dismiss the dialog on
                    // any click, so a mismatch keeps the dialog open for another try.
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String strPW_1 = etPW_1.getText().toString();
                            String strPW_2 = etPW_2.getText().toString();
                            // Matching entries such as "1234" and "1234" save the device and PIN
                            // and move on. "1234" against "1243" shows the red message and leaves
                            // the dialog up. Two empty fields also count as a match.
                            if (strPW_1.equals(strPW_2)) {
                                tvCheckResult.setText(getResources().getString(R.string.pw_consistent));
                                tvCheckResult.setTextColor(Color.GREEN);
                                alert.dismiss();
                                Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
                                intent.putExtra(getResources().getString(R.string.passedDevice), device);
                                // Saving the address makes the next launch skip this screen
                                // through loadSharedPreferences. The PIN is kept under its own key
                                // in the same file.
                                saveSharedPreference(SHARED_PREF_COLUMN_DEVICE_ADDRESS, device.getAddress());
                                saveSharedPreference(SHARED_PREF_COLUMN_BONDED_PINCODE, strPW_1);
                                startActivity(intent);
                                // Removes this activity from the back stack, so Back in
                                // MainActivity does not return to the scan list.
                                finish();
                            } else {
                                tvCheckResult.setTextColor(Color.RED);
                                tvCheckResult.setText(getResources().getString(R.string.pw_inconsistent));
                            }
                        }
                    });
                }
            });
            alert.show();
        }
    };

    /**
     * One preferences file, read and written only through loadSharedPreferences and
     * saveSharedPreference, keyed by the three column names below.
     */
    private final String SHARED_PREF_NAME = "DT-205";
    private final String SHARED_PREF_COLUMN_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private final String SHARED_PREF_COLUMN_BONDED_PINCODE = "PIN_CODE";
    private final String SHARED_PREF_COLUMN_MOBILE_UUID = "MOBILE_UUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        // Shows a message and finishes when the phone lacks Bluetooth LE.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new MessageBox(this, "System Information", "BLE is not supported on this device.", false);
            finish();
        }

        Intent gattServiceIntent = new Intent(this, BLEConnectionService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. onDestroy removes this binding
        // with unbindService.
        bindService(gattServiceIntent, m_oServiceConn, BIND_AUTO_CREATE);

        llInitialScene = (LinearLayout) findViewById(R.id.llInitialScene);
        tvVersion = (TextView) findViewById(R.id.tvVersion);

        switchBT = (Switch) findViewById(R.id.switchBT);
        switchBT.setOnCheckedChangeListener(mOnCheckedChangeListener);

        lvDevices = (ListView) findViewById(R.id.lvDevices);
        lvDevices.setOnItemClickListener(m_lvOnItemClick);

        // loadSharedPreferences can call finish and start MainActivity when an address is stored,
        // so getVersion and the splash setup below still run for an activity that is closing.
        requestNeededPermissions();
        initialConnectAdapter();
        loadSharedPreferences();
        getVersion();

        // The logo shows unless the starting intent carries the show_logo extra as false. The
        // Handler posts to the main thread, and the logo hides after 1000 ms.
        boolean showLogo = getIntent().getBooleanExtra(getResources().getString(R.string.show_logo), true);

        if (showLogo) {
            llInitialScene.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    llInitialScene.setVisibility(View.GONE);
                }
            };
            handler.postDelayed(runnable, 1000);

        }
    }

    @Override
    protected void onDestroy() {
        unbindService(m_oServiceConn);
        super.onDestroy();
    }

    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The toggle starts or stops a scan only when the service reports the BLE permission.
            // Otherwise the switch changes state but nothing is scanned.
            if (m_BleConn.checkBlePermission()) {
                if (isChecked) {
                    m_BleConn.scanLeDevice(true);
                } else {
                    m_BleConn.scanLeDevice(false);
                    // One second after the scan stops, the adapter is emptied and redrawn. It is
                    // the same object the service holds, so the visible list empties too.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            m_ConnectAdapter.clear();
                            m_ConnectAdapter.notifyDataSetChanged();
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the list adapter on the library base class. getView reads mLeDevices and
     * mLeDeviceRssi at the same index, so the base class must keep those two lists the same length
     * and in the same order.
     */
    private void initialConnectAdapter() {
        LayoutInflater inflater = LayoutInflater.from(ConnectActivity.this);
        m_ConnectAdapter = new BLEConnectionService.BaseLeDeviceAdapter(inflater) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ConnectViewHolder viewHolder;
                // A new row is inflated only when no recycled view is offered. Recycled rows reuse
                // the holder in their tag, which avoids repeated findViewById calls.
                if (view == null) {
                    view = mInflator.inflate(R.layout.listitem_device, null);
                    viewHolder = new ConnectViewHolder();
                    viewHolder.tvConnectDeviceName = (TextView) view.findViewById(R.id.device_name);
                    viewHolder.tvConnectDeviceRssi = (TextView) view.findViewById(R.id.device_rssi);
                    viewHolder.tvConnectDeviceAddress = (TextView) view.findViewById(R.id.device_address);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ConnectViewHolder) view.getTag();
                }

                BluetoothDevice device = mLeDevices.get(i);
                int rssi = mLeDeviceRssi.get(i);
                final String deviceName = device.getName();

                // A null or empty advertised name is shown as "Unknown Device".
                if (deviceName != null && deviceName.length() > 0)
                    viewHolder.tvConnectDeviceName.setText(deviceName);
                else
                    viewHolder.tvConnectDeviceName.setText("Unknown Device");

                viewHolder.btDevice = device;
                viewHolder.tvConnectDeviceAddress.setText(device.getAddress());
                viewHolder.tvConnectDeviceRssi.setText("RSSI: " + String.valueOf(rssi));
                return view;
            }
        };
    }

    private class ConnectViewHolder {
        BluetoothDevice btDevice;
        TextView tvConnectDeviceName;
        TextView tvConnectDeviceAddress;
        TextView tvConnectDeviceRssi;
    }

    /**
     * Shows the app versionName from the package manager next to a fixed SDK label. If the package
     * lookup fails, only a stack trace is printed and the text keeps its layout value.
     */
    private void getVersion() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            tvVersion.setText("APP v" + version + ", SDK v1.0.0");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /* **************************************
     * Permissions
     * */
    public void requestNeededPermissions() {
        // Runtime permissions exist only from API 23. Below that, nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                // Each missing permission is requested separately, with its own request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE);
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the coarse location code has its own case. The phone state code falls to default
        // and goes to the Activity's implementation.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0) {
                    int permissionCheck = grantResults[0];
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
    }

    /* *****************************************
     * shared preferences
     * */
    private void loadSharedPreferences() {
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String deviceAddress = sharedpreferences.getString(SHARED_PREF_COLUMN_DEVICE_ADDRESS, null);
        String mobileUUID = sharedpreferences.getString(SHARED_PREF_COLUMN_MOBILE_UUID, null);

        // The UUID is generated once and stored, so later launches find it and keep the same
        // value.
        if (mobileUUID == null) {
            saveSharedPreference(SHARED_PREF_COLUMN_MOBILE_UUID, UUID.randomUUID().toString());
        }

        // getRemoteDevice builds a device object from the stored address without scanning, so a
        // device saved in an earlier run can be reopened directly.
        if (deviceAddress != null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(deviceAddress);
            Intent intent = new Intent(ConnectActivity.this, MainActivity.class);
            intent.putExtra(getResources().getString(R.string.passedDevice), device);
            startActivity(intent);
            finish();
        }
    }

    private void saveSharedPreference(String key, String value) {
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // commit writes the change synchronously on the calling thread, here the main thread. Its
        // boolean result is not checked.
        sharedpreferences.edit().putString(key, value).commit();
    }
}
