/*
 * Sends echo, alert, kalman_fast and an unknown action through CordovaHost. Each test checks both
 * the result that reached the callback and what the plugin showed, read back from Robolectric's
 * shadow toast and alert dialog. The kalman_fast test relies on the filter state that one plugin
 * instance keeps between its two calls.
 */
package com.example.hellojni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelloJniTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host and
     * plugin.
     */
    CordovaHost host = new CordovaHost();

    @Test
    public void echoShowsTheMessageInAToastAndRepliesIt() throws Exception {
        PluginResult result = host.execute("echo", "[\"Hello\"]");
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("Hello", result.getStrMessage());
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // An empty message is refused with ERROR status and the text "Empty message!", checked in
        // the next line.
        result = host.execute("echo", "[\"\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Empty message!", result.getStrMessage());
    }

    @Test
    public void alertOpensADialogWithTitleAndMessage() throws Exception {
        // The argument is split at "~" into the dialog's title and message, while the result holds
        // the whole argument unchanged.
        assertEquals("Title~Body", host.execute("alert", "[\"Title~Body\"]").getStrMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Body", shadowOf(dialog).getMessage().toString());

        assertEquals("Empty message!", host.execute("alert", "[\"\"]").getStrMessage());
    }

    @Test
    public void kalmanFastMovesTheStateTowardTheNewReadingByTheGain() throws Exception {
        // The first reading comes back as it was sent, so this call sets the starting state.
        assertEquals("100.0 2000.0 90.0", host.execute("kalman_fast", "[\"100 2000 90\"]").getStrMessage());
        String[] state = host.execute("kalman_fast", "[\"110 1990 100\"]").getStrMessage().split(" ");
        // Expected values worked out as a scalar Kalman filter with starting variance 1.38,
        // process noise 1/16 and measurement noise 2. Predicting gives p1 = 1.4425. The first
        // update leaves 1.4425*2/3.4425 ≈ 0.838, and predicting again gives p2 ≈ 0.9006.
        double p1 = 1.38 + 1.0 / 16;
        double p2 = p1 * 2 / (p1 + 2) + 1.0 / 16;
        // Gain ≈ 0.9006/2.9006 ≈ 0.3105, so a 10-unit step moves each value by about 3.105.
        double gain = p2 / (p2 + 2);
        // All three values use the same gain: about 103.105, 1996.895 and 93.105.
        assertEquals(100 + 10 * gain, Double.parseDouble(state[0]), 1e-9);
        assertEquals(2000 - 10 * gain, Double.parseDouble(state[1]), 1e-9);
        assertEquals(90 + 10 * gain, Double.parseDouble(state[2]), 1e-9);
    }

    @Test
    public void anUnknownActionIsNotTaken() throws Exception {
        assertNull(host.execute("unknown", "[\"x\"]"));
    }
}
