/*
 * Exercises the activity's keyboard, screen, input dialog, toast, URL, web view and orientation
 * entry points as the native side reaches them, and checks the resulting views, intents and polled
 * values. Dialog, keyboard, web view, popup and toast calls are made through callFromNativeThread,
 * which runs them on another thread while idling the main looper until they return; the rest use
 * call or plain method calls. Results are read back by polling, such as InputDialog_IsFinished and
 * slot 3 of PollStatus_GetState, so tests check both the view and the polled value after each
 * action.
 */
package ylib.NativeSubclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ylib.NativeSubclass.NativeCall.call;
import static ylib.NativeSubclass.NativeCall.callFromNativeThread;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputAndScreenTest {
  private NativeSubclass activity;

  @Before
  public void launch() throws Exception {
    activity = NativeCall.launch();
  }

  @Test
  public void typedTextReachesKeyEventGetCharacters() throws Exception {
    // Appending to the keyboard field fires its text watcher, which passes the typed characters on
    // as one key event.
    activity.keyboard_edit_text.append("hi!");
    assertEquals("hi!", call(activity, "KeyEvent_getCharacters"));

    // Clearing deletes characters, so the watcher sends nothing and the last typed characters are
    // still returned.
    activity.keyboard_edit_text.getText().clear();
    assertEquals("a deletion types nothing", "hi!", call(activity, "KeyEvent_getCharacters"));
  }

  @Test
  public void keyboardShowsAndHides() throws Exception {
    InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The soft input state follows both calls, each made from the native thread.
    callFromNativeThread(activity, "KeyboardShow");
    assertTrue(shadowOf(keyboard).isSoftInputVisible());
    callFromNativeThread(activity, "KeyboardHide");
    assertFalse(shadowOf(keyboard).isSoftInputVisible());
  }

  @Test
  public void keyboardHeightAndFrameFollowTheVisibleFrame() throws Exception {
    View decor = activity.getWindow().getDecorView();
    Rect frame = new Rect();
    decor.getWindowVisibleDisplayFrame(frame);
    // The keyboard height before the display shrinks, as the baseline for the next check.
    int height = activity.KeyboardGetHeight();
    assertEquals(frame.left + "," + frame.top + "," + frame.right + "," + frame.bottom, activity.GetVisibleDisplayFrame());

    // A keyboard 300 px high takes that much from the bottom of the visible frame.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(frame.bottom - 300);
    // Trace: the display now ends 300 px above the frame's old bottom, so the keyboard height
    // grows by 300 and the reported frame's bottom moves up by 300.
    assertEquals(height + 300, activity.KeyboardGetHeight());
    assertEquals(frame.left + "," + frame.top + "," + frame.right + "," + (frame.bottom - 300), activity.GetVisibleDisplayFrame());
  }

  private EditText showDialog(String name, String title, String text, int text_is_hint, int max_letters) throws Exception {
    // The arguments are title, text, text_is_hint and max_letters, in the order the entry points
    // take them.
    callFromNativeThread(activity, name, title, text, text_is_hint, max_letters);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The edit field is taken as the first child of the dialog's content frame.
    return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void inputDialogReturnsTypedTextAndDone() throws Exception {
    // With text_is_hint 0 the text is the starting contents, and 10 caps the length.
    EditText input = showDialog("InputDialog_Show", "Name", "Bob", 0, 10);
    assertEquals("Name", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    assertEquals("Bob", input.getText().toString());
    assertFalse((Boolean) call(activity, "InputDialog_IsFinished"));

    input.append("by");
    // Done closes the dialog and marks it finished with Done pressed; the text returned includes
    // what was typed after the start.
    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertTrue((Boolean) call(activity, "InputDialog_IsFinished"));
    assertTrue((Boolean) call(activity, "InputDialog_IsPressedDone"));
    assertEquals("Bobby", activity.InputDialog_GetText());
  }

  @Test
  public void inputDialogOptions() throws Exception {
    // An empty title gives a window with no title, the password variant sets the input type,
    // text_is_hint 1 shows the text only as a hint, and 3 caps the length, so secret is cut to
    // sec.
    EditText input = showDialog("InputDialog_ShowPassword", "", "hint", 1, 3);
    assertTrue(ShadowDialog.getLatestDialog().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
    assertEquals("", input.getText().toString());
    assertEquals("hint", input.getHint().toString());
    input.append("secret");
    assertEquals("sec", input.getText().toString());

    // Another editor action finishes without Done.
    input.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertTrue((Boolean) call(activity, "InputDialog_IsFinished"));
    assertFalse((Boolean) call(activity, "InputDialog_IsPressedDone"));
    assertEquals("sec", activity.InputDialog_GetText());

    // An untyped hint is not returned, and a negative maximum means no limit.
    input = showDialog("InputDialog_Show", null, "hint", 1, -1);
    input.append("longer than three");
    assertEquals("longer than three", input.getText().toString());
    // Canceling finishes the dialog without Done.
    ShadowDialog.getLatestDialog().cancel();
    assertTrue((Boolean) call(activity, "InputDialog_IsFinished"));
    assertFalse((Boolean) call(activity, "InputDialog_IsPressedDone"));

    showDialog("InputDialog_Show", null, "hint", 1, -1);
    ShadowDialog.getLatestDialog().cancel();
    // Nothing was typed, only the hint exists, so the text read back is empty.
    assertEquals("", activity.InputDialog_GetText());
  }

  @Test
  public void inputDialogHidesOnPauseAndDismisses() throws Exception {
    // Before any dialog the text is empty and both flags are false.
    assertEquals("", activity.InputDialog_GetText());
    assertFalse((Boolean) call(activity, "InputDialog_IsFinished"));
    assertFalse((Boolean) call(activity, "InputDialog_IsPressedDone"));

    showDialog("InputDialog_Show", "Name", null, 0, -1);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Pausing hides the dialog and resuming alone does not bring it back; it shows again after
    // yLibResumeRefreshCompleted.
    activity.onPause();
    assertFalse(dialog.isShowing());
    activity.onResume();
    assertFalse(dialog.isShowing());
    activity.yLibResumeRefreshCompleted();
    assertTrue(dialog.isShowing());

    // A second dismiss posted before the first one ran finds the dialog gone.
    InputDialog input_dialog = activity.dialog;
    // Both dismisses run on another thread before the main looper runs anything, then
    // InputDialog_Dismiss adds a third; all must pass without error and leave the dialog hidden.
    Thread twice = new Thread(new Runnable() { public void run() { input_dialog.dismiss(); input_dialog.dismiss(); } });
    twice.start();
    twice.join();
    callFromNativeThread(activity, "InputDialog_Dismiss");
    assertFalse(dialog.isShowing());
    // A null starting text reads back as empty.
    assertEquals("", activity.InputDialog_GetText());
  }

  @Test
  public void toastShowsText() throws Exception {
    // The toast carries exactly the text passed in.
    callFromNativeThread(activity, "showToastAlert", "Saved");
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void urlLaunchAndScheme() throws Exception {
    // URL_Launch starts ACTION_VIEW with the parsed URI as data.
    call(activity, "URL_Launch", "https://example.com/page");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://example.com/page"), intent.getData());

    // Here a mailto address passes the check, while an https URL and a string with spaces do not.
    assertTrue((Boolean) call(activity, "URL_CheckScheme", "mailto:someone@example.com"));
    assertFalse((Boolean) call(activity, "URL_CheckScheme", "https://example.com"));
    assertFalse((Boolean) call(activity, "URL_CheckScheme", "not a uri"));
  }

  @Test
  public void webViewOpensLoadsAndCloses() throws Exception {
    // Opening a URL before any web view exists returns without error.
    callFromNativeThread(activity, "Webview_OpenURL", "https://example.com/dropped");

    // The rectangle string is x,y,width,height: the popup is 300 by 400 and placed at 10,20, read
    // back from its root view's window layout params.
    callFromNativeThread(activity, "Webview_Create", "10,20,300,400");
    PopupWindow popup = activity.web_popup;
    assertTrue(popup.isShowing());
    assertEquals(300, popup.getWidth());
    assertEquals(400, popup.getHeight());
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
    assertEquals(10, params.x);
    assertEquals(20, params.y);

    callFromNativeThread(activity, "Webview_OpenURL", "https://example.com/");
    // Once the view exists the URL is loaded into it.
    assertEquals("https://example.com/", shadowOf(activity.web_view).getLastLoadedUrl());

    // Remove closes the popup and clears web_view.
    callFromNativeThread(activity, "Webview_Remove");
    assertFalse(popup.isShowing());
    assertNull(activity.web_view);
  }

  @Test
  public void testPopupShows() throws Exception {
    // UITest shows a popup of a fixed 320 by 320.
    callFromNativeThread(activity, "UITest");
    assertTrue(activity.uitest_popUp.isShowing());
    assertEquals(320, activity.uitest_popUp.getWidth());
    assertEquals(320, activity.uitest_popUp.getHeight());
  }

  @Test
  public void systemBarChangeReadsOnce() throws Exception {
    View decor = activity.getWindow().getDecorView();
    // Slot 3 reads 1 once after the bars go from shown to hidden, and reading it resets it to 0.
    decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
    assertEquals(1, call(activity, "PollStatus_GetState", 3));
    assertEquals(0, call(activity, "PollStatus_GetState", 3));

    decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // HIDE_NAVIGATION is still a hidden state, so nothing is counted; clearing all flags counts as
    // shown again.
    assertEquals("still hidden is no change", 0, call(activity, "PollStatus_GetState", 3));
    decor.dispatchSystemUiVisibilityChanged(0);
    assertEquals(1, call(activity, "PollStatus_GetState", 3));
  }

  @Test
  public void orientationIdsSetAndReadBack() throws Exception {
    int[] modes = {
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
      ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
      ActivityInfo.SCREEN_ORIENTATION_SENSOR};
    // Ids 1 to 7 map in order to the modes above; GetOrientation gives back ids 1 to 4 and 0 for
    // the three sensor modes.
    for (int id = 1; id <= 7; id++) {
      activity.SetOrientation(id);
      assertEquals(modes[id - 1], activity.getRequestedOrientation());
      assertEquals(id <= 4 ? id : 0, activity.GetOrientation());
    }
    // Id 0 leaves the last mode, SENSOR set by id 7.
    activity.SetOrientation(0);
    assertEquals("an unknown id changes nothing", ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

    // moveTaskToBack only has to return without throwing here.
    activity.moveTaskToBack();
  }
}
