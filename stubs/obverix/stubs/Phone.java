/*
 * Stand-in for what the Android phone does around the app and Robolectric leaves to its caller:
 * it starts the activities the app asks for and ends those that finish, binds BLEConnectionService
 * (one instance for every client), answers permission requests, holds the BLE feature, Bluetooth
 * and location switches and the IMEI, runs the main looper's clock, and shows what is on the
 * screen. It starts the app as the launcher does, at the manifest's launcher activity.
 */
package obverix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obverix.dt205library.BLEConnectionService;

public class Phone
{
    /**
     * Every Phone reports this same fixed IMEI through the TelephonyManager, where a real phone
     * reports its own.
     */
    public static final String IMEI = "356938035643809";
    public static final int STEP_MS = 100;

    public final Application app;
    public final BLEConnectionService service;
    public final List<CashDrawer> drawers = new ArrayList<>();
    /** What the app asked of the system itself, such as turning Bluetooth on. */
    public final List<String> systemRequests = new ArrayList<>();

    static final List<PermissionRequest> PERMISSION_REQUESTS = new ArrayList<>();
    static final Map<Integer, Integer> LOOPING_STREAMS = new HashMap<>();

    private final List<Screen> m_Stack = new ArrayList<>();
    private boolean m_bForeground = true;
    private int m_iNotificationsShown = 0;


    private static class Screen
    {
        final ActivityController<? extends Activity> controller;
        boolean started = false;
        boolean resumed = false;

        Screen(ActivityController<? extends Activity> controller)
        {
            this.controller = controller;
        }
    }


    static class PermissionRequest
    {
        final Activity activity;
        final String[] permissions;
        final int requestCode;

        PermissionRequest(Activity activity, String[] permissions, int requestCode)
        {
            this.activity = activity;
            this.permissions = permissions;
            this.requestCode = requestCode;
        }
    }


    /** Records each permission request, as the system's permission dialog would queue it. */
    @Implements(Activity.class)
    public static class ShadowAskingActivity extends ShadowActivity
    {
        @RealObject private Activity m_RealActivity;

        @Implementation
        @Override
        protected void requestPermissions(String[] permissions, int requestCode)
        {
            // No dialog appears and no result is delivered here until answerPermission is called,
            // whereas Android shows its permission dialog at once; the request only waits in
            // PERMISSION_REQUESTS for that call.
            super.requestPermissions(permissions, requestCode);
            PERMISSION_REQUESTS.add(new PermissionRequest(this.m_RealActivity, permissions, requestCode));
        }
    }


    /** The speaker: remembers which streams loop until they are stopped. */
    @Implements(SoundPool.class)
    public static class ShadowSpeaker extends ShadowSoundPool
    {
        /**
         * This override takes effect only when the tests run at SDK 34 or above, so at lower
         * levels no stream is recorded as looping and isSoundLooping stays false.
         */
        @Implementation(minSdk = 34)
        @Override
        protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId)
        {
            int iStream = super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
            if(loop == -1)
            {
                LOOPING_STREAMS.put(iStream, soundID);
            }
            return iStream;
        }

