/*
 * Shows the drawer alarm started by MyBroadcastReceiver as a screen that can appear over the lock
 * screen and wake the display. It closes through its OK button.
 */
package obverix.dt205_demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class NotificationActivity extends Activity {

    private Button BtnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags are set before setContentView, so the first frame already shows over
        // the keyguard and turns the screen on.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.alert_notification);

        BtnOk = (Button) findViewById(R.id.btnOk);
        BtnOk.setOnClickListener(m_onClickListener);
    }

    /**
     * Returning false without calling super skips the Activity's default key-down handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    View.OnClickListener m_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The flags are cleared before the button check, so the window stops overriding the
            // lock screen before the activity finishes.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            if (v == BtnOk) {
                finish();
            }
        }
    };
}
