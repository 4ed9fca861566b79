/*
 * Runs the app from its splash screen under Robolectric with native graphics, so drawing produces
 * real pixels, on a 360x760 dp screen. The first intent the splash starts builds MainActivity.
 * Once a stored preference and the banner image have both arrived from the server, the test dumps
 * the visible views and renders the decor view to a bitmap.
 */
package com.zaltanex.recordingscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.zaltanex.recordingscreen.activity.CsjSplashActivity;
import com.zaltanex.recordingscreen.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: plays the host's part. Launches the launcher activity, follows the activities it starts
 * until MainActivity shows, prints its view tree and saves target/main-activity.png.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestSupport.startServer();
        Activity splash = Robolectric.buildActivity(CsjSplashActivity.class).setup().get();
        // Advances the paused main looper's clock by five seconds, running anything posted up to
        // then, so the splash has time to start its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash started: " + next.getComponent().getClassName());
        // MainActivity is built from the splash's own intent, so it sees the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ImageView banner = main.findViewById(R.id.img_banner);
        // Both conditions depend on server replies, so the screen is complete only when each has
        // come back.
        TestSupport.waitUntil(() -> !SPStaticUtils.getString("KEFU_QQ").isEmpty() && banner.getDrawable() != null);

        View root = main.getWindow().getDecorView();
        print(root, "");
        // Measures and lays out at the window's current size, so the drawing matches what is
        // shown.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with a positive id get a resource name; each level indents by two spaces.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
