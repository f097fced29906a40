/*
 * Cordova plugin that dispatches JavaScript actions by name; each action reads its first argument
 * as a string and answers through the callback once. echo and alert show UI through the web view's
 * context, while xplane lazily starts a shared X-Plane UDP listener and reports the newest
 * position. hello and version go through the static state in AES, and kalman_fast smooths three
 * numbers with filters held by this plugin instance. The X-Plane interface and its start flag are
 * static, so every plugin instance shares one listener.
 */
package com.example.hellojni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import xplane.XPlaneInterface;

/**
 * Cordova plugin handling echo, alert, X-Plane, registration, version and Kalman filter calls from JavaScript.
 */
public class HelloJni extends CordovaPlugin {

    /**
     * Created once at class load and shared by all plugin instances.
     */
    static XPlaneInterface xpi = new XPlaneInterface("224.0.0.0", 49100, 49000,
			"DATAGroupConfig.xml");
	/**
	 * Stays 0 until the first xplane call configures and starts the listener.
	 */
	static int initialized = 0;
	AES aes = new AES();
	/**
	 * These filters start on the first kalman_fast call and keep their state between calls.
	 */
	Kalman k_gs_fast = new Kalman();
	Kalman k_alt_fast = new Kalman();
	Kalman k_brg_fast = new Kalman();
	
    /**
     * Returning false tells Cordova the action is not handled. getString(0) throws JSONException
     * when the argument array is empty.
     */
    @Override
    public boolean execute(String action, final JSONArray array, final CallbackContext callbackContext) throws JSONException {
        if ("echo".equals(action)) {
            final String message = array.getString(0);
            echo(message, callbackContext);
            return true;
        } else if ("xplane".equals(action)) {
            final String message = array.getString(0);
            xplane(message, callbackContext);
            return true;
        } else if ("hello".equals(action)) {
            final String message = array.getString(0);
            hello(message, callbackContext);
            return true;
        } else if ("alert".equals(action)) {
            final String message = array.getString(0);
            alert(message, callbackContext);
            return true;
        } else if ("version".equals(action)) {
            final String message = array.getString(0);
            version(message, callbackContext);
            return true;
        } else if ("kalman_fast".equals(action)) {
            final String message = array.getString(0);
            kalman_fast(message, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Shows a long toast near the top, 200 pixels down, and echoes the text back; null or empty
     * text is reported as an error.
     */
    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
	        Context context = webView.getContext();
        	Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);

        	toast.show();
            callbackContext.success(message);
        } else {
            callbackContext.error("Empty message!");
        }
    }
    
    private void alert(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
	        // Expects "title~message"; without a non-empty part after the first "~", tokens[1]
	        // does not exist.
	        String[] tokens = message.split("~");
	        Context context = webView.getContext();
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(tokens[0]);
	        builder.setMessage(tokens[1]);
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	                // Do nothing but close the dialog
	                System.out.println("OK tapped");
	            }

	        });

	        builder.show();
            // Success is reported as soon as the dialog is shown, not when Ok is tapped.
            callbackContext.success(message);
        } else {
            callbackContext.error("Empty message!");
        }
    }
    
    private void xplane(String message, CallbackContext callbackContext) {
        if (initialized == 0) {
			// First clears all DATA registrations, then subscribes only to group "20", before
			// receiving starts.
			xpi.unregisterDATAMessages("*");
			xpi.registerDATAMessages("20");
			xpi.startReceiving();
			initialized = 1;
			System.out.println("initialized XPlane UDP listener xpi="+xpi);
		}
		String jsonString = "";
 	 	// Answers only when the receiver has stamped a packet since the last read. Resetting the
 	 	// timestamp to 0 makes later calls return an empty string until another packet arrives.
 	 	if (xpi != null && XPlaneInterface.xPlaneUDPReceiver.timestamp > 0) {
			double timestamp = XPlaneInterface.xPlaneUDPReceiver.timestamp;
			float lat = xpi.getValue("position.lat");
			float lon = xpi.getValue("position.lon");
			float alt = xpi.getValue("position.altMsl");
			// Sends a space-separated string, e.g. "47.123456 8.654321 1500.0 123".
			jsonString = String.format("%2.6f %2.6f %2.1f %.0f",lat,lon,alt,timestamp);	
			XPlaneInterface.xPlaneUDPReceiver.timestamp = 0;
 	 	}
        callbackContext.success(jsonString);
    }
    
    private void hello(String message, CallbackContext callbackContext) {
        System.out.println("hello"+message);
        // Returns the Setup JSON produced from the "~"-separated registration string.
        String resp = AES.sayHello(message);
        callbackContext.success(resp);
    }

    private void version(String message, CallbackContext callbackContext) {
        System.out.println("version"+message);
        // Before any hello call the app version is empty, so the reply is " 0".
        String resp = AES.appVersion+" "+AES.underground;
        callbackContext.success(resp);
    }
    
    private void kalman_fast(String message, CallbackContext callbackContext) {
        // Expects three space-separated numbers, the third an angle in degrees. The angle is
        // filtered in radians and converted back for the reply.
        String[] tok = message.split(" ");
        double brg = Double.parseDouble(tok[2]) * Math.PI / 180;
        // Only the first filter's flag is checked, because all three are initialised together from
        // the first sample. That first call therefore returns the inputs, up to rounding in the
        // degree conversion.
        if (k_gs_fast.initialized == false) {
        	System.out.println("kalman_fast INIT");
    		k_gs_fast.init(1.0/16.0, 2.0,  1.38, Double.parseDouble(tok[0]));
    		k_alt_fast.init(1.0/16.0, 2.0,  1.38, Double.parseDouble(tok[1]));
    		k_brg_fast.init(1.0/16.0, 2.0,  1.38, brg);
        }
		k_gs_fast.update(Double.parseDouble(tok[0]));
		k_alt_fast.update(Double.parseDouble(tok[1]));
		k_brg_fast.update(brg);
		double bearingOUT = k_brg_fast.state_x * 180 / Math.PI;
        String toApp = Double.toString(k_gs_fast.state_x) + " " + Double.toString(k_alt_fast.state_x) + " " + Double.toString(bearingOUT);                
        callbackContext.success(toApp);
    }	
    
}
