/*
 * Turns a broadcast carrying title, message, identifier and optional numeric id extras into a
 * high-priority status-bar notification. Tapping it reopens NativeSubclass as single-top with the
 * identifier passed along.
 */
package ylib.NativeSubclass;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.dot8studio.outlawhq2.R;

public class yLibNotifyReceiver extends BroadcastReceiver
{
  public static final String KEY_TITLE   = "KEY_TITLE";
  public static final String KEY_MESSAGE = "KEY_MESSAGE";
  public static final String KEY_IDENTIFIER = "KEY_IDENTIFIER";
  public static final String KEY_ID = "KEY_ID";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String title = intent.getStringExtra(KEY_TITLE);
    String message = intent.getStringExtra(KEY_MESSAGE);
    String identifier = intent.getStringExtra(KEY_IDENTIFIER);
    String str_id = intent.getStringExtra(KEY_ID);
    // Default request code when no KEY_ID extra arrives; a non-numeric KEY_ID makes parseInt throw
    // NumberFormatException.
    int push_id = 781;
    if(str_id != null)
      push_id = Integer.parseInt(str_id);

    Intent app_intent = new Intent(context, NativeSubclass.class);
    app_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    app_intent.putExtra(KEY_IDENTIFIER, identifier);

    // push_id is the PendingIntent request code, so broadcasts with different ids get separate
    // intents, while FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
    PendingIntent pending = PendingIntent.getActivity(context, push_id, app_intent, PendingIntent.FLAG_CANCEL_CURRENT);
    // The vibration pattern starts at once, vibrates 100 ms, pauses 1000 ms, then vibrates 100 ms
    // more.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
      .setSmallIcon(R.mipmap.icon_bw)
      .setContentTitle(title)
      .setContentText(message)
      .setTicker(message)
      .setContentIntent(pending)
      .setWhen(System.currentTimeMillis())
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setLights(Color.BLUE, 750, 2750) // 750ms on and 2750ms off
      .setPriority(Notification.PRIORITY_HIGH)
      .setDefaults(Notification.DEFAULT_SOUND)
      .setVibrate(new long[] { 0, 100, 1000, 100 });

    Notification note = mBuilder.build();

    NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Always posts under notification id 0, so each new notification replaces the one shown
    // before, whatever push_id is.
    NM.notify(0, note);
  }
}
