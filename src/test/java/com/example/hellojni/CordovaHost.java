/*
 * Gives each test a Robolectric Activity, a mocked web view that hands out that Activity as its
 * context and keeps the last PluginResult sent through it, and a HelloJni initialized against that
 * web view. execute turns an action name and a JSON argument string into that kept result. Each
 * test class builds its own host in a field, so each test instance gets a new plugin.
 */
package com.example.hellojni;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * Does Cordova's part for HelloJni under Robolectric: an Activity as the web view's context,
 * the plugin initialized as Cordova does, and the web view's calls to execute.
 */
public class CordovaHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CordovaWebView webView = mock(CordovaWebView.class);
    final HelloJni plugin = new HelloJni();
    PluginResult result;

    public CordovaHost() {
        when(webView.getContext()).thenReturn(activity);
        // The answer stores only the latest result and ignores the callback id, so the id given in
        // execute does not matter.
        doAnswer(call -> result = call.getArgument(0)).when(webView).sendPluginResult(any(), any());
        // Only the service name and web view are passed; the Cordova interface and preferences
        // arguments are null.
        plugin.privateInitialize("HelloJni", null, webView, null);
    }

    /** The result that the callback sent, or null where the plugin does not take the action. */
    public PluginResult execute(String action, String args) throws JSONException {
        // Cleared first, so a result sent by an earlier call is never returned for this one.
        result = null;
        // Only a result sent before plugin.execute returns is seen here, because nothing waits for
        // a later one.
        boolean taken = plugin.execute(action, new JSONArray(args), new CallbackContext("HelloJni0", webView));
        // A false return from plugin.execute becomes null, which is how anUnknownActionIsNotTaken
        // tells "not taken" apart from an empty result.
        return taken ? result : null;
    }
}
