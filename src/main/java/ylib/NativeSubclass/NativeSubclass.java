/*
 * Hosts a native app's activity and gives it a flat set of Java calls for the keyboard, sharing,
 * camera and gallery capture, camera preview frames, runtime permissions, in-app billing,
 * licensing, local notifications, web views, input dialogs, analytics and ads. Most calls start
 * some work and return at once. The results arrive later through activity results, permission
 * callbacks or library listeners, which write status fields that the caller polls with a matching
 * getter, mostly using the shared STATE_ values. UI work goes to the UI thread through
 * runOnUiThread, and the web view calls can block on a semaphore until that work has run. The
 * static nativesubclass reference is set in onCreate, and static fields such as the billing lists
 * and the ad state outlive a recreated activity within the process, while instance fields start
 * over.
 */
package ylib.NativeSubclass;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

import org.json.JSONException;

public class NativeSubclass extends NativeActivity {
  static final boolean verbose_entry = false;

  /**
   * Holds the characters of the last ACTION_MULTIPLE key event seen by dispatchKeyEvent. It is
   * static and never cleared, so KeyEvent_getCharacters keeps returning that value until another
   * such event replaces it, and it returns null before the first one.
   */
  static String string_last_keyevent_characters;

  /**
   * Set to the running instance in onCreate. getContext and every runnable that uses
   * nativesubclass dereference it, so they throw a NullPointerException if called before the first
   * onCreate.
   */
  static NativeSubclass nativesubclass = null;

  /**
   * Focusable EditText created in onCreate. KeyboardShow and KeyboardHide aim the soft keyboard at
   * it, and its CustomTextWatcher is registered for its text changes.
   */
  EditText keyboard_edit_text = null;
  CustomTextWatcher keyboard_watcher = null;

  String visible_display_frame;

  public static Context getContext() {
    return nativesubclass.getApplicationContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before anything reads nativesubclass. Each new instance of the activity replaces
    // the reference.
    nativesubclass = this;

    InitSystemVisibility();

    // The billing lists are static, so only the first activity in the process allocates them. A
    // recreated activity keeps the product rows that were already added.
    if (iap_list_sku == null) {
      iap_list_sku = new ArrayList<String>();
      iap_list_title = new ArrayList<String>();
      iap_list_desc = new ArrayList<String>();
      iap_list_price = new ArrayList<String>();
      iap_list_purchase = new ArrayList<Purchase>();
    }

    if (keyboard_edit_text == null) {
      keyboard_edit_text = new EditText(this);
      keyboard_edit_text.setFocusable(true);
      keyboard_edit_text.setFocusableInTouchMode(true);
      keyboard_watcher = new CustomTextWatcher(keyboard_edit_text);
      keyboard_edit_text.addTextChangedListener(keyboard_watcher);
    }

    // Picks up the identifier that a notification launch put into KEY_IDENTIFIER. A plain launch
    // gives null, which NotifyGetResumeIdentifier turns into an empty string. Later intents
    // delivered to this instance are handled in onNewIntent.
    notify_resume_identifier = getIntent().getStringExtra("KEY_IDENTIFIER");
  }



  @Override
  public boolean dispatchKeyEvent (KeyEvent event) {
    // An ACTION_MULTIPLE event can carry a whole character string instead of a single key code.
    // The string is saved here, and the event is still passed on to the native activity below.
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
        string_last_keyevent_characters = event.getCharacters();
    }

