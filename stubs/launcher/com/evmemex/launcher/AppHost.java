// The host's part of running the app under Robolectric (Robolectric has no launcher of its own): starts the
// stand-in server, starts the manifest's launcher activity, runs the main looper, follows each activity the
// app starts, and reads or draws what is on screen. Used by AppLauncher and by the tests.
package com.evmemex.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.fcm.MyFcmListenerService;
import com.evmemex.server.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    public static StubServer server;
    /** The screen in front of the host that ran last: only its windows are read and drawn. */
    static Activity front;
    /** Every screen started, to tell a screen's own window from the windows it opens. */
    private static final Set<Activity> known = Collections.newSetFromMap(new WeakHashMap<>());
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** For each screen, the one in front when it was started (it gets the result back); the screens paused or stopped. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Set<Activity> stopped = new HashSet<>();
    private final Set<Activity> paused = new HashSet<>();
    /** The request code each started intent was started with (-1 when no result was asked), and the screens that owe a result. */
    private final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
    private final Set<Activity> owesResult = new HashSet<>();

    /**
     * Starts the stand-in server once per class loader and points the app at it (the "evmemex.server" setting,
     * set each time: a test class in its own Robolectric sandbox has its own server).
     */
    public static StubServer startServer() throws Exception {
        if (server == null) server = StubServer.start();
        System.setProperty("evmemex.server", server.url());
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the MAIN/LAUNCHER activity of the manifest, as a launcher would. */
    public Activity launch() throws Exception {
        // A launch starts a new process, where no member is logged in yet (Robolectric keeps the app's statics between tests).
        AppGlobal.LoginUserPkey = "";
        // nor the push listeners of an earlier process's screens
        Field listeners = MyFcmListenerService.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Activity caller = current();
        screens.add(controller);
        callers.put(controller.get(), caller);
        known.add(controller.get());
        controller.setup();
        front = current();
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
                ShadowActivity.IntentForResult asked;
                while (!screens.isEmpty() && (asked = shadowOf(screens.get(0).get()).getNextStartedActivityForResult()) != null) {
                    requestCodes.put(asked.intent, asked.requestCode);
                }
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                    Activity before = current();
                    if (before != null) controller(before).pause();
                    Activity started = start(next);
                    if (requestCodes.getOrDefault(next, -1) >= 0) owesResult.add(started);
                    if (before != null && !before.isFinishing()) {
                        controller(before).stop();
                        stopped.add(before);
                    } else if (before != null) {
                        paused.add(before);
                    }
                }
            }
            settle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * As the system does when a screen finishes: it is destroyed, its result goes back to the screen
     * that started it, and the screen now in front comes back (restart, start, resume).
     */
    private void settle() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            Activity a = c.get();
            if (!a.isFinishing() || a.isDestroyed()) continue;
            if (!paused.contains(a) && !stopped.contains(a)) c.pause();
            if (!stopped.contains(a)) c.stop();
            paused.remove(a);
            stopped.remove(a);
            c.destroy();
            Activity caller = callers.get(a);
            if (caller != null && !caller.isDestroyed() && owesResult.remove(a)) {
                shadowOf(caller).receiveResult(c.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
        }
        Activity top = current();
        if (top != null && stopped.remove(top)) controller(top).restart().start().resume();
        else if (top != null && paused.remove(top)) controller(top).resume();
        front = top;
    }

    /**
     * Does what a browser would for a web view's last loaded page (a WebView loads nothing under
     * Robolectric): GETs it and, when the answer is a redirect, offers the new address to the
     * view's client and loads it unless the client takes it. Returns the new address, or null.
     */
    public static String followRedirect(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setInstanceFollowRedirects(false);
        String location = http.getResponseCode() / 100 == 3 ? http.getHeaderField("Location") : null;
        http.disconnect();
        if (location != null && !shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location)) {
            view.loadUrl(location);
        }
        return location;
    }

    public boolean runUntilShown(Class<? extends Activity> cls, long millis) throws Exception {
        return runUntil(() -> current() != null && cls.isInstance(current()), millis);
    }

    /** The windows of the screen in front (the activity, its dialogs and popups) and windows of no screen, bottom to top. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = new ArrayList<>((List<View>) views.get(instance));
        all.removeIf(v -> !v.isAttachedToWindow() || v.getVisibility() != View.VISIBLE
                || (front != null && !frontShows(v)));
        return all;
    }

    private static boolean frontShows(View root) {
        for (Activity a : known) {
            if (a.getWindow() != null && a.getWindow().peekDecorView() == root) return a == front;
        }
        Activity owner = activityOf(root.getContext());
        return owner == null || owner == front;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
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
