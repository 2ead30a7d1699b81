/*
 * Robolectric tests that drive MainActivity on the JVM against a LagerServer. Each test starts a
 * fresh LagerServer on a free loopback port, loaded from stubs/lager.csv, and points the app's
 * settings at it. Server replies come back on Volley threads and are posted to the main looper.
 * Tests therefore wait with waitFor, which keeps idling that looper until a condition holds. The
 * helpers tap the keypad buttons for a PIN, submit barcodes with Enter and check which scan-screen
 * buttons are enabled. The tests cover login, scanning, movements, corrections, cancel, idle
 * logout, the settings screen, the bookings list and a lost connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrilio.lagerapp.JSONBookingItem;
import com.lanrilio.lagerapp.MainActivity;
import com.lanrilio.lagerapp.R;
import com.lanrilio.lagerapp.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives MainActivity as a user would, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LagerAppTest {

    /**
     * The index is the digit, so DIGITS[c - '0'] maps a PIN character to its button; for example,
     * '7' - '0' = 7 gives R.id.bt7. Any character other than 0 to 9 falls outside the array.
     */
    private static final int[] DIGITS = {R.id.bt0, R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4,
            R.id.bt5, R.id.bt6, R.id.bt7, R.id.bt8, R.id.bt9};

    private LagerServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back. A new server per test
        // means stock and bookings start from the data file every time, for example stock 12 for
        // the known article.
        server = new LagerServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), Path.of("stubs/lager.csv"));
        server.start();
        // setup() takes the activity through create, start and resume, so the login keypad is
        // already showing.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // BookingsFragment reads these keys when it builds its URL, so writing them after setup
        // still takes effect.
        pointAt("localhost", Integer.toString(server.getPort()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pointAt(String host, String port) {
        // commit writes synchronously, so the values are in place when this returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("hostname", host).putString("port", port).commit();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idles once before the first check, so callbacks that are already posted count. Between
     * checks it sleeps 20 ms to give Volley's threads time and idles again to run their posted
     * replies. It fails with "timed out" after 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Only the most recent toast is compared, so a later toast hides an earlier one.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void typePin(String pin) {
        for (char c : pin.toCharArray()) {
            view(DIGITS[c - '0']).performClick();
        }
    }

    private void login() throws InterruptedException {
        typePin("1234");
        // tvUsername exists only on the scan screen, so a non-null view means the login was
        // accepted and the screen was switched.
        waitFor(() -> view(R.id.tvUsername) != null);
    }

    private void scan(String barcode) {
        EditText ed = (EditText) view(R.id.edBarcode);
        ed.setText(barcode);
        // The barcode is submitted by an Enter key press, sent as down then up.
        ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private void scanKnown() throws InterruptedException {
        scan("4006381333931");
        // Textmarker gelb is the name the data file gives this barcode; it appears once the reply
        // is processed.
        waitFor(() -> text(R.id.tvArticle).equals("Textmarker gelb"));
    }

    private void assertScanButtons(boolean enabled) {
        // These are the nine buttons that a loaded article enables and every finished or failed
        // scan disables.
        for (int id : new int[]{R.id.btAdd1, R.id.btAdd5, R.id.btAdd10, R.id.btSub1, R.id.btSub5, R.id.btSub10,
                R.id.btBook, R.id.btCancelScan, R.id.btCorrect}) {
            assertEquals(enabled, view(id).isEnabled());
        }
    }

    @Test
    public void startsOnKeypadThatBuildsAndClearsThePin() {
        typePin("12");
        assertEquals("12", text(R.id.tvPIN));
        view(R.id.btClear).performClick();
        assertEquals("", text(R.id.tvPIN));
    }

    @Test
    public void loginAcceptedShowsScanScreenWithUsersName() throws InterruptedException {
        login();
        assertEquals("Anna Becker", text(R.id.tvUsername));
    }

    @Test
    public void loginRefusedToastsServersErrorAndClearsPin() throws InterruptedException {
        // No employee has this PIN, so the server answers status Error, and its error text is what
        // the toast must show.
        typePin("0000");
        waitForToast("PIN unbekannt");
        assertEquals("", text(R.id.tvPIN));
        // A null tvUsername means the keypad is still showing.
        assertEquals(null, view(R.id.tvUsername));
    }

    @Test
    public void loginWithoutServerToastsConnectionError() throws InterruptedException {
        // With the server stopped the connection fails, so the login's error toast is shown
        // instead of a server message.
        server.stop();
        typePin("1234");
        waitForToast("Login nicht m\u00f6glich, Verbindung pr\u00fcfen");
        assertEquals("", text(R.id.tvPIN));
    }

    @Test
    public void scanOfKnownBarcodeShowsArticleAndEnablesButtons() throws InterruptedException {
        login();
        scanKnown();
        // 12 is the article's stock in the data file. The scanned code moves into the hint of the
        // barcode field, and the quantity starts at 0.
        assertEquals("Lagerbestand: 12", text(R.id.tvQuantity));
        assertEquals("4006381333931", ((EditText) view(R.id.edBarcode)).getHint().toString());
        assertEquals("0", text(R.id.edQuantity));
        assertScanButtons(true);
    }

    @Test
    public void scanOfUnknownBarcodeToastsAndDisablesButtons() throws InterruptedException {
        login();
        scan("000");
        waitForToast("Artikel nicht gefunden");
        assertEquals("", text(R.id.tvArticle));
        assertScanButtons(false);
    }

    @Test
    public void movementBooksTheButtonsQuantityAndZeroSendsNothing() throws InterruptedException {
        login();
        scanKnown();
        // A first tap on Book with quantity 0 must send nothing.
        view(R.id.btBook).performClick();
        view(R.id.edQuantity).requestFocus();
        // Focusing the quantity field empties it. The following Book tap checks that an empty
        // field sends nothing either.
        assertEquals("", text(R.id.edQuantity));
        view(R.id.btBook).performClick();
        view(R.id.btAdd10).performClick();
        view(R.id.btSub1).performClick();
        view(R.id.btAdd5).performClick();
        view(R.id.btSub5).performClick();
        view(R.id.btAdd1).performClick();
        view(R.id.btSub10).performClick();
        view(R.id.btAdd1).performClick();
        // The taps run 0, 10, 9, 14, 9, 10, 0, 1, so one item is booked and the stock becomes 12 +
        // 1 = 13.
        assertEquals("1", text(R.id.edQuantity));
        view(R.id.btBook).performClick();
        assertFalse("a second tap books again", view(R.id.btBook).isEnabled());
        waitForToast("Neuer Bestand: 13");
        // A single toast proves that neither earlier zero tap booked or toasted anything.
        assertEquals(1, ShadowToast.shownToastCount());
        // A successful booking vibrates the device for 200 ms.
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("", text(R.id.tvArticle));
        assertScanButtons(false);
    }

    @Test
    public void correctionSetsTheTypedStock() throws InterruptedException {
        login();
        scanKnown();
        view(R.id.btCorrect).performClick();
        // Correction mode relabels the Book button and the centre label and disables the +/-
        // buttons.
        assertEquals("Korrektur Buchen", text(R.id.btBook));
        assertEquals("Lagerbestand", text(R.id.tvCenter));
        assertFalse(view(R.id.btAdd1).isEnabled());
        ((EditText) view(R.id.edQuantity)).setText("7");
        view(R.id.btBook).performClick();
        // The server books 7 - 12 = -5 as the change, so the new stock is exactly the typed 7.
        waitForToast("Neuer Bestand: 7");
        assertEquals("Buchen", text(R.id.btBook));
        assertEquals("Bewegung", text(R.id.tvCenter));
    }

    @Test
    public void cancelResetsTheScan() throws InterruptedException {
        login();
        scanKnown();
        // Both a changed quantity and correction mode are set, so cancel has to undo each.
        view(R.id.btAdd5).performClick();
        view(R.id.btCorrect).performClick();
        view(R.id.btCancelScan).performClick();
        assertEquals("0", text(R.id.edQuantity));
        assertEquals("", text(R.id.tvArticle));
        assertEquals("", text(R.id.tvQuantity));
        assertEquals("Buchen", text(R.id.btBook));
        assertEquals("Bewegung", text(R.id.tvCenter));
        assertScanButtons(false);
    }

    @Test
    public void idleUserIsLoggedOutToTheKeypad() throws InterruptedException {
        // A sleep value of "0" makes the logout due straight after login. Idling the main looper
        // for 200 ms below lets it fire.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sleep", "0").commit();
        login();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(null, view(R.id.tvUsername));
        assertEquals("", text(R.id.tvPIN));
        // Logout resets the user ID to -1.
        assertEquals(-1, com.lanrilio.lagerapp.dummy.User.ID);

        // logged out while the activity is in the background
        login();
        // Pause, save and stop leave the fragment manager with its state saved. onLogoutTimer must
        // then skip the pop and commit with state loss.
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, view(R.id.tvUsername));
        assertEquals("", text(R.id.tvPIN));
    }

    @Test
    public void settingsFromTheMenuPointTheLoginAtTheServer() throws InterruptedException {
        // Empty host and port 1 make any login fail, so the later login succeeds only if the
        // settings screen stores the right values.
        pointAt("", "1");
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        // Robolectric records the started intent instead of launching it, so the settings activity
        // is built from that intent here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        String[][] entries = {{"hostname", "localhost"}, {"port", Integer.toString(server.getPort())}, {"sleep", "3"}};
        for (int i = 0; i < entries.length; i++) {
            // Clicking row i opens the i-th preference's dialog, so the entries must follow the
            // order hostname, port, sleep of R.xml.preferences.
            settings.getListView().performItemClick(null, i, 0);
            EditTextPreference preference = (EditTextPreference) settings.findPreference(entries[i][0]);
            preference.getEditText().setText(entries[i][1]);
            ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The default "5" would come back if nothing had been stored.
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(activity).getString("sleep", "5"));
        login();
        assertEquals("Anna Becker", text(R.id.tvUsername));
    }

    @Test
    public void bookingsAreListedAndOneIsUndone() throws InterruptedException {
        login();
        // The two bookings are +1 and then +5, taking the stock from 12 to 18.
        for (int button : new int[]{R.id.btAdd1, R.id.btAdd5}) {
            scanKnown();
            view(button).performClick();
            view(R.id.btBook).performClick();
            // The article name clears once a booking succeeds, which marks the scan screen as
            // ready for the next one.
            waitFor(() -> text(R.id.tvArticle).isEmpty());
        }
        shadowOf(activity).clickMenuItem(R.id.menuBookings);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) view(R.id.lvBookings);
        waitFor(() -> list.getAdapter() != null);
        // The server lists the employee's bookings newest first, so row 0 is the +5 booking.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Textmarker gelb", ((TextView) row.findViewById(R.id.tvArticle)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.tvQuantity)).getText().toString());

        row.findViewById(R.id.btDelete).performClick();
        // The negative button cancels the dialog; after 500 ms both rows must still be there.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, list.getAdapter().getCount());

        row.findViewById(R.id.btDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Buchung gel\u00f6scht");
        assertEquals(1, list.getAdapter().getCount());
        // The remaining row is the +1 booking, and the stock is back to 13.
        assertEquals(1, ((JSONBookingItem) list.getAdapter().getItem(0)).Quantity.intValue());
        // a booking that the server no longer knows
        row.findViewById(R.id.btDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Fehler beim L\u00f6schen");
        assertEquals(1, list.getAdapter().getCount());

        // Back pops the bookings list and shows the scan screen that pushed it.
        activity.onBackPressed();
        waitFor(() -> view(R.id.edBarcode) != null);
        scanKnown();
        // 12 + 1 + 5 - 5 = 13 confirms the undo reached the server's stock.
        assertEquals("Lagerbestand: 13", text(R.id.tvQuantity));
    }

    @Test
    public void lostServerToastsEachScreensError() throws InterruptedException {
        login();
        scanKnown();
        view(R.id.btAdd1).performClick();
        // The article is already loaded and 1 is queued, so only the booking itself meets the
        // stopped server.
        server.stop();
        view(R.id.btBook).performClick();
        waitForToast("Buchung konnte nicht durchgef\u00fchrt werden");
        // After a failed booking the Book button stays enabled, so the user can try again.
        assertTrue(view(R.id.btBook).isEnabled());
        scan("4006381333931");
        waitForToast("Scan nicht m\u00f6glich, Verbindung pr\u00fcfen");
        // Each screen has its own connection error text, checked in turn.
        shadowOf(activity).clickMenuItem(R.id.menuBookings);
        waitForToast("Buchungen nicht abrufbar, Verbindung pr\u00fcfen");
    }
}
