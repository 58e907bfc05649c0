/*
 * Launches the activity the manifest names for MAIN/LAUNCHER through Start.launch and checks what
 * its start-up leaves in NativeSubclass's static fields and in its own fields. It then builds the
 * second native activity, yLibAPI, through its whole setup and checks that it does not finish
 * itself.
 */
package ylib.NativeSubclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.example.my.ylibapi.yLibAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ylib.host.Start;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherActivitySetsUpAndRunsItsLifecycle() throws Exception {
    ActivityController<? extends Activity> controller = Start.launch();
    NativeSubclass activity = (NativeSubclass) controller.get();

    assertSame(activity, NativeSubclass.nativesubclass);
    assertSame(activity.getApplicationContext(), NativeSubclass.getContext());
    assertNotNull(NativeSubclass.iap_list_sku);
    assertNotNull(activity.keyboard_watcher);
    // Launched without KEY_IDENTIFIER, the resume identifier is the empty string, not null.
    assertEquals("", activity.NotifyGetResumeIdentifier());

    // Drives the rest of the lifecycle so the pause, stop and destroy handlers each run once
    // without throwing.
    controller.pause().stop().destroy();
  }

  @Test
  public void secondNativeActivityLoadsItsLibraryAndStarts() {
    yLibAPI activity = Robolectric.buildActivity(yLibAPI.class).setup().get();

    assertFalse(activity.isFinishing());
  }
}
