/*
 * A Host must be constructed before launch so the binds are answered when the activity connects;
 * tests then call run() after each action. Several Hosts in one test share the application and its
 * files directory, which is how reloads from disk are checked.
 */
package com.selvavel.doaa_zawaj;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the Android host's part under Robolectric: answers the binds of AudioService and
 * AudioCacheService with the real services, runs every started service intent through the service
 * it names, and runs the main looper, the way a device would.
 */
final class Host {
    /**
     * One player and one cache service per Host, created up front; binds and started intents all
     * reach these same instances.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    ActivityController<Audio39904> controller;
    Audio39904 activity;

    Host() {
        // Every track plays for 5 seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        answerBind("com.selvavel.doaa_zawaj.audio.action.START", AudioService.class, player);
        answerBind("com.selvavel.doaa_zawaj.AudioCache.action.START", AudioCacheService.class, cache);
    }

    /**
     * A bindService call whose intent matches this action and component receives the service's
     * binder, obtained once here.
     */
    private void answerBind(String action, Class<? extends Service> type, Service service) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    Audio39904 launch() {
        // setup takes the activity through create, start and resume; run then delivers whatever
        // that queued.
        controller = Robolectric.buildActivity(Audio39904.class).setup();
        activity = controller.get();
        run();
        return activity;
    }

    /** Runs started services and the main looper until neither has anything left to do. */
    @SuppressWarnings("unchecked")
    void run() {
        // Capped at 200 rounds, so services that keep starting each other end the loop instead of
        // hanging; reaching the cap returns quietly.
        for (int round = 0; round < 200; round++) {
            // Idling first lets posted callbacks queue their service starts before the queues are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Starts made through the activity are read only once the application's queue is
                // empty; before launch there is no activity.
                intent = activity != null ? shadowOf(activity).getNextStartedService() : null;
                if (intent == null)
                    return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, round);
            else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, round);
            else {
                try {
                    Class<IntentService> type = (Class<IntentService>) Class.forName(name);
                    // Any other component is taken to be an IntentService, built fresh for each
                    // intent and run synchronously.
                    Robolectric.buildIntentService(type, intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Set for every test in robolectric.properties. Robolectric's ShadowActivity keeps showDialog's
     * dialogs apart and its removeDialog leaves them showing; this gives back the framework's
     * managed dialogs (removal dismisses, saved state restores).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's own showDialog, skipping this shadow and ShadowActivity's version.
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Names the Activity methods that reflector invokes directly, bypassing any shadow.
     */
    @ForType(Activity.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        boolean showDialog(int id, Bundle args);

        @org.robolectric.util.reflector.Direct
        void removeDialog(int id);
    }
}
