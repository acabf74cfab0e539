/*
 * Drives a DT205 device over Bluetooth LE. Each public cmd* method records in
 * m_oCorrespondCallback which reply it expects, then sendGNetCommand wraps a command code and an
 * ASCII payload in a GNetPackage and writes it through BLEConnectionService. Incoming packages
 * reach m_oBleEventsListener.onGNetPackageReceived, which branches on the package code: an ACK is
 * decoded according to the recorded command, a NAK becomes an error text through getErrorMessage,
 * and a '*' package is an unsolicited device event. Decoded results go to the
 * IDT205CallbackListener, which must be set before any BLE event arrives, because the forwarding
 * calls use it without a null check.
 */
package obverix.dt205library;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

public class DT205
{
    /**
     * The application implements this interface. Its methods are called only from
     * m_oBleEventsListener in this class, with values taken from BLE events or decoded from reply
     * payloads.
     */
    public interface IDT205CallbackListener
    {
        // 以下為 DT205 內部所定義的函數。
        /*
         * 當 Android 連線狀態有變化時，會觸發此函數。
         * 參數 Status 有兩種可能的值：GATT_SUCCESS 則代表連線或中斷未發生任何錯誤，
         * 反之，若為其他數值，則代表連線或中斷時發生了某些錯誤。
         * 參數 NewState 有四種可能的狀態：STATE_CONNECTING(正在連線)、STATE_CONNECTED(已經連線)、
         * STATE_DISCONNECTING(正在中斷連線)、STATE_DISCONNECTED(已經中斷連線)。
         * */
        void onConnectionStateChange(int Status, int NewState);

        // 對應到 BluetoothGattCallback.onDescriptorWrite() 函數。
        void onNotificationEnabled();

        // 讀取收訊強度後所回傳的指令。
        void onReadRemoteRssi(int Rssi);

        // 若對 DT205 下指令（直接或間接）後，指令成功的回傳將透過本函數處理。
        void didCMD_General_Success(String strCMDName);

        // 若對 DT205 下指令（直接或間接）後，回傳資料有出現指令被拒絕的情形，將由此函數處理。
        void didCMD_General_Error(String strCMDName, String strErrorMessage);

        // DT205 送出事件：（並透過 BLE Notify 通知 Android）機器狀態改變時（開啟或關閉），將觸發此事件。
        void didEvent_StatusChanged(boolean bStatus);

        // DT205 送出事件：（並透過 BLE Notify 通知 Android）已開啟。
        void didEvent_OpenAlert(boolean bAlert);

        // DT205 送出事件：（並透過 BLE Notify 通知 Android）關閉提醒。
        void didEvent_OpenReminding(boolean bReminding);

        /*
         * 執行 DT205.cmdPolling() 指令後返回此函數。
         * @param strCashDrawerType 偵測抽屜裝置類型。
         * @param bCashDrawerStatus 抽屜狀態。
         * @param bDeviceSerialNumber 裝置序號。
         * */
        void didCMD_Polling(String strCashDrawerType, byte bCashDrawerStatus, byte[] bDeviceSerialNumber);

        // 查詢 DT205 韌體版本，若使用指令查詢，其對應的返回函數。
        void didCMD_FW_Ver(String strSoftwareVersion, String strHardwareVersion);

        // 查詢 DT205 開關狀態，若使用指令查詢，其對應的返回函數。
        void didCMD_GetCashDrawerStatus(boolean bCashDrawerStatus);

        // 查詢 DT205 開啟次數，若使用指令查詢，其對應的返回函數。
        void didCMD_GetUsageCounter(int iUsageCounter);

        // 查詢 DT205 偵測抽屜裝置類型，若使用指令查詢，其對應的返回函數。
        void didCMD_GetSensorType(boolean bSensorTypeIsDefault);

        // 查詢 DT205 偵測抽屜裝置狀態，若使用指令查詢，其對應的返回函數。
        void didCMD_GetSensorEnable(boolean bSensorEnable);
    }

