package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.draritia.pppbase.TabsFragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start (README.md "## Start"; not a test, not in the normal test run): installs the device
 * keystore stand-in, starts the stand-in servers, runs the launcher activity TabsFragmentActivity
 * under Robolectric as a user starts the app, prints the texts on the visible screen (the
 * activity and each dialog shown over it), writes PNG screenshots to target/screenshots/ and
 * prints their paths, then stops the servers.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startServers() throws Exception {
        AndroidKeyStoreProvider.install();
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Test
    public void start() throws Exception {
        TabsFragmentActivity activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
        settle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + activity.getTitle() + " ==");
        printTexts(root);
        System.out.println("SCREENSHOT " + screenshot(root, "start.png"));
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            n++;
            View dialogRoot = dialog.getWindow().getDecorView();
            System.out.println("== Dialog " + n + " ==");
            printTexts(dialogRoot);
            System.out.println("SCREENSHOT " + screenshot(dialogRoot, "start-dialog-" + n + ".png"));
        }
    }

    /**
     * Runs the main looper, with the app's background tasks on their own threads, until nothing
     * has come in for three seconds (at most 60 seconds).
     */
    private static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 30 && System.currentTimeMillis() < end) {
            boolean idle = main.isIdle();
            // idleFor moves Robolectric's clock by 100 ms while the real sleep lets background
            // threads post; 30 quiet rounds make the three seconds.
            main.idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TabHost)
            System.out.println("[tab] " + ((TabHost) view).getCurrentTabTag());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (shown.isEmpty() && text.getHint() != null)
                shown = "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
                System.out.println("[" + kind + "] " + shown.replace('\n', ' '));
            }
        } else if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            System.out.println("[" + (view.isClickable() ? "button" : "image") + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }

    private static String screenshot(View root, String name) throws IOException {
        // Bitmap.createBitmap throws on a zero width or height, so a view not yet laid out gives a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
