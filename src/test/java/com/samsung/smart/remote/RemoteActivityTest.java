/*
 * Checks RemoteActivity without a working TV: its title, layout and six-item menu, the menu items
 * that open pages or exit, the double-back exit, that startup does not block on a TV that never
 * replies, and that a key press with a malformed address shows the permission toast instead of
 * crashing.
 */
package com.samsung.smart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/** The remote screen with no TV listening at the stored address: its connect fails at once. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    private RemoteActivity activity;

    @Before
    public void openRemote() {
        // Stored before setup so the remote has an address to connect to as it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("Sam", Context.MODE_PRIVATE).edit().putString("Ip", "127.0.0.1").commit();
        activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
    }

    @Test
    public void opensWithLayoutAndMenu() {
        assertEquals("TV Remote", activity.getTitle());
        assertNotNull(activity.findViewById(R.id.btn_power));
        assertNotNull(activity.findViewById(R.id.btn_0));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(6, menu.size());
        assertEquals("TV Device", menu.findItem(R.id.tv_device).getTitle().toString());
    }

    @Test
    public void rateUsAndPrivacyPolicyOpenTheirPages() {
        shadowOf(activity).clickMenuItem(R.id.rate_us);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.smart.remote"), rate.getData());
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("https://privacy.example/home"), privacy.getData());
    }

    @Test
    public void exitFinishesTheApp() {
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Moving the looper clock on three seconds puts the next press outside the two-second
        // window, so it does not finish; the press right after it falls inside the window and
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startDoesNotWaitForTheTvToAnswer() throws Exception {
        try (ServerSocket silentTv = new ServerSocket(8002, 50, InetAddress.getLoopbackAddress())) {
            Thread holdsTheConnection = new Thread(() -> {
                try (Socket connection = silentTv.accept()) {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    // interrupted: the test is done
                }
            });
            holdsTheConnection.start();
            Robolectric.buildActivity(RemoteActivity.class).setup();
            // Still alive means setup returned inside the 10-second hold instead of waiting on the
            // silent listener.
            assertTrue(holdsTheConnection.isAlive());
            // Interrupt ends the sleep so the socket closes; if nothing connected, closing the
            // server socket at the end of the try makes the blocked accept throw instead.
            holdsTheConnection.interrupt();
        }
    }

    @Test
    public void keyWithAnUnusableAddressAsksForPermissionInsteadOfCrashing() throws Exception {
        // The null target in set works because webSocketClient is static, so it outlives one
        // activity within the test JVM and is cleared here before the remote is built.
        Field client = RemoteActivity.class.getDeclaredField("webSocketClient");
        client.setAccessible(true);
        client.set(null, null); // as on a fresh start
        // The space makes "my tv" unusable as a host name.
        RuntimeEnvironment.getApplication().getSharedPreferences("Sam", Context.MODE_PRIVATE).edit().putString("Ip", "my tv").commit();
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        remote.findViewById(R.id.btn_power).performClick();
        assertEquals("Please Select Allow in Permission PopUp on TV", ShadowToast.getTextOfLatestToast());
    }
}
