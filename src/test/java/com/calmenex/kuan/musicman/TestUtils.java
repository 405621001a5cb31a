/*
 * Helpers for Robolectric tests. waitFor keeps running the main looper until a condition holds or
 * a deadline passes, and clickMenu builds an activity's options menu into a fake menu and clicks
 * an entry by title.
 */
package com.calmenex.kuan.musicman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

class TestUtils {

    /** Runs the main looper until done holds, for at most 15 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check lets callbacks that background work posted to the main
            // thread run first, so done sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // The deadline is checked only after done fails, so a condition that becomes true late
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short sleep gives background threads time to post more work before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /** Clicks the entry with this title in the menu the activity builds itself. */
    static void clickMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is filled by the activity's own onCreateOptionsMenu, so titles match what the
        // app declares.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                ((RoboMenuItem) item).click();
                return;
            }
        }
        // Reached only when no item's title matches exactly.
        fail("no menu entry " + title);
    }
}
