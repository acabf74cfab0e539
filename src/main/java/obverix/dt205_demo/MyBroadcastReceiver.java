/*
 * Turns the "dt205.broadcast.action.alarm" broadcast into a notification that the cash drawer was
 * opened outside the app, and brings NotificationActivity to the screen. Broadcasts with any other
 * action do nothing.
 */
package obverix.dt205_demo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private final String BROADCAST_ALARM = "dt205.broadcast.action.alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String myAction = intent.getAction();
        if (myAction.equals(BROADCAST_ALARM)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.gigatms_icon);
            builder.setContentTitle("DT205");
            builder.setContentText("Cash Drawer has been opened not via app.");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means a new alarm replaces the earlier notification instead of adding
            // another.
            notificationManager.notify(0, builder.build());

            Intent i = new Intent(context, NotificationActivity.class);
            // SINGLE_TOP reuses a NotificationActivity already at the top of its task instead of
            // stacking a second copy.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // a receiver context has no task of its own
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            Log.d("MyBroadcastReceiver", "onReceive");

        }
    }
}
