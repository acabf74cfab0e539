/*
 * Controls one Bluetooth LE cash-drawer device. It binds the BLE connection service, wraps it in a
 * DT205 command object, and shows the drawer state, alarms and sensor switches. Device answers are
 * packed into Messages for m_handler, which updates views and advances m_iInitializeStep.
 * initialSettings then sends the next startup query 100 ms later (firmware version, drawer status,
 * sensor type, sensor enable), so the four queries run one after another. Switch changes reach the
 * device only after that sequence ends. A long press on the unpair button checks the stored PIN,
 * clears the saved pairing and returns to ConnectActivity.
 */
package obverix.dt205_demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import obverix.dt205library.BLEConnectionService;
import obverix.dt205library.ConvertTools;
import obverix.dt205library.DT205;
import obverix.dt205library.GNetPlusKey;
import obverix.dt205library.MessageBox;

public class MainActivity extends Activity {
	private final String TAG = "MainActivity";
	private final String SHARED_PREF_NAME = "DT-205";
	private final String SHARED_PREF_COLUMN_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private final String SHARED_PREF_COLUMN_BONDED_PINCODE = "PIN_CODE";
	private final String SHARED_PREF_COLUMN_SEEKBAR_RSSI = "RSSI_CURRENT";
	private final String BROADCAST_ALARM = "dt205.broadcast.action.alarm";
	
	/**
	 * Value m_iInitializeStep reaches once all four startup queries (steps 0 to 3) have answered.
	 * The switch listeners ignore changes below it, so the setChecked calls that load device
	 * values are not sent back to the device as commands.
	 */
	private final int INITIALIZED_OVER = 4;

	private TextView tvDeviceName, tvConnectionStatus, tvAppVersion, tvRomVersion;
	private ImageButton imbtnUnpair, imbtnDrawer;
	private SeekBar sbRssiSetting;
	private Switch swSensorType, swSensorEnabled;
	
	private DT205 m_DT205;
	
	private BluetoothDevice m_btDevice = null;
	private BLEConnectionService m_BleConn;
	private boolean m_bIsAutoReconnect;
	/**
	 * Reset to 0 in onCreate and whenever notifications are enabled. Each handled answer to a
	 * startup query increments it, and initialSettings reads it to pick the next query.
	 */
	private int m_iInitializeStep;
	/**
	 * Seek bar progress, used as the distance threshold in onReadRemoteRssi and persisted in
	 * shared preferences.
	 */
	private int m_iRssiValue = 0;
	/**
	 * False means a setting command was sent and cmdUpdateSettingChanges has not yet been issued.
	 * The next general success issues it.
	 */
	private boolean m_bIsUpdatedSetting = true;

	private boolean m_bIsAlarm = false;
    private String m_szAppVer, m_szSdkVer, m_szRomVer;

    private GNetPlusKey m_oGNetPlusKey;
	
	// for Event Receiver
	private MyBroadcastReceiver receiver = null;  
	/**
	 * Lets onResume and onDestroy call unregisterReceiver only while the receiver is actually
	 * registered.
	 */
	private boolean m_bReceiverRegistered = false;

	// for Sound-Pool
	private SoundPool soundPool;
	/**
	 * SOUND_OPEN and SOUND_ALERT are sample IDs from load. SOUND_ALERT_PLAYING is the stream ID
	 * returned by play, which stop needs to end the looping alarm.
	 */
	private int SOUND_OPEN, SOUND_ALERT, SOUND_ALERT_PLAYING;
	private Animation animAlpha;
	
