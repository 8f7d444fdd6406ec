/*
 * Static helpers that stand in for the Android system in these tests, all working on the one
 * application from RuntimeEnvironment and its shadow. The shadow records started services and
 * broadcasts without running them. These helpers read those records, run a started IntentService
 * by hand and drain the main looper.
 */
package com.mirolix.jadida2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android for the tests: hands started services their intents and delivers
 * broadcasts on the main looper.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs everything queued on the main looper so far, such as broadcast deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted(Class<?> service) {
        // Takes the next recorded start off the queue, so each call sees a later one; the test
        // fails if none is left or if it names another class.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service, which must be of the given class, as Android would. */
    static Intent runNext(Class<? extends IntentService> service) {
        Intent intent = nextStarted(service);
        // A new instance handles the intent on the calling thread, so all of its work is done when
        // this returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
        return intent;
    }

    /**
     * Every broadcast since the test began, in send order, duplicates kept.
     */
    static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    static Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(app()).getBroadcastIntents();
        // Searching from the end gives the newest of repeated actions; the null after fail is
        // never reached, since fail throws.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        fail("not broadcast: " + action);
        return null;
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 10 ms sleeps, about 5 s plus idle time, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
