/*
 * Drives MainActivity's first fragment, HomeFragment, under Robolectric: it clicks views and
 * answers the screen-capture request, then checks what reaches the MediaRecorder held by
 * ScreenRecordHelper, the two EasyFloat overlays and the camera preview. setUp clears
 * SPStaticUtils preferences and builds a fresh resumed activity for each test. tearDown dismisses
 * both float tags, releases the camera and clears preferences again, so one test's windows, camera
 * and settings do not carry into the next. Call order matters: allowCapture must come before the
 * record click so a login id, the permissions and a resolvable capture activity exist.
 * deliverCapture then answers with a fake projection token and advances the main looper past the
 * countdown.
 */
package com.zaltanex.recordingscreen;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.lzf.easyfloat.EasyFloat;
import com.zaltanex.recordingscreen.activity.MainActivity;
import com.zaltanex.recordingscreen.camera.CameraSurfaceView;
import com.zaltanex.recordingscreen.camera.CameraUtils;
import com.zaltanex.recordingscreen.fragment.HomeFragment;
import com.zaltanex.recordingscreen.record.ScreenRecordHelper;
import com.zaltanex.recordingscreen.util.MyFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** Recording, toggles, floating controls and camera window from the 首页 tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * EasyFloat tags of the control overlay and the camera overlay. Tests look up show state and
     * views by these tags, and tearDown dismisses both.
     */
    private static final String SETTING = "TAG_FLOAT_SETTING", CAM = "TAG_FLOAT_CAMERA";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HomeFragment home;

    @Before
    public void setUp() {
        SPStaticUtils.clear(); // utilcode keeps the SharedPreferences of earlier tests
        // setup() runs create, start and resume, so the fragment's views exist before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Assumes the home fragment is the first fragment added. If it is not, the cast throws.
        home = (HomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @After
    public void tearDown() {
        // Dismissed by tag, and the camera released, so a later test's isShow checks and camera
        // opens start with nothing already open.
        EasyFloat.dismiss(SETTING);
        EasyFloat.dismiss(CAM);
        CameraUtils.releaseCamera();
        SPStaticUtils.clear();
    }

    @Test
    public void recordsTheScreenWithSavedSettingsAndMakesCover() throws Exception {
        // Stored before the capture starts so the helper can read them when recording begins. The
        // asserts below expect exactly these four values.
        SPStaticUtils.put("VIDEO_WIDTH", 540);
        SPStaticUtils.put("VIDEO_HEIGHT", 960);
        SPStaticUtils.put("VIDEO_BIT_RATE", 2000000);
        SPStaticUtils.put("VIDEO_FRAME_RATE", 24);
        allowCapture();
        click(R.id.tv_record);
        deliverCapture(Activity.RESULT_OK);
        ShadowMediaRecorder rec = shadowOf(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(540, rec.getVideoWidth());
        assertEquals(960, rec.getVideoHeight());
        assertEquals(2000000, rec.getVideoEncodingBitRate());
        assertEquals(24, rec.getVideoFrameRate());
        File video = new File(rec.getOutputPath());
        assertEquals(new File(App.PATH_SAVE), video.getParentFile());
        // The name must be "LZ" followed by exactly 14 digits and ".mp4".
        assertTrue(video.getName().matches("LZ\\d{14}\\.mp4"));
        assertEquals("停止录制", text(R.id.tv_record));
        // deliverCapture idles five seconds and the countdown starts at 3, which is consistent
        // with two seconds left on the recording timer.
        assertEquals("00:00:02", text(R.id.tv_timer));

        // Robolectric's recorder writes no file, so ffmpeg writes a real one-second 160x120 clip
        // at the recorder's output path. That gives the cover step after stopping a decodable
        // video. The test needs ffmpeg at /usr/bin and checks that it exits with 0.
        Process ff = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", video.getPath())
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        assertEquals(0, ff.waitFor());
        click(R.id.tv_record);
        assertEquals("开始录制", text(R.id.tv_record));
        assertEquals("00:00:00", text(R.id.tv_timer));
        // The cover path is derived from the video path. The file may appear after the click
        // returns, so the test waits for a non-empty file instead of checking once.
        File cover = new File(MyFileUtils.getCoverFileName(video.getPath()));
        TestSupport.waitUntil(() -> cover.length() > 0);
    }

    @Test
    public void audioAndOrientationTogglesReachTheRecorder() throws Exception {
        // The helper's recordAudio and isLandscape fields are read directly to confirm that the
        // toggles changed the helper, not just the colours.
        ScreenRecordHelper helper = home.screenRecordHelper;
        click(R.id.ll_audio);
        click(R.id.ll_heng);
        assertTrue(helper.recordAudio);
        assertTrue(helper.isLandscape);
        // An active toggle shows #7067FC for audio and white for the chosen orientation. The
        // unchosen orientation shows #A6A5B4.
        assertEquals(Color.parseColor("#7067FC"), color(R.id.tv_audio));
        assertEquals(Color.WHITE, color(R.id.tv_heng));
        assertEquals(Color.parseColor("#A6A5B4"), color(R.id.tv_shu));
        allowCapture();
        click(R.id.tv_record);
        deliverCapture(Activity.RESULT_OK);
        ShadowMediaRecorder rec = shadowOf(recorder());
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        // Preferences were cleared in setUp, so no saved size applies, and landscape gives a
        // 1280x720 recorder.
        assertEquals(1280, rec.getVideoWidth());
        assertEquals(720, rec.getVideoHeight());

        // A second click turns audio off, and the portrait row takes over. Audio off uses #5F5F5F,
        // not the #A6A5B4 of an unchosen orientation.
        click(R.id.ll_audio);
        click(R.id.ll_shu);
        assertFalse(helper.recordAudio);
        assertFalse(helper.isLandscape);
        assertEquals(Color.parseColor("#5F5F5F"), color(R.id.tv_audio));
        assertEquals(Color.WHITE, color(R.id.tv_shu));
    }

    @Test
    public void floatingControlsShowWorkCloseAndReopen() {
        // Each click on btn_float flips the settings overlay: shown here, hidden by the click at
        // 161, and shown again at 164.
        click(R.id.btn_float);
        assertTrue(EasyFloat.isShow(SETTING));
        View overlay = EasyFloat.getFloatView(SETTING);
        // Checking the window manager's views proves the overlay was really added as a window, not
        // only flagged as shown.
        assertTrue(windowViews().contains(overlay));
        overlay.findViewById(R.id.btn_stop).performClick();
        // Stop with no recording running only raises a toast.
        assertEquals("请先开始录制", ShadowToast.getTextOfLatestToast());
        allowCapture();
        overlay.findViewById(R.id.btn_star).performClick();
        // The overlay's start button sends the same capture request, code 1024, as the home record
        // button.
        assertEquals(1024, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        allowCamera();
        overlay.findViewById(R.id.btn_camera).performClick();
        assertTrue(EasyFloat.isShow(CAM));

        click(R.id.btn_float);
        assertFalse(EasyFloat.isShow(SETTING));
        // Hiding must also remove the view from the window manager.
        assertFalse(windowViews().contains(overlay));
        click(R.id.btn_float);
        assertTrue(EasyFloat.isShow(SETTING));
    }

    @Test
    public void cameraWindowPreviewsSwitchesClosesAndAsksPermission() {
        allowCamera();
        click(R.id.btn_camera);
        assertTrue(EasyFloat.isShow(CAM));
        View overlay = EasyFloat.getFloatView(CAM);
        ViewGroup aspect = overlay.findViewById(R.id.layout_aspect);
        // The camera preview is placed as the first child of layout_aspect.
        assertTrue(aspect.getChildAt(0) instanceof CameraSurfaceView);
        int id = CameraUtils.getCameraID();
        overlay.findViewById(R.id.btn_switch).performClick();
        // allowCamera registers exactly cameras 0 and 1, so 1 - id maps 0 to 1 and 1 to 0.
        // ShadowCamera records that the other camera was actually opened.
        assertEquals(1 - id, CameraUtils.getCameraID());
        assertEquals(1 - id, ShadowCamera.getLastOpenedCameraId());
        overlay.findViewById(R.id.ivClose).performClick();
        assertFalse(EasyFloat.isShow(CAM));

        // With CAMERA denied, the button asks for permission with request code 1001 and opens no
        // window.
        shadowOf(app).denyPermissions(CAMERA);
        click(R.id.btn_camera);
        assertFalse(EasyFloat.isShow(CAM));
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, req.requestCode);
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // Robolectric shows no permission dialog, so the result is delivered by hand. The two
        // GRANTED entries assume two requested permissions. After the grant, the camera window
        // opens.
        activity.onRequestPermissionsResult(1001, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(EasyFloat.isShow(CAM));
    }

    @Test
    public void loginHdAdVipAndRefusedCaptureRules() {
        // No openId is stored yet, so the record click only toasts and starts nothing.
        click(R.id.tv_record);
        assertEquals("请您先登录，以使用更多功能！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With record type 2 and CONF_ALIPAY 1, a non-VIP click first shows the VIP toast. The
        // capture request is started only after 100 ms of looper time.
        SPStaticUtils.put("VIDEO_RECORD_TYPE", 2);
        SPStaticUtils.put("CONF_ALIPAY", 1); // the start-up fetch may have stored it
        allowCapture();
        click(R.id.tv_record);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("由于您还不是VIP"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        idle(Duration.ofMillis(100));
        // peek rather than get leaves the request queued, so deliverCapture below can take and
        // answer it.
        assertEquals(1024, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // TIME_HD counts these starts and is 1 after the first.
        assertEquals(1, SPStaticUtils.getInt("TIME_HD"));

        // Even a cancelled result passes deliverCapture's countdown checks. Afterwards the button,
        // the helper and the missing recorder all show that no recording began.
        deliverCapture(Activity.RESULT_CANCELED);
        assertEquals("开始录制", text(R.id.tv_record));
        assertFalse(home.screenRecordHelper.isRecording);
        assertNull(recorder());

        // With TIME_HD at 3, the click opens the VIP dialog instead, and no capture request
        // follows even after 100 ms.
        SPStaticUtils.put("TIME_HD", 3);
        click(R.id.tv_record);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(vip.isShowing());
        assertNotNull(vip.findViewById(R.id.btn_open_vip));
        idle(Duration.ofMillis(100));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Leaving during the countdown ends it: no crash, and no recording starts. */
    @Test
    public void leavingDuringTheCountdownRecordsNothing() {
        allowCapture();
        click(R.id.tv_record);
        // Answered but not idled, so the countdown is still running when the activity is
        // destroyed. The five-second idle then lets any pending countdown callback fire.
        answerCapture(Activity.RESULT_OK);
        controller.pause().stop().destroy();
        idle(Duration.ofSeconds(5));
        assertNull(recorder());
    }

    /** Logged in, storage + microphone granted, the system's capture activity present. */
    private void allowCapture() {
        // The record click treats this key as the login, as loginHdAdVipAndRefusedCaptureRules
        // shows.
        SPStaticUtils.put("USER_INFO_openId", "x");
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        Intent capture = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        // Registers the capture intent's component in the shadow package manager, so the app's
        // launch of that intent finds an activity to record as started.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(capture.getComponent());
    }

    /** A back camera 0 and a front camera 1, CAMERA granted. */
    private void allowCamera() {
        // A new CameraInfo has facing 0, which is CAMERA_FACING_BACK, so only the front camera
        // needs its field set.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(CAMERA);
    }

    /** Answers the capture request as the system does and runs the countdown dialog to its end. */
    private void deliverCapture(int resultCode) {
        answerCapture(resultCode);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        // The countdown must open showing 3. Five seconds of looper time then run it out and close
        // the dialog.
        assertEquals("3", ((TextView) countdown.findViewById(R.id.tv_time)).getText().toString());
        idle(Duration.ofSeconds(5));
        assertFalse(countdown.isShowing());
    }

    private void answerCapture(int resultCode) {
        // getNextStartedActivityForResult removes the request from the queue, so each request can
        // be answered only once.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1024, asked.requestCode);
        Intent data = new Intent();
        Bundle extras = new Bundle();
        // The fake binder goes under EXTRA_MEDIA_PROJECTION, where
        // MediaProjectionManager.getMediaProjection looks for the token.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        data.putExtras(extras);
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
    }

    private MediaRecorder recorder() {
        try {
            // The private field is null until recording starts, which is how tests show that
            // nothing was recorded. A renamed field becomes an AssertionError and fails the test.
            Field f = ScreenRecordHelper.class.getDeclaredField("mediaRecorder");
            f.setAccessible(true);
            return (MediaRecorder) f.get(home.screenRecordHelper);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private java.util.List<View> windowViews() {
        // The shadow window manager lists the views currently added as windows. The overlay tests
        // check this list.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static void idle(Duration d) {
        // Moves the main looper's clock forward by d and runs every task that falls due, including
        // the countdown and the delayed capture starts.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The system's media projection token. */
    private static class Projection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback c) {}
        public void stop() {}
        public boolean canProjectAudio() { return true; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback c) {}
        public void unregisterCallback(IMediaProjectionCallback c) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie c) {}
        public void setTaskId(int id) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int id) {}
    }
}