    // 表示對應函數（部分等同於指令）的列舉。
    private enum CORRESPOND_CALLBACK
    {
        LOGIN,                         // 登入驗證
        SET_PASSWORD,                  // 設定登入密碼
        LOGOUT,                        // 登出通知連線之元件
        POLLING,                       // 檢查當前抽屜狀態
        GET_FIRMWARE_VERSION,          // 查詢韌體版本
        CONTROL_TRIGGER_TO_OPEN,       // 啟動抽屜
        CONTROL_RESET_TRIGGER_COUNTER, // 重置抽屜使用次數
        GET_CASH_DRAWER_STATUS,        // 查詢抽屜開關狀態
        GET_USAGE_COUNTER,             // 取得抽屜使用次數
        SET_SENSOR_TYPE,               // 設定抽屜偵測裝置類型
        SET_SENSOR_ENABLE,             // 設定抽屜偵測裝置狀態
        GET_SENSOR_TYPE,               // 取得抽屜偵測裝置類型
        GET_SENSOR_ENABLE,             // 取得抽屜偵測裝置狀態
        UPDATE_SETTING_CHANGES         // 更新抽屜設定。
    }

    public static final String SDK_VERSION = "1.0.0";		// SDK 版本
    private final String TAG = "DT205_Library";             // LOG DEBUG 用
    private BLEConnectionService m_oBleConnService = null;  // Android 藍芽連線
    private IDT205CallbackListener m_oDT205CallbackListener = null; // 實作該函數的物件
    /**
     * Starts null and holds only the most recent command, with no queue. If a second command is
     * sent before the first reply arrives, that reply is decoded and named as the second command.
     */
    private CORRESPOND_CALLBACK m_oCorrespondCallback;      // 紀錄對應的函數（部分等同於指令）。

    /*
     * 指令代碼。
     * 工具（電腦）－＞DT205（終端）
     * */

    //系統管理和功能函數
    private final byte COMMAND_CODE_LOGIN                    = 0x4C;        //登入認證(L)
    private final byte COMMAND_CODE_SET_PASSWORD             = 0x50;        //設定密碼(P)
    private final byte COMMAND_CODE_LOGOUT                   = 0x4F;        //取消認證(O)
    private final byte COMMAND_CODE_POLLING                  = 0x44;        //偵測抽屜(D)
    private final byte COMMAND_CODE_GET_FIRMWARE_VERSION     = 0x46;        //讀取韌體版本(F)
    private final byte COMMAND_CODE_CONTROL_DEVICE           = 0x4B;        //控制(K)
    private final byte COMMAND_CODE_GET_STATUS               = 0x4A;        //讀取狀態(J)
    private final byte COMMAND_CODE_SET_SETTING              = 0x43;        //設定參數(C)
    private final byte COMMAND_CODE_GET_SETTING              = 0x42;        //讀取參數(B)
    private final byte COMMAND_CODE_UPDATE_SETTING_CHANGES   = 0x52;        //更新設定改變(R)

    /**
     * 數據參數管理
     * @param oBleConnService BLEConnectionService 物件，本類別中所使用之各類元件統一於該物件取得。
     * */
    public DT205(BLEConnectionService oBleConnService)
    {
        // oBleConnService must not be null. It is dereferenced here, and the same instance is used
        // for every later send, RSSI read and notification retry.
        m_oBleConnService = oBleConnService;
        // From here on, BLE events from the service are handled by m_oBleEventsListener below.
        m_oBleConnService.setBleEventsListener(m_oBleEventsListener);
    }
    /**
     * 設定實作 IDT205CallbackListener 之物件
     * @param oDT205CallbackListener 實作 IDT205CallbackListener 之物件。
     * */
    public void setDT205CallbackListener(IDT205CallbackListener oDT205CallbackListener)
    {
        m_oDT205CallbackListener = oDT205CallbackListener;
    }

    /*
     * 對應指令以及回應的函數處理。
     * */
    // 使用「帳號」登入，以啟用其他被保護之函數。
    public void cmdLogin(String strAccount)
    {
        // The expected reply is recorded before the packet is sent, so even a reply that arrives
        // at once is matched to this command. The account string is the packet payload.
        m_oCorrespondCallback = CORRESPOND_CALLBACK.LOGIN;
        sendGNetCommand(COMMAND_CODE_LOGIN, strAccount, false);
    }

