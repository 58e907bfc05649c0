/*
 * Drives the activity's device, sharing, camera and video entry points the way the native side
 * calls them, by method name through NativeCall.call, and checks the intents it starts, the
 * permission requests it makes and the states it reports. Each test launches a fresh activity with
 * Start.launch, empties the FileProvider root cache and clears the static video_camera, so no test
 * sees another's files or camera. Permission flows follow one order: the entry point requests, the
 * test may grant through the shadow application, then feeds onRequestPermissionsResult by hand,
 * and later polls read the state. Button clicks are followed by idling the main looper so their
 * posted work runs before the next poll.
 */
package ylib.NativeSubclass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ylib.NativeSubclass.NativeCall.call;
import static ylib.NativeSubclass.NativeCall.callFromNativeThread;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;

import com.dot8studio.outlawhq2.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import ylib.host.Start;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndMediaTest {
  /**
   * The controller is kept so the video test can pause and resume the activity through its
   * lifecycle.
   */
  private ActivityController<? extends Activity> controller;
  private NativeSubclass activity;
  /**
   * Cache subfolder whose files get attached or shared; tests delete it while empty to model
   * having nothing to share, and recreate it with empty files.
   */
  private File share;

  @Before
  public void launch() throws Exception {
    controller = Start.launch();
    activity = (NativeSubclass) controller.get();
    share = new File(activity.getCacheDir(), "share");
    share.mkdirs();
    // video_camera is a static field, so it outlives the activity; it is cleared so a camera
    // opened by one test is not seen as open by the next.
    NativeSubclass.video_camera = null;
    // FileProvider keeps its roots per process, and each test has a cache folder of its own.
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  /** The next activity started, past the permission requests. */
  private Intent nextStarted() {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Robolectric records each permission request as a started activity with this action, so those
    // are skipped to reach the real intent; null means only permission requests were started.
    while (intent != null && intent.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
      intent = shadowOf(activity).getNextStartedActivity();
    }
    return intent;
  }

  private void grant(String permission) {
    shadowOf(activity.getApplication()).grantPermissions(permission);
  }

  private File shareFile(String name) throws Exception {
    File file = new File(share, name);
    // An empty file is enough, because the sharing tests compare only the content URIs built from
    // the names.
    new FileOutputStream(file).close();
    return file;
  }

  private Uri providerUri(String name) {
    return Uri.parse("content://" + activity.getPackageName() + ".fileprovider/share/" + name);
  }

  /** A real JPEG of the given size, with the given EXIF orientation. */
  private File jpeg(File file, int width, int height, int orientation) throws Exception {
    // ExifInterface saves attributes only into a real JPEG, so ImageIO first writes blank pixels
    // of the wanted size and the orientation tag is then added in place.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.saveAttributes();
    return file;
  }

  private static int[] size(File file) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the bounds are read, so the result is the stored width and height of whatever the
    // activity wrote back.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    return new int[] {options.outWidth, options.outHeight};
  }

  private void result(int request_code, String permission, int grant) throws Exception {
    // Plays the system's answer to a request for one permission, as the activity would get it once
    // the request dialog closes.
    call(activity, "onRequestPermissionsResult", request_code, new String[] {permission}, new int[] {grant});
  }

  @Test
  public void storagePermissionsAtOnceOrAfterTheRequest() throws Exception {
    // Already granted, so the request succeeds at once with no pending step.
    grant(Manifest.permission.READ_EXTERNAL_STORAGE);
    call(activity, "Permission_READ_EXTERNAL_STORAGE");
    assertEquals(NativeSubclass.STATE_SUCCEEDED, call(activity, "Permission_READ_EXTERNAL_STORAGE_GetResult"));

    // The rationale flag marks WRITE as one that may be asked again, so the denial further down
    // just cancels with no dialog.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    call(activity, "Permission_WRITE_EXTERNAL_STORAGE");
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "Permission_WRITE_EXTERNAL_STORAGE_GetResult"));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(NativeSubclass.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE, request.requestCode);
    // A grant turns the pending state into SUCCEEDED.
    result(request.requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
    assertEquals(NativeSubclass.STATE_SUCCEEDED, call(activity, "Permission_WRITE_EXTERNAL_STORAGE_GetResult"));

    // A second request reuses the same request code, which is why the old request.requestCode can
    // answer it.
    call(activity, "Permission_WRITE_EXTERNAL_STORAGE");
    result(request.requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
    assertEquals(NativeSubclass.STATE_CANCELED, call(activity, "Permission_WRITE_EXTERNAL_STORAGE_GetResult"));
    assertNull("a denial that may be asked again shows no dialog", ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void permanentDenialOffersTheSettings() throws Exception {
    // No rationale flag is set here, so this denial counts as permanent.
    call(activity, "Permission_WRITE_EXTERNAL_STORAGE");
    result(NativeSubclass.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
    // After a permanent WRITE denial the state stays PENDING while the settings dialog is open.
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "Permission_WRITE_EXTERNAL_STORAGE_GetResult"));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.permission_write_external_storage), shadowOf(dialog).getMessage());
    assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The click's handling is posted, so the main looper must be idled before the state turns
    // CANCELED.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(NativeSubclass.STATE_CANCELED, call(activity, "Permission_WRITE_EXTERNAL_STORAGE_GetResult"));

    call(activity, "Permission_READ_EXTERNAL_STORAGE");
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "Permission_READ_EXTERNAL_STORAGE_GetResult"));
    // READ differs from WRITE: its permanent denial makes the state CANCELED at once, yet the
    // settings dialog still appears with READ's own message.
    result(NativeSubclass.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
    assertEquals(NativeSubclass.STATE_CANCELED, call(activity, "Permission_READ_EXTERNAL_STORAGE_GetResult"));
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.permission_read_external_storage), shadowOf(dialog).getMessage());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The Settings button opens the app's details page, addressed by a package: URI.
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());
  }

  @Test
  public void recordAudioRequestIsPendingOnlyWithoutThePermission() throws Exception {
    // Without RECORD_AUDIO the check both reports pending and sends a request with the audio code;
    // once granted it reports not pending.
    assertTrue((Boolean) call(activity, "AudioRecording_RequestPermission_IsPending"));
    assertEquals(NativeSubclass.REQUEST_PERMISSION_RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
    grant(Manifest.permission.RECORD_AUDIO);
    assertFalse((Boolean) call(activity, "AudioRecording_RequestPermission_IsPending"));
  }

  @Test
  public void mailAttachesTheShareFiles() throws Exception {
    // With the empty share folder removed there is nothing to attach, and for both last arguments
    // tried the mail carries no stream.
    share.delete();
    call(activity, "Mail_Send", "a@example.com", "Hi", "Text", 1);
    assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_STREAM));
    call(activity, "Mail_Send", "a@example.com", "Hi", "Text", 0);
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"a@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));

    // With one file and last argument 2 a single ACTION_SEND carries its URI; with two files and
    // last argument 1, ACTION_SEND_MULTIPLE carries both.
    share.mkdirs();
    shareFile("a.jpg");
    call(activity, "Mail_Send", "a@example.com", "Hi", "Text", 2);
    mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals(providerUri("a.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));

    shareFile("b.jpg");
    call(activity, "Mail_Send", "a@example.com", "Hi", "Text", 1);
    mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, streams.size());
    // containsAll is used because the order in which the folder lists its files is not fixed.
    assertTrue(streams.containsAll(Arrays.asList(providerUri("a.jpg"), providerUri("b.jpg"))));
  }

  @Test
  public void sharePostGoesToAChooserAndWaitsForIt() throws Exception {
    share.delete();
    // No text, no URL and no share folder: slot 2, the one polled after every SharePost here,
    // reports FAILED.
    call(activity, "SharePost", null, null);
    assertEquals(NativeSubclass.STATE_FAILED, call(activity, "PollStatus_GetState", 2));

    call(activity, "SharePost", "Look", "https://example.com");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("text/plain", text.getType());
    // Text and URL are joined with one space.
    assertEquals("Look https://example.com", text.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "PollStatus_GetState", 2));
    // Even a canceled chooser result turns the state to SUCCEEDED.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertEquals(NativeSubclass.STATE_SUCCEEDED, call(activity, "PollStatus_GetState", 2));

    call(activity, "SharePost", null, "https://example.com");
    // With null text only the URL is sent.
    text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://example.com", text.getStringExtra(Intent.EXTRA_TEXT));

    share.mkdirs();
    shareFile("a.jpg");
    shareFile("b.jpg");
    // With files present and an empty URL, the images go as ACTION_SEND_MULTIPLE of image/jpeg and
    // the text alone becomes EXTRA_TEXT.
    call(activity, "SharePost", "Look", "");
    Intent images = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
    assertEquals("image/jpeg", images.getType());
    assertEquals(2, images.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    assertEquals("Look", images.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareImageSendsShareJpg() throws Exception {
    shareFile("share.jpg");
    // ShareImage sends share/share.jpg as a single stream wrapped in a chooser.
    call(activity, "ShareImage");
    Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, image.getAction());
    assertEquals(providerUri("share.jpg"), image.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void deviceChecksAnswerFromThePackageManager() throws Exception {
    // The app's own package is installed under Robolectric, so it serves as the positive case.
    assertTrue((Boolean) call(activity, "App_IsInstalled", activity.getPackageName()));
    assertFalse((Boolean) call(activity, "App_IsInstalled", "no.such.app"));

    // Both checks follow the package manager's system features, switched off and then on.
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
    assertFalse((Boolean) call(activity, "App_IsSMS"));
    assertFalse((Boolean) call(activity, "Camera_IsAvailable"));
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    assertTrue((Boolean) call(activity, "App_IsSMS"));
    assertTrue((Boolean) call(activity, "Camera_IsAvailable"));

    // Billing counts as available only after the bind intent resolves to a service.
    assertFalse(NativeSubclass.isBillingAvailable(activity));
    addBillingService(activity);
    assertTrue(NativeSubclass.isBillingAvailable(activity));
  }

  /**
   * Registers a service for the billing bind intent, limited to that package, so
   * isBillingAvailable finds a match.
   */
  static void addBillingService(Activity activity) {
    ResolveInfo service = new ResolveInfo();
    service.serviceInfo = new android.content.pm.ServiceInfo();
    service.serviceInfo.packageName = "com.android.vending";
    service.serviceInfo.name = "BillingService";
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, service);
  }

  /**
   * Makes ACTION_IMAGE_CAPTURE resolve to an activity, so the capture intent has a target.
   */
  private void addCameraApp() {
    ResolveInfo camera_app = new ResolveInfo();
    camera_app.activityInfo = new ActivityInfo();
    camera_app.activityInfo.packageName = "com.example.camera";
    camera_app.activityInfo.name = "Capture";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera_app);
  }

  @Test
  public void cameraCaptureAsksFirstThenScalesAndTurnsThePicture() throws Exception {
    addCameraApp();
    // Without CAMERA the start returns true and counts as getting a picture, but only a permission
    // request is made, so nextStarted finds no capture intent.
    assertTrue((Boolean) call(activity, "Camera_CaptureStart", 1024));
    assertTrue((Boolean) call(activity, "Camera_IsGettingPicture"));
    assertNull(nextStarted());
    assertEquals(NativeSubclass.REQUEST_PERMISSION_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);

    grant(Manifest.permission.CAMERA);
    result(NativeSubclass.REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
    // After the grant the capture intent is started, asking the camera app to write to
    // share/capture.jpg through the provider.
    Intent capture = nextStarted();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    assertEquals(providerUri("capture.jpg"), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    File picture = new File(share, "capture.jpg");
    assertEquals(picture.getPath(), call(activity, "Camera_CaptureGetFilename"));

    // The camera app writes a 2000x1000 picture that is to be turned by 90 degrees.
    jpeg(picture, 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
    // Robolectric's BitmapFactory does not decode real pixels, so the sizes it reports for this
    // file come from these hints.
    ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(picture), 2000, 1000);
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    assertFalse((Boolean) call(activity, "Camera_IsGettingPicture"));
    // Trace: 2000x1000 turned by 90 degrees is 1000x2000, and scaling its long side to the 1024
    // given to Camera_CaptureStart gives 512x1024.
    assertArrayEquals(new int[] {512, 1024}, size(picture));
    // Camera_GetOrientation reads -1 once the picture is handled, here and after the gallery pick.
    assertEquals(-1, call(activity, "Camera_GetOrientation"));
  }

  @Test
  public void cameraCaptureCancelledOrDenied() throws Exception {
    addCameraApp();
    // A denied CAMERA request ends the capture and shows the dialog with the camera permission
    // message.
    call(activity, "Camera_CaptureStart", 0);
    result(NativeSubclass.REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
    assertFalse((Boolean) call(activity, "Camera_IsGettingPicture"));
    assertEquals(activity.getString(R.string.permission_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

    grant(Manifest.permission.CAMERA);
    call(activity, "Camera_CaptureStart", 0);
    assertTrue((Boolean) call(activity, "Camera_IsGettingPicture"));
    // A canceled result from the camera app also ends the capture.
    shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
    assertFalse((Boolean) call(activity, "Camera_IsGettingPicture"));
  }

  @Test
  public void galleryPickIsWrittenToCaptureJpg() throws Exception {
    // The file is 10x5, but the hints make the activity see 1000x500, and a 180 degree turn keeps
    // width and height.
    File picked = jpeg(new File(activity.getCacheDir(), "picked.jpg"), 10, 5, ExifInterface.ORIENTATION_ROTATE_180);
    ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(picked), 1000, 500);
    // The gallery pick starts a chooser wrapping ACTION_GET_CONTENT.
    assertTrue((Boolean) call(activity, "Camera_GalleryStart", 512));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    assertTrue((Boolean) call(activity, "Camera_IsGettingPicture"));

    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    assertFalse((Boolean) call(activity, "Camera_IsGettingPicture"));
    // Trace: 1000x500 with its long side scaled to 512 gives 512x256, written to share/capture.jpg
    // as a camera capture would be.
    assertArrayEquals(new int[] {512, 256}, size(new File(share, "capture.jpg")));
    assertEquals(-1, call(activity, "Camera_GetOrientation"));
  }

  @Test
  public void galleryStoreCopiesToPicturesAndScans() throws Exception {
    // Storing to the gallery asks for WRITE with its own request code and is polled on slot 1.
    shareFile("a.jpg");
    call(activity, "Camera_GalleryStoreImage");
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "PollStatus_GetState", 1));
    // Denied, so slot 1 turns CANCELED.
    result(NativeSubclass.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_GALLERY, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
    assertEquals(NativeSubclass.STATE_CANCELED, call(activity, "PollStatus_GetState", 1));

    call(activity, "Camera_GalleryStoreImage");
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Granted: a.jpg is copied into the public Pictures folder and handed to the media scanner,
    // and slot 1 still reads PENDING afterwards.
    result(NativeSubclass.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_GALLERY, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
    File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.jpg");
    assertTrue(stored.isFile());
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(stored.toString()));
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "PollStatus_GetState", 1));

    // With the share folder gone the call has to return without throwing; nothing else is
    // asserted.
    new File(share, "a.jpg").delete();
    share.delete();
    call(activity, "Camera_GalleryStoreImage");
  }

  @Test
  public void videoPreviewsAtTheBestSizeAndCopiesFramesOut() throws Exception {
    grant(Manifest.permission.CAMERA);
    // Adds two preview sizes to camera 0's parameters; the test relies on the activity seeing them
    // when it opens that camera, so this camera is released first.
    Camera camera = Camera.open(0);
    shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
    shadowOf(camera.getParameters()).addSupportedPreviewSize(1024, 768);
    camera.release();

    assertTrue((Boolean) call(activity, "Video_StartRecording", true));
    // Of the two added sizes, 1024x768 is the one chosen.
    assertEquals(1024, call(activity, "Video_GetFrameWidth"));
    assertEquals(768, call(activity, "Video_GetFrameHeight"));
    // Frame bytes are 12 bits per pixel: 1024*768*12/8 = 1,179,648.
    assertEquals(1024 * 768 * 12 / 8, call(activity, "Video_GetFrameBytes"));
    ShadowCamera shadow_camera = shadowOf(NativeSubclass.video_camera);
    assertTrue(shadow_camera.isPreviewing());
    // The preview runs but no frame has arrived, so nothing is ready.
    assertFalse((Boolean) call(activity, "Video_GetFrameIsReady"));

    // The activity has handed the camera a callback buffer; its first byte is marked so the copy
    // can be followed.
    byte[] buffer = shadow_camera.getAddedCallbackBuffers().get(0);
    buffer[0] = 7;
    shadow_camera.invokePreviewCallback(buffer);
    assertTrue((Boolean) call(activity, "Video_GetFrameIsReady"));
    byte[] frame = new byte[buffer.length];
    // GetFrame copies into the caller's array and clears the ready flag.
    call(activity, "Video_GetFrame", frame);
    assertEquals(7, frame[0]);
    assertFalse((Boolean) call(activity, "Video_GetFrameIsReady"));
    // The shadow lists every add, so a second entry shows the buffer was handed back after the
    // copy.
    assertEquals("the buffer goes back to the camera", 2, shadow_camera.getAddedCallbackBuffers().size());

    // A frame arriving just before stop does not stay ready: after Video_StopRecording the camera
    // is released, nothing reads ready, and GetFrame still returns without error.
    shadow_camera.invokePreviewCallback(buffer);
    call(activity, "Video_StopRecording");
    assertTrue(shadow_camera.isReleased());
    assertFalse((Boolean) call(activity, "Video_GetFrameIsReady"));
    call(activity, "Video_GetFrame", frame);
  }

  @Test
  public void videoSwitchesCamerasAndPausesWithTheActivity() throws Exception {
    grant(Manifest.permission.CAMERA);
    // A start with true opens camera id 0.
    call(activity, "Video_StartRecording", true);
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());

    // Switching goes through callFromNativeThread, which keeps the main looper turning while the
    // call waits; the front camera is id 1.
    callFromNativeThread(activity, "Video_SetCameraFront");
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    Camera front = NativeSubclass.video_camera;
    // Asking for the front camera again keeps the same Camera object.
    callFromNativeThread(activity, "Video_SetCameraFront");
    assertEquals("already front", front, NativeSubclass.video_camera);

    // Pausing releases the camera and clears video_camera; resuming reopens the last chosen id and
    // restarts the preview.
    controller.pause();
    assertTrue(shadowOf(front).isReleased());
    assertNull(NativeSubclass.video_camera);
    controller.resume();
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertTrue(shadowOf(NativeSubclass.video_camera).isPreviewing());

    // The back camera is id 0 again.
    callFromNativeThread(activity, "Video_SetCameraBack");
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    call(activity, "Video_StopRecording");
  }

  @Test
  public void videoStartWaitsForThePermission() throws Exception {
    // Without CAMERA a start with false returns true and only sends the request with the video
    // code.
    assertTrue((Boolean) call(activity, "Video_StartRecording", false));
    assertEquals(NativeSubclass.REQUEST_PERMISSION_CAMERA_VIDEO, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertFalse((Boolean) call(activity, "Video_GetFrameIsReady"));
    assertNull(NativeSubclass.video_camera);

    grant(Manifest.permission.CAMERA);
    result(NativeSubclass.REQUEST_PERMISSION_CAMERA_VIDEO, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
    // The grant alone opens nothing; the next GetFrameIsReady poll opens the camera, id 1 for this
    // start.
    assertNull("a granted video request waits for the next poll", NativeSubclass.video_camera);
    assertFalse((Boolean) call(activity, "Video_GetFrameIsReady"));
    assertNotNull(NativeSubclass.video_camera);
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    call(activity, "Video_StopRecording");
  }
}
