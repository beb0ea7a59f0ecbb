// The app's start in its host here, Robolectric (the README's start command):
//   mvn -q test -Dtest=StartApp [-Dstart.signin=anna.lindqvist]
// Starts the Instagram stand-in, launches the manifest's launcher activity and plays the system's
// part as the app runs: builds every activity the app starts, delivers results back, answers the
// storage permission request with Allow. Then prints the texts on the screen reached and saves it
// as target/screen.png. With -Dstart.signin=USERNAME (a stand-in account) it also taps the way to
// the login screen (Get started, Next through the tutorial, Sign in with Instagram) and plays the
// WebView's part there: the stand-in's session cookie goes into CookieManager for the page's URL
// and the page-finished callback runs, as a real login would.
package igstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartApp.BackPress.class)
public class StartApp {

    /**
     * Back on an activity above its task's root, as Android does it: finishAfterTransition, which
     * calls the activity's own finish(). Robolectric's own back press skips that finish().
     */
    @Implements(Activity.class)
    public static class BackPress extends ShadowActivity {
        @RealObject private Activity activity;

        /**
         * Back here always ends in finishAfterTransition, so the activity is always finished.
         * Android first tries to collapse an expanded action view and to pop the framework
         * fragment back stack, and returns if either succeeds; that is skipped here. On Android 12
         * and later, Android also moves a task root to the back instead of finishing it, but this
         * override finishes the task root too, whatever setIsTaskRoot recorded in open.
         */
        @Implementation
        protected void onBackPressed() {
            activity.finishAfterTransition();
        }
    }

    /** The activities running, top last, and for each one started for a result, its request. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ActivityController<? extends Activity>, Intent> requests = new HashMap<>();
    private final List<Object> answered = new ArrayList<>();
    private final String signIn = System.getProperty("start.signin");
    private boolean signedIn;

    @BeforeClass
    public static void startStandIn() {
        InstagramStandIn.start();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        open(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name), null);
        // Runs until nothing has happened for three seconds (background loads post to the main looper).
        long quiet = System.currentTimeMillis() + 3000;
        while (!stack.isEmpty() && System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) quiet = System.currentTimeMillis() + 3000;
            else Thread.sleep(20);
        }
        if (stack.isEmpty()) {
            System.out.println("The app closed.");
            return;
        }
        Activity top = stack.getLast().get();
        System.out.println("Screen: " + top.getClass().getSimpleName());
        printTexts(top.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("Dialog over it: " + d.getClass().getSimpleName());
            printTexts(d.getWindow().getDecorView());
        }
        View root = top.getWindow().getDecorView();
        save(root, "target/screen.png");
        // A closed navigation drawer is part of the screen too: its texts and its own picture.
        DrawerLayout drawers = find(root, DrawerLayout.class);
        for (int i = 0; drawers != null && i < drawers.getChildCount(); i++) {
            View drawer = drawers.getChildAt(i);
            if (((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity == Gravity.NO_GRAVITY) continue;
            System.out.println("Drawer" + (drawers.isDrawerOpen(drawer) ? ":" : " (closed):"));
            for (int j = 0; drawer instanceof ViewGroup && j < ((ViewGroup) drawer).getChildCount(); j++) {
                printTexts(((ViewGroup) drawer).getChildAt(j));
            }
            save(drawer, "target/drawer.png");
        }
        while (!stack.isEmpty()) stack.removeLast().pause().stop().destroy();
    }

    /** Does the next thing the system (or, with start.signin, the user) would do; false when none. */
    private boolean step() throws Exception {
        Activity top = stack.getLast().get();
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started != null) {
            ResolveInfo target = top.getPackageManager().resolveActivity(started.intent, 0);
            // The permission dialog is answered below, from the request the activity made.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) return true;
            if (target == null || !target.activityInfo.packageName.equals(top.getPackageName())) {
                System.out.println("Nothing here handles " + started.intent);
                return true;
            }
            if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) c.get().finish();
            }
            open(new Intent(started.intent).setClassName(target.activityInfo.packageName, target.activityInfo.name),
                    started.requestCode >= 0 ? started.intent : null);
            return true;
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing() && c != stack.getLast()) close(c);
        }
        if (top.isFinishing()) {
            Intent request = requests.get(stack.getLast());
            close(stack.getLast());
            if (stack.isEmpty()) return true;
            ActivityController<? extends Activity> back = stack.getLast();
            back.restart();
            if (request != null) {
                shadowOf(back.get()).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
            back.resume();
            return true;
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked != null && !answered.contains(asked)) {
            answered.add(asked);
            System.out.println("Allow " + String.join(", ", asked.requestedPermissions));
            shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] allowed = new int[asked.requestedPermissions.length];
            Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, allowed);
            return true;
        }
        return signIn != null && !signedIn && signInStep(top);
    }

    private boolean signInStep(Activity top) {
        WebView web = find(top.getWindow().getDecorView(), WebView.class);
        String page = web == null ? null : shadowOf(web).getLastLoadedUrl();
        if (page != null) {
            for (String c : InstagramStandIn.cookie(signIn).split("; ")) CookieManager.getInstance().setCookie(page, c);
            signedIn = true;
            shadowOf(web).getWebViewClient().onPageFinished(web, page);
            return true;
        }
        return tap(top, "btnSignInsta") || tap(top, "btnStart") || tap(top, "btnNext");
    }

    private void open(Intent intent, Intent request) throws Exception {
        // The order differs from a real launch only in that the lower activity is stopped after
        // the new one's setup. Android likewise pauses the old activity first and stops it once
        // the new one is showing.
        if (!stack.isEmpty()) stack.getLast().pause();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        shadowOf(c.get()).setIsTaskRoot(stack.isEmpty());
        c.setup();
        if (!stack.isEmpty()) stack.getLast().stop();
        stack.addLast(c);
        requests.put(c, request);
        System.out.println("Started " + type.getSimpleName());
    }

    private void close(ActivityController<? extends Activity> c) {
        stack.remove(c);
        c.pause().stop().destroy();
        System.out.println("Finished " + c.get().getClass().getSimpleName());
    }

    private static boolean tap(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null || !v.isShown()) return false;
        System.out.println("Tap " + idName);
        v.performClick();
        return true;
    }

    private static void save(View view, String file) throws Exception {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
