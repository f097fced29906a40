/*
 * Checks that AES gives back the text it encrypted, both with the key taken from the static
 * AES.uuid and with a key passed in, and that testAES prints a decrypt line. AES.uuid is static,
 * so the value the first test leaves in it is shared with every later test in the same JVM.
 */
package com.example.hellojni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class AESTest {

    @Test
    public void decryptGivesBackWhatEncryptMadeWithTheUuidsKey() throws Exception {
        AES.uuid = "fb97370d5e860f2d";
        byte[] first = AES.encrypt("chart 1712");
        assertEquals("chart 1712", AES.decrypt(first));
        // Only uuid changes between the two encrypt calls, so different ciphertext shows that
        // encrypt reads its key from this field when it is called.
        AES.uuid = "0123456789abcdef";
        assertFalse(Arrays.equals(first, AES.encrypt("chart 1712")));
    }

    @Test
    public void decryptWithKeyGivesBackTextOfSeveralBlocks() throws Exception {
        // Longer than 16 characters, so the text fills more than one 16-byte AES block.
        String text = "a text of more than sixteen characters";
        assertEquals(text, AES.decryptWithKey(AES.encryptWithKey(text, "some key"), "some key"));
    }

    @Test
    public void testAESPrintsTheRoundTrip() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and put back in the finally block, so a throwing
        // testAES cannot leave later tests printing into this buffer.
        System.setOut(new PrintStream(printed));
        try {
            AES.testAES();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("decrypt: 0000000000000000"));
    }
}
