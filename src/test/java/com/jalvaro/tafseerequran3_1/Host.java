package com.jalvaro.tafseerequran3_1;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import java.lang.reflect.Field;
import java.security.Permission;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * Does the Android system's part around the app under Robolectric, for the start and the tests:
 * it gives Robolectric's MediaPlayer, which decodes nothing, the tracks' duration; it opens
 * activities as the package manager resolves them; it creates the real QService when the app binds
 * it and hands the service's own binder to the bind; it destroys the service when the app stops it,
 * standing for the process that QService.onDestroy ends with System.exit.
 */
public class Host extends ExternalResource {
    /** Each placeholder track in res/raw lasts 90 s. */
    static final int TRACK_MS = 90_000;

    Application app;
    ServiceController<QService> service;

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        // QService's static flags would otherwise keep the values an earlier test in this JVM
        // left.
        newProcess();
        // Every data source reports TRACK_MS with no preparation delay, whichever track the
        // service picks.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(TRACK_MS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, QService.class), new ServiceBinder());
    }

    @Override
    protected void after() {
        // A service still running when a test ends is destroyed here, so it cannot carry over into
        // the next test.
        if (service != null) {
            destroyService();
        }
    }

    /** Opens the app from its launcher entry. */
    ActivityController<mActivity> launch() throws ClassNotFoundException {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity that the package manager resolves for the intent. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(Intent intent) throws ClassNotFoundException {
        // resolveActivity returns null when nothing answers the intent, and this line then fails
        // with a NullPointerException.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        ActivityController<T> activity =
                Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
        // Lets the bind and the messages posted during setup run before the caller looks at the
        // screen.
        settle();
        return activity;
    }

    /** Runs what the main looper holds, then destroys the service if the app stopped it. */
    void settle() {
        shadowOf(getMainLooper()).idle();
        // Reading the stop record consumes it, so one stopService is acted on only once.
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        // isStoppedBySelf covers stopSelf, the service's other way of stopping.
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            destroyService();
        }
    }

    /** The running service, created on the first bind as the system does. */
    QService service() {
        if (service == null) {
            // Only create runs here; the bind itself reaches the service through ServiceBinder.
            service = Robolectric.buildService(QService.class).create();
        }
        return service.get();
    }

    /** Destroys the service; the System.exit that ends its process is refused for the test JVM. */
    private void destroyService() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ProcessEnd());
        try {
            service.destroy();
        } finally {
            // The previous manager is put back even when destroy throws, so the exit refusal never
            // outlasts this call.
            System.setSecurityManager(previous);
        }
        // The next service() call builds a fresh service, and its flags start as a new process has
        // them.
        service = null;
        newProcess();
    }

    /** Reads a field that the app keeps private. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** QService's static flags as a new process has them. */
    private static void newProcess() {
        try {
            // These names must match QService's fields exactly; a rename makes getDeclaredField
            // throw, and every test then fails in before().
            for (String flag : new String[] {"isRunning", "isInitialyzed", "isPlaying", "isPaused"}) {
                Field field = QService.class.getDeclaredField(flag);
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the client the binder of the running service, creating it first if needed. */
    private class ServiceBinder extends Binder {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Each query asks service(), so a bind after a destroy reaches the new instance
            // instead of the destroyed one.
            return service().onBind(new Intent(app, QService.class)).queryLocalInterface(descriptor);
        }
    }

    /** Turns System.exit into an exception and allows everything else. */
    private static class ProcessEnd extends SecurityManager {
        @Override
        public void checkExit(int status) {
            throw new SecurityException("the service's process ends with status " + status);
        }

        @Override
        public void checkPermission(Permission permission) {
        }
    }
}
