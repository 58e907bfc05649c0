/*
 * Shows a single-line text-entry dialog on the UI thread for a caller on another thread, which
 * then polls for the result. show() has setup build the dialog on the UI thread and blocks until
 * it is built, then posts sizing and display. The caller polls isFinished, isPressedDone and
 * getText, whose fields onFinished writes from UI callbacks under the same instance lock. hide and
 * unhide toggle visibility, and dismiss removes the dialog for good.
 */
package ylib.NativeSubclass;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

class InputDialog
{
  private Dialog dialog;
  private EditText input_widget;
  private Activity activity;
  private String title;
  private String text;
  /**
   * Set by onFinished from the UI thread and read by polling callers; show() clears it.
   */
  private boolean finished;
  private boolean pressed_done;
  private boolean password_field;
  private boolean text_is_hint;
  private int max_letters;

  /**
   * Only stores the settings; no view is built until show() runs setup on the UI thread.
   */
  InputDialog(Activity _activity, String _title, String content_text, boolean _password_field, boolean _text_is_hint, int _max_letters)
  {
    activity = _activity;
    title = _title;
    text = content_text;
    finished = false;
    pressed_done = false;
    password_field = _password_field;
    text_is_hint = _text_is_hint;
    max_letters = _max_letters;
  }

  synchronized void show()
  {
    dialog = null;
    // The runnable locks the same monitor that show() holds; it can enter only because wait()
    // below releases it, and its notify() wakes show() once dialog exists.
    activity.runOnUiThread(new Runnable() { public void run() { synchronized(InputDialog.this)
    {
      setup();
      InputDialog.this.notify();
    } } });
    // Blocks the calling thread until setup has run on the UI thread; an interrupt is ignored and
    // show() continues.
    try { wait(); } catch(InterruptedException e) { }
    // Clears any result left from an earlier showing before the dialog appears again.
    finished = false;
    pressed_done = false;
    activity.runOnUiThread(new Runnable() { public void run()
    {
      DisplayMetrics metrics = NativeSubclass.getContext().getResources().getDisplayMetrics();
      // Width is 70% of the screen, or 50% when it is wider than 5 inches; e.g. 1080 px at 420
      // xdpi is about 2.6 in, giving 756 px.
      int width = (int)(metrics.widthPixels*0.7);
      if(metrics.widthPixels/metrics.xdpi > 5.0f) // device width larger than 5 inches?
        width = (int)(metrics.widthPixels*0.5);
      dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      dialog.show();
    } });
  }

  synchronized void hide()
  {
    activity.runOnUiThread(new Runnable() { public void run()
    {
      dialog.hide();
    } });
  }

  synchronized void unhide()
  {
    activity.runOnUiThread(new Runnable() { public void run()
    {
      dialog.show();
    } });
  }

  synchronized boolean isFinished() { return finished; }

  synchronized boolean isPressedDone() { return pressed_done; }

  synchronized String getText() { return text; }

  synchronized void dismiss()
  {
    // The dialog field is cleared later on the UI thread, so a second call made before then posts
    // another dismiss, which finds the dialog gone.
    if(dialog == null)
      return;
    activity.runOnUiThread(new Runnable() { public void run()
    {
      if(dialog == null)
        return;
      dialog.dismiss();
      dialog = null;
    } });
  }

  private void setup()
  {
    dialog = new Dialog(activity);
    // A null or empty title removes the title bar; requestWindowFeature runs before setContentView
    // below, as Android requires.
    if(title != null && title.length() > 0)
      dialog.setTitle(title);
    else
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(true);

    input_widget = new EditText(activity);
    input_widget.setSingleLine();
    // Keeps the keyboard from replacing the dialog with a full-screen edit field in landscape.
    input_widget.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    if(password_field)
      input_widget.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // A negative max_letters means no length limit, while 0 lets no characters in.
    if(max_letters >= 0)
      input_widget.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max_letters)});
    // With text_is_hint the field starts empty and the text appears only as a hint; otherwise it
    // is the editable starting value with the cursor at its end.
    if(text != null)
    {
      if(!text_is_hint)
      {
        input_widget.setText(text, TextView.BufferType.EDITABLE);
        int text_len = input_widget.getText().length();
        input_widget.setSelection(text_len, text_len); // move cursor to end of text
      }
      else
      {
        input_widget.setText("", TextView.BufferType.EDITABLE);
        int text_len = input_widget.getText().length();
        input_widget.setSelection(text_len, text_len); // move cursor to end of text
        input_widget.setHint(text);
      }
    }

    input_widget.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView widget, int action_id, KeyEvent keyevent)
      {
        // Done on the soft keyboard or Enter on a hardware keyboard closes the dialog; any editor
        // action then records the text, with pressed_done true only for Done, so hardware Enter
        // counts as not done.
        if(action_id == EditorInfo.IME_ACTION_DONE)
          dialog.cancel();
        if(keyevent != null && keyevent.getSource() == InputDevice.SOURCE_KEYBOARD && keyevent.getAction() == KeyEvent.ACTION_DOWN && keyevent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
          dialog.cancel();
        onFinished(action_id == EditorInfo.IME_ACTION_DONE);
        return true;
      }
    });
    // Records the text as finished but not done when the field leaves its window, such as when the
    // cancelable dialog is closed with Back.
    input_widget.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      public void onViewAttachedToWindow(View widget) { }

      public void onViewDetachedFromWindow(View widget) { onFinished(false); }
    });

    dialog.setContentView(input_widget);
  }

  /**
   * Runs on the UI thread while holding the instance lock, so a polling thread sees text, finished
   * and pressed_done change together.
   */
  private synchronized void onFinished(boolean _pressed_done)
  {
    text = input_widget.getText().toString();
    finished = true;
    pressed_done = _pressed_done;
  }
}
