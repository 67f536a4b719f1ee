package com.talnolix.balkisee;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device's part for the screens under Robolectric: it binds AudioService, delivers the
 * service starts the app makes, and gives every media source a length of one second.
 */
final class Host {
    private static final Map<String, Service> running = new HashMap<String, Service>();

    private Host() {
    }

    /** Starts the screen through its life cycle as a launcher would, and runs what it starts. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        running.clear();
        AudioService audioService = start(AudioService.class, new Intent("com.talnolix.balkisee.audio.action.START"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    static AudioService audioService() {
        return (AudioService) running.get(AudioService.class.getName());
    }

    private static <S extends Service> S start(Class<S> serviceClass, Intent intent) {
        S service = Robolectric.buildService(serviceClass, intent).create().get();
        running.put(serviceClass.getName(), service);
        return service;
    }

    /** Delivers every service start the app has made, on the main thread, until none is left. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class serviceClass = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
                } else {
                    Service service = running.get(serviceClass.getName());
                    if (service == null) {
                        service = start(serviceClass, intent);
                    }
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The activity's managed dialogs as on a device: onPrepareDialog runs before every show, and
     * the dialogs are saved and restored with the activity. Robolectric's own showDialog keeps
     * them apart from the activity. Use with @Config(shadows = Host.ManagedDialogs.class).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id) {
            reflector(Real.class, activity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        public interface Real {
            @Direct
            void showDialog(int id);

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
