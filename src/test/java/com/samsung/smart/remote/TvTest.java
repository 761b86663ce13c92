/*
 * Runs RemoteActivity against a StandInTv server and checks each job by the lines the TV prints:
 * pairing and token reuse, closing on recreate, keys, typed text, reconnecting after the TV stops,
 * and the apps list AppActivity shows. Setup waits for pairing and a stored token before any test
 * acts.
 */
package com.samsung.smart.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import tv.StandInTv;

/** The jobs that talk to the TV, against the stand-in TV on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("Sam", Context.MODE_PRIVATE);
    private StandInTv tv;
    private ActivityController<RemoteActivity> controller;
    private RemoteActivity remote;

    @Before
    public void connect() throws Exception {
        pref.edit().putString("Ip", "127.0.0.1").commit();
        tv = StandInTv.open();
        controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        remote = controller.get();
        // A fresh TV knows no tokens, so the first connect is always issued a new one.
        awaitTv("paired: new token issued");
        await(() -> pref.getString("Token", null)); // the remote has its connection open
    }

    @After
    public void stopTv() throws InterruptedException {
        tv.stop(5000);
    }

    /** Waits for the TV to print the line, passing over the ones before it. */
    private void awaitTv(String expected) throws InterruptedException {
        String line;
        do {
            // Each poll waits up to 10 seconds; on timeout it gives null, which ends the loop and
            // fails the assert with the expected line shown.
            line = tv.printed.poll(10, TimeUnit.SECONDS);
        } while (line != null && !line.equals(expected));
        assertEquals(expected, line);
    }

    private static <T> T await(Callable<T> value) throws Exception {
        // Tries up to 100 times, 100 ms apart, about 10 seconds; only null means keep waiting, so
        // a yes/no check must return null, not false.
        for (int i = 0; i < 100; i++) {
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void pairingStoresTheTokenAndTheNextConnectCarriesIt() throws Exception {
        // The token from the connect in setup; the TV accepting it shows the second remote sent
        // it, and the stored value must stay the same.
        String token = pref.getString("Token", null);
        Robolectric.buildActivity(RemoteActivity.class).setup();
        awaitTv("paired: token accepted");
        assertEquals(token, pref.getString("Token", null));
    }

    @Test
    public void recreatingTheRemoteClosesItsConnection() throws Exception {
        controller.recreate();
        // 1000 is the WebSocket normal-closure code, so the old instance closed its connection
        // itself rather than the link just dropping.
        awaitTv("closed 1000");
    }

    @Test
    public void keysReachTheTv() throws Exception {
        remote.findViewById(R.id.btn_power).performClick();
        awaitTv("SendRemoteKey KEY_POWER");
        remote.findViewById(R.id.btn_tools).performClick();
        // btn_tools sends KEY_W_LINK, so a button's id does not name its key.
        awaitTv("SendRemoteKey KEY_W_LINK");
    }

    @Test
    public void typedTextReachesTheTvQuoted() throws Exception {
        shadowOf(remote).clickMenuItem(R.id.keyboard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("say \"hi\"\\");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The TV prints the decoded Cmd, so matching the typed text with its quotes and trailing
        // backslash shows they survived JSON encoding.
        awaitTv("SendInputString say \"hi\"\\");
    }

    @Test
    public void keyWithTheTvStoppedAsksForPermissionAndConnectsAgain() throws Exception {
        tv.stop(5000);
        // Waits for the remote's "Websocket" log to report the close, so the key press below finds
        // the connection already closed.
        await(() -> ShadowLog.getLogsForTag("Websocket").stream().anyMatch(log -> log.msg.startsWith("Closed")) ? true : null);
        tv = StandInTv.open();
        remote.findViewById(R.id.btn_power).performClick();
        assertEquals("Please Select Allow in Permission PopUp on TV", ShadowToast.getTextOfLatestToast());
        // The new TV has issued no tokens yet, so the reconnect pairs with a new one.
        awaitTv("paired: new token issued");
    }

    @Test
    public void appsItemListsTheTvsApps() throws Exception {
        shadowOf(remote).clickMenuItem(R.id.apps);
        // The intent is started only after the TV answers, so it is polled for rather than read
        // once.
        Intent started = await(() -> shadowOf(remote).getNextStartedActivity());
        AppActivity apps = Robolectric.buildActivity(AppActivity.class, started).setup().get();
        ListView list = (ListView) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("Video Player", "Music", "Web Browser", "Photo Gallery"), names);
    }
}
