package com.mivorio.dev341420.app706021;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, which starts no service by itself: runs the services the app
 * starts, binds AudioService, and lets Robolectric's MediaPlayer play any source for 1.5 s.
 */
final class Host {

    static AudioService audioService;
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Call before a screen starts. */
    static void prepare() {
        running.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 10));
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs every service intent started so far, and those they start, then settles the main looper. */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                // The test thread is its worker: its own stops, so an intent handed to its onStartCommand
                // meanwhile (a cancel that stops it) is not handled again.
                ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).quit();
                running.put(cls, service);
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                running.remove(cls);
                service.onDestroy();
            } else {
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** The instance of cls that runs (an IntentService while it handles an intent), created if none. */
    static <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return cls.cast(service);
    }

    /** Lets time pass on the main looper, running services started meanwhile. */
    static void idleFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }
}
