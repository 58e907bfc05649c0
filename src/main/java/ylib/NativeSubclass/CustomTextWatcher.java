package ylib.NativeSubclass;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Hands the characters typed into the keyboard field to its activity as one ACTION_MULTIPLE
 * KeyEvent, which NativeSubclass.dispatchKeyEvent keeps for KeyEvent_getCharacters.
 */
class CustomTextWatcher implements TextWatcher
{
  private EditText edit_text;

  CustomTextWatcher(EditText _edit_text)
  {
    edit_text = _edit_text;
  }

  public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

  public void onTextChanged(CharSequence text, int start, int before, int count)
  {
    // A deletion types no characters.
    if(count <= 0)
      return;
    String characters = text.subSequence(start, start + count).toString();
    ((Activity) edit_text.getContext()).dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), characters, 0, 0));
  }

  public void afterTextChanged(Editable text) { }
}
