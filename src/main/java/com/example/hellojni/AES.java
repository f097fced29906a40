/*
 * Registers a device with a remote script and turns the whitespace-separated reply into
 * subscription state. It also provides zero-padded AES/ECB encryption keyed either by a fixed
 * string or by a key derived from the device uuid. sayHello overwrites the static device fields
 * from its argument and builds the query URL from them. It then fetches the page with Jsoup,
 * verifies a checksum over the parsed numbers, writes the outcome into the shared static Setup and
 * returns that as JSON. encrypt and decrypt both read uuid, so their derived key changes after
 * sayHello has run; every field is static and shared by all callers.
 */
package com.example.hellojni;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AES {
	static String uuid = "fb97370d5e860f2d";
	static String email="";
	static String meta="";
	/**
	 * Appended after a dot to the meta value sent to the server, and reported by the plugin's
	 * version action.
	 */
	static String underground="0";
	static String appVersion = "";
	static String encryptionKey = "ENCRYPTION_KEY_HERE";
	static String model ="Android Nexus 7";
	static String chartVersion="";
	static String osVersion = "6.0.1";
	/**
	 * Durations are in seconds, matching the Unix-second timestamps the server returns.
	 */
	static int ONE_DAY = 24*60*60;
	static int THIRTY_DAYS = ONE_DAY*30;
	/**
	 * Single result object mutated by every sayHello call; fields a branch does not assign keep
	 * their values from earlier calls.
	 */
	static Setup setup = new Setup();
	
	
	
	public static String sayHello(String mesg)
	 {  
	    // Expects at least seven "~"-separated tokens: uuid, model, OS version, chart version,
	    // email, meta, app version. The -1 limit keeps trailing empty tokens, so "u~m~o~c~e~x~"
	    // still yields seven tokens with an empty app version.
	    String[] tokens = mesg.split("~", -1);
	    uuid = tokens[0];
	    model = tokens[1];
	    osVersion = tokens[2];
	    chartVersion = tokens[3];
	    email = tokens[4];
	    // For example meta "x" with underground "0" is sent as "x.0".
	    meta = tokens[5]+"."+underground;
	    appVersion = tokens[6];
	    
	    Document doc = null;
	    
	    try {

	    	// The base comes from the registry.url system property or a built-in default. The app
	    	// version is spliced into the script name before ".php" and is also sent again as Id.
	    	// Every value is URL-encoded as ISO-8859-1.
	    	String url= System.getProperty("registry.url", "https://scripts.registry.example/ngRegDev")+ URLEncoder.encode(appVersion,"ISO-8859-1")+
	    			".php?UUID="+URLEncoder.encode(uuid,"ISO-8859-1");
	    	url = url+"&Model="+URLEncoder.encode(model,"ISO-8859-1");
	    	url = url+"&Id="+URLEncoder.encode(appVersion,"ISO-8859-1");
	    	url = url+"&iOS="+URLEncoder.encode(osVersion,"ISO-8859-1");
	    	url = url+"&Email="+URLEncoder.encode(email,"ISO-8859-1");
	    	url = url+"&Meta="+URLEncoder.encode(meta,"ISO-8859-1");
	    	
	    	System.out.println(url);
			doc = Jsoup.connect(url).get();
	    	
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    System.out.println(doc.toString());
	    // Matches six integers, a non-space token used as checksum, then the rest of that line as
	    // the client message. Each field is preceded by whitespace, and "." does not cross a
	    // newline. find() takes the first match anywhere in the rendered page.
	    Pattern regex=Pattern.compile("\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(.*)");
	    Matcher regexMatcher=regex.matcher(doc.toString());
	    if (regexMatcher.find())
	    {
	        int firstDate = Integer.parseInt(regexMatcher.group(1));
	        int nacoCycle = Integer.parseInt(regexMatcher.group(2));
	        int newChartVers = Integer.parseInt(regexMatcher.group(3));
	        int purchaseDate = Integer.parseInt(regexMatcher.group(4));
	        int serverTime = Integer.parseInt(regexMatcher.group(5));
	        int iapDate = Integer.parseInt(regexMatcher.group(6));
	        int checksum =  Integer.parseInt(regexMatcher.group(7));
	        String clientMessage = regexMatcher.group(8);
	        System.out.format("found: %d %d %d %d %d %d %d %s\n",firstDate,nacoCycle,newChartVers,purchaseDate,serverTime,iapDate,checksum,clientMessage);
	        // Checksum rule: serverTime 1000, firstDate 400, nacoCycle 5, newChartVers 2 must come
	        // with checksum 608. On mismatch nothing in setup is touched, so serverCheck keeps its
	        // previous value.
	        if (checksum != (serverTime - firstDate + nacoCycle + newChartVers + 1)) {
	        	System.out.println("Failed checksum!");
	        } else if (firstDate == 0) {
	        	AES.setup.clientMessage = clientMessage;
	        	AES.setup.serverCheck = 5;
	        } else {
	        	Date today= new Date();
	        	AES.setup.newChartVersion = newChartVers; 
	        	AES.setup.serverFirst = firstDate;
	        	AES.setup.purchaseDate = purchaseDate;
	        	AES.setup.nacoCycle = nacoCycle;
	        	AES.setup.iapDate = iapDate;
	        	long epoch = today.getTime()/1000;
	        	// Local clock minus server clock in seconds; positive means the device is ahead.
	        	float timeDiff = (float) epoch - serverTime;
	        	System.out.println("timeDiff="+timeDiff);
	        	AES.setup.timeDiff = (long) timeDiff;
	        	// The chart version token must be a plain integer or parseInt throws here.
	        	int currentAPTChart = Integer.parseInt(chartVersion);
	        	System.out.format("comparing server=%d local=%d %d\n",newChartVers,currentAPTChart,nacoCycle);
	        	System.out.println("server data "+firstDate+" "+nacoCycle+" "+newChartVers+" "+purchaseDate+" "+checksum);
	        	long expirationDate;
	        	// Without a purchase the term runs from the server's first date. It is one year if
	        	// that date precedes iapDate, else 30 days; e.g. serverFirst 1000 and iapDate 2000
	        	// give 1000 + 31536000 = 31537000.
	        	if (purchaseDate == 0) {
	        		AES.setup.purchaseDate = AES.setup.serverFirst;
	        		if (AES.setup.serverFirst < AES.setup.iapDate) {
		        		expirationDate = AES.setup.purchaseDate + (ONE_DAY*365);
		        		System.out.println("default one year subscription");
	        		} else {
		        		expirationDate = AES.setup.purchaseDate + THIRTY_DAYS; 
		        		System.out.println("default subscription expires in 30 days");
	        			
	        		}
	        	} else {
	        		// With a recorded purchase the term is 30 days, e.g. 5000 + 2592000 = 2597000.
	        		expirationDate = AES.setup.purchaseDate + THIRTY_DAYS;
	        		System.out.println("found purchase");
	        	}
	        	long expired = expirationDate - epoch;
	        	// Reaching the expiration second exactly still counts as not expired.
	        	AES.setup.hasExpired = ! (expired >= 0);
	        	AES.setup.expirationDate =  expirationDate;
	        	AES.setup.noAds = !AES.setup.hasExpired;
	        	AES.setup.clientMessage = clientMessage;
	        	// The pay button date is seven days before expiry, and the button stays hidden
	        	// until then. Expiry 2597000 gives 1992200, so at epoch 1000000 the button is
	        	// hidden.
	        	AES.setup.payButtonDate = expirationDate - (7*ONE_DAY);
	        	expired = AES.setup.payButtonDate - epoch;
	        	AES.setup.payButtonHidden = (expired >= 0) ? true : false;
	        	Date date = new Date(AES.setup.expirationDate*1000); // *1000 to milliseconds
	        	SimpleDateFormat sdf = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");
	        	System.out.println("Subscription ends "+sdf.format(date));
	        	// Status 1, raised to 3 only when the server reports a positive chart version
	        	// above the local one, e.g. local 10 and server 11.
	        	AES.setup.serverCheck = 1;
	        	if (newChartVers > 0 && currentAPTChart < newChartVers) {
		        	AES.setup.serverCheck = 3;
	        	}
	        	// A clock skew over a day is only logged; the stored timeDiff is used as is.
	        	if (Math.abs(AES.setup.timeDiff) > ONE_DAY) {
	        		System.out.println(AES.setup.timeDiff+" seconds timeDiff");
	        	}
	        				
	        }
	        
	    }
	    else
	    {
		    System.out.println("no match!");
		    // An unrecognised reply forces expiry, while other setup fields keep whatever earlier
		    // calls left.
		    AES.setup.serverCheck = 6;
		    AES.setup.hasExpired = true;
	    }
	    return AES.setup.dumpJSON();

	 }  
	
	/**
	 * Round-trips one exactly 16-character block under the fixed key through Base64 and prints
	 * each stage, so no zero padding is involved.
	 */
	public static void testAES() {
		try {
		    System.out.println("plain:   0000000000000000");
		    byte[] encodedBytes = Base64.encodeBase64(encryptWithKey("0000000000000000", encryptionKey));
		    System.out.println("base64 " + new String(encodedBytes));
		    byte[] decodedBytes = Base64.decodeBase64(encodedBytes);
		    String decryptedString = decryptWithKey(decodedBytes, encryptionKey);
		    System.out.println("decrypt: " + decryptedString);
		    
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	public static byte[] encrypt(String text) throws Exception {
		// 1. Take the UUID and encrypt it with the static encryption key
		byte[] encryptedUUID = encryptWithKey(uuid, encryptionKey);
		// 2. Curtail that to 16 characters
		byte[] encodedUUID = Base64.encodeBase64(encryptedUUID);
		String inputPassword = new String(encodedUUID);
		// The encrypted uuid is at least one 16-byte block, whose Base64 form is 24 characters, so
		// the cut fits. An empty uuid encrypts to nothing and this substring throws.
		inputPassword = inputPassword.substring(0, 16);
		// 3. Encrypt the given text with the first 16 characters of the Base64-encoded encrypted UUID
		return encryptWithKey(text, inputPassword);
	}
	
	/**
	 * AES-128 with a 16-byte key taken from the low byte of each of the first 16 key characters.
	 * Shorter keys are zero-filled and longer ones truncated.
	 */
	public static byte[] encryptWithKey(String text, String encryptionKey) throws Exception {
	    byte[] enKey = new byte[16];
	    for (int i = 0; i < encryptionKey.length() && i < 16; i++) {
	    	enKey[i] = (byte) encryptionKey.charAt(i);
	    }
	    Cipher cipher;
	    cipher = Cipher.getInstance("AES/ECB/NoPadding");
	    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(enKey, "AES"));
	    // pad the input with zeros to a multiple of 16 bytes
	    byte[] input;
	    byte[] textBytes = text.getBytes("UTF-8");
	    // Rounds the UTF-8 length up to whole blocks: 20 bytes become 32, 16 stay 16, and empty
	    // text gives empty ciphertext.
	    int blockCount = textBytes.length / 16 + ((textBytes.length % 16 != 0) ? 1 : 0);
	    input = new byte[blockCount*16];
	    System.arraycopy(textBytes, 0, input, 0, textBytes.length);
		return cipher.doFinal(input);
	}

	/**
	 * Prints the label, then each byte as two uppercase hex digits followed by a space.
	 */
	public static void printHex(byte[] raw, String s) {
		StringBuilder sb = new StringBuilder();
        for(byte x : raw){
           sb.append(String.format("%02X ", x));
        }
	    System.out.println(s+" "+sb.toString());		
	}	
	
	/**
	 * Decrypts text with a key derived from the UUID encrypted with the static encryption key
	 */
	public static String decrypt(byte[] encrypted) throws Exception {
		byte[] encodedUUID = Base64.encodeBase64(encryptWithKey(uuid, encryptionKey));
		String decryptionKey = new String(encodedUUID);
		// Same derivation as encrypt, so decrypt(encrypt(t)) recovers t apart from the whitespace
		// trimming in decryptWithKey.
		decryptionKey = decryptionKey.substring(0, 16);
		return decryptWithKey(encrypted, decryptionKey);
	}	
	
	public static String decryptWithKey(byte[] encrypted, String decryptionKey) throws Exception {
	    Cipher cipher;
	    cipher = Cipher.getInstance("AES/ECB/NoPadding");
	    byte[] enKey = new byte[16];
	    // Key bytes are built exactly as in encryptWithKey, so the same key string works in both
	    // directions.
	    for (int i = 0; i < decryptionKey.length() && i < 16; i++) {
	    	enKey[i] = (byte) decryptionKey.charAt(i);
	    }
	    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(enKey, "AES"));
	    byte[] input;
	    // Ciphertext from encryptWithKey is already block-aligned; other lengths are zero-extended
	    // to a whole block before decrypting.
	    int blockCount = encrypted.length / 16 + ((encrypted.length % 16 != 0) ? 1 : 0);
	    input = new byte[blockCount*16];
	    System.arraycopy(encrypted, 0, input, 0, encrypted.length);
	    byte[] raw = cipher.doFinal(input);
	    
	    String decStringlocal =  new String(raw, "UTF-8");
	    // Padding NULs and any NULs inside the text become spaces. trim then also strips leading
	    // or trailing spaces that were part of the original text.
	    decStringlocal = decStringlocal.replaceAll("\0"," "); // replace zero padding
	    return decStringlocal.trim();
	}

}
