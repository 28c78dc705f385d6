package com.pridalia.angoide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.pridalia.angoide.ui.MainActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as its user does: starts it by its intents, waits while its threads and processes
 * work, and types.
 */
public class Screens {
    /**
     * Runs the main looper until the condition holds; a minute at the most.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Starts MainActivity by its launcher intent, on the file when there is one, and waits for the
     * first-start install to end.
     */
    public static MainActivity startMain(File file) throws InterruptedException {
        return launchMain(file).get();
    }

    public static ActivityController<MainActivity> launchMain(File file) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (file != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        }
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleUntil(() -> controller.get().getFragmentManager().findFragmentByTag("unpack") == null);
        return controller;
    }

    public static void type(View view, String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            view.dispatchKeyEvent(event);
        }
    }

    public static void press(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }
}
