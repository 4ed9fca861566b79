/*
 * Tests the editing screen end to end. Real ffmpeg and ffprobe on the host create sample videos
 * and measure the outputs. Robolectric's shadows do not read the files, so they are given each
 * video's duration, thumbnails and player info. Each edit goes through runAndWait, which taps 开始,
 * checks the progress and result dialogs and returns the new BJ output file. The range-bar test
 * feeds synthetic touches through drag, and exec fails the test on any nonzero exit.
 */
package com.zaltanex.recordingscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltanex.recordingscreen.activity.EditActivity;
import com.zaltanex.recordingscreen.activity.MainActivity;
import com.zaltanex.recordingscreen.fragment.HomeFragment;
import com.zaltanex.recordingscreen.rangeseekbar.RangeSeekBar;
import com.zaltanex.recordingscreen.util.FFmpegCommand;
import com.zaltanex.recordingscreen.util.MyFileUtils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /** Speed, cut with the range bar, frame capture; progress and result dialogs; files written. */
    @Test
    public void editsARecording() throws Exception {
        new File(App.PATH_SAVE).mkdirs();
        // nanoTime keeps the name unique, so the new file comes first in the 视频 list.
        String path = App.PATH_SAVE + "/LZ" + System.nanoTime() + ".mp4";
        // Builds a 3 s, 160x120, 10 fps test pattern with a sine tone in AAC; -shortest ends the
        // file with the shorter stream.
        exec("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10", "-f", "lavfi",
                "-i", "sine=duration=3", "-shortest", "-pix_fmt", "yuv420p", "-c:a", "aac", path);
        File cover = new File(MyFileUtils.getCoverFileName(path));
        cover.getParentFile().mkdirs();
        // The shadow retriever reads nothing from the file: the duration is declared here, with
        // ten frames at i * 300,000 us, that is 0 s, 0.3 s up to 2.7 s.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        for (int i = 0; i < 10; i++) {
            ShadowMediaMetadataRetriever.addFrame(path, i * 300_000L, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        }
        // Declares a 3000 ms duration and no preparation delay for the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // 视频 tab: the recording is listed; a tap opens EditActivity with its path
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_video).performClick();
        ListView list = main.findViewById(R.id.lv_video);
        assertEquals(new File(path).getName(), list.getAdapter().getItem(0)); // newest first
        // A null view is enough for the list's item-click handler.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(path, intent.getStringExtra(EditActivity.PATH_PLAY_NAME));
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        RecyclerView thumbs = activity.findViewById(R.id.id_rv_id);
        // Ten thumbnails, one per declared frame.
        TestSupport.waitUntil(() -> thumbs.getAdapter().getItemCount() == 10);

        // 调速 x1.5: 3 s -> 2 s
        activity.findViewById(R.id.ll_speed).performClick();
        ((SeekBar) activity.findViewById(R.id.sb_speed)).setProgress(150);
        // With progress 150, the 3 s clip plays in 3 / 1.5 = 2 s; the 0.3 s tolerance allows for
        // encoder rounding.
        File sped = runAndWait(activity);
        assertEquals(2.0, duration(sped), 0.3);
        File again = runAndWait(activity); // 开始 once more repeats the chosen speed change
        assertEquals(2.0, duration(again), 0.3);

        // 剪切: move the start thumb to 1 s -> 2 s left
        activity.findViewById(R.id.ll_time).performClick();
        // Without a layout the range bar has no width to drag across.
        layOut(activity);
        RangeSeekBar bar = (RangeSeekBar) ((ViewGroup) activity.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
        // x0 sits 5 px inside the padding, where the start thumb's centre lies; w is the remaining
        // track, so a drag of w / 3 covers a third of 3000 ms, which is 1000 ms.
        float x0 = bar.getPaddingLeft() + 5, w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 10;
        // Makes sure the layout gave the bar a usable width.
        assertTrue(w > 100);
        drag(bar, x0, x0 + w / 3);
        assertEquals(1000, bar.getSelectedMinValue(), 20);
        File cut = runAndWait(activity);
        assertEquals(2.0, duration(cut), 0.3);

        // 截图: the cover of the recording
        activity.findViewById(R.id.ll_img).performClick();
        // The cover must not exist yet, so its later presence proves the capture wrote it.
        assertFalse(cover.exists());
        runAndWait(activity);
        assertTrue(cover.length() > 0);
    }

    /** A long recording's thumbnail strip scrolled away and back to its start cuts from 0 again. */
    @Test
    public void cutAfterScrollingTheStripBackStartsAtZero() throws Exception {
        new File(App.PATH_SAVE).mkdirs();
        String path = App.PATH_SAVE + "/LZ" + System.nanoTime() + ".mp4";
        // Makes 60 s of black followed by 120 s of white, 16x16 at 1 fps, joined into one 180 s
        // video.
        exec("ffmpeg", "-y", "-f", "lavfi", "-i", "color=black:s=16x16:r=1:d=60", "-f", "lavfi", "-i",
                "color=white:s=16x16:r=1:d=120", "-filter_complex", "[0][1]concat=n=2", "-pix_fmt", "yuv420p", path);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        for (int i = 0; i < 30; i++) {
            // Thirty frames, one every 6,000,000 us, that is every 6 s.
            ShadowMediaMetadataRetriever.addFrame(path, i * 6_000_000L, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                new Intent().putExtra(EditActivity.PATH_PLAY_NAME, path)).setup().get();
        RecyclerView thumbs = activity.findViewById(R.id.id_rv_id);
        TestSupport.waitUntil(() -> thumbs.getAdapter().getItemCount() == 30);
        activity.findViewById(R.id.ll_time).performClick();
        layOut(activity);
        thumbs.scrollBy(400, 0); // 240 ms a pixel: the window starts at 96 s (white)
        thumbs.scrollBy(-400, 0);
        File cut = runAndWait(activity);
        // Expects a 60 s cut; the 1.5 s tolerance covers the 1 fps source.
        assertEquals(60.0, duration(cut), 1.5);
        // Decodes only the first frame as raw gray bytes to standard output.
        String firstFrame = exec("ffmpeg", "-v", "error", "-i", cut.getPath(), "-frames:v", "1", "-f", "rawvideo",
                "-pix_fmt", "gray", "-");
        // A dark first pixel gives a small first character, so the cut began in the black opening;
        // the message is shown only on failure.
        assertTrue("the cut starts in the white part", firstFrame.charAt(0) < 100);
    }

    /** EditActivity started without a path closes, and its destruction does not fail. */
    @Test
    public void closesWithoutAPath() {
        // setup without the path extra finishes the activity during creation.
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        // Destroying runs cleanup with nothing loaded.
        controller.destroy();
    }

    /** FFmpegCommand.speed on a recording without sound maps the video alone. */
    @Test
    public void speedsASilentRecording() throws Exception {
        new File(App.PATH_SAVE).mkdirs();
        String path = App.PATH_SAVE + "/LZ" + System.nanoTime() + ".mp4";
        File out = new File(App.PATH_SAVE, "BJ" + System.nanoTime() + ".mp4");
        // Video only, no audio stream.
        exec("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10", "-pix_fmt", "yuv420p", path);
        // A one-element array lets the anonymous subscriber report back; null means still running.
        String[] done = {null};
        // A factor of 2 turns 3 s into 1.5 s, which is checked below.
        RxFFmpegInvoke.getInstance().runCommandRxJava(FFmpegCommand.speed(path, out.getPath(), 2f))
                .subscribe(new HomeFragment.MyRxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        done[0] = "finish";
                    }

                    @Override
                    public void onError(String message) {
                        done[0] = message;
                    }
                });
        TestSupport.waitUntil(() -> done[0] != null);
        assertEquals("finish", done[0]);
        assertEquals(1.5, duration(out), 0.3);
    }

    /** RangeSeekBar: minimum gap, clamping at the ends, which thumb a touch takes, notifications. */
    @Test
    public void rangeBarRules() {
        // Value range 0 to 1000.
        RangeSeekBar bar = new RangeSeekBar(RuntimeEnvironment.getApplication(), 0, 1000);
        // The two thumbs must stay at least 100 apart.
        bar.setMin_cut_time(100);
        // density 1: thumb half width 5 px, touch radius 20 px; x = 5 + value / 5
        bar.measure(View.MeasureSpec.makeMeasureSpec(210, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(55, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 210, 55);
        List<String> calls = new ArrayList<>();
        bar.setOnRangeSeekBarChangeListener((b, min, max, action, isMin, thumb) ->
                calls.add(action + " " + min + "-" + max + " " + isMin + " " + thumb));

        // MIN dragged past MAX stops at max - min_cut_time; no MOVE calls without notifyWhileDragging
        drag(bar, 5, 300);
        // MIN dragged beyond the left end -> absolute min
        drag(bar, 185, -50);
        // Actions are MotionEvent codes: 0 down, 1 up, 2 move. The first drag stops MIN at 1000 -
        // 100 = 900, at x = 5 + 900 / 5 = 185, which is where the second drag starts.
        assertEquals(Arrays.asList("0 0-1000 true MIN", "1 900-1000 true MIN",
                "0 900-1000 true MIN", "1 0-1000 true MIN"), calls);

        // a touch near the right thumb takes MAX; MOVEs notified while dragging; beyond the end -> absolute max
        calls.clear();
        // From here on, each MOVE is reported as well.
        bar.setNotifyWhileDragging(true);
        // MAX sits at 5 + 1000 / 5 = 205, within the 20 px radius of 200; x = 105 gives (105 - 5)
        // * 5 = 500, and 400 lies past the end, so MAX clamps to 1000.
        drag(bar, 200, 105, 400);
        assertEquals(Arrays.asList("0 0-1000 false MAX", "2 0-500 false MAX", "2 0-1000 false MAX",
                "1 0-1000 false MAX"), calls);

        // a touch far from both thumbs is ignored
        calls.clear();
        // x = 105 is 100 px from both MIN at 5 and MAX at 205, outside the touch radius, so the
        // bar declines the event.
        assertFalse(bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 105)));
        drag(bar, 105, 150);
        assertEquals(0, bar.getSelectedMinValue());
        assertEquals(1000, bar.getSelectedMaxValue());
        assertTrue(calls.isEmpty());
    }

    /** Taps 开始, checks the progress dialog, waits for 生成成功 and returns the new BJ file (if any). */
    private static File runAndWait(EditActivity activity) throws Exception {
        // 1100 ms rather than 1000 makes sure the clock's second has changed, so the new output
        // cannot share a name with the previous one.
        Thread.sleep(1100); // output names are per second
        // Snapshot of file names, so the new output can be told apart.
        List<String> before = Arrays.asList(new File(App.PATH_SAVE).list());
        activity.findViewById(R.id.btn_run).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog is replaced as the latest dialog once the result dialog appears.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != progress);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertEquals("生成成功", shadowOf(result).getTitle().toString());
        assertTrue(shadowOf(result).getMessage().toString().startsWith("耗时："));
        // Returns the first BJ mp4 that was not there before; null makes duration fail with no new
        // BJ file.
        for (File f : new File(App.PATH_SAVE).listFiles()) {
            if (f.getName().startsWith("BJ") && f.getName().endsWith(".mp4") && !before.contains(f.getName())) {
                assertTrue(f.length() > 0);
                return f;
            }
        }
        return null;
    }

    /** Lays the screen out at 320x480, as a device does before the first draw. */
    private static void layOut(EditActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 320, 480);
    }

    private static void drag(View bar, float... xs) {
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, xs[0]));
        for (int i = 1; i < xs.length; i++) {
            bar.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, xs[i]));
        }
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, xs[xs.length - 1]));
    }

    private static MotionEvent event(int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same; y stays at 20 and no meta keys are set.
        return MotionEvent.obtain(t, t, action, x, 20, 0);
    }

    private static double duration(File f) throws Exception {
        assertTrue("no new BJ file", f != null);
        // csv=p=0 prints the duration as a bare number in seconds, without a section prefix.
        return Double.parseDouble(exec("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", f.getPath()).trim());
    }

    private static String exec(String... cmd) throws Exception {
        // stderr is discarded and stdout is read in full before waitFor, so neither pipe can fill
        // and block the process.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test, with the command line as the message.
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
        return out;
    }
}
