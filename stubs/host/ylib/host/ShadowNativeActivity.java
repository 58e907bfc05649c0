package ylib.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the host's NativeActivity, which Robolectric lacks: onCreate does the Activity's
 * Java part and loads no native code, since the game's native code is not part of this project.
 * robolectric.properties registers it for every run.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
  @RealObject
  private NativeActivity real_activity;

  @Implementation
  protected void onCreate(Bundle saved_instance_state) {
    reflector(ActivityReflector.class, real_activity).onCreate(saved_instance_state);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle saved_instance_state);
  }
}