    return super.dispatchKeyEvent(event);
  }


  private String KeyEvent_getCharacters() {
    return string_last_keyevent_characters;
  }




  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    super.surfaceCreated(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    super.surfaceChanged(holder, format, width, height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    super.surfaceDestroyed(holder);
  }

  @Override
  public void surfaceRedrawNeeded(SurfaceHolder holder) {
    super.surfaceRedrawNeeded(holder);
  }




  /**
   * Passing true moves the task back even when this activity is not its root, so the whole app
   * goes to the background instead of finishing.
   */
  public void moveTaskToBack() {
    moveTaskToBack(true);
  }



  /**
   * Estimates the keyboard height as the decor view height minus the height of the visible display
   * frame. A decor of 1920 with a frame from 63 to 1100 gives 1920 - 1037 = 883. With no keyboard,
   * a frame from 63 to 1920 gives 63, so the result also counts any area kept out of the frame,
   * such as a status bar.
   */
  public int KeyboardGetHeight() {
    Rect rectangle = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);

    int height_main  = getWindow().getDecorView().getHeight();
    int windowHeight = rectangle.bottom - rectangle.top;

    return (height_main-windowHeight);
  }

  /**
   * Can be called from any thread, because the request is posted to the UI thread. The request is
   * tied to keyboard_edit_text, so it depends on that view being able to take input focus.
   */
  public void KeyboardShow() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(keyboard_edit_text, 0);
      }
    });
  }

  public void KeyboardHide() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the window token of keyboard_edit_text, so the keyboard is dismissed for the
        // window that view belongs to.
        keyboard.hideSoftInputFromWindow(keyboard_edit_text.getWindowToken(), 0);
      }
    });
  }

  /**
   * Returns the visible display frame in pixels as "left,top,right,bottom", for example
   * "0,63,1080,1920", and keeps the string in visible_display_frame.
   */
  public String GetVisibleDisplayFrame() {
    Rect rect = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    visible_display_frame = rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
    return visible_display_frame;
  }






  /**
   * Posts the toast to the UI thread, so it can be called from a non-UI thread. The text is
   * captured from the parameter, which is effectively final.
   */
  private void showToastAlert(String text) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
      }
    });
  }





  /**
   * Asks the package manager for services that answer the billing bind action inside the package
   * set on the intent. Any match gives true and an empty list gives false. It only looks the
   * service up and does not bind to it.
   */
  public static boolean isBillingAvailable(Context context) {
    final String BILLING_SERVICE = "com.android.vending.billing.InAppBillingService.BIND";
    boolean status = false;

    Intent serviceIntent = new Intent(BILLING_SERVICE);
    if (serviceIntent != null) {
      serviceIntent.setPackage("com.android.vending");
      PackageManager packageManager = context.getPackageManager();
      List<ResolveInfo> intentServices = packageManager.queryIntentServices(serviceIntent, 0);
      if (intentServices.size() > 0)
        status = true;
    }
    return status;
  }





  /**
   * Hands the URL to the activity that handles ACTION_VIEW for it. If there is no such activity,
   * startActivity throws ActivityNotFoundException, and this method does not catch it.
   */
  private void URL_Launch(String urlString) {
    Uri uri = Uri.parse(urlString);
    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(launchBrowser);
  }



  private boolean URL_CheckScheme(String urlScheme) {
    try {
      URI uri = new URI(urlScheme);
      if ("mailto".equals(uri.getScheme()))
        return true;
      else if (uri.getHost() != null)
        return false;
    } catch (URISyntaxException e) {
    }
    return false;
  }




  /**
   * Request codes for runtime permission requests. onRequestPermissionsResult switches on them to
   * decide which flow to resume or end.
   */
  static final int REQUEST_PERMISSION_CAMERA        = 3000;
  static final int REQUEST_PERMISSION_CAMERA_VIDEO  = 3001;
  static final int REQUEST_PERMISSION_RECORD_AUDIO  = 3010;

  /**
   * Leaves REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result at SUCCEEDED when the permission is
   * already held or was granted at install. After asking the user it leaves PENDING instead, which
   * onRequestPermissionsResult later turns into SUCCEEDED or CANCELED. The caller polls the result
   * with Permission_WRITE_EXTERNAL_STORAGE_GetResult.
   */
  private void Permission_WRITE_EXTERNAL_STORAGE () {
    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_NONE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0 and above

      // checkSelfPermission exists only from API 23, which is why it sits behind the version
      // check.
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {

        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_SUCCEEDED;

      } else {

        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);

        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_PENDING;

      }
    } else {
      // Below Android 6.0 the permission is granted at app installation already.
      REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_SUCCEEDED;
    }
  }
  /**
   * Same flow as the write permission, with its own request code 3200 and its own result field.
   * The answer is settled in onRequestPermissionsResult.
   */
  private void Permission_READ_EXTERNAL_STORAGE () {
    REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result = STATE_NONE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0 and above

      if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {

        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result = STATE_SUCCEEDED;

      } else {

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);

        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result = STATE_PENDING;

      }
    } else {
      // Below Android 6.0 the permission is granted at app installation already.
      REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result = STATE_SUCCEEDED;
    }
  }
  private int Permission_WRITE_EXTERNAL_STORAGE_GetResult () {
    return REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result;
  }
  private int Permission_READ_EXTERNAL_STORAGE_GetResult () {
    return REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result;
  }



  /**
   * onActivityResult has no branch of its own for this code. The result goes on to the billing
   * helper and then to the superclass without changing any state here.
   */
  static final int REQUEST_EMAIL_IMAGE = 3;
  private void Mail_Send (String _email, String _subject, String _text, int _images) {
    // With _images above 0 the attachments are every regular file in cache/share, however many
    // there are, and their number picks the action.
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits the chooser to apps that handle mail.
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{_email});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT   , _text);

    // Attach images to email, if needed
    if (_images > 0) {

      // Lets the receiving mail app read the content URIs built below. setFlags replaces any flags
      // that were set on the intent before.
      emailIntent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);

      if (_images > 0) {
        File folder = new File(getApplicationContext().getCacheDir(), "share");
        File[] listOfFiles = folder.listFiles();

        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
          if (listOfFiles[i].isFile()) {

            File imagePath = new File(getApplicationContext().getCacheDir(), "share");
            File newFile = new File(imagePath, listOfFiles[i].getName());
            // The authority is the package name plus ".fileprovider". A FileProvider with that
            // authority, covering the cache share folder, must be declared, or getUriForFile
            // throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);

            uris.add(contentUri);

          }
        }

        // If the folder holds no regular files, the intent is still started, but without any
        // EXTRA_STREAM.
        if (uris.size() > 1) {

          emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
          emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        } else if (uris.size() > 0) {

          emailIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));

        }
      }


      // The intent is started for a result only when attachments were asked for.
      startActivityForResult(emailIntent, REQUEST_EMAIL_IMAGE);

    } else {
      startActivity(emailIntent);
    }
  }




  static final int REQUEST_SHARE_POST = 5;
  /**
   * Shares the text, with the link appended, together with every regular file in the cache share
   * folder. Text "Look" and link L give "Look L", an empty text gives just L, and a null text
   * becomes L. share_post_state goes to PENDING when a chooser starts and to SUCCEEDED in
   * onActivityResult, whatever the result code. It goes straight to FAILED when there are neither
   * files nor text.
   */
  private void SharePost (String _string_text, String _string_link) {
    if (_string_link != null && _string_link.length() > 0) {
      if (_string_text != null) {
        if (_string_text.length() > 0) {
          _string_text += " ";
        }
        _string_text += _string_link;
      } else {
        _string_text = _string_link;
      }
    }

    {
      File folder = new File(getApplicationContext().getCacheDir(), "share");
      File[] listOfFiles = folder.listFiles();

      ArrayList<Uri> uris = new ArrayList<Uri>();

      for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
        if (listOfFiles[i].isFile()) {

          File imagePath = new File(getApplicationContext().getCacheDir(), "share");
          File newFile = new File(imagePath, listOfFiles[i].getName());
          Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);

          uris.add(contentUri);

          // Each shared file is also passed to the media scanner. The scan callback writes
          // camera_gallerystoreimage_state, which PollStatus_GetState reports for the
          // gallery-store type, so the last scan to finish sets that value.
          MediaScannerConnection.scanFile(getApplicationContext(),
              new String[]{newFile.getPath()}, null,
              new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                  if (uri == null)
                    Log.v("yLib:NativeSubclass", "SharePost file " + path + " scan failed!");

                  if (uri != null) {
                    camera_gallerystoreimage_state = STATE_SUCCEEDED;
                  }
                  if (uri == null) {
                    camera_gallerystoreimage_state = STATE_FAILED;
                  }
                }
              });

        }
      }

      if (uris.size() > 0) {
        // The files are always typed image/jpeg. FLAG_ACTIVITY_NEW_DOCUMENT opens the chosen app
        // in a task of its own.
        Intent shareIntent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        shareIntent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.setType("image/jpeg");
        if (uris.size() > 1) {
          shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
          shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        if (_string_text != null && _string_text.length() > 0) {
          shareIntent.putExtra(Intent.EXTRA_TEXT, _string_text);
        }
        startActivityForResult (Intent.createChooser(shareIntent, null), REQUEST_SHARE_POST);
        share_post_state = STATE_PENDING;
      } else {
        // When there are no files, the text alone is shared as text/plain.
        if (_string_text != null && _string_text.length() > 0) {
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
          sendIntent.putExtra(Intent.EXTRA_TEXT,_string_text);
          sendIntent.setType("text/plain");
          startActivityForResult (Intent.createChooser(sendIntent, null), REQUEST_SHARE_POST);
          share_post_state = STATE_PENDING;
        } else {
          share_post_state = STATE_FAILED;
        }
      }
    }
  }
  /**
   * Shares only cache/share/share.jpg, as a single JPEG, through a chooser. It does not check that
   * the file exists and records no state.
   */
  private void ShareImage () {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);

    File imagePath = new File(getApplicationContext().getCacheDir(), "share");
    File newFile = new File(imagePath, "share.jpg");
    Uri contentUri = FileProvider.getUriForFile (getApplicationContext(), getPackageName() + ".fileprovider", newFile);

    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
    shareIntent.setType("image/jpeg");
    startActivity(Intent.createChooser(shareIntent, null));
  }





  /**
   * GET_ACTIVITIES only widens what getPackageInfo returns. The answer itself comes from whether
   * NameNotFoundException is thrown.
   */
  private boolean App_IsInstalled (String _packagename) {
    PackageManager pm = getPackageManager();
    boolean app_found = false;
    try {
      pm.getPackageInfo(_packagename, PackageManager.GET_ACTIVITIES);
      app_found = true;
    } catch (PackageManager.NameNotFoundException e) {
      app_found = false;
    }
    return app_found;
  }


  /**
   * Treats telephony hardware as the sign that SMS can be sent. No SMS app is looked up.
   */
  private boolean App_IsSMS () {
    PackageManager pm = getPackageManager();
    boolean sms_found = false;
    if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      sms_found = true;
    }
    return sms_found;
  }




  /**
   * Shared status values used by the poll getters in this class.
   */
  static final int STATE_NONE      = 0;
  static final int STATE_PENDING   = 1;
  static final int STATE_SUCCEEDED = 2;
  static final int STATE_CANCELED  = 3;
  static final int STATE_FAILED    = 4;

  /**
   * These variants let onRequestPermissionsResult resume the flow that asked. For example, 3102
   * reruns Camera_GalleryStoreImage once the permission is granted.
   */
  static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE           = 3100;
  static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CAMERA    = 3101;
  static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_GALLERY   = 3102;

  static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE            = 3200;

  /**
   * Activity request codes. Codes 1 and 2 have their own branches in onActivityResult.
   */
  static final int REQUEST_IMAGE_CAPTURE = 1;
  static final int REQUEST_IMAGE_GALLERY = 2;
  static final int REQUEST_SAVE_IMAGE    = 4;

  int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_NONE;
  int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result = STATE_NONE;

  /**
   * EXIF orientation of the last captured or picked image. It is -1 when the orientation is
   * unknown or when the rotation has already been applied to the pixels.
   */
  int camera_capture_orientation      = -1;
  /**
   * Longest side allowed for a captured or picked image. A value of 0 or less turns scaling off.
   */
  int camera_capture_maximum_dim      = 0;
  static Uri camera_capture_uri;
  static String camera_capture_string;
  /**
   * Written by Camera_GalleryStoreImage and by the scan callbacks in SharePost. The caller reads
   * it through PollStatus_GetState with type 1.
   */
  int camera_gallerystoreimage_state = STATE_NONE;

  /**
   * FEATURE_CAMERA stands for a back-facing camera, so a device with only a front camera reports
   * false.
   */
  private boolean Camera_IsAvailable () {
    PackageManager pm = getPackageManager();
    boolean camera_found = false;
    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      camera_found = true;
    }
    return camera_found;
  }



  /**
   * Starts a still capture into cache/share/capture.jpg and returns false only when no activity
   * handles ACTION_IMAGE_CAPTURE. If the camera permission still has to be requested, it returns
   * true at once with camera_is_capturing set. onRequestPermissionsResult then calls it again with
   * the stored camera_capture_maximum_dim on grant, or clears the flag on denial.
   */
  private boolean Camera_CaptureStart (int _maximum_dim) {
    boolean started = true;

    camera_capture_maximum_dim = _maximum_dim;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      camera_is_capturing = true;

      // Capturing is restarted from onRequestPermissionsResult once the permission is granted
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);

    } else {

      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

        // The camera app receives a FileProvider URI; the file URI is kept for local access.
        File imagePath = new File(getApplicationContext().getCacheDir(), "share");
        File newFile = new File(imagePath, "capture.jpg");
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);
        camera_capture_uri = contentUri;

        {
          takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

          // getPath on the content URI would give the provider's virtual path. ExifInterface and
          // FileOutputStream in onActivityResult need this real file path instead.
          camera_capture_uri = Uri.fromFile(newFile);
        }

        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

        // The flag is set only after the intent has started. The orientation is reset so that a
        // value from an earlier image is not reported for this one.
        camera_is_capturing = true;
        camera_capture_orientation = -1;

      } else {

        started = false;

      }
    }

    return started;
  }



  /**
   * Both button labels are looked up by resource name at run time, so string resources named
   * permission_dialog_goto_settings and permission_dialog_cancel must exist. A null cancel
   * listener just closes the dialog.
   */
  private void showMessagePermissionDialog (String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(getResources().getString(getResources().getIdentifier("permission_dialog_goto_settings", "string", getPackageName())), okListener)
        .setNegativeButton(getResources().getString(getResources().getIdentifier("permission_dialog_cancel", "string", getPackageName())), cancelListener)
        .create()
        .show();
  }



  /**
   * Copies every regular file in cache/share into the public Pictures directory under the same
   * name, then has the media scanner scan each copy. camera_gallerystoreimage_state stays PENDING
   * until a scan callback sets SUCCEEDED or FAILED, and with no files it stays PENDING. Without
   * write permission it asks and returns; onRequestPermissionsResult reruns it on grant or sets
   * CANCELED on denial.
   */
  private void Camera_GalleryStoreImage () {
    camera_gallerystoreimage_state = STATE_PENDING;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_GALLERY);
        return;
      }

    File folder = new File (getApplicationContext().getCacheDir(), "share");
    File[] listOfFiles = folder.listFiles();

    for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
      if (listOfFiles[i].isFile()) {

        File imagePath = new File (getApplicationContext().getCacheDir(), "share");
        File srcFile = new File (imagePath, listOfFiles[i].getName());

        File photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dstFile = new File (photoPath, listOfFiles[i].getName());

        // try-with-resources closes both streams even when the copy fails. transferTo is asked for
        // the whole source size, starting at position 0.
        try (FileInputStream inStream = new FileInputStream(srcFile);
             FileOutputStream outStream = new FileOutputStream (dstFile)) {
          try {
            FileChannel inChannel  = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo (0, inChannel.size (), outChannel);
          } catch (IOException e) {
            Log.v ("yLib:NativeSubclass", "Camera_GalleryStoreImage: failed to copy file!");
          }
        } catch (IOException e) {
          Log.v ("yLib:NativeSubclass", "Camera_GalleryStoreImage: failed to copy file!");
        }

        // The scan is requested even after a failed copy. The callback then sets the state from
        // whether a URI came back.
        MediaScannerConnection.scanFile(getApplicationContext(),
            new String[] { dstFile.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
              @Override
              public void onScanCompleted (String path, Uri uri) {
                if (uri == null) {
                  Log.v ("yLib:NativeSubclass", "Camera_GalleryStoreImage file " + path + " scan failed!");
                }

                if (uri != null) {
                  camera_gallerystoreimage_state = STATE_SUCCEEDED;
                }
                if (uri == null) {
                  camera_gallerystoreimage_state = STATE_FAILED;
                }
              }
            });
      }
    }
  }


  private boolean Camera_GalleryStart (int _maximum_dim) {
    camera_is_capturing = false;
    camera_capture_maximum_dim = _maximum_dim;

    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult (Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_GALLERY);

    camera_is_capturing = true;
    camera_capture_orientation = -1;

    return true;
  }


  private boolean Camera_IsGettingPicture () {
    return camera_is_capturing;
  }


  /**
   * Returns the file path of the capture URI, ending in cache/share/capture.jpg, or null before
   * any capture was started. The string is also kept in the static camera_capture_string.
   */
  private String Camera_CaptureGetFilename () {
    if (camera_capture_uri == null) {
      return null;
    } else {
      camera_capture_string = camera_capture_uri.getPath();
      return camera_capture_string;
    }
  }

  /**
   * Returns an ExifInterface orientation constant when the image still needs rotating. It returns
   * -1 when no orientation was read or when onActivityResult already rotated the pixels.
   */
  private int Camera_GetOrientation () {
    return camera_capture_orientation;
  }




  /**
   * True while a capture, a gallery pick or a camera permission request for them is outstanding.
   */
  static boolean camera_is_capturing;


  /**
   * Texture name for the offscreen SurfaceTexture that serves as the preview's output target.
   */
  private static final int VIDEO_TEXTURE_ID = 10;

  /**
   * The single camera opened by Video_StartRecording. It is static and is released and nulled by
   * Video_StopRecording.
   */
  static Camera video_camera                     = null;
  private SurfaceTexture video_surface_texture;
  /**
   * Single buffer handed to the camera with addCallbackBuffer. A non-null value is also taken as
   * the sign that recording is running.
   */
  byte[] video_frame                             = null;
  /**
   * Set by the preview callback when the camera has filled video_frame. Video_GetFrame clears it
   * after copying and then hands the buffer back.
   */
  boolean video_frame_ready                      = false;
  /**
   * Set while a camera permission request for video is outstanding. The frame getters poll it and
   * start recording once the permission is held.
   */
  boolean video_start_recording_pending          = false;
  boolean video_start_recording_pending_use_default_back_camera = false;
  /**
   * Set by onPause when it stops a running preview, so that onResume restarts it.
   */
  boolean video_suspended                        = false;
  /**
   * Not reset by Video_StopRecording, so a restart picks the same camera.
   */
  int video_using_camera_id                      = -1;  // 0: back camera, 1: front camera

  int video_frame_bytes  = 0;
  int video_frame_width  = 0;
  int video_frame_height = 0;


  /**
   * Opens camera 0 (back) or camera 1 (front), sets an NV21 preview of at most 1024 pixels on each
   * side and starts it with one callback buffer. Without camera permission it only records the
   * request and returns true, and Video_HandlePendingRequest calls it again later. It returns true
   * in both cases.
   */
  private boolean Video_StartRecording (boolean _use_default_back_camera) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      video_start_recording_pending = true;
      video_start_recording_pending_use_default_back_camera = _use_default_back_camera;

      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_VIDEO);

      return true;
    }

    video_start_recording_pending = false;

    {
      video_using_camera_id = 0;
      if (_use_default_back_camera == false) {
        video_using_camera_id = 1;
      }

      video_camera = Camera.open(video_using_camera_id);
    }

    {
      Camera.Parameters camera_param = video_camera.getParameters();
      {
        camera_param.setPreviewFormat(ImageFormat.NV21); // Force NV21 preview frames
      }
      List<Camera.Size> imageSizes = camera_param.getSupportedPreviewSizes();
      // The default size object is zeroed so that the first size within 1024x1024 replaces it. If
      // no size fits, it stays 0x0, and the check below keeps the camera's default preview size.
      Camera.Size size_best         = camera_param.getPreviewSize(); //get a default size
      size_best.height              = 0;
      size_best.width               = 0;
      // A size replaces the current best when either side is larger, so the result depends on the
      // list order. For 1280x720, 640x480, 1024x768, 320x240: the first is skipped for its width,
      // 640x480 is taken, 1024x768 replaces it, and 320x240 does not.
      for (Camera.Size size : imageSizes) {
        if (size.width <= 1024 && size.height <= 1024)
          if (size.width > size_best.width || size.height > size_best.height)
            size_best = size;
      }

      {
        List<Camera.Size> supported_sizes;
        supported_sizes = camera_param.getSupportedVideoSizes();

        if (supported_sizes != null) {
          for (Camera.Size vsize : supported_sizes) {
          }
        }
      }

      if (size_best.width > 0 && size_best.height > 0) {
        camera_param.setPreviewSize (size_best.width, size_best.height); // Setting Video Capture Resolution
      }

      // setRecordingHint exists from API 14. It is skipped for the one device model named in the
      // condition.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        if (Build.MODEL.equals("GT-I9100") == false) { // no recording hint on Galaxy S2
          camera_param.setRecordingHint(true);
        }
      }

      {
        // Continuous video focus is set only when the camera lists it as supported.
        List<String> FocusModes = camera_param.getSupportedFocusModes();
        if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
          camera_param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
      }

      // The frame size is read back from these same parameters after they are applied, and the
      // buffer below is sized from it.
      video_camera.setParameters(camera_param);

      video_frame_width = camera_param.getPreviewSize().width;
      video_frame_height = camera_param.getPreviewSize().height;
      // For NV21 getBitsPerPixel returns 12, so 640x480 gives 307200 * 12 / 8 = 460800 bytes.
      // Video_GetFrame copies exactly this many bytes, so the caller's buffer must be at least
      // Video_GetFrameBytes() long.
      video_frame_bytes = (video_frame_width * video_frame_height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) + 7) / 8;
      video_frame = new byte[video_frame_bytes];

      video_frame_ready = false;

      // With setPreviewCallbackWithBuffer, the camera writes frames only into buffers added this
      // way. Once this one buffer is filled, no new frame arrives until Video_GetFrame adds it
      // back.
      video_camera.addCallbackBuffer(video_frame);
      video_camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
          // The data argument is the added buffer, video_frame, so only the ready flag needs
          // setting.
          video_frame_ready = true;
        }
      });

      try {
        // The preview needs an output target, and from API 11 an offscreen SurfaceTexture is used.
        // Failures here are only printed, and the preview is still started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          video_surface_texture = new SurfaceTexture(VIDEO_TEXTURE_ID);
          video_camera.setPreviewTexture(video_surface_texture);
        } else {
          video_camera.setPreviewDisplay(null); // Dummy preview display, not launching a UI layer for this
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      video_camera.startPreview();
    }

    return true;
  }

  /**
   * Runs from the frame getters while a video permission request is outstanding. Without the
   * permission it returns and leaves the request pending, so the next poll checks again. With the
   * permission, recording starts with the camera choice saved when the request was made, and the
   * pending flag is cleared.
   */
  private void Video_HandlePendingRequest () {
    if (video_start_recording_pending == true) {
      // Request is still pending, either Camera permission request is ongoing or it has been denied.
      if (checkSelfPermission (Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      // Pending permission has been granted, start recording at this point.
      Video_StartRecording (video_start_recording_pending_use_default_back_camera);
    }
    // Do not repeatedly request access:
    video_start_recording_pending = false;
  }


  /**
   * Switches to camera 1 by stopping the preview and restarting it on the UI thread. It does
   * nothing when camera 1 is already in use or when nothing is recording.
   */
  private void Video_SetCameraFront() {
    if (video_using_camera_id == 1 || video_frame == null) { // already front camera or not recording
      return;
    }

    Video_StopRecording();

    runOnUiThread(new Runnable() {
      @Override
      public void run () {
        Video_StartRecording (false);
      }
    });
  }

  private void Video_SetCameraBack () {
    if (video_using_camera_id == 0 || video_frame == null) { // already back camera or not recording
      return;
    }

    Video_StopRecording ();

    runOnUiThread (new Runnable () {
      @Override
      public void run () {
        Video_StartRecording (true);
      }
    });
  }


  /**
   * Stops and releases the camera and drops the frame buffer, so the frame getters report nothing
   * ready. video_using_camera_id and the frame size fields keep their values, so a later restart
   * can reuse the camera choice.
   */
  private void Video_StopRecording () {
    if (video_camera != null) {
      try {
        video_camera.stopPreview ();
        video_camera.setPreviewCallback (null);
        video_camera.release ();
        video_camera           = null;
        video_frame            = null;
        video_frame_ready      = false;
        video_surface_texture  = null;
      } catch ( Exception e ) {
      }
    }
  }


  /**
   * Leaves _data untouched when no frame is ready, so the caller should check
   * Video_GetFrameIsReady first. After a copy, the ready flag is cleared and the buffer goes back
   * to the camera for the next frame.
   */
  private void Video_GetFrame (byte[] _data) {
    if (video_start_recording_pending == true) {
      Video_HandlePendingRequest ();
    }

    if (video_frame_bytes == 0 || video_frame_ready == false) {
      return;
    }
    System.arraycopy (video_frame, 0, _data, 0, video_frame_bytes);
    video_frame_ready = false;
    video_camera.addCallbackBuffer (video_frame);
  }



  /**
   * Gives false before recording starts, because video_frame_bytes is still 0, and also between
   * frames.
   */
  private boolean Video_GetFrameIsReady () {
    if (video_start_recording_pending == true) {
      Video_HandlePendingRequest ();
    }

    if (video_frame_bytes == 0 || video_frame_ready == false) {
      return false;
    }

    return true;
  }

  /**
   * Each size getter also drives a pending permission request, so polling any of them can start
   * recording.
   */
  private int Video_GetFrameBytes () {
    if (video_start_recording_pending == true) {
      Video_HandlePendingRequest ();
    }
    return video_frame_bytes;
  }

  private int Video_GetFrameWidth () {
    if (video_start_recording_pending == true) {
      Video_HandlePendingRequest();
    }
    return video_frame_width;
  }

  private int Video_GetFrameHeight () {
    if (video_start_recording_pending == true) {
      Video_HandlePendingRequest ();
    }
    return video_frame_height;
  }





  /**
   * Returns true when it has just asked for RECORD_AUDIO, so the caller should check again later.
   * False means the permission is held or was granted at install. A denial only shows the settings
   * dialog and keeps no state.
   */
  private boolean AudioRecording_RequestPermission_IsPending () {
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        if (checkSelfPermission (Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions (this, new String[] {Manifest.permission.RECORD_AUDIO},
              REQUEST_PERMISSION_RECORD_AUDIO);
          return true;
        }
    }
    return false;
  }





  /**
   * Reads the string resource named lang from this package. getIdentifier gives 0 when there is
   * none, and then null is returned.
   */
  private String GetLanguageCode () {
    int id = getResources().getIdentifier ("lang", "string", getPackageName ());
    if (id == 0)
      return null;
    else
      return getResources().getString (id);
  }






  /**
   * Billing helper created by IAP_Start and disposed in onDestroy. IAP_ProductUpdate,
   * IAP_PurchaseRequest and IAP_ConsumeRequest all call it, so IAP_Start must come first.
   */
  static IabHelper mHelper = null;

  static final boolean iap_debug = false;

  /**
   * iap_initializing is true from IAP_Start until setup finishes. iap_running then tells whether
   * setup succeeded.
   */
  static boolean iap_initializing = false;
  static boolean iap_running      = false;





  /**
   * Status of the last inventory update, purchase and consume. Each goes from PENDING to SUCCEEDED
   * or CANCELED.
   */
  static int iap_update_status   = STATE_NONE;
  static int iap_purchase_status = STATE_NONE;
  static int iap_consume_status  = STATE_NONE;

  /**
   * Parallel lists: index i of each one describes the product at index i of iap_list_sku.
   * IAP_ProductAdd appends to all five together and IAP_ProductRemoveAll clears all five, which
   * keeps their lengths equal.
   */
  static List<String>   iap_list_sku = null;
  static List<String>   iap_list_title = null;
  static List<String>   iap_list_desc = null;
  static List<String>   iap_list_price = null;
  static List<Purchase> iap_list_purchase = null;

  /**
   * Fills in the title, description, price and purchase of each known SKU from the queried
   * inventory. Products the inventory does not know keep their placeholder text. A purchase is
   * stored as a copy rebuilt from its original JSON and signature, and one that fails to parse is
   * left out.
   */
  IabHelper.QueryInventoryFinishedListener IAP_listener_get_inventory = new IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      if (result.isFailure()) {
        // handle error
        iap_update_status = STATE_CANCELED;
        return;
      }

      for (String sku_item : iap_list_sku) {
        SkuDetails skuDetails = inventory.getSkuDetails(sku_item);
        // indexOf gives the first match, so if a SKU was added twice, only its first row is
        // updated, and it is updated twice.
        int i = iap_list_sku.indexOf(sku_item);
        if (i != -1) {
          if (skuDetails != null) {
            iap_list_title.set(i, skuDetails.getTitle());
            iap_list_desc.set(i, skuDetails.getDescription());
            iap_list_price.set(i, skuDetails.getPrice());
          }
          if (inventory.hasPurchase(sku_item)) {
            Purchase purchase = inventory.getPurchase(sku_item);
            try {
              Purchase purchase_copy = new Purchase("inapp", purchase.getOriginalJson(), purchase.getSignature());
              iap_list_purchase.set(i, purchase_copy);
            } catch (JSONException e) {
            }
          }
        }
      }

      iap_update_status = STATE_SUCCEEDED;
    }
  };






  /**
   * Type numbers accepted by PollStatus_GetState. Any other number gives STATE_NONE.
   */
  int pollstatus_type_GalleryStore             = 1;
  int pollstatus_type_SharePost                = 2;
  int pollstatus_type_NavigationBarChanged     = 3;


  /**
   * Returns the gallery-store state or the share-post state as stored, without resetting it. The
   * navigation bar type is a one-shot read: it returns 1 and clears the flag if the bars'
   * visibility changed since the last call, and STATE_NONE otherwise.
   */
  private int PollStatus_GetState (int _status_type) {
    int status_state = STATE_NONE;

    if (_status_type == pollstatus_type_GalleryStore) {
      status_state  = camera_gallerystoreimage_state;
    } else if (_status_type == pollstatus_type_SharePost) {
      status_state  = share_post_state;
    } else if (_status_type == pollstatus_type_NavigationBarChanged) {
      if (decor_navigation_bar_changed == true) {
        status_state                     = 1;
        decor_navigation_bar_changed     = false;
      } else {
        status_state                     = STATE_NONE;
      }
    }

    return status_state;
  }




  /**
   * SKU remembered by IAP_ConsumeRequest for the inventory listener that runs afterwards. A second
   * request made before the first finishes replaces it.
   */
  static String iap_consume_sku;

  /**
   * Starts billing setup with the given public key and returns at once. The setup callback clears
   * iap_initializing and sets iap_running, and the caller polls both.
   */
  private void IAP_Start (String _publicKey) {
    iap_initializing = true;
    isBillingAvailable (this.getApplicationContext());
    mHelper = new IabHelper (this, _publicKey);
    mHelper.startSetup (new IabHelper.OnIabSetupFinishedListener () {
      @Override
      public void onIabSetupFinished (IabResult result) {
        iap_initializing = false;
        if (!result.isSuccess()) {
          iap_running = false;
        } else {
          iap_running = true;
        }
      }
    });
  }





  private boolean IAP_IsInitializing () {
    return iap_initializing;
  }

  private boolean IAP_IsRunning () {
    return iap_running;
  }




  private void IAP_ProductRemoveAll () {
    iap_list_sku.clear();
    iap_list_title.clear();
    iap_list_desc.clear();
    iap_list_price.clear();
    iap_list_purchase.clear();
  }


  /**
   * Appends a product row with placeholder text and no purchase. The placeholders are replaced
   * once an IAP_ProductUpdate query succeeds. A SKU added twice gets two rows.
   */
  private void IAP_ProductAdd (String _str_sku) {
    iap_list_sku.add(_str_sku);
    iap_list_title.add ("title");
    iap_list_desc.add ("desc");
    iap_list_price.add ("price");
    iap_list_purchase.add (null);
  }


  /**
   * Queries details and purchases for every added SKU on the UI thread. iap_update_status stays
   * PENDING until IAP_listener_get_inventory sets SUCCEEDED or CANCELED.
   */
  private void IAP_ProductUpdate () {
    iap_update_status = STATE_PENDING;
    runOnUiThread (new Runnable() {
      @Override
      public void run () {
        mHelper.queryInventoryAsync (true, iap_list_sku, IAP_listener_get_inventory);
      }
    });
  }


  private int IAP_ProductUpdateStatus () {
    return iap_update_status;
  }


  /**
   * This getter and the next two look in the first row with the given SKU and return null for an
   * unknown SKU. Before an update completes, they return the placeholder text.
   */
  private String IAP_ProductGetTitle (String _str_sku) {
    int i = iap_list_sku.indexOf (_str_sku);
    if (i != -1) {
      return iap_list_title.get (i);
    } else {
      return null;
    }
  }


  private String IAP_ProductGetDescription (String _str_sku) {
    int i = iap_list_sku.indexOf (_str_sku);
    if (i != -1) {
      return iap_list_desc.get (i);
    } else {
      return null;
    }
  }


  private String IAP_ProductGetPrice (String _str_sku) {
    int i = iap_list_sku.indexOf (_str_sku);
    if (i != -1) {
      return iap_list_price.get (i);
    } else {
      return null;
    }
  }


  /**
   * True only when an inventory update stored a purchase for this SKU. An unknown SKU gives false.
   */
  private boolean IAP_ProductWasBought (String _str_sku) {
    int i = iap_list_sku.indexOf (_str_sku);
    return (i != -1 && iap_list_purchase.get (i) != null);
  }



  /**
   * Starts the purchase flow with a developer payload made of "p1", the SKU and "y",
   * Base64-encoded; for SKU "coins" the text before encoding is "p1coinsy". The result comes back
   * through onActivityResult under REQUEST_BLIP, and mPurchaseFinishedListener settles
   * iap_purchase_status.
   */
  private void IAP_PurchaseRequest (String _str_sku) {
    iap_purchase_status = STATE_PENDING;

    {
      String payload = "p1" + _str_sku + "y";
      String payload_encoded = Base64.encodeToString(payload.getBytes(), Base64.DEFAULT);
      mHelper.launchPurchaseFlow (this, _str_sku, REQUEST_BLIP,
          mPurchaseFinishedListener, payload_encoded);
    }
  }


  private int IAP_PurchaseGetStatus () {
    return iap_purchase_status;
  }




  int share_post_state = STATE_NONE;

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      if (result.isFailure()) {
        // Response 7: item already owned
        if (result.getResponse() == 7) {
          iap_purchase_status = STATE_SUCCEEDED;
        } else {
          iap_purchase_status = STATE_CANCELED;
        }
      } else {
        // no error happened, make sure no tampering with purchase data and then handle product
        {
          // The payload is rebuilt from the SKU the store returned and compared with the decoded
          // developer payload. A purchase whose payload was made for another SKU ends as CANCELED.
          String payload = "p1" + purchase.getSku() + "y";
          String payload_decoded = new String (Base64.decode (purchase.getDeveloperPayload(), Base64.DEFAULT));
          if (payload.equals (payload_decoded) == false) {
            iap_purchase_status = STATE_CANCELED;
          } else {
            iap_purchase_status = STATE_SUCCEEDED;
          }
        }
      }
    }
  };





  /**
   * Consumes in two steps: an inventory query on the UI thread, then consumeAsync for the purchase
   * it found. Each callback updates iap_consume_status. A null or empty SKU is ignored and leaves
   * the status unchanged.
   */
  private void IAP_ConsumeRequest (String _str_sku) {
    if (_str_sku == null || _str_sku.length() <= 0) {
      return;
    }
    iap_consume_status = STATE_PENDING;
    iap_consume_sku = _str_sku;

    runOnUiThread (new Runnable() {
      @Override
      public void run () {
        mHelper.queryInventoryAsync(true, iap_list_sku, IAP_listener_consume_request);
      }
    });
  }


  private int IAP_ConsumeGetStatus () {
    return iap_consume_status;
  }




  // Listener that's called when we finish querying the items we own, consumes the requested one
  IabHelper.QueryInventoryFinishedListener IAP_listener_consume_request = new IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished (IabResult result, Inventory inventory) {
      if (result.isFailure()) {
        // handle error here
        iap_consume_status = STATE_CANCELED;
      } else {
        boolean call_consume_now = false;
        // A SKU with no owned purchase ends the request as CANCELED without calling consume.
        if (iap_consume_sku != null && iap_consume_sku.length() > 0 && inventory != null) {
          Purchase purchase = inventory.getPurchase (iap_consume_sku);
          if (purchase != null) {
            call_consume_now = true;
            mHelper.consumeAsync (purchase, mConsumeFinishedListener);
          }
        }
        if (call_consume_now == false) {
          iap_consume_status = STATE_CANCELED;
        }
      }
    }
  };


  // Callback for when a consumption is complete
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      if (result.isSuccess()) {
        iap_consume_status = STATE_SUCCEEDED;
      } else {
        iap_consume_status = STATE_CANCELED;
      }
    }
  };






  /**
   * Logs every extra of an intent at error level, between start and end markers. An intent without
   * extras logs nothing.
   */
  public static void dumpIntent(Intent i){
    Bundle bundle = i.getExtras();
    if (bundle != null) {
      Set<String> keys = bundle.keySet();
      Iterator<String> it = keys.iterator();
      Log.e("yLib:NativeSubclass","Dumping Intent start");
      while (it.hasNext()) {
        String key = it.next();
        Log.e("yLib:NativeSubclass","["+key+"=" + bundle.get(key)+"]");
      }
      Log.e("yLib:NativeSubclass","Dumping Intent end");
    }
  }


  /**
   * Handles camera captures and gallery picks itself. Any other code marks a share post as done if
   * it matches, then goes to the billing helper, and to the superclass if the helper does not take
   * it.
   */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_IMAGE_CAPTURE) {
      // Cleared first, so Camera_IsGettingPicture turns false even when the capture was canceled.
      camera_is_capturing = false;

      if (resultCode == RESULT_OK) {
        try {
          // Reads the orientation and pixel size from the EXIF data of the file the camera wrote.
          // Missing tags give UNDEFINED and 0, and a size of 0 skips scaling.
          ExifInterface exif = new ExifInterface (camera_capture_uri.getPath());
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

          camera_capture_orientation = orientation;

          Matrix matrix = new Matrix ();

          int width  = exif.getAttributeInt (ExifInterface.TAG_IMAGE_WIDTH,  0);
          int height = exif.getAttributeInt (ExifInterface.TAG_IMAGE_LENGTH, 0);
          // Scales down only when a side exceeds the limit. A 4000x3000 photo with a limit of 1024
          // gets a scale of 1024 / 4000 = 0.256 and becomes 1024x768. An 800x600 photo keeps its
          // size.
          if (camera_capture_maximum_dim > 0 && width > 0 && height > 0) {
            if (width > camera_capture_maximum_dim || height > camera_capture_maximum_dim) {
              float scale = (float) camera_capture_maximum_dim / Math.max (width, height);
              matrix.preScale (scale, scale);
            }
          }

          // Only the three plain rotation values change the matrix. Mirrored orientations add
          // nothing, and ORIENTATION_NORMAL leaves the matrix as it is.
          if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.preRotate (180);
          }
          if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.preRotate (90);
          }
          if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.preRotate (270);
          }
          // The file is decoded and rewritten, over the original at JPEG quality 80, only when
          // there is something to scale or rotate. Otherwise the camera's file and its EXIF data
          // stay as they were.
          if (matrix.isIdentity () == false) {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap (getContentResolver (), camera_capture_uri);
            bitmap = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth () , bitmap.getHeight (), matrix, true);

            // Rotation is applied to the pixels now
            camera_capture_orientation = -1;

            FileOutputStream out = new FileOutputStream (camera_capture_uri.getPath());
            bitmap.compress   (Bitmap.CompressFormat.JPEG, 80, out);
            out.close ();
          }
        }
        catch (IOException e) {}
      }
      else {
        Log.v ("yLib:NativeSubclass", "onActivityResult IMAGE_CAPTURE: FAILED");
      }
    }
    else if (requestCode == REQUEST_IMAGE_GALLERY) {
      // A pick without data counts as failed and leaves camera_is_capturing as it was.
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        camera_is_capturing = false;

        Uri uri = data.getData();

        try {
          // The bitmap is decoded from the content URI, and the orientation is read separately
          // from a second stream opened on the same URI.
          Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

          InputStream is = getContentResolver ().openInputStream (uri);
          camera_capture_orientation = new ExifInterface (is).getAttributeInt (ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
          is.close ();

          try {
            // Unlike a camera capture, a picked image is always written to
            // cache/share/capture.jpg, whether or not it was changed. A 3000x4000 pick with a
            // limit of 1024 is scaled by 1024 / 4000 = 0.256 to 768x1024.
            File imagePath = new File(getApplicationContext().getCacheDir(), "share");
            File newFile = new File(imagePath, "capture.jpg");

            FileOutputStream out = new FileOutputStream (newFile);

            {
              Matrix matrix = new Matrix ();

              if (camera_capture_maximum_dim > 0) {
                if (bitmap.getWidth () > camera_capture_maximum_dim || bitmap.getHeight () > camera_capture_maximum_dim) {
                  float scale = (float) camera_capture_maximum_dim / Math.max (bitmap.getWidth (), bitmap.getHeight ());
                  matrix.preScale (scale, scale);
                }
              }

              if (camera_capture_orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.preRotate (180);
              }
              if (camera_capture_orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.preRotate (90);
              }
              if (camera_capture_orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.preRotate (270);
              }

              if (matrix.isIdentity() == false) {
                bitmap = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth () , bitmap.getHeight (), matrix, true);
                camera_capture_orientation = -1;
              }
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close ();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
      else {
        Log.v ("yLib:NativeSubclass", "onActivityResult IMAGE_GALLERY: FAILED");
      }
    }
    else {
      // Any return from the share chooser, including a cancel, marks the share post as succeeded.
      if (requestCode == REQUEST_SHARE_POST) {
        share_post_state = STATE_SUCCEEDED;
      }

      // The billing helper returns true when the request code belongs to its purchase flow. Only
      // otherwise does the superclass see the result.
      if (mHelper == null || mHelper.handleActivityResult(requestCode, resultCode, data) == false) {
        super.onActivityResult (requestCode, resultCode, data);
      }
    }
  }





  /**
   * Resumes or ends the flow behind each request code. A denial for which
   * shouldShowRequestPermissionRationale returns false also shows a dialog that can open this
   * app's settings page.
   */
  @Override
  public void onRequestPermissionsResult (int requestCode,
                                          String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    switch (requestCode) {
      case REQUEST_PERMISSION_CAMERA:
      case REQUEST_PERMISSION_CAMERA_VIDEO: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Only a still capture is restarted here. A video request stays pending, and the next
          // frame getter poll starts it.
          if (requestCode == REQUEST_PERMISSION_CAMERA) {
            Camera_CaptureStart (camera_capture_maximum_dim);
          }
        } else {
          // Permanently denied: offer to open the app settings
          if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

            nativesubclass.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showMessagePermissionDialog(getResources().getString(getResources().getIdentifier("permission_camera", "string", getPackageName())), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                  }
                }, null);
              }
            });
          }

          // Any camera denial ends the wait for a capture.
          camera_is_capturing = false;
        }
        return;
      }

      // Nothing is resumed on grant. The caller finds out by calling
      // AudioRecording_RequestPermission_IsPending again.
      case REQUEST_PERMISSION_RECORD_AUDIO: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        } else {
          if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            nativesubclass.runOnUiThread (new Runnable() {
              @Override
              public void run() {
                showMessagePermissionDialog (getResources().getString(getResources().getIdentifier("permission_record_audio", "string", getPackageName())), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                  }
                }, null);
              }
            });
          }
        }
        return;
      }

      case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
      case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CAMERA:
      case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_GALLERY: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // On grant, the camera variant restarts the capture and the gallery variant reruns the
          // copy. The plain request code only records the result.
          if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CAMERA) {
            Camera_CaptureStart (camera_capture_maximum_dim);
          }

          if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_GALLERY) {
            Camera_GalleryStoreImage ();
          }

          REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_SUCCEEDED;

        } else {
          REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_CANCELED;

          if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Show dialog to redirect to settings:

            // While the settings dialog is up, the result is PENDING. Its cancel button sets
            // CANCELED, while going to the settings leaves it PENDING.
            REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_PENDING;

            // Permission denied, ask user if he wants to change to settings:
            nativesubclass.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showMessagePermissionDialog(getResources().getString(getResources().getIdentifier("permission_write_external_storage", "string", getPackageName())), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, final int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                  }
                }, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, final int which) {
                    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_result = STATE_CANCELED;
                  }
                });
              }
            });
          }
          // A denial also ends the capture or gallery-store flow that asked for the permission.
          if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CAMERA) {
            camera_is_capturing = false;
          }
          if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_GALLERY) {
            camera_gallerystoreimage_state = STATE_CANCELED;
          }
        }
        return;
      }

      case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result = STATE_SUCCEEDED;
        } else {
          REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_result = STATE_CANCELED;

          if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) { // Show dialog to redirect to settings:
            // Permission denied, ask user if he wants to change to settings:
            nativesubclass.runOnUiThread (new Runnable() {
              @Override
              public void run() {
                showMessagePermissionDialog(getResources().getString(getResources().getIdentifier("permission_read_external_storage", "string", getPackageName())), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, final int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                  }
                }, null);
              }
            });
          }
        }
        return;
      }
    }
  }




    /**
     * Releases the billing helper and the ad objects. These are static, so they would otherwise
     * outlive this activity. The interstitial is only dropped, with no destroy call.
     */
    @Override
    public void onDestroy () {

        if (mHelper != null) { // Check to see if we have anything to dispose of.
            mHelper.dispose();
            mHelper = null;
        }

      if (admob_banner_adview != null) {
          admob_banner_adview.destroy();
          admob_banner_adview = null;
          admob_banner_popup = null;
      }

      if (admob_interstitialAd != null) {
          admob_interstitialAd = null;
      }

      if (admob_video_rewardedvideoad != null) {
          admob_video_rewardedvideoad.destroy(this);
          admob_video_rewardedvideoad = null;
      }

        super.onDestroy ();
    }




    @Override
    public void onPause () {
      if (admob_banner_adview != null) {
          admob_banner_adview.pause();
      }

      if (admob_video_rewardedvideoad != null) {
          admob_video_rewardedvideoad.pause(this);
      }

      // A non-null frame buffer means recording is running. It is stopped here to free the camera
      // while paused, and onResume restarts it.
      if (video_frame != null) {
        // Stop camera if running, but remember it was active:
        video_suspended = true;

        Video_StopRecording ();
      }

      // The input dialog is hidden while paused. It is shown again by yLibResumeRefreshCompleted,
      // not by onResume.
      if (dialog != null) {
        dialog.hide ();
      }

      super.onPause ();
    }


    @Override
    public void onResume () {
      if (admob_banner_adview != null) {
          admob_banner_adview.resume();
      }
      if (admob_video_rewardedvideoad != null) {
          admob_video_rewardedvideoad.resume(this);
      }

      // The restart is posted to the UI thread with the camera id kept from before the pause. Id 0
      // restarts the back camera, and any other id the front camera.
      if (video_suspended == true) {
        video_suspended = false;

        runOnUiThread(new Runnable() {
          @Override
          public void run () {
            boolean use_back_camera = false;
            if (video_using_camera_id == 0) {
              use_back_camera = true;
            }
            Video_StartRecording (use_back_camera);
          }
        });
      }

    super.onResume ();
  }

  /**
   * Shows again the input dialog that onPause hid, if one exists.
   */
  public void yLibResumeRefreshCompleted() {
    if (dialog != null) {
      dialog.unhide ();
    }
  }





  /**
   * Holds the banner location while the activity is stopped. onStop saves it and hides the banner,
   * and onStart shows the banner again at that spot and resets this to -1.
   */
  static int admob_banner_location_stopped = -1; // != -1: stopped, restart in onStart

  @Override
  public void onStart () {
    super.onStart ();

    if (admob_banner_location_stopped != -1) {
      // The ad unit id is null here. AdMob_Banner_Show needs it only when no banner view exists,
      // and the static view survives the stop.
      AdMob_Banner_Show (null, admob_banner_location_stopped);
      admob_banner_location_stopped = -1;
    }
  }

  @Override
  public void onStop () {

    // onStop runs on the UI thread, so the hide runnable runs at once and the popup is gone before
    // onStart calls show again.
    if (admob_banner_popup != null) {
      admob_banner_location_stopped = admob_banner_location;
      AdMob_Banner_Hide ();
    }

    super.onStop ();
  }






  @Override
  public void onBackPressed () {
    super.onBackPressed ();
  }




  static final int REQUEST_FACEBOOK_SDK                 = 2000;
  static final int REQUEST_GOOGLE_SIGN_IN               = 2200;
  static final int REQUEST_GOOGLE_SIGN_IN_RESOLVE_ERROR = 2201;
  static final int REQUEST_GOOGLE_SIGN_IN_ERROR_DIALOG  = 2202;

  static final int SOCIAL_LOGIN_NONE      = 0;
  static final int SOCIAL_LOGIN_PENDING   = 1;
  static final int SOCIAL_LOGIN_SUCCEEDED = 2;
  static final int SOCIAL_LOGIN_CANCELED  = 3;
  static final int SOCIAL_LOGIN_FAILED    = 4;




  static WebView webview;




  /**
   * Track whether the status and navigation bars are shown. decor_navigation_bar_changed is set on
   * each change and cleared when PollStatus_GetState reads it.
   */
  boolean decor_navigation_bar_visible = false;
  boolean decor_navigation_bar_changed = false;

  /**
   * Counts the bars as visible only when none of FULLSCREEN, LOW_PROFILE and HIDE_NAVIGATION is
   * set, both for the initial flags and in the listener. The listener raises the changed flag only
   * on a real switch, so repeated callbacks with the same state raise nothing.
   */
  public void InitSystemVisibility () {
    View decorView = getWindow().getDecorView();
    int uiOptions = decorView.getSystemUiVisibility ();

    if ((uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 &&
        (uiOptions & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0 &&
        (uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
      decor_navigation_bar_visible = true;
    } else {
      decor_navigation_bar_visible = false;
    }

    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 &&
            (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0 &&
            (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
          if (decor_navigation_bar_visible == false) {
            decor_navigation_bar_visible = true;
            decor_navigation_bar_changed = true;
          }
        } else {
          if (decor_navigation_bar_visible == true) {
            decor_navigation_bar_visible = false;
            decor_navigation_bar_changed = true;
          }
        }

      }
    });
  }




  WebView web_view        = null;
  PopupWindow web_popup   = null;
  LinearLayout web_layout = null;
  static boolean dialog_hidden   = false;



    /**
     * Expects _string as "x,y,w,h" in pixels, for example "0,100,800,600". Fewer than four parts
     * throws NoSuchElementException, and a part that is not a number throws NumberFormatException.
     * When the popup and web view already exist, nothing happens and the new position and size are
     * ignored.
     */
    public void Webview_Create (final String _string) {

        StringTokenizer st = new StringTokenizer(_string, ",");
        final int x = Integer.valueOf(st.nextToken());
        final int y = Integer.valueOf(st.nextToken());
        final int w = Integer.valueOf(st.nextToken());
        final int h = Integer.valueOf(st.nextToken());

        if (web_popup == null || web_view == null) {

          // Block the caller until the popup has been set up on the UI thread
          final Semaphore mutex = new Semaphore (0);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {

            web_popup = new PopupWindow(nativesubclass);

            web_popup.setWidth (w);
            web_popup.setHeight(h);
            web_popup.setClippingEnabled(false);

            {
              if (web_layout == null) {
                web_layout = new LinearLayout (nativesubclass);
              }
            }

            {
              if (web_view == null) {
                web_view = new WebView (nativesubclass);

                web_view.setWebChromeClient(new WebChromeClient() {
                });
                web_view.setWebViewClient(new WebViewClient());
              }
            }

            web_popup.setContentView (web_view);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins (0, 0, 0, 0);
            // Replaces the activity's content view with the layout the popup is anchored to. The
            // popup is then placed at x, y from the top left.
            nativesubclass.setContentView (web_layout, params);

            web_popup.showAtLocation (web_layout, Gravity.TOP|Gravity.LEFT, x, y);
            web_popup.update();

            mutex.release();
          }});

          // On the UI thread, runOnUiThread has already run the task, so the permit is there and
          // this returns at once.
          mutex.acquireUninterruptibly();
        }

    }

    /**
     * Dismisses and destroys the web popup and blocks until that is done. It expects both the
     * popup and the view to exist, because the runnable dereferences them without checks.
     */
    public void Webview_Remove () {

        final Semaphore mutex = new Semaphore (0);
        runOnUiThread (new Runnable() {
            @Override
            public void run () {

                web_popup.dismiss ();
                web_popup = null;
                web_view.destroy ();
                web_view = null;

                mutex.release();
            }
        });

        mutex.acquireUninterruptibly();
    }



    /**
     * Blocks only until loadUrl has been called, not until the page has loaded. With no web view,
     * the URL is dropped.
     */
    public void Webview_OpenURL (final String _string_url) {

        final Semaphore mutex = new Semaphore (0);
        runOnUiThread (new Runnable () {
            @Override
            public void run () {
                if (web_view != null) {
                    web_view.loadUrl (_string_url);
                }

                mutex.release ();
            }
        });

        mutex.acquireUninterruptibly ();
    }




  LinearLayout uitest_mainLayout;
  PopupWindow uitest_popUp        = null;


  /**
   * Shows an empty 320x320 popup at 0, 500 from the top left, after replacing the content view
   * with an empty layout to anchor it.
   */
  public void UITest () {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
      uitest_popUp = new PopupWindow(nativesubclass);
      uitest_popUp.setWidth(320);
      uitest_popUp.setHeight(320);
      uitest_popUp.setClippingEnabled(false);
      uitest_popUp.setContentView(new LinearLayout(nativesubclass));

      uitest_mainLayout = new LinearLayout (nativesubclass);

      ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      params.setMargins (0, 0, 0, 0);
      nativesubclass.setContentView (uitest_mainLayout, params);

      uitest_popUp.showAtLocation(uitest_mainLayout, Gravity.TOP|Gravity.LEFT, 0, 500);
      uitest_popUp.update();
    }});
  }




  /**
   * Request code of the purchase flow. The billing helper recognises it in onActivityResult.
   */
  static final int REQUEST_BLIP             = 999;




  public static boolean validIP (String ip) {
      try {
          if (ip == null || ip.isEmpty()) {
              return false;
          }

          String[] parts = ip.split("\\.");
          if (parts.length != 4) {
              return false;
          }

          for (String s : parts) {
              int i = Integer.parseInt(s);
              if ((i < 0) || (i > 255)) {
                  return false;
              }
          }

          return true;
      } catch (NumberFormatException nfe) {
          return false;
      }
  }

  /**
   * Returns the first non-loopback address that validIP accepts, in the order the interfaces are
   * listed, so IPv6 addresses are skipped. Returns null when there is none or when listing the
   * interfaces fails.
   */
  public String getLocalIpAddress() {
      try {
          for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
              NetworkInterface intf = en.nextElement();
              for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                  InetAddress inetAddress = enumIpAddr.nextElement();
                  if (!inetAddress.isLoopbackAddress() && validIP (inetAddress.getHostAddress())) {
                      return inetAddress.getHostAddress();
                  }
              }
          }
      } catch (SocketException ex) {
      }

      return null;
  }

