/*
 * The start: with the site stand-in running, `mvn -q test -Dtest=Launch [-Dfile=PATH]
 * [-Daction=view|send]` builds the intent a launcher or share sheet sends, starts MainActivity,
 * lets the main looper run until the page settles and prints the page's URL and any overlay text.
 */
package com.talsarel.mapinga;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        String file = System.getProperty("file");
        Robolectric.buildActivity(MainActivity.class, file == null ? launcher()
                : intent(System.getProperty("action", "view"), Uri.fromFile(new File(file)))).setup();
        Object page = js("return location.href");
        if (file != null) {
            settle(() -> !page.equals(js("return location.href")) || overlay().contains("Tap to close"), 35);
        }
        System.out.println("Page: " + js("return location.href"));
        System.out.println("Overlay: " + overlay());
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The intent a file manager (view) or a share sheet (send) gives for the file at uri. */
    static Intent intent(String action, Uri uri) {
        return action.equals("send") ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)
                : new Intent(Intent.ACTION_VIEW, uri);
    }

    static Object js(String script) {
        try {
            return ChromeWebView.driver().executeScript(script);
        } catch (RuntimeException navigating) {
            return null;
        }
    }

    /** The overlay's text, or "" when the page has none. */
    static String overlay() {
        Object text = js("var e = document.getElementById('mapinga-import-overlay'); return e ? e.textContent : ''");
        return text == null ? "" : (String) text;
    }

    /** Runs the main looper, 300 ms of its time a step, until done holds or seconds of real time pass. */
    static boolean settle(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
