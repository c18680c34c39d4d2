/*
 * Base for interstitial helpers: show() stores a caller's callback and runs it at the point the
 * subclass's currentState() picks, which is before showing, after showing, on finish or on
 * failure. Each run of the callback is followed by InterstitialManager.onAdStateChanged(). Static
 * fields and a broadcast receiver are shared by all instances. While registered, the receiver
 * captures the current audio item from the next Paused broadcast once awaitingCurrentItem is set.
 */
package com.selvavel.doaa_zawaj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    /**
     * Cleared by the receiver after it stores an item, so only the first Paused broadcast after it
     * is set updates currentItem.
     */
    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    private static AudioServiceReceiver audioReceiver;
    static boolean isInitialized;
    boolean isEnabled = true;
    private Runnable pendingAction;

    /**
     * Registers at most once: later calls do nothing while a receiver is held, until
     * unregisterReceiver clears it.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_zawaj.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver creates and
            // registers a new receiver.
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a later call in the same flow does nothing and the
            // callback runs at most once.
            pendingAction = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected void onShown(Activity activity) {
    }

    protected abstract boolean isLoaded();

    /**
     * With RUN_ON_FAILURE the callback runs on either finish or failure. With RUN_ON_FINISH it
     * runs only here.
     */
    protected final void finishFlow() {
        if (currentState() == PendingActionTiming.RUN_ON_FINISH || currentState() == PendingActionTiming.RUN_ON_FAILURE) {
            runPendingAction();
        }
        InterstitialManager.onAdStateChanged();
    }

    protected final void onFailed() {
        if (currentState() == PendingActionTiming.RUN_ON_FAILURE) {
            runPendingAction();
        }
        InterstitialManager.onAdStateChanged();
    }

    protected abstract int currentState();

    protected abstract boolean tryShow(Activity activity);

    public final boolean show(Activity activity, Runnable onDismissed) {
        // Replaces any earlier callback that had not run yet, so that one is dropped.
        pendingAction = onDismissed;
        if (currentState() == PendingActionTiming.RUN_BEFORE_SHOW) {
            runPendingAction();
            InterstitialManager.onAdStateChanged();
        }
        boolean shown = tryShow(activity);
        // A failed show always runs the callback, whatever the timing, so the caller's
        // continuation still happens. With RUN_AFTER_SHOW and a successful show it runs here too.
        // With RUN_BEFORE_SHOW it has already run and this call is a no-op.
        if (!shown || currentState() == PendingActionTiming.RUN_AFTER_SHOW) {
            runPendingAction();
            InterstitialManager.onAdStateChanged();
        }
        return shown;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.selvavel.doaa_zawaj.broadcast.STATE_CHANGED".equals(intent.getAction())) return;
            final String stateString = intent.getStringExtra("com.selvavel.doaa_zawaj.extra.STATE");
            // Enum.valueOf throws if the extra is missing or names no State constant.
            final AudioService.State serviceState = AudioService.State.valueOf(stateString);
            switch (serviceState) {
                // Only Paused is handled; every other state is ignored.
                case Paused:
                    if (awaitingCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.selvavel.doaa_zawaj.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    return;
            }
        }
    }
}
