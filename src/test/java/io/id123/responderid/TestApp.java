package io.id123.responderid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.SplashScreen;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.auth.BusProvider;
import app.auth2.SyncSuccessEvent;
import app.db.DashboardDatabase;
import com.squareup.otto.Subscribe;
import stub.StubServer;

/** Shared set-up for tests that run the app against the stand-in server. */
public final class TestApp {

    /** The activities started through launch/next, oldest first, as the phone's back stack holds them. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Those of them that are stopped (behind another). */
    private static final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

    private TestApp() {
    }

    private static int port;

    /**
     * Starts the stand-in server and points the app's setting at it: on a free port the first time, then on that same
     * port, since the app builds some addresses once per process (AppUrls). Closes the screens an earlier test left
     * open through TestApp first (the app's bus is static, and their subscribers would answer this test's events).
     * Its stop() closes this test's screens too, so that none of them draws or answers during the next test's set-up.
     */
    public static StubServer startServer() {
        closeAll();
        StubServer server = new StubServer() {
            @Override
            public synchronized void stop() {
                quiet();
                closeAll();
                super.stop();
            }
        };
        try {
            System.setProperty("responderid.server", server.start(port));
            port = Integer.parseInt(server.origin().replaceAll(".*:", ""));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after about a minute (a loaded machine is slow). */
    public static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the main looper until none of the app's requests, AsyncTasks and save threads has run for a while, so
     * that none of them answers during the next test.
     */
    public static void quiet() {
        int[] calm = {0};
        await("the app's requests and tasks to end", () -> {
            idleFor(100);
            boolean busy = ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")
                            || t instanceof com.dorbedex.dorbedex.DashboardSaveThread);
            calm[0] = busy ? 0 : calm[0] + 1;
            return calm[0] == 5;
        });
    }

    /** Runs the main looper, its delayed messages included, for the given time. */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Starts the app from the launcher (SplashScreen) with nothing else open, on a phone with an ANDROID_ID. */
    public static SplashScreen launch() {
        return launch(null);
    }

    /** launch() with extras on the launcher's intent (such as a tapped notification's payload). */
    public static SplashScreen launch(android.os.Bundle extras) {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        closeAll();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        if (extras != null) intent.putExtras(extras);
        return start(SplashScreen.class, intent);
    }

    /** Destroys every screen started through TestApp, newest first. */
    public static void closeAll() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            try {
                (stopped.contains(c) ? c : c.pause().stop()).destroy();
            } catch (RuntimeException e) {
                System.out.println("[TestApp] closing " + c.get() + ": " + e);
            }
        }
        screens.clear();
        stopped.clear();
    }

    /** What ActivityManager.getRunningTasks shows as the task's top screen, as the phone's would. */
    private static void onTop(android.content.ComponentName component) {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        task.baseActivity = component;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.List.of(task));
    }

    /** The user leaves the app from activity (home button) and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        ActivityController<? extends Activity> c = controller(activity);
        c.pause().stop();
        idleFor(100);
        c.restart().resume();
        idleFor(100);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        onTop(intent.getComponent());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The screen that stands in activity's place once the app has recreated it (as a theme change does). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreated(T activity) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = screens.get(i);
            if (c.get().getClass() != activity.getClass()) continue;
            await("the recreated " + activity.getClass().getSimpleName(), () -> c.get() != activity);
            return (T) c.get();
        }
        throw new IllegalStateException(activity + " was not started through TestApp");
    }

    private static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : screens) if (c.get() == activity) return c;
        throw new IllegalStateException(activity + " was not started through TestApp");
    }

    /**
     * Waits until from has started a screen of type (delayed starts included) and starts it as the phone would:
     * from is stopped (or destroyed when it finished; the whole task when the intent clears it).
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        await(type.getSimpleName() + " started from " + from.getClass().getSimpleName(), () -> {
            idleFor(100);
            started[0] = shadowOf(from).peekNextStartedActivity();
            if (started[0] != null && started[0].getComponent() == null) {
                android.os.Bundle extras = started[0].getExtras();
                if (extras != null) extras.keySet();
                throw new AssertionError(from.getClass().getSimpleName() + " started " + started[0] + " " + extras);
            }
            return started[0] != null && type.getName().equals(started[0].getComponent().getClassName());
        });
        shadowOf(from).getNextStartedActivity();
        boolean clearTask = (started[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            if (clearTask || c.get().isFinishing()) {
                (stopped.remove(c) ? c : c.pause().stop()).destroy();
                screens.remove(c);
            } else if (c.get() == from) {
                c.pause().stop();
                stopped.add(c);
            }
        }
        return start(type, started[0]);
    }

    /**
     * Opens link as the browser does (a VIEW intent to the activity the manifest names for it) while the app's
     * screens stay as they are; returns the intent of the screen the link leads to.
     */
    public static Intent openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<? extends Activity> dispatcher;
        try {
            dispatcher = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), view).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Intent[] started = new Intent[1];
        await("the screen " + link + " leads to", () -> {
            idleFor(50);
            return (started[0] = shadowOf(dispatcher.get()).getNextStartedActivity()) != null;
        });
        dispatcher.pause().stop().destroy();
        return started[0];
    }

    /** Delivers intent to the screen on top (a singleTop activity), as the system does. */
    public static void newIntent(Activity top, Intent intent) {
        controller(top).pause().newIntent(intent).resume();
        idleFor(100);
    }

    /**
     * Hands the result of child, which has finished, to the screen below it, which comes back to the front. First it
     * lets the verify screen's save thread end, as the phone's screen transition does.
     */
    public static void finished(Activity child) {
        await("the save thread", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof com.dorbedex.dorbedex.DashboardSaveThread));
        ActivityController<? extends Activity> c = controller(child);
        ActivityController<? extends Activity> parent = screens.get(screens.indexOf(c) - 1);
        c.pause().stop().destroy();
        screens.remove(c);
        onTop(parent.get().getComponentName());
        parent.restart();
        stopped.remove(parent);
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        parent.resume();
        idleFor(100);
    }

    /** From the launcher to the Welcome screen, once it has stored the regions. */
    public static WelcomeAddIdCard welcome() {
        WelcomeAddIdCard welcome = next(launch(), WelcomeAddIdCard.class);
        DashboardDatabase database = new DashboardDatabase(welcome);
        await("the regions", () -> database.getRegions().size() > 0);
        return welcome;
    }

    /** From the launcher to the Welcome screen's "Log in" (RegionLoginFragment). */
    public static WelcomeAddIdCard openLogin() {
        WelcomeAddIdCard welcome = welcome();
        welcome.findViewById(R.id.button_login).performClick();
        idleFor(100);
        return welcome;
    }

    /** Logs in with email on the Welcome screen's RegionLoginFragment; returns the code screen it opens. */
    public static EmailVerifyCodeActivity logInWith(WelcomeAddIdCard welcome, String email) {
        ((TextView) welcome.findViewById(R.id.verificationInput)).setText(email);
        welcome.findViewById(R.id.login_button).performClick();
        return next(welcome, EmailVerifyCodeActivity.class);
    }

    /**
     * Signs the existing account of email (server.addAccount) in as a user does from the start: the launcher's
     * SplashScreen, Welcome's "Log in", the e-mail on RegionLoginFragment, the code from the outbox on
     * EmailVerifyCodeActivity. Returns the dashboard once its sync has come back.
     */
    public static DashboardNativeActivity signIn(StubServer server, String email) {
        EmailVerifyCodeActivity verify = logInWith(openLogin(), email);
        ((TextView) verify.findViewById(R.id.verificationInput)).setText(server.latestCode(email));
        return dashboard(verify);
    }

    /** Waits until from opens the dashboard, starts it and waits for its sync. */
    public static DashboardNativeActivity dashboard(Activity from) {
        Synced synced = new Synced();
        BusProvider.getBus().register(synced);
        try {
            DashboardNativeActivity dashboard = next(from, DashboardNativeActivity.class);
            await("the dashboard's sync", () -> synced.done);
            settle();
            return dashboard;
        } finally {
            BusProvider.getBus().unregister(synced);
        }
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE ...) of the latest alert dialog, once it shows. */
    public static void clickDialog(int which) {
        await("a dialog", () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing();
        });
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which)
                .performClick();
        idleFor(100);
    }

    /** Clicks the row showing text in the list of the latest dialog (such as ActionSheet's). */
    public static void clickDialogRow(String text) {
        await("a dialog with " + text, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && row(d.getWindow().getDecorView(), text) != null;
        });
        android.view.View row = row(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idleFor(100);
    }

    private static android.view.View row(android.view.View view, String text) {
        if (view.getParent() instanceof android.widget.ListView) {
            StringBuilder shown = new StringBuilder();
            collect(view, shown);
            if (shown.toString().contains(text)) return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = row(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the screen that from started last outside the app (a picker, the camera...) with RESULT_OK and data. */
    public static void reply(Activity from, Intent data) {
        await("a request from " + from.getClass().getSimpleName(), () -> {
            idleFor(100);
            return shadowOf(from).peekNextStartedActivityForResult() != null;
        });
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, data);
        idleFor(100);
    }

    /**
     * Clicks what shows text under root, as a finger would: the view itself or the nearest one around it that
     * takes clicks (a row of a list gets an item click); waits for it to be laid out.
     */
    public static void clickText(android.view.View root, String text) {
        android.view.View[] found = new android.view.View[1];
        await("\"" + text + "\" on screen", () -> {
            idleFor(50);
            return (found[0] = shown(root, text)) != null;
        });
        android.view.View view = found[0];
        while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView)
                && view.getParent() instanceof android.view.View) {
            view = (android.view.View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idleFor(100);
    }

    private static android.view.View shown(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = shown(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All the text the activity's window and its latest dialog show. */
    public static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(android.view.View view, StringBuilder text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    /** Lets what the app started on other threads (such as the dashboard's AsyncTask) come back and run. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            idleFor(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Sees the dashboard's sync reply on the app's bus. */
    public static final class Synced {
        volatile boolean done;

        @Subscribe
        public void onSync(SyncSuccessEvent event) {
            done = true;
        }
    }

    /** Gives the device a back camera (Robolectric's) and the app the permission to use it, as a user who allowed it. */
    public static void allowCamera() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    /**
     * The camera of a scanning screen (its CameraSourcePreview R.id.preview), running: the preview's surface appears
     * and the screen starts the camera on it.
     */
    public static android.hardware.Camera cameraOf(Activity activity) {
        android.view.ViewGroup preview = activity.findViewById(R.id.preview);
        android.view.SurfaceView surface = (android.view.SurfaceView) preview.getChildAt(0);
        for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        idleFor(1000);
        camerasource.CameraSource[] source = new camerasource.CameraSource[1];
        await("the camera", () -> (source[0] = org.robolectric.util.ReflectionHelpers.getField(preview, "cameraSource")) != null
                && source[0].getPreviewSize() != null);
        return org.robolectric.util.ReflectionHelpers.getField(source[0], "camera");
    }

    /**
     * Holds a QR code of text in front of the camera of a scanning screen: one NV21 preview frame shows it. zxing's
     * reader finds no code in about one in forty of the frames that its writer draws here, whatever the code's
     * position or size, so where the app's FrameListener misses the writer's mask pattern the code is drawn with the
     * first that it reads.
     */
    public static void showQrCode(Activity activity, String text) throws Exception {
        android.hardware.Camera camera = cameraOf(activity);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        java.util.Map<com.google.zxing.EncodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.EncodeHintType.class);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int mask = 0; ; mask++) {
            com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400, hints);
            java.util.Arrays.fill(nv21, (byte) 128);
            int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean dark = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight()
                            && code.get(x - left, y - top);
                    nv21[y * width + x] = (byte) (dark ? 0 : 255);
                }
            }
            boolean[] read = {false};
            new processing.FrameListener(detection -> read[0] = true).onFrame(nv21, width, height);
            if (read[0]) break;
            hints.put(com.google.zxing.EncodeHintType.QR_MASK_PATTERN, mask);
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
