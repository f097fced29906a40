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
 * Calls one action of HelloJni as its Cordova host does and prints what comes back:
 * mvn -q test -Dtest=HostExample -Daction=echo -Dargs='["Hello"]' [-Dcalls=2, a second apart]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        String action = System.getProperty("action", "echo");
        int calls = Integer.getInteger("calls", 1);
        for (int call = 1; call <= calls; call++) {
            if (call > 1) {
                Thread.sleep(1000);
            }
            PluginResult result = host.execute(action, System.getProperty("args", "[\"Hello\"]"));
            if (result == null) {
                System.out.println(action + ": not an action of HelloJni");
                return;
            }
            System.out.println(action + ": " + PluginResult.Status.values()[result.getStatus()] + " \"" + result.getStrMessage() + "\"");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }
}