        @Implementation
        protected void stop(int streamID)
        {
            // The base shadow's stop is not called; stopping only removes the stream from
            // LOOPING_STREAMS.
            LOOPING_STREAMS.remove(streamID);
        }
    }


    /** A phone with Bluetooth and location on, the permissions not yet answered and no drawer. */
    public Phone(boolean bHasBle)
    {
        this.app = RuntimeEnvironment.getApplication();
        CashDrawer.clearAir();
        PERMISSION_REQUESTS.clear();
        LOOPING_STREAMS.clear();
        // Bluetooth LE support is whatever the constructor's flag says, not what the machine
        // running the test has.
        shadowOf(this.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bHasBle);
        shadowOf(CashDrawer.adapter()).setEnabled(true);
        shadowOf((TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        this.service = Robolectric.setupService(BLEConnectionService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindService(
                new ComponentName(this.app, BLEConnectionService.class), this.service.onBind(null));
    }


    /** The room the README describes: two named drawers and one that advertises no name. */
    public static Phone withDrawersInRange()
    {
        Phone phone = new Phone(true);
        phone.drawers.add(new CashDrawer("00:11:22:33:44:01", "DT205", -55));
        phone.drawers.add(new CashDrawer("00:11:22:33:44:02", "DT205-B", -70));
        phone.drawers.add(new CashDrawer("00:11:22:33:44:03", null, -80));
        return phone;
    }


    //region <The launcher and the activity stack>
    /** Taps the app's icon: the launcher intent of the manifest, or back to the running app. */
    public void launch()
    {
        if(!this.m_Stack.isEmpty())
        {
            this.returnToApp();
            return;
        }
        this.open(this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName()));
        this.settle();
    }


    public Activity top()
    {
        return this.m_Stack.isEmpty() ? null : this.m_Stack.get(this.m_Stack.size() - 1).controller.get();
    }


    @SuppressWarnings("unchecked")
    private void open(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if(PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
        {
            // Such intents start no activity here; the request reaches PERMISSION_REQUESTS through
            // ShadowAskingActivity instead.
            return;     // ShadowAskingActivity queues these
        }
        if((component == null) || !component.getPackageName().equals(this.app.getPackageName()))
        {
            // Where Android would start another app's or the system's screen, such as the one
            // asking to turn Bluetooth on, this phone only records the action for screen(), so the
            // app gets no activity result and the switch stays as it was; an intent without an
            // explicit component is treated the same way even if it would resolve to one of the
            // app's own activities.
            this.systemRequests.add(intent.getAction());
            return;
        }

        Class<? extends Activity> activityClass;
        try
        {
            activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }

        Screen below = this.m_Stack.isEmpty() ? null : this.m_Stack.get(this.m_Stack.size() - 1);
        if((below != null) && below.resumed)
        {
            below.controller.pause();
            below.resumed = false;
        }

        Screen screen = new Screen(Robolectric.buildActivity(activityClass, intent));
        this.m_Stack.add(screen);
        this.m_bForeground = true;
        screen.controller.create();
        if(!screen.controller.get().isFinishing())
        {
            screen.controller.start().postCreate(null).resume().visible();
            screen.started = true;
            screen.resumed = true;
        }

        if((below != null) && below.started)
        {
            below.controller.stop();
            below.started = false;
        }
    }


    /** Ends the activities that finished; the one that comes back on top resumes. */
    private boolean endFinished()
    {
        for(Screen screen : new ArrayList<>(this.m_Stack))
        {
            if(!screen.controller.get().isFinishing())
            {
                continue;
            }
            boolean bWasTop = (screen == this.m_Stack.get(this.m_Stack.size() - 1));
            hide(screen);
            screen.controller.destroy();
            this.m_Stack.remove(screen);

            if(bWasTop && !this.m_Stack.isEmpty() && this.m_bForeground)
            {
                this.resumeTop();
            }
            return true;
        }
        return false;
    }


    /** Pauses and stops an activity that leaves the screen. */
    private static void hide(Screen screen)
    {
        if(screen.resumed)
        {
            screen.controller.pause();
            screen.resumed = false;
        }
        if(screen.started)
        {
            screen.controller.stop();
            screen.started = false;
        }
    }


    private void resumeTop()
    {
        Screen screen = this.m_Stack.get(this.m_Stack.size() - 1);
        if(!screen.started)
        {
            screen.controller.restart();
            screen.started = true;
        }
        if(!screen.resumed)
        {
            screen.controller.resume();
            screen.resumed = true;
        }
    }


    /** Runs what is due on the main looper and starts or ends the activities asked for. */
    public void settle()
    {
        for(int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(this.app).getNextStartedActivity();
            if(next != null)
            {
                this.open(next);
            }
            else if(!this.endFinished())
            {
                return;
            }
        }
    }


    /** Lets the phone's clock run, in steps of STEP_MS. */
    public void advance(long lMillis)
    {
        for(long l = 0; l < lMillis; l += STEP_MS)
        {
            // Unlike a real phone, time on the main looper moves only inside advance, so delayed
            // posts such as a drawer's advertising every second or its reminder after 30 seconds
            // run only when a test lets that much time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, lMillis - l)));
            this.settle();
        }
    }


    /** The home button: the app goes to the background. */
    public void leaveApp()
    {
        hide(this.m_Stack.get(this.m_Stack.size() - 1));
        this.m_bForeground = false;
        this.settle();
    }


    public void returnToApp()
    {
        this.m_bForeground = true;
        this.resumeTop();
        this.settle();
    }
    //endregion


    //region <The user's touches>
    /** The dialog on top of the screen, if one shows. */
    public Dialog dialog()
    {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for(int i = shown.size() - 1; i >= 0; i--)
        {
            if(shown.get(i).isShowing())
            {
                return shown.get(i);
            }
        }
        return null;
    }


    private View window()
    {
        Dialog dialog = this.dialog();
        if(dialog != null)
        {
            return dialog.getWindow().getDecorView();
        }
        return (this.top() != null) ? this.top().getWindow().getDecorView() : null;
    }


    /** A view of the window on top, by its id's name or by the text it shows. */
    public View find(String szName)
    {
        View root = this.window();
        if(root == null)
        {
            throw new IllegalArgumentException("Nothing is on the screen.");
        }
        int iId = this.app.getResources().getIdentifier(szName, "id", this.app.getPackageName());
        View view = (iId != 0) ? root.findViewById(iId) : null;
        if(view == null)
        {
            view = findByText(root, szName);
        }
        if(view == null)
        {
            throw new IllegalArgumentException("No view \"" + szName + "\" on the screen.");
        }
        return view;
    }


    private static View findByText(View view, String szText)
    {
        if((view instanceof TextView) && (view.getVisibility() == View.VISIBLE)
                && ((TextView) view).getText().toString().equalsIgnoreCase(szText))
        {
            return view;
        }
        if(view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++)
            {
                View found = findByText(group.getChildAt(i), szText);
                if(found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }


    public void tap(String szName)
    {
        this.find(szName).performClick();
        this.settle();
    }


    public void longPress(String szName)
    {
        this.find(szName).performLongClick();
        this.settle();
    }


    public void type(String szName, String szText)
    {
        ((EditText) this.find(szName)).setText(szText);
        this.settle();
    }


    public void seek(String szName, int iProgress)
    {
        ((SeekBar) this.find(szName)).setProgress(iProgress);
        this.settle();
    }


    /** Taps row iRow of the list on the screen. */
    public void pick(int iRow)
    {
        ListView list = (ListView) this.find("lvDevices");
        list.performItemClick(list.getAdapter().getView(iRow, null, list), iRow, list.getAdapter().getItemId(iRow));
        this.settle();
    }


    public void back()
    {
        Dialog dialog = this.dialog();
        if(dialog != null)
        {
            dialog.onBackPressed();
        }
        else
        {
            this.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            this.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        this.settle();
    }


    public boolean hasPermissionRequest()
    {
        return !PERMISSION_REQUESTS.isEmpty();
    }


    /** Answers the oldest open permission request, as the user does in the system's dialog. */
    public void answerPermission(boolean bAllow)
    {
        PermissionRequest request = PERMISSION_REQUESTS.remove(0);
        int[] results = new int[request.permissions.length];
        for(int i = 0; i < results.length; i++)
        {
            results[i] = bAllow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if(bAllow)
        {
            shadowOf(this.app).grantPermissions(request.permissions);
        }
        else
        {
            shadowOf(this.app).denyPermissions(request.permissions);
        }
        if(!request.activity.isDestroyed())
        {
            request.activity.onRequestPermissionsResult(request.requestCode, request.permissions, results);
        }
        this.settle();
    }


    public void setBluetooth(boolean bOn)
    {
        shadowOf(CashDrawer.adapter()).setEnabled(bOn);
        this.settle();
    }


    public void setLocation(boolean bOn)
    {
        LocationManager manager = (LocationManager) this.app.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched, where a phone's location switch turns every provider
        // on or off; a check on another provider sees no change.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, bOn);
        this.settle();
    }


    public boolean isSoundLooping()
    {
        return !LOOPING_STREAMS.isEmpty();
    }


    public List<Notification> notifications()
    {
        return shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
    //endregion


    //region <What the screen shows>
    /** The current activity, an open dialog, and what the system shows since the last look. */
    public String screen()
    {
        StringBuilder text = new StringBuilder();
        Activity top = this.top();

        if(top == null)
        {
            text.append("== (the app is closed) ==\n");
        }
        else if(!this.m_bForeground)
        {
            text.append("== (home screen; the app is in the background) ==\n");
        }
        else
        {
            text.append("== ").append(top.getClass().getSimpleName()).append(" ==\n");
            this.describe(top.getWindow().getDecorView(), "", text);
        }

        Dialog dialog = this.dialog();
        if(dialog != null)
        {
            text.append("-- dialog --\n");
            this.describe(dialog.getWindow().getDecorView(), "", text);
        }
        if(this.isSoundLooping())
        {
            text.append("-- speaker: the alarm sound is looping --\n");
        }
        for(PermissionRequest request : PERMISSION_REQUESTS)
        {
            text.append("-- Android asks: allow ").append(String.join(", ", request.permissions)).append("? (allow / deny) --\n");
        }
        for(String szAction : this.systemRequests)
        {
            text.append("-- Android asks: ").append(szAction).append(" --\n");
        }
        this.systemRequests.clear();

        List<Notification> notifications = this.notifications();
        for(int i = this.m_iNotificationsShown; i < notifications.size(); i++)
        {
            Notification notification = notifications.get(i);
            text.append("-- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" --\n");
        }
        this.m_iNotificationsShown = notifications.size();
        return text.toString();
    }


    private String idName(View view)
    {
        if((view.getId() == View.NO_ID) || (view.getId() >>> 24) != 0x7f)
        {
            return null;
        }
        return this.app.getResources().getResourceEntryName(view.getId());
    }


    private String drawableName(Drawable drawable)
    {
        if(drawable == null)
        {
            return null;
        }
        if(drawable instanceof ColorDrawable)
        {
            return colorName(((ColorDrawable) drawable).getColor());
        }
        int iRes = shadowOf(drawable).getCreatedFromResId();
        return (iRes > 0) ? this.app.getResources().getResourceEntryName(iRes) : null;
    }


    private static String colorName(int iColor)
    {
        if(iColor == Color.RED) return "red";
        if(iColor == Color.GREEN) return "green";
        return String.format("#%08X", iColor);
    }


    private void describe(View view, String szIndent, StringBuilder text)
    {
        if(view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        String szId = this.idName(view);
        String szLabel = (szId != null) ? szId + ": " : "";
        String szBackground = this.drawableName(view.getBackground());
        String szOn = ((szBackground != null) && (view.getBackground() instanceof ColorDrawable)) ? " (on " + szBackground + ")" : "";

        if(view instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) view;
            int iCount = (list.getAdapter() != null) ? list.getAdapter().getCount() : 0;
            text.append(szIndent).append(szLabel).append(iCount).append(" row(s)\n");
            for(int i = 0; i < iCount; i++)
            {
                StringBuilder row = new StringBuilder();
                this.describe(list.getAdapter().getView(i, null, list), "", row);
                text.append(szIndent).append("  ").append(i).append(": ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        }
        else if(view instanceof ViewGroup)
        {
            if(szId != null)
            {
                text.append(szIndent).append('[').append(szId).append("]\n");
                szIndent += "  ";
            }
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++)
            {
                this.describe(group.getChildAt(i), szIndent, text);
            }
        }
        else if(view instanceof CompoundButton)
        {
            CompoundButton button = (CompoundButton) view;
            text.append(szIndent).append(szLabel).append(button.getText()).append(button.isChecked() ? " [on]" : " [off]").append('\n');
        }
        else if(view instanceof EditText)
        {
            EditText edit = (EditText) view;
            text.append(szIndent).append(szLabel).append('"').append(edit.getText()).append("\" (").append(edit.getHint()).append(")\n");
        }
        else if(view instanceof Button)
        {
            text.append(szIndent).append('[').append(((Button) view).getText()).append("]\n");
        }
        else if(view instanceof TextView)
        {
            TextView textView = (TextView) view;
            if(textView.getText().length() > 0)
            {
                int iColor = textView.getCurrentTextColor();
                String szColor = ((iColor == Color.RED) || (iColor == Color.GREEN)) ? " (in " + colorName(iColor) + ")" : "";
                text.append(szIndent).append(szLabel).append(textView.getText()).append(szColor).append(szOn).append('\n');
            }
        }
        else if(view instanceof ImageView)
        {
            text.append(szIndent).append(szLabel).append("image ").append(this.drawableName(((ImageView) view).getDrawable()));
            if(szBackground != null)
            {
                text.append(" on ").append(szBackground);
            }
            if((view.getAnimation() != null) && !view.getAnimation().hasEnded())
            {
                text.append(" (blinking)");
            }
            text.append('\n');
        }
        else if(view instanceof SeekBar)
        {
            SeekBar bar = (SeekBar) view;
            text.append(szIndent).append(szLabel).append(bar.getProgress()).append(" of ").append(bar.getMax()).append('\n');
        }
    }
    //endregion
}
