/*
 * Starts the launcher activity with its launch intent and lets the main looper run so a delayed
 * handover can fire. It then starts whatever activity the first one asked for and works with that
 * one instead. The activity in front has its decor view printed as an indented tree and drawn onto
 * a 1080x1920 bitmap. NATIVE graphics mode makes the drawing produce real pixels.
 */
package jp.co.obranix.consumer.ifilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not part of the suite: the name does not match surefire's *Test pattern).
 *   mvn -B test -Dtest=RunApp
 * Resolves the LAUNCHER activity from the manifest, starts it in Robolectric, lets the splash
 * hand over, prints the view tree of the activity in front and renders it to target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry of the manifest; the class to
        // build comes from its component.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = launch.getComponent().getClassName();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("== launcher " + name + " is not in the build yet (see the pom's exclude list)");
            return;
        }
        try (ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, launch).setup()) {
            // Advances the paused main looper by 10 seconds of virtual time, so delayed posts such
            // as a splash timer run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Activity front = controller.get();
            // Robolectric records startActivity calls instead of launching them; the first
            // recorded intent is the handover target, or null if none was started.
            Intent next = shadowOf(front).getNextStartedActivity();
            ActivityController<? extends Activity> handedTo = null;
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> nextCls =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Only one handover is followed; an activity the second one starts is not built.
                handedTo = Robolectric.buildActivity(nextCls, next).setup();
                shadowOf(Looper.getMainLooper()).idle();
                front = handedTo.get();
            }
            View root = front.getWindow().getDecorView();
            System.out.println("== in front: " + front.getClass().getName() + " (title: " + front.getTitle() + ")");
            dump(root, "");
            // Exact measure specs make the tree lay out as on a 1080x1920 screen, because no real
            // window gives it a size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: target/app.png");
            // The handover controller is not in the try-with-resources, so it is closed here; the
            // launcher controller closes when the try ends.
            if (handedTo != null) handedTo.close();
        }
    }

    private static void dump(View v, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        // Resource ids carry a nonzero package byte in their top 8 bits. Ids from
        // View.generateViewId are small and fail this test, so only ids that look like resources
        // are looked up.
        if (v.getId() > 0 && (v.getId() >>> 24) != 0) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id that is no resource
            }
        }
        // Only non-empty text is printed, in quotes after the class name.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) line.append(" (hidden)");
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level down the tree adds two spaces of indent.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
