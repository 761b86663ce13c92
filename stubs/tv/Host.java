/*
 * Stand-in for the Android host, for trying the app by hand: not a device, just the host's part.
 * It starts the stand-in TV, launches the manifest's launcher activity in Robolectric as Android does,
 * plays the taps given in -Dtaps (comma-separated: a view or menu item by its id name, a dialog's button
 * by its text, "back", or else text for the dialog's field), launches each activity the app starts, and
 * after each step prints the screen, its dialog, toasts and the app's log. The plain test run skips it:
 *   mvn -q test -Dtest=Host -Dtaps="127.0.0.1,OK,btn_power,btn_up,apps"
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Activity> screens = new ArrayDeque<>();
    private Toast shownToast;
    private int shownLogs;

    @Test
    public void run() throws Exception {
        StandInTv tv = StandInTv.open();
        try {
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show("start");
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (screens.isEmpty() || tap.trim().isEmpty()) {
                    break;
                }
                tap(tap.trim());
                show(tap.trim());
            }
        } finally {
            tv.stop(5000);
        }
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup().get());
        Thread.sleep(500); // as a user looks before tapping: the remote connects on its own thread
    }

    private void tap(String tap) {
        Activity top = screens.peek();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getText().toString().equalsIgnoreCase(tap)) {
                    button.performClick();
                    return;
                }
            }
            if (tap.equals("back")) {
                dialog.onBackPressed();
            } else {
                ((EditText) shadowOf(dialog).getView()).setText(tap);
            }
            return;
        }
        int id = top.getResources().getIdentifier(tap, "id", top.getPackageName());
        if (tap.equals("back")) {
            top.onBackPressed();
        } else if (id != 0 && top.findViewById(id) != null) {
            top.findViewById(id).performClick();
        } else if (id != 0) {
            shadowOf(top).clickMenuItem(id);
        } else {
            System.out.println("no view, menu item or dialog named " + tap);
        }
    }

    private void show(String step) throws Exception {
        Thread.sleep(500); // the TV answers on its own thread
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                System.out.println("opens in a browser (none here): " + next.getData());
            } else {
                launch(next);
            }
        }
        screens.removeIf(Activity::isFinishing);
        Activity top = screens.peek();
        System.out.println("== " + step + " -> " + (top == null ? "app closed" : top.getClass().getSimpleName()));
        if (top != null) {
            printTexts("screen", top.getWindow().getDecorView());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            printTexts("dialog", dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; shownLogs < logs.size(); shownLogs++) {
            System.out.println("   log " + logs.get(shownLogs).tag + ": " + logs.get(shownLogs).msg);
        }
    }

    private static void printTexts(String where, View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("   " + where + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(where, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