/**
 * Walks every non-loopback interface and keeps the last IPv4 broadcast address found, so with
 * several interfaces the one listed last wins. Returns null when there is none or when listing
 * throws.
 */
public String getBroadcast() {

   String found_bcast_address = null;

   // Sets a process-wide system property on every call, and it is not restored afterwards.
   System.setProperty("java.net.preferIPv4Stack", "true");
   try {
       Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
       while (niEnum.hasMoreElements()) {
           NetworkInterface ni = niEnum.nextElement();
           if(!ni.isLoopback()){
            List<InterfaceAddress> ifaces = ni.getInterfaceAddresses();
            Iterator<InterfaceAddress> it = ifaces.iterator();
            while (it.hasNext()) {
                InterfaceAddress interfaceAddress = it.next();
                // IPv6 addresses have no broadcast address
                if (interfaceAddress.getBroadcast() != null
                    && validIP (interfaceAddress.getBroadcast().getHostAddress())) {
                    found_bcast_address = interfaceAddress.getBroadcast().getHostAddress();
                }
           }
        }
     }
   } catch (SocketException e) {
       e.printStackTrace();
   }
   return found_bcast_address;
}

    public String getBroadcast2() {
      return getBroadcast();
    }

    private String getBroadcastAddress() throws IOException {
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      DhcpInfo dhcp = wifi.getDhcpInfo();
      if (dhcp == null) {
        return InetAddress.getByName("255.255.255.255").toString();
      }
      int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
      byte[] quads = new byte[4];
      for (int k = 0; k < 4; k++) {
        quads[k] = (byte) (broadcast >> k * 8);
      }
      return InetAddress.getByAddress(quads).getHostAddress();
    }

  /**
   * Formats the Wi-Fi IP address when the active network is connected, and returns "Unknown" when
   * there is no connected network.
   */
  public String getCodecIpAddress() {
      ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiInfo wi = wm.getConnectionInfo();

      int ipAddress = 0;
      if (activeNetwork != null && activeNetwork.isConnected()) {
          ipAddress = wi.getIpAddress();
      }

     String ip = "Unknown";
      if (activeNetwork != null && activeNetwork.isConnected()) {
          ip = Formatter.formatIpAddress (ipAddress);
      }

      return ip;
  }

  public static int convertIP2Int (byte[] ipAddress)
  {
    // Byte 0 is the least significant. For example, {192,168,1,23} gives 192 + 168*256 + 1*65536 +
    // 23*16777216 = 385984704. With a last byte of 128 or more the sum passes Integer.MAX_VALUE,
    // and going through long keeps its low 32 bits, so the int is negative.
    return (int) (long) ((ipAddress[0] & 0xff)
        + (ipAddress[1] & 0xff) * Math.pow(256, 1)
        + (ipAddress[2] & 0xff) * Math.pow(256, 2)
        + (ipAddress[3] & 0xff) * Math.pow(256, 3));
  }




  private String GetUniqueIdentifier() {
      return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
  }




  /**
   * Turns license results into license_status. allow stores the main expansion file's URL and name
   * and sets 2. dontAllow and applicationError set 3. These are the same values as STATE_SUCCEEDED
   * and STATE_CANCELED.
   */
  private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
    private APKExpansionPolicy policy;

    public MyLicenseCheckerCallback(APKExpansionPolicy policy) {
        this.policy = policy;
    }

    @Override
    public void allow (int policyReason) {
      license_string_url    =  policy.getExpansionURL (APKExpansionPolicy.MAIN_FILE_URL_INDEX);
      license_string_file   =  policy.getExpansionFileName (APKExpansionPolicy.MAIN_FILE_URL_INDEX);
      policy.getExpansionFileSize (APKExpansionPolicy.MAIN_FILE_URL_INDEX);

      license_status = 2;
    }

    @Override
    public void dontAllow (int policyReason) {
      license_status = 3;
    }

    @Override
    public void applicationError(int errorCode) {
      license_status = 3;
    }
  }

  static String license_string_url;
  static String license_string_file;
  static int license_status         = STATE_NONE;

  private LicenseCheckerCallback mLicenseCheckerCallback;
  private LicenseChecker mChecker;

  /**
   * Marks the license check as PENDING and starts it with a new expansion policy bound to this
   * package and device id. The outcome arrives later in MyLicenseCheckerCallback and is polled
   * with License_GetStatus, License_GetURL and License_GetFile.
   */
  private void License_Start (String _publicKey) {
    license_status = STATE_PENDING;

    // Obfuscator salt
    byte[] YBLAH = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    // Construct the APKExpansionPolicy
    APKExpansionPolicy policy =
        new APKExpansionPolicy(getApplicationContext(),
            new AESObfuscator(YBLAH, getPackageName(), deviceId));

  {
    // resetPolicy clears what the policy stored before, so this check starts without a cached
    // answer.
    policy.resetPolicy();
    mLicenseCheckerCallback = new MyLicenseCheckerCallback(policy);
    mChecker = new LicenseChecker(getApplicationContext(), policy, _publicKey);
    mChecker.checkAccess(mLicenseCheckerCallback);
  }

  }

  private int License_GetStatus () {
    return license_status;
  }

  private String License_GetURL  () {
    return license_string_url;
  }

  private String License_GetFile () {
    return license_string_file;
  }




  /**
   * Values collected by the NotifySet calls and read by NotifyAdd. They stay set between calls, so
   * one setter call applies to every later notification.
   */
  int notify_delay_sec;
  String notify_title;
  String notify_message;
  String notify_identifier;
  /**
   * Next alarm request code. NotifyAdd increments it and NotifyRemoveAll resets it to 0.
   */
  static int notify_id = 0;



  /**
   * Cancels only the alarms with request codes 0 to 49. A PendingIntent matches an earlier one by
   * target component and request code, not by extras, so an intent without extras for the same
   * receiver finds each scheduled alarm.
   */
  public void NotifyRemoveAll () {
    for (int i = 0; i < 50; i++) {
      Intent intent = new Intent(this, yLibNotifyReceiver.class);
      PendingIntent alarmIntent = PendingIntent.getBroadcast(this, i, intent, 0);

      AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      alarmMgr.cancel(alarmIntent);
    }
    notify_id = 0;
  }


  public void NotifySetDelay (int _delay_sec) {
    notify_delay_sec = _delay_sec;
  }

  public void NotifySetTitle (String _title) {
    notify_title = _title;

    if (notify_title == null || notify_title.length () <= 0) {
        Context context = getApplicationContext();
        int stringId = context.getApplicationInfo().labelRes;
        notify_title = context.getString (stringId);
    }
  }

  public void NotifySetMessage (String _message) {
    notify_message = _message;
  }

  public void NotifySetIdentifier ( String _identifier ) {
    notify_identifier = _identifier;
  }

  /**
   * Schedules one broadcast to yLibNotifyReceiver after notify_delay_sec seconds of elapsed real
   * time, waking the device. The title, message, identifier and id go along as extras. The request
   * code is notify_id, so each call gets its own alarm, and FLAG_CANCEL_CURRENT replaces only an
   * alarm with the same id.
   */
  public void NotifyAdd () {
    Intent intent = new Intent(this, yLibNotifyReceiver.class);
    intent.putExtra ("KEY_TITLE",  notify_title);
    intent.putExtra ("KEY_MESSAGE",  notify_message);
    intent.putExtra ("KEY_IDENTIFIER",  notify_identifier);
    String str_id = "" + notify_id;
    intent.putExtra ("KEY_ID",  str_id);

    AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    PendingIntent alarmIntent = PendingIntent.getBroadcast(this, notify_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    // The delay is multiplied in int, so 3600 gives 3,600,000 ms, and values above 2,147,483
    // seconds overflow before being added to the clock.
    alarmMgr.set (AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime () + notify_delay_sec*1000, alarmIntent);

    notify_id++;
  }

  String notify_resume_identifier;

  /**
   * Returns the identifier of the notification that opened the activity, or an empty string. It is
   * not cleared after reading.
   */
  public String NotifyGetResumeIdentifier () {
    if (notify_resume_identifier == null) {
      notify_resume_identifier = "";
    }

    return notify_resume_identifier;
  }

  @Override
  protected void onNewIntent (Intent _intent) {
    super.onNewIntent (_intent);

    // Only a new intent carrying the extra replaces the identifier. setIntent makes getIntent
    // return the new intent from now on.
    if (_intent.hasExtra("KEY_IDENTIFIER")) {
      notify_resume_identifier = _intent.getStringExtra("KEY_IDENTIFIER");
    }

    this.setIntent (_intent);
  }



  String gcm_token;

  /**
   * Gives an empty string while no token is stored.
   */
  public String RemotePush_GetToken () {
    if (gcm_token == null) {
      gcm_token = "";
    }
    return gcm_token;
  }




  /**
   * Ids 1 to 7 choose, in order, portrait, reverse portrait, landscape, reverse landscape, sensor
   * portrait, sensor landscape and full sensor. Any other id leaves the requested orientation
   * unchanged.
   */
  public void SetOrientation (final int _id) {

    if (_id == 1) this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (_id == 2) this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    if (_id == 3) this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    if (_id == 4) this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    if (_id == 5) this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    if (_id == 6) this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    if (_id == 7) this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);


    if (admob_banner_adview != null) {
      if (admob_banner_popup != null) {
      }
    }
  }

    /**
     * Maps the four fixed orientations back to ids 1 to 4. The sensor modes 5 to 7, and anything
     * else, give 0, so an id passed to SetOrientation does not always come back.
     */
    public int GetOrientation () {

      int orientation = this.getRequestedOrientation ();

      if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) return 1;
      if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) return 2;
      if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) return 3;
      if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) return 4;


      return 0;
    }




  static boolean admob_initialized = false;

  static int admob_consent = -1; // 0: non-personalized, 1: personalized, -1: not set yet, default behaviour.

  static int admob_child = -1; // 0: disabled, 1: enabled, -1: not set yet, default behaviour.

  /**
   * The banner view, its popup and its layouts are static, so they outlive the activity. A
   * non-null popup is taken as the banner being shown or being moved.
   */
  static AdView admob_banner_adview              = null;
  static PopupWindow admob_banner_popup          = null;
  static LinearLayout admob_banner_layout;
  static LinearLayout admob_banner_layout_main;

  static boolean admob_banner_loaded            = false;

  /**
   * Set by AdMob_Banner_Show so that the load listener shows the banner once the ad arrives.
   */
  static boolean admob_banner_show_after_loading = false;
  static boolean admob_banner_shown = false;

  static int admob_banner_location = -1; // 0: top, otherwise bottom

  /**
   * Rewarded video state, set from its listener. admob_video_rewarded is cleared at each start of
   * playback and set when a reward is granted.
   */
  static RewardedVideoAd admob_video_rewardedvideoad = null;
  static boolean admob_video_loaded              = false;
  static boolean admob_video_show_after_loading  = false;
  static boolean admob_video_playing             = false;
  static boolean admob_video_closed              = false;
  static boolean admob_video_rewarded            = false;

  /**
   * Interstitial state, set from its listener. A close clears loaded and starts loading the next
   * ad.
   */
  static boolean admob_interstitial_loaded              = false;
  static boolean admob_interstitial_show_after_loading  = false;
  static boolean admob_interstitial_playing             = false;
  static boolean admob_interstitial_closed              = false;

  private InterstitialAd admob_interstitialAd = null;

  /**
   * Initialises the ads SDK once per process. Later calls return at once because of the static
   * flag.
   */
  public void AdMob_Init (String _app_identifer) {
    if (admob_initialized == true) {
      return;
    }

    MobileAds.initialize(this, _app_identifer);
    admob_initialized = true;
  }

  /**
   * Only hides the banner. The banner view, the interstitial and the video stay until onDestroy.
   */
  public void AdMob_Remove () {
    AdMob_Banner_Hide ();
  }

  public void AdMob_Consent_SetPersonalized (boolean _is_personalized) {

    if (_is_personalized == true) {
      admob_consent = 1;
    } else {
      admob_consent = 0;
    }
  }

  public void AdMob_SetChild (boolean _is_child) {
    if (_is_child == true) {
      admob_child = 1;
    } else {
      admob_child = 0;
    }
  }

  /**
   * Packs the ad flags into one int: 1 for initialised; 2, 4 and 8 for banner created, loaded and
   * shown; 64 to 512 for the interstitial; and 1024 to 16384 for the rewarded video. A shown,
   * loaded banner after init gives 1 + 2 + 4 + 8 = 15. Bits 16 and 32 are never set.
   */
  public int AdMob_GetState () {
    final int android_andmob_state_initialized               = 1;
    final int android_andmob_state_banner_initialized        = 2;
    final int android_andmob_state_banner_cached             = 4;
    final int android_andmob_state_banner_shown              = 8;

    final int android_andmob_state_interstitial_initialized  = 64;
    final int android_andmob_state_interstitial_cached       = 128;
    final int android_andmob_state_interstitial_playing      = 256;
    final int android_andmob_state_interstitial_closed       = 512;

    final int android_andmob_state_video_initialized         = 1024;
    final int android_andmob_state_video_cached              = 2048;
    final int android_andmob_state_video_playing             = 4096;
    final int android_andmob_state_video_closed              = 8192;
    final int android_andmob_state_video_rewarded            = 16384;

    int state = 0;

    if (admob_initialized              == true) state |= android_andmob_state_initialized;
    if (admob_banner_adview             != null) state |= android_andmob_state_banner_initialized;
    if (admob_banner_loaded            == true) state |= android_andmob_state_banner_cached;
    if (admob_banner_shown       == true) state |= android_andmob_state_banner_shown;

    if (admob_video_rewardedvideoad    != null) state |= android_andmob_state_video_initialized;
    if (admob_video_loaded            == true) state |= android_andmob_state_video_cached;
    if (admob_video_playing           == true) state |= android_andmob_state_video_playing;
    if (admob_video_closed            == true) state |= android_andmob_state_video_closed;
    if (admob_video_rewarded          == true) state |= android_andmob_state_video_rewarded;

    if (admob_interstitialAd           != null) state |= android_andmob_state_interstitial_initialized;
    if (admob_interstitial_loaded     == true) state |= android_andmob_state_interstitial_cached;
    if (admob_interstitial_playing    == true) state |= android_andmob_state_interstitial_playing;
    if (admob_interstitial_closed     == true) state |= android_andmob_state_interstitial_closed;

    return state;
  }


  /**
   * Creates the smart banner view on first use and loads an ad on the UI thread. When the load
   * finishes, a pending show request displays the banner. A null ad unit id leaves the unit unset.
   */
  public void AdMob_Banner_Cache   (String _ad_unit_id) {

    if (admob_banner_adview == null) {
        // Create the adView.
        admob_banner_adview = new AdView (this);

        if (_ad_unit_id != null) {
          admob_banner_adview.setAdUnitId (_ad_unit_id);
        }
        admob_banner_adview.setAdSize (AdSize.SMART_BANNER);
    }

    nativesubclass.runOnUiThread(new Runnable() {
        @Override
        public void run() {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

          adRequestBuilder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
          // Consent 0 adds the npa=1 extra, which asks for non-personalised ads. Child-directed
          // tagging is added only after AdMob_SetChild has chosen 0 or 1, and -1 leaves the
          // default. The interstitial and rewarded loads repeat this same request setup.
          if (admob_consent == 0) {
              Bundle extras = new Bundle();
              extras.putString("npa", "1");
              adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
          }
          if (admob_child == 1) {
              adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment(true);
          }

          if (admob_child == 0) {
              adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment(false);
          }

        admob_banner_adview.loadAd (adRequestBuilder.build ());


        admob_banner_adview.setAdListener (new AdListener () {

          @Override
          public void onAdClosed () {
          }

          @Override
          public void onAdFailedToLoad (int errorCode) {
          }

          @Override
          public void onAdLeftApplication () {
          }

          @Override
          public void onAdOpened () {
          }

          @Override
          public void onAdLoaded () {
            admob_banner_loaded = true;

            if (admob_banner_show_after_loading == true) {
              admob_banner_show_after_loading = false;
              AdMob_Banner_ShowPopup (admob_banner_location);
            }

          }
        });

      }
    });
  }

  /**
   * Handles three cases. A banner already shown at another location is hidden and then shown at
   * the new one after a 250 ms pause on the UI thread. A banner already at the same location is
   * left alone. With no popup, the location is stored and the banner is shown now, or after
   * loading when no view exists yet.
   */
  public void AdMob_Banner_Show   (String _ad_unit_id, int _location) {
    if (admob_banner_popup != null) {

      if (admob_banner_location != -1 && admob_banner_location != _location) {

        nativesubclass.runOnUiThread (new Runnable() {
          @Override
          public void run() {
            AdMob_Banner_Hide ();
            try {
              Thread.sleep(250);
            } catch (InterruptedException ignore) {}

            AdMob_Banner_ShowPopup (_location);
          }
        });


      }

    } else {

      admob_banner_location = _location;
      admob_banner_show_after_loading = true;

      if (admob_banner_adview == null) {
          AdMob_Banner_Cache (_ad_unit_id);
      } else {
          AdMob_Banner_ShowPopup (_location);
      }
    }
  }

  /**
   * Rebuilds the popup on every call, first removing the old one and detaching the banner view, so
   * the view has no parent when it is added again. Location 0 places the popup at the top. Any
   * other value places it at the decor height minus the banner height, so a 1920 px decor and a
   * 150 px banner give y = 1770.
   */
  public void AdMob_Banner_ShowPopup (int _location) {

    admob_banner_location = _location;

    nativesubclass.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (admob_banner_popup != null) {
          admob_banner_popup.setContentView (null);
          admob_banner_popup.dismiss();
          admob_banner_popup = null;
          admob_banner_layout.removeView(admob_banner_adview);
          admob_banner_layout = null;
          admob_banner_layout_main = null;
        }
        if (admob_banner_popup == null) {
          admob_banner_popup = new PopupWindow(nativesubclass);
          admob_banner_popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
          admob_banner_popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
          admob_banner_popup.setClippingEnabled(false);

          admob_banner_layout = new LinearLayout(nativesubclass);
          admob_banner_layout_main = new LinearLayout(nativesubclass);

          // Negative padding avoids a blank line at the top of the banner
          admob_banner_layout.setPadding(-5, -5, -5, -5);

          ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

          params.setMargins(0, 0, 0, 0);

          admob_banner_layout.setOrientation(LinearLayout.VERTICAL);

          admob_banner_layout.addView(admob_banner_adview, params);

          admob_banner_popup.setContentView (admob_banner_layout);

          // Replaces the activity's content view with an empty layout, which serves as the anchor
          // for showAtLocation.
          nativesubclass.setContentView (admob_banner_layout_main, params);


          int screen_height = nativesubclass.getWindow().getDecorView().getHeight();
          AdSize adsize = admob_banner_adview.getAdSize();

          int ad_height = adsize.getHeightInPixels(nativesubclass);

          if (admob_banner_location == 0) { // top
            admob_banner_popup.showAtLocation (admob_banner_layout_main, Gravity.TOP, 0, 0);
          } else {
            admob_banner_popup.showAtLocation (admob_banner_layout_main, Gravity.TOP, 0, screen_height-ad_height);
          }
          admob_banner_popup.update();
        }
        admob_banner_shown = true;
      }});
  }


  /**
   * Returns at once when there is no popup. Otherwise the UI thread dismisses the popup, detaches
   * the banner view for reuse and resets the location to -1. The view itself is kept.
   */
  public void AdMob_Banner_Hide    () {

    if (admob_banner_popup != null) {

      nativesubclass.runOnUiThread(new Runnable() {
          @Override
          public void run() {

          if (admob_banner_popup != null) {
              admob_banner_popup.setContentView (null);
              admob_banner_popup.dismiss();
              admob_banner_popup = null;
              admob_banner_location = -1;
          }

          if(admob_banner_layout != null) {
              admob_banner_layout.removeView(admob_banner_adview);
              admob_banner_layout = null;
          }

          if(admob_banner_layout_main != null) {
              admob_banner_layout_main = null;
          }

          admob_banner_shown = false;

        }});

      }
  }

  /**
   * The rect getters report 0 while no popup exists. X, W and H come from the visible rect of the
   * popup's content.
   */
  public int AdMob_Banner_GetRectX () {
    int x = 0;
    if (admob_banner_popup != null) {
      Rect rect = new Rect();
      admob_banner_popup.getContentView().getGlobalVisibleRect(rect);
      x = rect.left;
    }
    return x;
  }

  public int AdMob_Banner_GetRectY () {
    int y = 0;
    if (admob_banner_popup != null) {
      // The visible rect is relative to the popup's own window, so its top would always be 0.
      int[] location = new int[2];
      admob_banner_popup.getContentView().getLocationOnScreen(location);
      y = location[1];
    }
    return y;
  }

  public int AdMob_Banner_GetRectW () {
    int w = 0;
    if (admob_banner_popup != null) {
      Rect rect = new Rect();
      admob_banner_popup.getContentView().getGlobalVisibleRect(rect);
      w = rect.width ();
    }
    return w;
  }

  public int AdMob_Banner_GetRectH () {
    int h = 0;
    if (admob_banner_popup != null) {
      Rect rect = new Rect();
      admob_banner_popup.getContentView().getGlobalVisibleRect(rect);
      h = rect.height ();
    }
    return h;
  }

  /**
   * Creates the interstitial once. Then, on the UI thread, it sets the listener and loads an ad
   * unless one is already loaded. The unit id passed on later calls is ignored.
   */
  public void AdMob_Fullscreen_Cache (String _ad_unit_id) {

    if (admob_interstitialAd == null) {
      admob_interstitialAd = new InterstitialAd(this);
      admob_interstitialAd.setAdUnitId(_ad_unit_id);
    }

    nativesubclass.runOnUiThread (new Runnable() {
      @Override
      public void run() {

      admob_interstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClosed() {
          // Closing marks the ad as used and starts loading the next one with the same request
          // settings, so a later show can play without waiting.
          admob_interstitial_playing = false;
          admob_interstitial_loaded = false; // no longer cached
          admob_interstitial_closed = true;

          // Reload for next time:
          AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

          adRequestBuilder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
          if (admob_consent == 0) {
              Bundle extras = new Bundle();
              extras.putString("npa", "1");
              adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
          }
          if (admob_child == 1) {
              adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment(true);
          }

          if (admob_child == 0) {
              adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment(false);
          }

          admob_interstitialAd.loadAd (adRequestBuilder.build ());
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          admob_interstitial_loaded = false;
        }

        @Override
        public void onAdLoaded() {
          // A show requested before the ad loaded plays here.
          admob_interstitial_loaded = true;

          if (admob_interstitial_show_after_loading == true) {
            admob_interstitial_show_after_loading = false;
            AdMob_Fullscreen_StartPlayback ();
          }
        }

        @Override
        public void onAdOpened() {
          admob_interstitial_playing = true;
          admob_interstitial_closed = false;
        }
      });


      if (admob_interstitialAd.isLoaded() == false) {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adRequestBuilder.addTestDevice ("TEST_DEVICE_ID_PLACEHOLDER");
        if (admob_consent == 0) {
          Bundle extras = new Bundle();
          extras.putString("npa", "1");
          adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        if (admob_child == 1) {
          adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment (true);
        }

        if (admob_child == 0) {
          adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment (false);
        }

        admob_interstitialAd.loadAd (adRequestBuilder.build ());

      }
    }});
  }

  /**
   * Plays a loaded interstitial now, or sets the show-after-load flag and starts caching.
   */
  public void AdMob_Fullscreen_Show (String _ad_unit_id) {

    admob_interstitial_closed = false;

    if (admob_interstitialAd != null && admob_interstitial_loaded == true) {
      AdMob_Fullscreen_StartPlayback ();
    }
    else {
      admob_interstitial_show_after_loading = true;
      AdMob_Fullscreen_Cache (_ad_unit_id);
    }

  }

  /**
   * The loaded flag is checked here, and isLoaded again on the UI thread, so nothing plays if the
   * ad went away in between. closed is cleared so that a poll does not report an old close.
   */
  public void AdMob_Fullscreen_StartPlayback () {
    admob_interstitial_closed = false;

    if (admob_interstitialAd != null && admob_interstitial_loaded == true) {

      nativesubclass.runOnUiThread (new Runnable() {
        @Override
        public void run() {
          if (admob_interstitialAd.isLoaded()) {
            admob_interstitialAd.show();
            admob_interstitial_playing = true;
            admob_interstitial_closed = false;
          }
        }
      });
    }
  }



  /**
   * Fetches the shared rewarded video instance on each call, sets its listener and loads the given
   * unit unless an ad is already loaded. On close, the listener reloads the same unit id it
   * captured.
   */
  public void AdMob_Video_Cache    (String _ad_unit_id) {

    admob_video_rewardedvideoad = MobileAds.getRewardedVideoAdInstance(this);

    nativesubclass.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          admob_video_rewardedvideoad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
              admob_video_playing = false;
              admob_video_loaded = false; // no longer cached
              admob_video_closed = true;

              // Reload for next time:
              AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

              adRequestBuilder.addTestDevice ("TEST_DEVICE_ID_PLACEHOLDER");
              if (admob_consent == 0) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
              }
              if (admob_child == 1) {
                adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment (true);
              }

              if (admob_child == 0) {
                adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment (false);
              }

              admob_video_rewardedvideoad.loadAd (_ad_unit_id, adRequestBuilder.build ());

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
              admob_video_loaded = false;
            }

            @Override
            public void onRewardedVideoAdLoaded() {
              admob_video_loaded = true;

              if (admob_video_show_after_loading == true) {
                admob_video_show_after_loading = false;
                AdMob_Video_StartPlayback ();
              }
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
              admob_video_playing = true;
              admob_video_closed = false;
            }

            @Override
            public void onRewarded(RewardItem reward) {
              admob_video_rewarded = true;
            }

            // Completion marks the ad as used even before it is closed. The reward itself is
            // reported by onRewarded.
            @Override
            public void onRewardedVideoCompleted() {
              admob_video_loaded = false; // no longer cached
            }

          });

          if (admob_video_rewardedvideoad.isLoaded() == false) {

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            adRequestBuilder.addTestDevice ("TEST_DEVICE_ID_PLACEHOLDER");
            if (admob_consent == 0) {
              Bundle extras = new Bundle();
              extras.putString("npa", "1");
              adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            if (admob_child == 1) {
              adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment (true);
            }

            if (admob_child == 0) {
              adRequestBuilder = adRequestBuilder.tagForChildDirectedTreatment (false);
            }

            admob_video_rewardedvideoad.loadAd (_ad_unit_id, adRequestBuilder.build ());

          }
        }});

  }

  /**
   * Plays a loaded rewarded video now, or asks for it to play once caching finishes.
   */
  public void AdMob_Video_Show     (String _ad_unit_id) {

    admob_video_closed = false;

    if (admob_video_rewardedvideoad != null && admob_video_loaded == true) {
        AdMob_Video_StartPlayback ();
    }
    else {
        admob_video_show_after_loading = true;
        AdMob_Video_Cache (_ad_unit_id);
    }
  }

  /**
   * The reward flag is cleared before playing, so admob_video_rewarded reflects only this
   * playback.
   */
  public void AdMob_Video_StartPlayback () {

    admob_video_closed = false;
    admob_video_rewarded = false;

    if (admob_video_rewardedvideoad != null && admob_video_loaded == true) {

      nativesubclass.runOnUiThread (new Runnable() {
          @Override
          public void run() {
            if (admob_video_rewardedvideoad.isLoaded ()) {
              admob_video_rewardedvideoad.show ();
              admob_video_playing = true;
              admob_video_closed = false;
            }
        }});

      }
  }




  String chartboost_appID;
  String chartboost_appSignature;

  /**
   * These methods do nothing, and the state call always gives 0, so a caller never sees a flag
   * set.
   */
  public void Chartboost_Init (String _appID, String _appSignature) {
  }

  public void Chartboost_Remove () {
  }



  public void Chartboost_Consent_SetPersonalized (boolean _is_personalized) {
  }

  public int Chartboost_GetState () {
    int state = 0;

    return state;
  }



  public void Chartboost_Video_Cache () {
  }

  public void Chartboost_Video_Show () {
  }

  public void Chartboost_Video_StartPlayback () {
  }


  public void Chartboost_Fullscreen_Cache () {
  }

  public void Chartboost_Fullscreen_Show () {
  }

  public void Chartboost_Fullscreen_StartPlayback () {
  }




  /**
   * Current input dialog. Each show call replaces it and InputDialog_Dismiss clears it. onPause
   * hides it and yLibResumeRefreshCompleted shows it again.
   */
  InputDialog dialog     = null;

  String  admob_str_state_old                = "";
  String  chartboost_str_state_old           = "";

  /**
   * Any _text_is_hint other than 1 counts as false. The password variant below differs only in
   * passing true for the fourth argument.
   */
  public void InputDialog_Show (String _str_title, String _str_text, int _text_is_hint, int _max_letters) {
    boolean text_is_hint = false;
    if (_text_is_hint == 1) text_is_hint = true;

    dialog = new InputDialog (this, _str_title, _str_text, false, text_is_hint, _max_letters);
    dialog.show ();
  }

  public void InputDialog_ShowPassword (String _str_title, String _str_text, int _text_is_hint, int _max_letters) {
    boolean text_is_hint = false;
    if (_text_is_hint == 1) text_is_hint = true;

    dialog = new InputDialog (this, _str_title, _str_text, true, text_is_hint, _max_letters);
    dialog.show ();
  }

  /**
   * Without a dialog, this getter and the next two give an empty string or false, so they can be
   * polled before any show.
   */
  public String  InputDialog_GetText      () {
     return (dialog == null) ? "" : dialog.getText();
  }

  boolean InputDialog_IsFinished  () {
    return (dialog == null) ? false : dialog.isFinished();
  }

  boolean InputDialog_IsPressedDone () {
    return (dialog == null) ? false : dialog.isPressedDone();
  }

  public void    InputDialog_Dismiss     () {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }




  /**
   * Gets the analytics instance and reports a first screen named FirebaseInit from the UI thread,
   * where setCurrentScreen has to be called.
   */
  public void FirebaseAnalytics_Init () {
    firebase_analytics = FirebaseAnalytics.getInstance(this);

    nativesubclass.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        firebase_analytics.setCurrentScreen(nativesubclass, "FirebaseInit", getPackageName());
      }
    });
  }

  private FirebaseAnalytics firebase_analytics = null;

  /**
   * Does nothing before FirebaseAnalytics_Init. Parameters are sent only when _str_key1 is set,
   * and the second pair only together with the first. A null key1 logs the event with no
   * parameters.
   */
  public void FirebaseAnalytics_Event (String _str_name, String _str_key1, String _str_value1, String _str_key2, String _str_value2) {
    if (firebase_analytics == null) return;

    Bundle params = null;
    if (_str_key1 != null) {
        params = new Bundle();
        params.putString(_str_key1, _str_value1);
        if (_str_key2 != null) params.putString(_str_key2, _str_value2);
    }
    firebase_analytics.logEvent(_str_name, params);
  }

  /**
   * Posts setCurrentScreen to the UI thread, with the package name given as the screen class.
   */
  public void FirebaseAnalytics_Screen (String _str_name, String _str_class_overwrite) {
    if (firebase_analytics == null) return;

    nativesubclass.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          firebase_analytics.setCurrentScreen(nativesubclass, _str_name, getPackageName());
      }
    });
  }
}
