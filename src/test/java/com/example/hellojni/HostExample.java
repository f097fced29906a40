/*
 * Runs each action named in the comma-separated action property through one CordovaHost and prints
 * the status name and message. It then prints the latest toast and alert dialog that Robolectric
 * recorded. All actions share one plugin, so any state the plugin keeps carries from one action to
 * the next.
 */
package com.example.hellojni;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Calls an action of HelloJni as its Cordova host does and prints what comes back:
 * mvn -q test -Dtest=HostExample -Daction=echo -Dargs='["Hello"]'
 * where -Daction=hello,version calls one action after the other, a second apart, with the same arguments
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        // Without the property, echo is run with the default args ["Hello"].
        String[] actions = System.getProperty("action", "echo").split(",");
        for (int call = 0; call < actions.length; call++) {
            if (call > 0) {
                Thread.sleep(1000);
            }
            // Every action gets the same args string, so it has to suit all of them.
            PluginResult result = host.execute(actions[call], System.getProperty("args", "[\"Hello\"]"));
            if (result == null) {
                System.out.println(actions[call] + ": not an action of HelloJni");
                // Returns at the first action the plugin does not take, so later actions and the
                // toast and dialog lines are skipped.
                return;
            }
            // getStatus is an ordinal, so indexing values() turns it back into the status name.
            System.out.println(actions[call] + ": " + PluginResult.Status.values()[result.getStatus()] + " \"" + result.getStrMessage() + "\"");
        }
        // Only printed when the plugin showed a toast during this run.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }
}
