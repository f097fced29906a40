/*
 * Mutable holder for the subscription and server-check outcome that AES.sayHello fills in. It is
 * serialised by hand into JSON text; all dates are Unix seconds.
 */
package com.example.hellojni;

public class Setup {
    /**
     * Set to the opposite of hasExpired after a successful check.
     */
    boolean noAds;
    long serverFirst=0;
    long purchaseDate=0;
    long expirationDate=0;
    boolean hasExpired;
    int nacoCycle;
    int newChartVersion;
    long iapDate=0;
    long payButtonDate=0;
    boolean payButtonHidden=false;
    /**
     * Local clock minus server clock, in seconds.
     */
    long timeDiff=0;
    // 0 request not executed yet
    // 1 ok 
    // 3 need to update chart
    // 5 server sent only a client message
    // 6 unrecognized server response
    int serverCheck = 0;
    String clientMessage;

    /**
     * Concatenates every field in a fixed order, one per line. Numbers and booleans use Java's
     * default string forms, so a null clientMessage appears as null.
     */
    public String dumpJSON() {
    	String jsonStr = "{";
    	jsonStr = jsonStr + "\"noAds\":"+this.noAds+",\n";
    	jsonStr = jsonStr + "\"serverFirst\":"+this.serverFirst+",\n";
    	jsonStr = jsonStr + "\"nacoCycle\":"+this.nacoCycle+",\n";
    	jsonStr = jsonStr + "\"newChartVersion\":"+this.newChartVersion+",\n";
    	jsonStr = jsonStr + "\"purchaseDate\":"+this.purchaseDate+",\n";
    	jsonStr = jsonStr + "\"expirationDate\":"+this.expirationDate+",\n";
    	jsonStr = jsonStr + "\"hasExpired\":"+this.hasExpired+",\n";
    	jsonStr = jsonStr + "\"iapDate\":"+this.iapDate+",\n";
    	jsonStr = jsonStr + "\"timeDiff\":"+this.timeDiff+",\n";
    	jsonStr = jsonStr + "\"payButtonDate\":"+this.payButtonDate+",\n";
    	jsonStr = jsonStr + "\"payButtonHidden\":"+this.payButtonHidden+",\n";
    	jsonStr = jsonStr + "\"serverCheck\":"+this.serverCheck+",\n";
    	jsonStr = jsonStr + "\"clientMessage\":"+this.clientMessage+"\n";
    	jsonStr = jsonStr + "}";
    	return jsonStr;
    }
    
}