	// On Touch Listeners
	SeekBar.OnSeekBarChangeListener m_OnDistanceChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Persists on every change, including the programmatic setProgress in onCreate. The
			// value is stored as a string and parsed back with Integer.parseInt.
			saveSharedPreference(SHARED_PREF_COLUMN_SEEKBAR_RSSI, String.valueOf(progress));
			m_iRssiValue = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};
	
	// On Long Click
	View.OnLongClickListener m_OnLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
			// Reuses the PIN-entry layout. The second password field, checkbox and code field are
			// hidden so only one password box remains.
			View dialogView = inflater.inflate(R.layout.alertdialog_enterpin, null);
			final TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
			final EditText etPW_1 = (EditText) dialogView.findViewById(R.id.etPW_1);
			final EditText etPW_2 = (EditText) dialogView.findViewById(R.id.etPW_2);
			final TextView tvCheckResult = (TextView) dialogView.findViewById(R.id.tvCheckResult);
			CheckBox cbUseCC = (CheckBox) dialogView.findViewById(R.id.cbUseCC);
			EditText etContinuationCode = (EditText) dialogView.findViewById(R.id.etContinuationCode);
			
			tvMessage.setText(R.string.pw_unpairing_message);
			etPW_2.setVisibility(View.GONE);
			cbUseCC.setVisibility(View.GONE);
			etContinuationCode.setVisibility(View.GONE);
			tvCheckResult.setText("");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Notice");
			builder.setView(dialogView);
			builder.setNegativeButton("Cancel", null);
			// The positive button gets a null listener here and its real click handler in onShow,
			// once the button exists. This bypasses the default auto-dismiss, so a wrong PIN keeps
			// the dialog open and shows the error text.
			builder.setPositiveButton("Confirm", null);
			builder.setCancelable(false);
	
			final AlertDialog alert = builder.create();
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button btnConfirm = alert.getButton(AlertDialog.BUTTON_POSITIVE);
					btnConfirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String szPW = etPW_1.getText().toString();
							SharedPreferences pref = MainActivity.this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
							if(szPW.equals(pref.getString(SHARED_PREF_COLUMN_BONDED_PINCODE, ""))){
								tvCheckResult.setTextColor(Color.GREEN);
								alert.dismiss();
								// Set Default
								pref.edit().remove(SHARED_PREF_COLUMN_DEVICE_ADDRESS).commit();
								pref.edit().remove(SHARED_PREF_COLUMN_BONDED_PINCODE).commit();
								// Close Bond
								m_bIsAutoReconnect = false;
								m_BleConn.close();
								// Go to Searching Activity
								Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
								// Passes false under the show_logo key to the next activity.
								intent.putExtra(getResources().getString(R.string.show_logo), false);
								MainActivity.this.startActivity(intent);
								MainActivity.this.finish();
							}
							else{
								tvCheckResult.setTextColor(Color.RED);
								tvCheckResult.setText(MainActivity.this.getResources().getString(R.string.pw_wrong));
							}
						}
					});
				}
			});
			alert.show();
			return false;
		}
	};
		
	// On Check Changed Listener
	CompoundButton.OnCheckedChangeListener m_OnTypeChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Below INITIALIZED_OVER the change comes from loading the device's own value, so
			// nothing is sent.
			if (m_iInitializeStep >= INITIALIZED_OVER) {
				if (isChecked) {
					m_DT205.cmdSetSensorType(true);
				} else {
					m_DT205.cmdSetSensorType(false);
				}
				// Defers the save: didCMD_General_Success sends cmdUpdateSettingChanges after the
				// next successful command.
				m_bIsUpdatedSetting = false;
			}
		}
	};

	CompoundButton.OnCheckedChangeListener m_OnEnabledChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (m_iInitializeStep >= INITIALIZED_OVER) {
				if (isChecked) {
					m_DT205.cmdSetSensorEnable(true);
				} else {
					m_DT205.cmdSetSensorEnable(false);
				}
				m_bIsUpdatedSetting = false;
			}
		}
	};
		
	// On Click Listener
	View.OnClickListener m_OnDrawerClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap does not open the drawer directly. It requests the RSSI, and onReadRemoteRssi
			// decides from the answer whether to send the open command.
			if (m_btDevice != null)
				m_DT205.readRemoteRssi();
		}
	};
	
	public ServiceConnection m_oServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder b) {
			// Order: take the service, start the connection to the device passed in the intent,
			// then build m_DT205 on that service and attach the callback listener.
			m_BleConn = ((BLEConnectionService.BleBinder) b).getService();
			m_BleConn.connectToBleDevice(m_btDevice);
			m_DT205 = new DT205(m_BleConn);
			m_DT205.setDT205CallbackListener(m_oDT205CallbackListener);
			
			Log.d(TAG, "on Service Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_BleConn = null;
			m_DT205 = null;
			
			Log.d(TAG, "on Service Disconnected");
		}
	};  
		
	private DT205.IDT205CallbackListener m_oDT205CallbackListener = new DT205.IDT205CallbackListener() {		
		@Override
		public void onConnectionStateChange(int status, int newState) {
			switch (newState){
			case BluetoothProfile.STATE_CONNECTED:
				Log.d(TAG, "CONNECTED");
				tvDeviceName.setText(m_btDevice.getName());
				tvConnectionStatus.setText("CONNECTED");
	    		tvConnectionStatus.setBackgroundColor(Color.GREEN);
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				Log.d(TAG, "DISCONNECTED");
				tvConnectionStatus.setText("DISCONNECTED");
	    		tvConnectionStatus.setBackgroundColor(Color.RED);
				// While auto-reconnect is on, each disconnect schedules one reconnect 2000 ms
				// later on m_handler. onCreate turns the flag on and unpairing turns it off.
				if(m_bIsAutoReconnect){
					m_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							m_BleConn.reconnect();
						}
					}, 2000);
				}
				break;
			}
		}
		
		@Override
		public void onNotificationEnabled() {
			// Restarts the startup sequence at step 0, so each new connection re-reads firmware,
			// drawer status and both sensor settings.
			m_iInitializeStep = 0;
			initialSettings();
		}
		
		@Override
		public void onReadRemoteRssi(int rssi) {
			// Threshold is -progress - 50. With progress 20 the threshold is -70, so RSSI -65
			// opens the drawer and -75 shows the message. Progress 0 requires RSSI above -50.
			if(rssi > (-1*m_iRssiValue - 50)){
				m_DT205.cmdCtrlTriggerToOpen();
			}
			else{
				new MessageBox(MainActivity.this, null, "Distance is too far.", true);
			}
		}
		
		@Override
		public void didCMD_General_Success(String command) {
			// Only the first success after a switch change sends the update. The flag is set true
			// before that update's own success arrives, so it does not repeat.
			if(m_bIsUpdatedSetting == false){
				m_DT205.cmdUpdateSettingChanges();
				m_bIsUpdatedSetting = true;
			}
			Log.d(TAG, command + " is executed successful.");
		}

		@Override
		public void didCMD_General_Error(String command, String errorMessage) {
			Log.d(TAG, command + " is executed failed. Error: " + errorMessage);
		}

		@Override
		public void didCMD_Polling(String command, byte code, byte[] data){
			
		}
		
		@Override
		public void didCMD_FW_Ver(String szVersion, String FwBuildVersion) {
			Log.d(TAG, szVersion + " ; " + FwBuildVersion);
			// Both strings travel as one array, and the handler accepts it only when its length is
			// 2.
			Message msg = new Message();
			msg.what = CMD_FW_INFO;
			msg.obj = new String[] {szVersion, FwBuildVersion};
			m_handler.sendMessage(msg);
		}
		
		@Override
		public void didCMD_GetCashDrawerStatus(boolean isOpen) {
			Message msg = new Message();
			msg.what = CMD_GET_CASH_DRAWER_STATUS;
			msg.obj = isOpen;
			m_handler.sendMessage(msg);
		}

		@Override
		public void didCMD_GetUsageCounter(int count) {

		}

		@Override
		public void didCMD_GetSensorType(boolean value) {
			Message msg = new Message();
			msg.what = CMD_GET_SENSOR_TYPE;
			msg.obj = value;
			m_handler.sendMessage(msg);
		}

		@Override
		public void didCMD_GetSensorEnable(boolean value) {
			Message msg = new Message();
			msg.what = CMD_GET_SENSOR_ENABLE;
			msg.obj = value;
			m_handler.sendMessage(msg);
		}

		@Override
		public void didEvent_StatusChanged(boolean isOpen) {
			Message msg = new Message();
			msg.what = EVENT_STATUS_CHANGED;
			msg.obj = isOpen;
			m_handler.sendMessage(msg);
		}
		
		@Override
		public void didEvent_OpenAlert(boolean isAlert) {
			Message msg = new Message();
			msg.what = EVENT_OPEN_ALERT;
			msg.obj = isAlert;
			m_handler.sendMessage(msg);
		}

		@Override
		public void didEvent_OpenReminding(boolean isOpen) {
			Message msg = new Message();
			msg.what = EVENT_OPEN_REMINDING;
			msg.obj = isOpen;
			m_handler.sendMessage(msg);
		}	
	};
	
	/**
	 * Message codes for m_handler. Only their distinctness matters.
	 */
	private final int CMD_GENERAL_SUCCESS = 11;
	private final int CMD_GENERAL_ERROR = 22;
	private final int CMD_POLLING = 33;
	private final int CMD_FW_INFO = 44;
	private final int CMD_GET_CASH_DRAWER_STATUS = 55;
	private final int CMD_GET_USAGE_COUNTER = 66;
	private final int CMD_GET_SENSOR_TYPE = 77;
	private final int CMD_GET_SENSOR_ENABLE = 88;
	private final int EVENT_STATUS_CHANGED	= 111;
	private final int EVENT_OPEN_ALERT	= 122;
	private final int EVENT_OPEN_REMINDING = 133;
	
	//To access UI Thread.
        //使用handler來達到改變UI顯示&&資訊整理
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CMD_FW_INFO:
				if(msg.obj instanceof String[]){
					String[] data = ((String[])msg.obj).clone();
					if(data.length == 2){
						tvRomVersion.setText("Rom Version: "+ data[0] +" "+ data[1]);
						m_szRomVer = "Firmware Version: "+ data[0] +" "+ data[1];
						// Each startup answer advances the step and schedules the next query.
						// Steps above 4 reach the default case and send nothing.
						m_iInitializeStep++;
						initialSettings();
					}
				}
				break;
			case CMD_GET_USAGE_COUNTER:
				if(msg.obj instanceof Integer){
					int count = (Integer) msg.obj;
				}				
				break;
			case CMD_GET_CASH_DRAWER_STATUS:
				if(msg.obj instanceof Boolean){
					boolean isOpen = (Boolean) msg.obj;
					changeUIStatus(false, isOpen);
					m_iInitializeStep++;
					initialSettings();
				}
				break;
			case CMD_GET_SENSOR_TYPE:
				if(msg.obj instanceof Boolean){
					boolean value = (Boolean) msg.obj;
					// setChecked fires m_OnTypeChangeListener, but the step is still below
					// INITIALIZED_OVER, so no command goes out. Incrementing before setChecked
					// would let the sensor-enable answer (step 3) be echoed as a command.
					swSensorType.setChecked(value);
					m_iInitializeStep++;
					initialSettings();
				}
				break;
			case CMD_GET_SENSOR_ENABLE:
				if(msg.obj instanceof Boolean){
					boolean value = (Boolean) msg.obj;
					swSensorEnabled.setChecked(value);
					m_iInitializeStep++;
					initialSettings();
				}
				break;
			case EVENT_STATUS_CHANGED:
				if(msg.obj instanceof Boolean){
					boolean isOpen = (Boolean) msg.obj;
					changeUIStatus(false, isOpen);
				}
				break;
			case EVENT_OPEN_ALERT:
				if(msg.obj instanceof Boolean){
					boolean isAlert = (Boolean) msg.obj;
					// An open alert drives both the alarm and the open icon from the same flag. A
					// cleared alert shows the closed icon and stops the alarm.
					changeUIStatus(isAlert, isAlert);
				}
				break;
			case EVENT_OPEN_REMINDING:
				if(msg.obj instanceof Boolean){
					boolean isOpen = (Boolean) msg.obj;
					changeUIStatus(isOpen, isOpen);
				}
				break;
			case CMD_POLLING:
				if(msg.obj instanceof String[]){
					String[] data = ((String[])msg.obj).clone();
					int len = data.length;
				}
				break;
			case CMD_GENERAL_SUCCESS:
				if(msg.obj instanceof String){
					String cmd = (String)(msg.obj);
				}
				break;
			case CMD_GENERAL_ERROR:
				if(msg.obj instanceof String[]){
					String[] data = ((String[])msg.obj).clone();
					int len = data.length;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);   // 版面配置設定
		
		// UI初始化
		// UI - tvDeviceName
        tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
		// UI - imbtnUnpair
        imbtnUnpair = (ImageButton) findViewById(R.id.imbtnUnpair);
		imbtnUnpair.setOnLongClickListener(m_OnLongClick);
		
		//UI - tvConnectionStatus
        tvConnectionStatus = (TextView) findViewById(R.id.tvConnectionStatus);
		
		// UI - sbRssiSetting
        sbRssiSetting = (SeekBar) findViewById(R.id.sbRssiSetting);
		sbRssiSetting.setOnSeekBarChangeListener(m_OnDistanceChangeListener);

		
		// UI - Drawer-Button
		imbtnDrawer = (ImageButton) findViewById(R.id.imbtnDrawer); 
		imbtnDrawer.setOnClickListener(m_OnDrawerClicked);
		
		// UI - Switches
		// sensor type
		swSensorType = (Switch) findViewById(R.id.swSensorType);
		swSensorType.setOnCheckedChangeListener(m_OnTypeChangeListener);
		// sensor enabled
		swSensorEnabled = (Switch) findViewById(R.id.swSensorEnabled);
		swSensorEnabled.setOnCheckedChangeListener(m_OnEnabledChangeListener);
		
		
		// UI - FW info.
		tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
		tvRomVersion = (TextView) findViewById(R.id.tvRomVersion);
		
		// UI - Alpha Animation for Alarm
		animAlpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
		// Infinite repeat keeps the blink running until changeUIStatus calls clearAnimation.
		animAlpha.setRepeatCount(Animation.INFINITE);
		
		// 從 Intent 取得要連接的藍芽裝置
		m_btDevice = getIntent().getParcelableExtra(getResources().getString(R.string.passedDevice));
		
		// 綁定 BLE 連線服務
		bindService(new Intent(this, BLEConnectionService.class), m_oServiceConn, BIND_AUTO_CREATE);
		// m_btDevice is read from the intent before binding, because onServiceConnected connects
		// to it.
		m_bIsAutoReconnect = true;
		m_iInitializeStep = 0;
		
		// System Setting 初始化 (Note.處理上一次連接後的儲存資訊)
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String szRetData = pref.getString(SHARED_PREF_COLUMN_SEEKBAR_RSSI, "0");
		// Restores the last saved threshold. The default "0" is used on first run.
		m_iRssiValue = Integer.parseInt(szRetData);
        sbRssiSetting.setProgress(m_iRssiValue);

		// Initial SoundPool for Alarm
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1); 
		// The pool plays at most one stream at a time, so a new sound replaces the one playing.
		SOUND_ALERT = soundPool.load(this, R.raw.alarm, 1);
		SOUND_OPEN = soundPool.load(this, R.raw.open, 1);
		
		// Register Broadcast Receiver for Alarm
		receiver = new MyBroadcastReceiver();

		// show version info
		getVersion();

        //scaling the size of the drawer button
        scaleImageButton();

	}
	
	private void getVersion(){
		try {
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            m_szAppVer = "APP Version: V" + version;
            // The SDK version is a fixed string, not read from the library.
            m_szSdkVer = "SDK Version: V" + "1.0.0";
            tvAppVersion.setText("APP v" + info.versionName + ", SDK v" + "1.0.0");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}

    private void scaleImageButton() {
        //設定按鈕圖片大小
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        ViewGroup.LayoutParams params = imbtnDrawer.getLayoutParams();
        int squareSize;
        // The button becomes a square whose side is the shorter screen dimension minus 200 px. For
        // example, 1080×1920 gives 880×880.
        if(widthPixels <= heightPixels){
            squareSize = widthPixels - 200;
        }
        else{
            squareSize = heightPixels - 200;
        }
        params.width = squareSize;
        params.height = squareSize;
        imbtnDrawer.setLayoutParams(params);
        imbtnDrawer.requestLayout();
    }
	
	/*	override back-key method	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows a YES/NO dialog and returns true to consume the key. The activity finishes
		// only on YES.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下的如果是BACK
			new MessageBox(MainActivity.this, "DT-205", "Do you want to exit this app ?",false, "YES", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					}, "NO", null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause(){
        //register a receiver
		IntentFilter filter = new IntentFilter();  
		filter.addAction(BROADCAST_ALARM);  
		// The receiver is registered in onPause and removed in onResume, so it receives the alarm
		// broadcast sent by changeUIStatus only while the activity is paused.
		registerReceiver(receiver, filter);  
		m_bReceiverRegistered = true;
		
		super.onPause();
	}	

	// 從暫停狀態中回復
	@Override
	protected void onResume() {
		if (m_bReceiverRegistered) {
			unregisterReceiver(receiver);
			m_bReceiverRegistered = false;
		}
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the alarm stream and animation before the pool is released, since stop needs a
		// live SoundPool.
		changeUIStatus(false, false);
		soundPool.release();
		unbindService(m_oServiceConn);
		if (m_BleConn != null) {
			m_BleConn.close();
		}
		if (m_bReceiverRegistered) unregisterReceiver(receiver);
		
		super.onDestroy();
	}
	
	private  void initialSettings(){
		// Each call schedules one query after 100 ms. The step is read when the runnable runs, not
		// when it is posted.
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
                //判定目前狀態
				Log.d(TAG, "InitializeStep: " + String.valueOf(m_iInitializeStep));
				switch(m_iInitializeStep){
				//get version of FW
				case 0: 
					m_DT205.cmdGetFWVersion();
					break;
				//get status of cash drawer
				case 1: 
					m_DT205.cmdGetCashDrawerStatus();
					break;
				//get status of type of sensor
				case 2: 
					m_DT205.cmdGetSensorType();
					break;
				//get status of the enabled of sensor
				case 3: 
					m_DT205.cmdGetSensorEnable();
					break;
				case 4:
				default:
					break;
				}	
			}
		}, 100);
	}
	
	private void saveSharedPreference(String column, String value){
		// commit writes synchronously on the calling thread.
		getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().putString(column, value).commit();
	}
	
	/**
	 * (Note.依照drawer是否打開來改變)
	 * @param alertStatus
	 * @param drawerStatus
	 */
	private void changeUIStatus(boolean alertStatus, boolean drawerStatus){
		// drawerStatus picks the open or closed icon. alertStatus starts or stops the blinking red
		// alarm state.
		if (drawerStatus) imbtnDrawer.setImageResource(R.drawable.open);
		else imbtnDrawer.setImageResource(R.drawable.closed);
		if (alertStatus) {
			imbtnDrawer.startAnimation(animAlpha);
			imbtnDrawer.setBackgroundResource(R.drawable.roundedbutton_red);
			// A loop count of -1 repeats the alarm until soundPool.stop is called with this stream
			// ID.
			SOUND_ALERT_PLAYING = soundPool.play(SOUND_ALERT, 1, 1, 0, -1, 1); //不用實例化AudioManager即可直接使用		
			Intent intent = new Intent(BROADCAST_ALARM);
			sendBroadcast(intent);
		} else {
			imbtnDrawer.clearAnimation();
			imbtnDrawer.setBackgroundResource(R.drawable.roundedbutton_green);
			soundPool.stop(SOUND_ALERT_PLAYING);
		}
	}

    public void onAboutClicked(View v){

        // The code is null when the IMEI cannot be read, and then the continuation line is left
        // out of the message.
        String szCC = createContinuationCode();

        String szMsg = m_szAppVer + "\r\n\r\n";
        szMsg += m_szSdkVer + "\r\n\r\n";
        szMsg += m_szRomVer + "\r\n\r\n";
        if (szCC != null) szMsg += "Continuation Code: " + szCC;

        new MessageBox(this, "About DT205 Demo", szMsg, true, "Back", null);
    }

    public void onTestClicked(View v){
        // The firmware answer goes through CMD_FW_INFO, which also increments m_iInitializeStep.
        m_DT205.cmdGetFWVersion();
    }

    /**
     * Builds 16 hex digits from the IMEI. Shorter values are padded with F and longer ones are
     * cut. For example, a 15-digit IMEI gets one F, giving 8 bytes that are XORed byte by byte
     * with the 8-byte key. Returns null while the IMEI can't be read.
     */
    public String createContinuationCode() {
        byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; //key of encrypt
        byte[] digest = new byte[8];
        String content = null; // encrypt content
        String szIMEI = getIMEI();
        if (szIMEI == null) return null;

        // pad or cut the IMEI to 16 hex digits
        if (szIMEI.length() < 16) {
            for (int i = szIMEI.length(); i < 16; i++) {
                szIMEI += "F";
            }
        } else if (szIMEI.length() > 16) {
            szIMEI = szIMEI.substring(0, 16);
        }

        // Sixteen hex digits convert to the 8 source bytes. The loop below is bounded by the key
        // length, which matches digest and src.
        byte[] src = ConvertTools.HexStringToByteArray(szIMEI);
        for (int j = 0; j < key.length; j++) {
            digest[j] = (byte) (src[j] ^ key[j]);
        }

        content = ConvertTools.ByteArrayToHexString(digest, "");
        Log.d(TAG, "Continuation Code created");

        return content;
    }

    private final int REQUEST_CODE_READ_PHONE_STATE = 2695;
    private String getIMEI(){
        // With the permission granted, returns the telephony device ID. Otherwise it requests the
        // permission and returns null, so the caller gets no code until a later call after the
        // grant.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            TelephonyManager tm = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            Log.d(TAG, "IMEI obtained");
            return deviceId;
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_READ_PHONE_STATE);

        return null;
    }
}
