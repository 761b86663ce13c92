/*
 * Drives DiscoveryDialog under Robolectric: entering an address and pressing OK, cancelling,
 * skipping the prompt when an address is stored, and reopening it from the remote's TV Device menu
 * item to replace the address. Each test reads back from the same "Sam" preferences the activity
 * writes.
 */
package com.samsung.smart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The TV's address; no TV listens at the addresses used, so the remote's connect fails at once. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryDialogTest {
    /**
     * cancelClosesWithoutStoring relies on this store holding no "Ip" at the start of each test.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("Sam", Context.MODE_PRIVATE);

    private static EditText addressField(AlertDialog dialog) {
        // The dialog's content view is the EditText the activity passed to setView, hence the
        // cast.
        return (EditText) shadowOf(dialog).getView();
    }

    private static void assertRemoteStarted(DiscoveryDialog activity) {
        // The started intent is only recorded, not launched, so RemoteActivity does not start from
        // it; isFinishing shows openRemote also called finish.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartStoresTheTypedAddressAndOpensTheRemote() {
        DiscoveryDialog activity = Robolectric.buildActivity(DiscoveryDialog.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        addressField(dialog).setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs posted work, such as the dismiss callback, before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", pref.getString("Ip", null));
        assertRemoteStarted(activity);
    }

    @Test
    public void cancelClosesWithoutStoring() {
        DiscoveryDialog activity = Robolectric.buildActivity(DiscoveryDialog.class).setup().get();
        // Cancel was given no listener; the dismiss listener is what finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(pref.contains("Ip"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithAnAddressStoredGoesStraightToTheRemote() {
        pref.edit().putString("Ip", "127.0.0.1").commit();
        DiscoveryDialog activity = Robolectric.buildActivity(DiscoveryDialog.class).setup().get();
        // onCreate returned before building any dialog, so none was ever shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertRemoteStarted(activity);
    }

    @Test
    public void tvDeviceItemShowsTheStoredAddressAndReplacesIt() {
        pref.edit().putString("Ip", "127.0.0.1").commit();
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        // The menu item's intent must carry edit=yes, since building DiscoveryDialog from it shows
        // the prompt although an address is stored.
        shadowOf(remote).clickMenuItem(R.id.tv_device);
        Intent edit = shadowOf(remote).getNextStartedActivity();
        DiscoveryDialog activity = Robolectric.buildActivity(DiscoveryDialog.class, edit).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("127.0.0.1", addressField(dialog).getText().toString());
        addressField(dialog).setText("localhost");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("localhost", pref.getString("Ip", null));
        assertRemoteStarted(activity);
    }
}
