/*
 * Drives MainActivity under Robolectric and stands in for the device with a separate JVM running
 * stubs/PineappleDevice.java, or with a raw socket to port 13337. Each test starts the activity,
 * waits for the tethering check's dialog, then calls setHostIP to start the listener. The await
 * helpers poll every 50 ms and idle the main looper each time, so work handed over from other
 * threads gets run. The app's System.exit is turned into a SecurityException, which awaitExit
 * catches to know the app finished.
 */
package org.belvizo.wifipineappleconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/* Runs the jobs from MainActivity as the launcher starts it; the device is stubs/PineappleDevice.java. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final ComponentName TETHER_SETTINGS =
            new ComponentName("com.android.settings", "com.android.settings.TetherSettings");

    private MainActivity activity;
    private SecurityManager oldSecurityManager;

    @Before
    public void startApp() {
        // System.exit(0) after a browser intent is the app's own; here it throws back into the test.
        oldSecurityManager = System.getSecurityManager();
        // checkPermission allows everything, so installing this manager blocks nothing except
        // exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {}

            @Override
            public void checkExit(int status) {
                // The message carries the status, so awaitExit can require "exit 0" exactly.
                throw new SecurityException("exit " + status);
            }
        });
        // setup() takes the activity through create, start and resume, which starts the tethering
        // check.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void restoreExit() {
        // Restoring the previous manager keeps the exit trap from leaking into other test classes.
        System.setSecurityManager(oldSecurityManager);
    }

    @Test
    public void mainScreenAndTetheringMenuItem() {
        TextView text = activity.findViewById(R.id.textView2);
        assertEquals(View.VISIBLE, text.getVisibility());

        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.action_tethering);
        assertTrue(activity.onOptionsItemSelected(item));
        assertEquals(TETHER_SETTINGS, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutTetheringTheDialogOpensTetherSettings() {
        // These machines have no rndis0 interface.
        AlertDialog dialog = awaitDialog("Tethering Disabled");
        // Not cancelable, so the user can only leave through its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(TETHER_SETTINGS, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void knownDeviceOpensItsWebPage() throws Exception {
        waitForDevice();
        Process device = callIn("known");
        // Each try runs pending main-looper tasks; the loop ends once one of them calls
        // System.exit(0).
        awaitExit(() -> shadowOf(Looper.getMainLooper()).idle());
        // The stub exits with 0 only after it has written its line.
        assertEquals(0, device.waitFor());
        assertBrowser("http://127.0.0.1:1471/");
    }

    @Test
    public void newDeviceOffersFirmwareAndSetup() throws Exception {
        waitForDevice();
        Process device = callIn("stager");
        AlertDialog dialog = awaitDialog("New WiFi Pineapple detected");
        assertEquals(0, device.waitFor());
        // The click throws the exit exception from inside the listener, so awaitExit returns on
        // its first try.
        awaitExit(() -> click(dialog, AlertDialog.BUTTON_NEGATIVE));
        assertBrowser("https://www.device-portal.example/nano");
        awaitExit(() -> click(dialog, AlertDialog.BUTTON_POSITIVE));
        // Unlike the known-device page, this address has no trailing slash.
        assertBrowser("http://127.0.0.1:1471");
    }

    @Test
    public void deviceSendingNoLineIsClosedAndStillGetsItsWebPage() throws Exception {
        waitForDevice();
        awaitExit(() -> {
            // 13337 is the port the stub also uses when none is given.
            try (Socket socket = new Socket("127.0.0.1", 13337)) {
                // Connected; sends no line, and the app closes its end after its read timeout.
                socket.setSoTimeout(5000);
                // Reading -1 means the app closed the connection without writing anything.
                assertEquals(-1, socket.getInputStream().read());
            } catch (ConnectException notListeningYet) {
                // awaitExit tries again.
            } catch (IOException e) {
                // Any other socket error fails the test.
                throw new AssertionError(e);
            }
            // Lets the app's follow-up after closing the connection run on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertBrowser("http://127.0.0.1:1471/");
    }

    /* The address from the tethering check starts the listener. */
    private void waitForDevice() {
        awaitDialog("Tethering Disabled"); // the tethering check has finished
        // A loopback address lets the stub and the socket test reach the listener on this machine.
        activity.setHostIP("127.0.0.1");
        assertEquals("Waiting for WiFi Pineapple", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Process callIn(String type) throws Exception {
        // Uses the JVM that runs the tests, which starts the single source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // No port argument is passed, so the stub uses 13337; inheritIO puts its output in the
        // test log.
        return new ProcessBuilder(java, "stubs/PineappleDevice.java", "127.0.0.1", type).inheritIO().start();
    }

    private static AlertDialog awaitDialog(String title) {
        // String.valueOf turns a null title into "null", so a missing title cannot match and
        // cannot throw.
        await(() -> ShadowDialog.getLatestDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier condition) {
        // Up to 200 polls of 50 ms, about 10 seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition never held, this fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /* Repeats step until it ends in the app's System.exit(0). */
    private static void awaitExit(Runnable step) {
        for (int i = 0; i < 200; i++) {
            try {
                step.run();
            } catch (SecurityException exit) {
                // Any other exit status fails the test.
                assertEquals("exit 0", exit.getMessage());
                return;
            }
            sleep();
        }
        fail("the app did not exit");
    }

    private void assertBrowser(String url) {
        // Robolectric removes each started intent as it returns it, so successive calls check
        // successive launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so the polling loops need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
