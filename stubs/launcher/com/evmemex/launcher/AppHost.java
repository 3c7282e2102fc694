// The host's part of running the app under Robolectric (Robolectric has no launcher of its own): starts the
// stand-in server, starts the manifest's launcher activity, runs the main looper, follows each activity the
// app starts, and reads or draws what is on screen. Used by AppLauncher and by the tests.
package com.evmemex.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmemex.server.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    public static StubServer server;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts the stand-in server once per JVM and points the app at it (the "evmemex.server" setting). */
    public static StubServer startServer() throws Exception {
        if (server == null) {
            server = StubServer.start();
            System.setProperty("evmemex.server", server.url());
        }
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the MAIN/LAUNCHER activity of the manifest, as a launcher would. */
    public Activity launch() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        screens.add(controller);
        controller.setup();
        return controller.get();
    }

    public ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : screens) if (c.get() == activity) return c;
        return null;
    }

    /** The activity in front: the last one started that has not finished. */
    public Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /**
     * Runs the main looper (and its clock) while background work such as HTTP calls goes on, starting each
     * activity the app asks for, until the condition holds or the time runs out. Returns the condition.
     */
    public boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                    Activity before = current();
                    if (before != null) controller(before).pause();
                    start(next);
                    if (before != null && !before.isFinishing()) controller(before).stop();
                }
            }
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    public boolean runUntilShown(Class<? extends Activity> cls, long millis) throws Exception {
        return runUntil(() -> current() != null && cls.isInstance(current()), millis);
    }

    /** Every window's root view (activities, dialogs, popups), bottom to top. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = new ArrayList<>((List<View>) views.get(instance));
        all.removeIf(v -> !v.isAttachedToWindow() || v.getVisibility() != View.VISIBLE);
        return all;
    }

    /** The texts shown in every window, top window last. */
    public static List<String> visibleTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) collectTexts(root, texts);
        return texts;
    }

    public static boolean showsText(String text) throws Exception {
        for (String t : visibleTexts()) if (t.contains(text)) return true;
        return false;
    }

    /** Clicks the first shown view whose text is the given one. */
    public static boolean click(String text) throws Exception {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text);
            if (v != null) return v.performClick();
        }
        return false;
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void collectTexts(View v, List<String> into) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) into.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** Draws every window, bottom to top, into one PNG. */
    public static void writePng(File file) throws Exception {
        List<View> roots = windows();
        if (roots.isEmpty()) return;
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
