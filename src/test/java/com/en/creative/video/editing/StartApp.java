/*
 * Walks the app from one launch intent through the screens it opens, using the shown activities as
 * a stack and the requested taps as a queue. Each activity is built with its intent and set up,
 * and the main looper is advanced so its delayed work runs; whatever it starts next becomes the
 * next intent. A screen that starts nothing uses up one tap, and if the tap finishes it, the walk
 * goes back down the stack. The final screen, plus any dialog still showing, is then printed and
 * drawn to a PNG.
 */
package com.en.creative.video.editing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.download.LocalServerProcess;

/**
 * Starts the app on Robolectric as a phone would: mvn -q test -Dtest=StartApp
 *   -Dstart.activity=.page.setting.SettingActivity   another activity (default: the manifest's MAIN/LAUNCHER one)
 *   -Dstart.extras=k=v,k2=v2                         string extras for the intent
 *   -Dstart.png=target/start.png                     where the screenshot goes
 *   -Dstart.tap=gdpr_accept_button,...               views (by id name) to tap, one per screen shown
 * Each activity that the shown screen starts is followed (splash to home); a screen that finishes
 * hands back to the one under it. The last screen's view tree is printed and saved as
 * target/start/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's servers are the local stand-in, through its test-server setting.
        LocalServerProcess.start();
        // Empty means the manifest's launcher intent; otherwise a name starting with a dot is
        // prefixed with the package name, so ".page.setting.SettingActivity" becomes the package
        // name followed by that text.
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        } else {
            intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        // Each pair is split at its first '=', so "k=a=b" gives key k and value "a=b"; a pair with
        // no '=' or with '=' first has no key and is skipped, as is the single empty string that
        // an empty property splits into.
        for (String kv : System.getProperty("start.extras", "").split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        // The top of shown is always the current screen; taps are used oldest first, one for each
        // screen that starts nothing by itself.
        java.util.Deque<Activity> shown = new java.util.ArrayDeque<>();
        java.util.Deque<String> taps = new java.util.ArrayDeque<>();
        for (String tap : System.getProperty("start.tap", "").split(",")) {
            if (!tap.isEmpty()) taps.add(tap);
        }
        Activity activity = null;
        // At most 8 activities are built, so screens that keep starting one another still end the
        // walk.
        for (int hops = 0; intent != null && hops < 8; hops++) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("== " + intent.getComponent().getClassName() + " is not in the build yet");
                break;
            }
            // setup takes the activity through create, start and resume and makes it visible, as a
            // real launch would.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Twenty one-second steps of looper time let posts delayed by up to 20 s run, such as
            // a timed hand-off from a splash screen.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            }
            System.out.println("== " + cls.getName() + " " + intent.getExtras());
            shown.push(activity);
            // Reading the next started intent also removes it from the shadow, so the same intent
            // is not followed twice.
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent without a component cannot be built as an activity class here, so the walk
            // stops on the current screen.
            if (intent != null && intent.getComponent() == null) break;
            if (intent == null && !taps.isEmpty()) {
                String tap = taps.poll();
                // The tap names a view id by its resource entry name; a name that matches no view
                // here is logged and the tap is used up anyway.
                View view = activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName()));
                System.out.println("== tap " + tap + (view == null ? " (not on this screen)" : ""));
                if (view != null) view.performClick();
                for (int i = 0; i < 5; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                }
                intent = shadowOf(activity).getNextStartedActivity();
                // A tap that finished the screen without starting anything hands control back to
                // the screen beneath, which may itself have started something; the bottom screen
                // is never popped.
                while (intent == null && activity.isFinishing() && shown.size() > 1) {
                    shown.pop();
                    activity = shown.peek();
                    System.out.println("== back to " + activity.getClass().getName());
                    intent = shadowOf(activity).getNextStartedActivity();
                }
                if (intent != null && intent.getComponent() == null) break;
                if (intent == null) break;
            }
        }
        // Still null only when the first activity's class could not be loaded.
        if (activity == null) return;
        View decor = activity.getWindow().getDecorView();
        print(decor, 0);
        // A dialog has its own window, so it does not appear in the activity's decor tree and is
        // printed separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), 0);
        }
        // start.png overrides the default name, which uses the final activity's simple class name.
        File png = new File(System.getProperty("start.png", "target/start/" + activity.getClass().getSimpleName() + ".png"));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    /**
     * Prints one line per visible view, indented two spaces per level, with class, id name, any
     * text and laid-out size; a view that is not visible is skipped along with all its children.
     */
    private static void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                // Ids that have no resource entry, such as ones made at runtime, are printed in
                // hex instead.
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        line.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
        }
    }
}