    //設定密碼(可填入自定義密碼).
    public void cmdSetPassword(String strPassword)
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.SET_PASSWORD;
        sendGNetCommand(COMMAND_CODE_SET_PASSWORD, strPassword, false);
    }

    // 登出 DT205。
    public void cmdLogout()
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.LOGOUT;
        // Commands without a payload pass null as the content.
        sendGNetCommand(COMMAND_CODE_LOGOUT, null, false);
    }

    //查詢抽屜狀態。
    public void cmdPolling()
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.POLLING;
        // The ACK for this command carries a text field up to the first comma, a status byte and a
        // 16-byte serial number, which the POLLING case below splits apart.
        sendGNetCommand(COMMAND_CODE_POLLING, null, false);
    }

    //讀取韌體版本。
    public void cmdGetFWVersion()
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.GET_FIRMWARE_VERSION;
        sendGNetCommand(COMMAND_CODE_GET_FIRMWARE_VERSION, null, false);
    }

    //控制抽屜
    //    "c" 開啟抽屜
    //    "r" 重置開啟次數
    private void cmdCtrlDevice(String strCtrlDevice)
    {
        // This method does not set m_oCorrespondCallback; the public wrappers set it before
        // calling.
        sendGNetCommand(COMMAND_CODE_CONTROL_DEVICE, strCtrlDevice, false);
    }

    //控制DT205開啟抽屜
    public void cmdCtrlTriggerToOpen()
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.CONTROL_TRIGGER_TO_OPEN;
        // The payload is the single ASCII letter "c". Its ACK is reported as "CtrlTriggerToOpen".
        cmdCtrlDevice("c");
    }

    //控制DT205重置開啟次數
    public void cmdCtrlResetTriggerCounter()
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.CONTROL_RESET_TRIGGER_COUNTER;
        cmdCtrlDevice("r");
    }

    //讀取狀態
    //    "c" 讀取直接目前狀態
    //    "a" 讀取DT205開啟次數
    private void cmdGetStatus(String strGetStatus)
    {
        // Like cmdCtrlDevice, this leaves m_oCorrespondCallback as its public wrapper set it, and
        // the reply is decoded by that recorded value.
        sendGNetCommand(COMMAND_CODE_GET_STATUS, strGetStatus, false);
    }

    //讀取DT205當前狀態
    public void cmdGetCashDrawerStatus() {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.GET_CASH_DRAWER_STATUS;
        // The ACK for "c" must be three bytes long, with the state at byte 2 as '0' or '1'.
        cmdGetStatus("c");
    }

    //讀取DT205開啟次數
    public void cmdGetUsageCounter() {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.GET_USAGE_COUNTER;
        // The ACK for "a" carries the count as ASCII hex after its leading byte.
        cmdGetStatus("a");
    }

    //設定參數
    //    "00" 設定類型
    //    "01" 設定狀態
    private void cmdSetSetting(byte[] bSettingSystem, byte[] bSettingValue)
    {
        // The bytes are ASCII digits, so converting them to a String keeps them as written:
        // cmdSetSensorType(true) gives "00,00". This is the only caller that passes true for
        // bSettingCommand.
        String strSetSetting = new String(bSettingSystem) + "," + new String(bSettingValue);
        sendGNetCommand(COMMAND_CODE_SET_SETTING, strSetSetting, true);
    }

    //設定抽屜偵測類型
    //  strType= 0, true  電平WIMBE
    //  strType= 1, false 電平TC33
    public void cmdSetSensorType(boolean bType)
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.SET_SENSOR_TYPE;

        // 0x30 is ASCII '0', so the system id is "00" and the value is "00" for true or "01" for
        // false. For example, cmdSetSensorType(false) sends "00,01".
        byte bSettingSystem[] = {0x30, 0x30};// Type
        byte bSettingValue[] = new byte[2];
        bSettingValue[0] = 0x30;
        if (bType){
            bSettingValue[1] = 0x30;//電平WIMBE
        }else {
            bSettingValue[1] = 0x31;//電平TC33
        }
        cmdSetSetting(bSettingSystem, bSettingValue);
    }

    //設定抽屜偵測狀態
    //  strEnable = 0, true  Enable 致能
    //  strEnable = 1, false Disable 禁能
    public void cmdSetSensorEnable(boolean bEnable)
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.SET_SENSOR_ENABLE;

        // Same layout with system id "01": cmdSetSensorEnable(false) sends "01,01".
        byte bSettingSystem[] = {0x30, 0x31};// Enable/Disable
        byte bSettingValue[] = new byte[2];
        bSettingValue[0] = 0x30;
        if (bEnable){
            bSettingValue[1] = 0x30;//致能
        }else {
            bSettingValue[1] = 0x31;//禁能
        }
        cmdSetSetting(bSettingSystem, bSettingValue);
    }

    //讀取參數
    //    strSystem 讀取各系統的狀態
    private void cmdGetSetting(byte[] bSystem)
    {
        // The payload is only the two-character system id. The two public readers below send just
        // "00" and "01".
        sendGNetCommand(COMMAND_CODE_GET_SETTING, new String(bSystem), false);
    }

    //讀取抽屜偵測類型
    public void cmdGetSensorType()
    {
        // A reply value of "00" is reported as true, which matches the value
        // cmdSetSensorType(true) writes.
        m_oCorrespondCallback = CORRESPOND_CALLBACK.GET_SENSOR_TYPE;
        byte bSystem[] = {0x30, 0x30};// Type
        cmdGetSetting(bSystem);
    }

    //讀取抽屜偵測狀態
    public void cmdGetSensorEnable()
    {
        // Here too "00" is reported as true, the value that cmdSetSensorEnable(true) writes.
        m_oCorrespondCallback = CORRESPOND_CALLBACK.GET_SENSOR_ENABLE;
        byte bSystem[] = {0x30, 0x31};// Enable/Disable
        cmdGetSetting(bSystem);
    }

    //更新設定改變
    public void cmdUpdateSettingChanges()
    {
        m_oCorrespondCallback = CORRESPOND_CALLBACK.UPDATE_SETTING_CHANGES;
        // Sent with no payload; its ACK is reported as "UpdateSettingChanges".
        sendGNetCommand(COMMAND_CODE_UPDATE_SETTING_CHANGES, null, false);
    }

    //未開放指令（0x51），內容為類型加上資料
    private void cmdNotDefined(String strType, String strData)
    {
        // These commands leave m_oCorrespondCallback unchanged, so their ACK or NAK is handled as
        // the reply to the previously recorded command.
        byte bCommand = 0x51;

        // 無資料時僅送出類型
        String strGNetMsg = strType + (strData != null ? strData : "");
        sendGNetCommand(bCommand, strGNetMsg, false);
    }

    //讀取SSID
    public void cmdGetWiFiSSID()
    {
        // With no data, only the type "0" is sent.
        cmdNotDefined("0", null);
    }

    //設定SSID & Password
    public void cmdSetWiFiSSIDnPassword(String strSSID, String strPassword)
    {
        // The write uses the same type "0" as the read and differs only by the data after it:
        // ("a", "b") sends "0a,b".
        cmdNotDefined("0", strSSID + "," + strPassword);
    }

    //讀取裝置名稱
    public void cmdGetDeviceName()
    {
        cmdNotDefined("2", null);
    }

    //設定裝置名稱
    public void cmdSetDeviceName(String strDeviceName)
    {
        // cmdSetDeviceName("X") sends "2X". Without data only "2" is sent, as cmdGetDeviceName
        // does.
        cmdNotDefined("2", strDeviceName);
    }

    /**
     * 將指令封包經由藍芽傳輸發送至裝置。
     * @param bCommand 指令代碼。
     * @param StrCommandContain 指令內容。
     * @param bSettingCommand 特殊處理，若為設定指令（SetSetting）則設為 true，反之為 false。
     * */
    private void sendGNetCommand(byte bCommand, String StrCommandContain, boolean bSettingCommand)
    {
        // When the service is null, nothing is sent and no callback will follow; the log line is
        // the only trace.
        if (m_oBleConnService != null)
        {
            byte[] bGnetMessage = new GNetPackage(bCommand, StrCommandContain, bSettingCommand).toBytes();
            m_oBleConnService.sendDataToDevice(bGnetMessage);
            // Logs the exact bytes written, as space-separated uppercase hex.
            Log.d(TAG, ConvertTools.ByteArrayToHexString(bGnetMessage, " "));
        }
        else
            Log.d(TAG, "send GNet Command failed. Reason: m_oBleConnService is null.");
    }

    /**
     * 讀取收訊強度。
     * 在取得回應後，將執行 IDT205CallbackListener.onReadRemoteRssi() 函數。
     * */
    public void readRemoteRssi()
    {
        // This call does not touch m_oCorrespondCallback, so it can run between a command and its
        // reply. The value comes back through onReadRemoteRssi.
        m_oBleConnService.readRemoteRssi();
    }

    // DT205 驅動程式內所定義的 BLE 事件監聽器。
    private BLEConnectionService.IBleEventsListener m_oBleEventsListener = new BLEConnectionService.IBleEventsListener()
    {
        private final int RESPOND_CODE_ACK   = 0x41;          // ASCII code: 'A'
        private final int RESPOND_CODE_NAK   = 0x4E;          // ASCII code: 'N'
        private final int RESPOND_CODE_EVENT = 0x2A;          // ASCII code: '*'

        /*
         * 當 Android 連線狀態有變化時，會觸發此函數。
         * 參數 Status 有兩種可能的值：GATT_SUCCESS 則代表連線或中斷未發生任何錯誤，
         * 反之，若為其他數值，則代表連線或中斷時發生了某些錯誤。
         * 參數 NewState 有四種可能的狀態：STATE_CONNECTING(正在連線)、STATE_CONNECTED(已經連線)、
         * STATE_DISCONNECTING(正在中斷連線)、STATE_DISCONNECTED(已經中斷連線)。
         * */
        @Override
        public void onConnectionStateChange(Object oSender, BLEConnectionService.GattConnectionStateEventArgs oConnectionStateEventArgs)
        {
            // Status and NewState are passed on unchanged.
            m_oDT205CallbackListener.onConnectionStateChange(oConnectionStateEventArgs.Status, oConnectionStateEventArgs.NewState);
        }

        /*
         * BLEConnectionService.enableNotification(true) 回傳後，執行此函數。
         **/
        @Override
        public void onDescriptorWrite(Object oSender, BLEConnectionService.GattDescriptorWriteEventArgs oDescriptorWriteEventArgs)
        {
            // Only a successful descriptor write is reported to the application; a failed one is
            // retried here instead.
            if (oDescriptorWriteEventArgs.Status == BluetoothGatt.GATT_SUCCESS) // Descriptor write successful
                m_oDT205CallbackListener.onNotificationEnabled();
            else                    // Descriptor write failed
            {
                // new Handler() binds to the Looper of the thread running this callback, so that
                // thread must have one or the constructor throws. A new retry is scheduled on each
                // failed write, and no attempt count is kept here.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){     // 延遲 1 秒後再執行一次 enableNotification(true)
                    @Override
                    public void run()
                    {
                        m_oBleConnService.enableNotification(true); // 開始 Notification 通知
                    }
                }, 1000);
            }
        }

        // 讀取藍芽訊號強度後觸發此函數。
        @Override
        public void onReadRemoteRssi(Object oSender, BLEConnectionService.GattReadRemoteRssiEventArgs oReadRemoteRssiEventArgs)
        {
            // The RSSI value is passed on unchanged.
            m_oDT205CallbackListener.onReadRemoteRssi(oReadRemoteRssiEventArgs.Rssi);
        }

        /**
         * 當 GNet 封包(透過 Notify 通知)接收完畢後，觸發此函數。
         * @param oSender 送出訊息的物件
         * @param oGNetPackage GNet 封包資料型態
         * */
        @Override
        public void onGNetPackageReceived(Object oSender, GNetPackage oGNetPackage)
        {
            // Every decoder below skips byte 0 of this payload: fields are read from index 1
            // onward, and the firmware text drops its first character.
            byte[] bMessage = oGNetPackage.getBytesData();
            Log.d(TAG, "Package: " + ConvertTools.ByteArrayToHexString(oGNetPackage.toBytes(), " "));
            switch (oGNetPackage.getCode())
            {
                case RESPOND_CODE_ACK:  // 透過 BLE Write 函數系發之指令，由此回傳。
                    // Switching on a null enum throws NullPointerException, so an ACK must not
                    // arrive before any cmd* call has set m_oCorrespondCallback.
                    switch(m_oCorrespondCallback)
                    {
                        case LOGIN:
                            m_oDT205CallbackListener.didCMD_General_Success("Login");
                            break;
                        case SET_PASSWORD:
                            m_oDT205CallbackListener.didCMD_General_Success("SetPassword");
                            break;
                        case LOGOUT:
                            m_oDT205CallbackListener.didCMD_General_Success("Logout");
                            break;
                        case POLLING:
                            final int SERIAL_NUMBER_LENGTH  = 16;
                            byte[] bDeviceName;
                            // Bounds the comma search so the 16-byte copy stays inside the array.
                            // A comma at i needs i + 3 + 16 <= length, and the 2 covers the status
                            // byte and the byte after it. For a 23-byte payload
                            // [x,'A','B','C',',',s,y, then 16 serial bytes], with x as the leading
                            // byte, the limit is 5 and the comma at 4 is found.
                            int iLastIndexSerialNumber   = bMessage.length - SERIAL_NUMBER_LENGTH - 2;
                            byte[] bDeviceSerialNumber = new byte[SERIAL_NUMBER_LENGTH];
                            for (int i = 0; i < iLastIndexSerialNumber; i++)
                            {
                                if (bMessage[i] == 0x2c)
                                {
                                    // The name is bytes 1 to i-1 ("ABC" above), and the status is
                                    // the byte right after the comma. The serial starts two bytes
                                    // after the status. If no comma is found in range, no callback
                                    // fires.
                                    bDeviceName = new byte[i - 1];
                                    System.arraycopy(bMessage, 1, bDeviceName, 0, bDeviceName.length);
                                    byte bCashDrawerStatus = bMessage[i + 1];
                                    System.arraycopy(bMessage, i + 3, bDeviceSerialNumber, 0, SERIAL_NUMBER_LENGTH);

                                    m_oDT205CallbackListener.didCMD_Polling(new String(bDeviceName), bCashDrawerStatus, bDeviceSerialNumber);
                                    // This break leaves only the for loop, so the first comma
                                    // decides; the break after the loop leaves the switch.
                                    break;
                                }
                            }
                            break;
                        case GET_FIRMWARE_VERSION:
                            String FWVersion = new String(oGNetPackage.getBytesData());
                            // The first space splits the software version from the hardware
                            // version, and substring(1) drops the leading byte: the payload "x1.2
                            // 3.4" gives ("1.2", "3.4"). Without a space, the whole payload,
                            // leading byte included, is passed as both versions.
                            String[] arraySoftwareVersion = FWVersion.split(" ");
                            if (arraySoftwareVersion.length > 1)
                                m_oDT205CallbackListener.didCMD_FW_Ver(
                                        arraySoftwareVersion[0].substring(1),
                                        arraySoftwareVersion[1]
                                );
                            else
                                m_oDT205CallbackListener.didCMD_FW_Ver(
                                        new String(oGNetPackage.getBytesData()),
                                        new String(oGNetPackage.getBytesData())
                                );
                            break;
                        case CONTROL_TRIGGER_TO_OPEN:
                            m_oDT205CallbackListener.didCMD_General_Success("CtrlTriggerToOpen");
                            break;
                        case CONTROL_RESET_TRIGGER_COUNTER:
                            m_oDT205CallbackListener.didCMD_General_Success("CtrlResetTriggerCounter");
                            break;
                        case GET_CASH_DRAWER_STATUS:
                            // Only a three-byte reply is decoded: '0' at byte 2 gives false and
                            // '1' gives true. Any other value or length produces no callback.
                            if (bMessage.length == 3)
                            {
                                if(bMessage[2] == 0x30)
                                    m_oDT205CallbackListener.didCMD_GetCashDrawerStatus(false);
                                else if(bMessage[2] == 0x31)
                                    m_oDT205CallbackListener.didCMD_GetCashDrawerStatus(true);
                            }
                            break;
                        case GET_USAGE_COUNTER:
                            // Everything after the leading byte is read as ASCII hex, so
                            // [x,'0','0','1','A'] gives 26. A payload of only the leading byte
                            // leaves an empty string, and the parse then throws.
                            byte[] USAGECOUNTER_BYTE = new byte[bMessage.length - 1];
                            System.arraycopy(bMessage, 1, USAGECOUNTER_BYTE, 0, USAGECOUNTER_BYTE.length);
                            int iUsageCounter = ConvertTools.BytesASCIItoInteger(USAGECOUNTER_BYTE);
                            m_oDT205CallbackListener.didCMD_GetUsageCounter(iUsageCounter);
                            break;
                        case SET_SENSOR_TYPE:
                            m_oDT205CallbackListener.didCMD_General_Success("SetSensorType");
                            break;
                        case SET_SENSOR_ENABLE:
                            m_oDT205CallbackListener.didCMD_General_Success("SetSensorEnable");
                            break;
                        case GET_SENSOR_TYPE:
                            // "00" at bytes 1 and 2 gives true, and any other three-byte reply
                            // gives false. Other lengths give no callback.
                            if (bMessage.length == 3)
                            {
                                if(bMessage[1] == 0x30 && bMessage[2] == 0x30)
                                    m_oDT205CallbackListener.didCMD_GetSensorType(true);
                                else
                                    m_oDT205CallbackListener.didCMD_GetSensorType(false);
                            }
                            break;
                        case GET_SENSOR_ENABLE:
                            // Same rule as GET_SENSOR_TYPE.
                            if (bMessage.length == 3)
                            {
                                if(bMessage[1] == 0x30 && bMessage[2] == 0x30)
                                    m_oDT205CallbackListener.didCMD_GetSensorEnable(true);
                                else
                                    m_oDT205CallbackListener.didCMD_GetSensorEnable(false);
                            }
                            break;
                        case UPDATE_SETTING_CHANGES:
                            m_oDT205CallbackListener.didCMD_General_Success("UpdateSettingChanges");
                            break;
                        default:
                            break;
                    }
                    break;

                case RESPOND_CODE_NAK: // 透過 BLE Write 函數系發之指令，由此回傳。
                    // A NAK is decoded only when it is three bytes long: the leading byte plus a
                    // two-character error code. Other lengths are dropped without a callback. For
                    // example, [x,'0','7'] gives "Check sum error".
                    if (bMessage.length == 3)
                    {
                        byte[] bErrorCode = new byte[2];
                        System.arraycopy(bMessage, 1, bErrorCode, 0, 2);
                        String strErrorMessage = getErrorMessage(bErrorCode);
                        String strCmdName = null;
                        // As in the ACK branch, this switch needs m_oCorrespondCallback to be set.
                        // The cases cover all fourteen enum values, so strCmdName always gets a
                        // name, the same one used for the ACK success where there is one.
                        switch(m_oCorrespondCallback)
                        {
                            case LOGIN:
                                strCmdName = "Login";
                                break;
                            case SET_PASSWORD:
                                strCmdName = "SetPassword";
                                break;
                            case LOGOUT:
                                strCmdName = "Logout";
                                break;
                            case POLLING:
                                strCmdName = "Polling";
                                break;
                            case GET_FIRMWARE_VERSION:
                                strCmdName = "GetFWVersion";
                                break;
                            case CONTROL_TRIGGER_TO_OPEN:
                                strCmdName = "CtrlTriggerToOpen";
                                break;
                            case CONTROL_RESET_TRIGGER_COUNTER:
                                strCmdName = "CtrlResetTriggerCounter";
                                break;
                            case GET_CASH_DRAWER_STATUS:
                                strCmdName = "GetCashDrawerStatus";
                                break;
                            case GET_USAGE_COUNTER:
                                strCmdName = "GetUsageCounter";
                                break;
                            case SET_SENSOR_TYPE:
                                strCmdName = "SetSensorType";
                                break;
                            case SET_SENSOR_ENABLE:
                                strCmdName = "SetSensorEnable";
                                break;
                            case GET_SENSOR_TYPE:
                                strCmdName = "GetSensorType";
                                break;
                            case GET_SENSOR_ENABLE:
                                strCmdName = "GetSensorEnable";
                                break;
                            case UPDATE_SETTING_CHANGES:
                                strCmdName = "UpdateSettingChanges";
                                break;
                            default:
                                break;
                        }
                        m_oDT205CallbackListener.didCMD_General_Error(strCmdName, strErrorMessage);
                    }
                    break;
                case RESPOND_CODE_EVENT: // 符合條件則透過 BLE Notify 訊號回傳之事件。
                    // An event payload is the leading byte, an event letter, then detail bytes.
                    // For example, [x,'c','0','1'] gives letter 'c' and detail "01", which reports
                    // didEvent_StatusChanged(true).
                    byte bEvent = bMessage[1];
                    byte[] bDetail = new byte[bMessage.length - 2];
                    System.arraycopy(bMessage, 2, bDetail, 0, bDetail.length);
                    switch (bEvent)
                    {
                        case 0x63: // 'c' 抽屜狀態改變
                            // Detail "00" reports false and "01" reports true; any other detail or
                            // length is ignored.
                            if (bDetail.length == 2){
                                if(bDetail[0] == 0x30)
                                {
                                    if (bDetail[1] == 0x30)  // '0'
                                        m_oDT205CallbackListener.didEvent_StatusChanged(false);
                                    else if (bDetail[1] == 0x31) // '1'
                                        m_oDT205CallbackListener.didEvent_StatusChanged(true);
                                }
                            }
                            break;
                        case 0x61: // 'a' 抽屜已開啟
                            // Only detail "01" fires, always with true; no call here passes false.
                            if (bDetail.length == 2)
                            {
                                if (bDetail[0] == 0x30 && bDetail[1] == 0x31)
                                    m_oDT205CallbackListener.didEvent_OpenAlert(true);
                            }
                            break;
                        case 0x72: // 'r' 關閉提醒
                            if (bDetail.length == 2)
                            {
                                // Same rule: only "01" fires, always with true.
                                if (bDetail[0] == 0x30 && bDetail[1] == 0x31)
                                    m_oDT205CallbackListener.didEvent_OpenReminding(true);
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // 以下函數目前未實作，若有需要可實作於此。
        @Override
        public void onBondStateChanged(Object oSender, BLEConnectionService.DeviceBondArgs oDeviceBondArgs)
        {
        }

        @Override
        public void onCharacteristicChanged(Object oSender, BLEConnectionService.GattCharacteristicChangedEventArgs oCharacteristicChangedEventArgs)
        {

        }

        @Override
        public void onCharacteristicWrite(Object oSender, BLEConnectionService.GattCharacteristicWriteEventArgs oCharacteristicWriteEventArgs)
        {

        }

        @Override
        public void onFailureOccurred(Object oSender, int iMessage)
        {

        }

        @Override
        public void onGNetEvent(Object oSender, BLEConnectionService.GNetPlusEventArgs oPlusEventArgs)
        {

        }

        @Override
        public void onServicesDiscovered(Object oSender, BLEConnectionService.GattServicesDiscoveredEventArgs oDiscoveredEventArgs)
        {
        }
    };

    //錯誤代碼對應的訊息
    private String getErrorMessage(byte[] bErrorCode)
    {
        String strErrorMessage = null;
        // Returns null unless exactly two bytes are given; the NAK branch always passes two. A
        // first digit other than '0' gives "Undefined".
        if (bErrorCode.length == 2)
        {
            if (bErrorCode[0] != 0x30)
                strErrorMessage = "Undefined";
            else                    // '0'
            {
                // The second byte runs from '0' (0x30) through '9' (0x39) and on to 0x3A and 0x3B,
                // the two ASCII characters after '9', giving twelve known codes. For example, "07"
                // maps to "Check sum error".
                switch (bErrorCode[1]) {
                    case 0x30:
                        strErrorMessage = "Access level error";
                        break;
                    case 0x31:
                        strErrorMessage = "Package error";
                        break;
                    case 0x32:
                        strErrorMessage = "Password error";
                        break;
                    case 0x33:
                        strErrorMessage = "Illegal Command";
                        break;
                    case 0x34:
                        strErrorMessage = "Illegal data";
                        break;
                    case 0x35:
                        strErrorMessage = "Register number is out of range";
                        break;
                    case 0x36:
                        strErrorMessage = "Record number is out of range";
                        break;
                    case 0x37:
                        strErrorMessage = "Check sum error";
                        break;
                    case 0x38:
                        strErrorMessage = "Record is not Empty";
                        break;
                    case 0x39:
                        strErrorMessage = "System error";
                        break;
                    case 0x3A:
                        strErrorMessage = "Illegal operate";
                        break;
                    case 0x3B:
                        strErrorMessage = "Record write error";
                        break;
                    default:
                        strErrorMessage = "Undefined";
                        break;
                }
            }
        }
        return strErrorMessage;
    }
}
