package ylib.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. Robolectric stands in for the Android device: this launches the activity that the
 * manifest names for MAIN/LAUNCHER the way Android does (create, start, resume) and prints which
 * activity runs in which package. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> activity_class = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(activity_class, intent).setup();
  }

  @Test
  public void start() throws ClassNotFoundException {
    Activity activity = launch().get();
    System.out.println("Running " + activity.getClass().getName() + " in package " + activity.getPackageName());
  }
}
