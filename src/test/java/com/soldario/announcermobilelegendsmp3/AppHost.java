package com.soldario.announcermobilelegendsmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part for the screens under Robolectric: the player and cache services the screens bind
 * to, and each started service run as Android would run it. Every track plays for 90 seconds.
 */
final class AppHost {

    /**
     * Prefix of the intent actions, which differs from the package; the intents built here must
     * carry the actions the services answer.
     */
    static final String P = "com.example.announcermobilelegendsmp3.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    final ServiceController<AudioCacheService> cache;
    /**
     * One controller for each service class name, so repeated starts reach the same instance, as
     * on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids rise across all services of this host, from 1.
     */
    private int startId;

    AppHost() {
        // Statics that outlast a test: the broadcast manager with earlier tests' receivers, and
        // the cache maps of the process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The shadow player and tag reader tell assets apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports a 90000 ms duration (the 90 seconds above) and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Bindings are looked up by intent, so each action the screens bind with needs its own
        // entry.
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
        bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class), player);
        bindable(new Intent(app, AudioCacheService.class), cache);
        // Registered so that intents which start these services reach the bound instances and no
        // new ones are built.
        services.put(AudioService.class.getName(), player);
        services.put(AudioCacheService.class.getName(), cache);
    }

    private void bindable(Intent intent, ServiceController<? extends Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.get().getClass()), service.get().onBind(intent));
    }

    /**
     * Runs the services the app started, and what they start, until none is left. As on a device,
     * every start reaches its service (one instance a service) before the workers go on.
     */
    void run() throws ClassNotFoundException {
        // Idling first lets the screen's pending work post its starts before the loop looks for
        // them.
        idle();
        while (shadowOf(app).peekNextStartedService() != null) {
            Intent intent;
            // Started intents must name their component; each whole batch is delivered before any
            // worker runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            idle();
        }
    }

    private ServiceController<? extends Service> service(String name) throws ClassNotFoundException {
        if (!services.containsKey(name))
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        return services.get(name);
    }

    /** Lets the worker threads and then the main thread finish what they have. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is idled last so that replies the workers posted are delivered in
            // this call.
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
