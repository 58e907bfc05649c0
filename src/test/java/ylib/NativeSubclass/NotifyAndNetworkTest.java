/*
 * Checks the activity's local notifications, IP helpers, Wi-Fi and connectivity queries, and
 * device identifiers under Robolectric. Each test launches a fresh activity through
 * NativeCall.launch and drives its public methods, or reaches other methods by name through
 * NativeCall.call. Notifications are followed end to end: NotifyAdd schedules an alarm, fire hands
 * that alarm's saved intent to yLibNotifyReceiver, and the posted notification's content intent is
 * used to reopen the activity. Network checks either read the real interfaces of the machine
 * running the tests or feed the shadowed Wi-Fi and connectivity managers fixed addresses.
 */
package ylib.NativeSubclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ylib.NativeSubclass.NativeCall.call;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.dot8studio.outlawhq2.R;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NotifyAndNetworkTest {
  private NativeSubclass activity;

  @Before
  public void launch() throws Exception {
    activity = NativeCall.launch();
  }

  /**
   * Fetched afresh on each call, so it reflects every alarm scheduled or cancelled up to that
   * moment.
   */
  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Delivers the alarm by hand: the receiver gets the intent saved in the alarm's PendingIntent,
   * and the notification posted under id 0 is then read back.
   */
  private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
    new yLibNotifyReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
    return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
  }

  @Test
  public void notificationFiresAndBringsTheIdentifierBack() throws Exception {
    // Clears pending alarms and, as the second test shows, restarts KEY_ID at 0, so earlier state
    // cannot shift what this test sees.
    activity.NotifyRemoveAll();
    activity.NotifySetDelay(60);
    activity.NotifySetTitle("Come back");
    activity.NotifySetMessage("Your crops are ready");
    activity.NotifySetIdentifier("farm");
    activity.NotifyAdd();
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
    // The delay is in seconds: 60 × 1000 = 60000 ms past elapsed real time. The check relies on
    // the clock not moving between NotifyAdd and here.
    assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);

    Notification note = fire(alarm);
    assertEquals("Come back", note.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your crops are ready", note.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.mipmap.icon_bw, note.getSmallIcon().getResId());
    // The content intent targets NativeSubclass itself, so opening the notification brings the
    // game activity back.
    Intent open = shadowOf(note.contentIntent).getSavedIntent();
    assertEquals(NativeSubclass.class.getName(), open.getComponent().getClassName());

    // Launching with that intent makes NotifyGetResumeIdentifier return the identifier set before
    // NotifyAdd, carried in the KEY_IDENTIFIER extra as the next step shows.
    ActivityController<NativeSubclass> opened = Robolectric.buildActivity(NativeSubclass.class, open).setup();
    assertEquals("farm", opened.get().NotifyGetResumeIdentifier());
    opened.newIntent(new Intent(open).putExtra("KEY_IDENTIFIER", "mine"));
    assertEquals("mine", opened.get().NotifyGetResumeIdentifier());
    opened.newIntent(new Intent());
    assertEquals("an intent without it keeps the last", "mine", opened.get().NotifyGetResumeIdentifier());
  }

  @Test
  public void notificationIdsTitleFallbackAndRemoveAll() throws Exception {
    activity.NotifyRemoveAll();
    // An empty title makes the receiver fall back to the app_name string, checked below.
    activity.NotifySetTitle("");
    activity.NotifyAdd();
    activity.NotifyAdd();
    // Both alarms stay scheduled, one with KEY_ID 0 and one with KEY_ID 1.
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
    assertEquals(2, scheduled.size());
    List<String> ids = new ArrayList<String>();
    for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
      ids.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("KEY_ID"));
    }
    // The shadow's alarm order is not relied on, so the ids are sorted before comparing.
    Collections.sort(ids);
    assertEquals("[0, 1]", ids.toString());
    assertEquals(activity.getString(R.string.app_name), fire(scheduled.get(0)).extras.getString(Notification.EXTRA_TITLE));

    // After NotifyRemoveAll no alarm is left, and the next NotifyAdd gets KEY_ID 0 again.
    activity.NotifyRemoveAll();
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    activity.NotifyAdd();
    assertEquals("0", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("KEY_ID"));

    // An intent with only a title and no KEY_ID still yields notification 0, whose content intent
    // has request code 781.
    new yLibNotifyReceiver().onReceive(activity, new Intent().putExtra("KEY_TITLE", "t"));
    Notification note = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    assertEquals(781, shadowOf(note.contentIntent).getRequestCode());
  }

  @Test
  public void validIpAndConvert() {
    // Accepted: four dot-separated decimal parts, each in 0..255. Rejected below: a part above
    // 255, a negative part, three or five parts, letters, an IPv6 form, the empty string and null.
    assertTrue(NativeSubclass.validIP("192.168.1.23"));
    assertTrue(NativeSubclass.validIP("0.0.0.255"));
    for (String bad : new String[] {"256.1.1.1", "-1.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "fe80::1", "", null}) {
      assertFalse(bad, NativeSubclass.validIP(bad));
    }
    // convertIP2Int puts the first byte lowest: 192 + 168·256 + 1·65536 + 23·16777216 = 385984704.
    assertEquals(385984704, NativeSubclass.convertIP2Int(new byte[] {(byte) 192, (byte) 168, 1, 23}));
    // A last byte of 200 pushes the sum past 2^31, so it wraps: 10 + 200·16777216 = 3355443210,
    // minus 2^32 gives -939524086.
    assertEquals(-939524086, NativeSubclass.convertIP2Int(new byte[] {10, 0, 0, (byte) 200}));
  }

  @Test
  public void addressesComeFromThisMachine() throws Exception {
    // Reads the real network of the machine running the tests. That machine may have no usable
    // address, so null is allowed, and only a non-null result is checked to be a non-loopback
    // address of this host.
    String local = activity.getLocalIpAddress();
    if (local != null) {
      InetAddress address = InetAddress.getByName(local);
      assertFalse(address.isLoopbackAddress());
      assertNotNull(NetworkInterface.getByInetAddress(address));
    }
    // The expected broadcast is rebuilt the same way: the last non-loopback broadcast in
    // enumeration order, or null when there is none.
    List<String> broadcasts = new ArrayList<String>();
    for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InterfaceAddress address : network.getInterfaceAddresses()) {
        if (!network.isLoopback() && address.getBroadcast() != null) {
          broadcasts.add(address.getBroadcast().getHostAddress());
        }
      }
    }
    String broadcast = activity.getBroadcast2();
    assertEquals(broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1), broadcast);
  }

  @Test
  public void wifiAddresses() throws Exception {
    WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcp = new DhcpInfo();
    // DhcpInfo holds addresses in the same low-byte-first int layout, so convertIP2Int builds
    // them.
    dhcp.ipAddress = NativeSubclass.convertIP2Int(new byte[] {10, 0, 1, 23});
    dhcp.netmask = NativeSubclass.convertIP2Int(new byte[] {(byte) 255, (byte) 255, (byte) 254, 0});
    shadowOf(wifi).setDhcpInfo(dhcp);
    assertEquals("10.0.1.255", call(activity, "getBroadcastAddress"));

    ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the result is "Unknown". Once a connected Wi-Fi network is active, it
    // is the Wi-Fi connection's address in dotted form.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertEquals("Unknown", activity.getCodecIpAddress());
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 1, 23}));
    shadowOf(wifi).setConnectionInfo(info);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertEquals("10.0.1.23", activity.getCodecIpAddress());
  }

  @Test
  public void languageDeviceIdAndIntentDump() throws Exception {
    // Robolectric's default locale is English, so the language code is "en".
    assertEquals("en", call(activity, "GetLanguageCode"));
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    assertEquals("a1b2c3", call(activity, "GetUniqueIdentifier"));

    // Counted first so that only lines from dumpIntent are compared, not earlier lines under the
    // same tag.
    int before = ShadowLog.getLogsForTag("yLib:NativeSubclass").size();
    NativeSubclass.dumpIntent(new Intent());
    assertEquals(before, ShadowLog.getLogsForTag("yLib:NativeSubclass").size());
    // Each extra is logged as its own [key=value] line. contains is used because other lines under
    // the tag are mixed in.
    NativeSubclass.dumpIntent(new Intent().putExtra("level", 3).putExtra("name", "farm"));
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("yLib:NativeSubclass")) {
      lines.add(item.msg);
    }
    assertTrue(lines.contains("[level=3]"));
    assertTrue(lines.contains("[name=farm]"));
  }
}
