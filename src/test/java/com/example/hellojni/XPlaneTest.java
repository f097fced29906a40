/*
 * Plays X-Plane on the loopback interface. It binds port 49000, checks that the first xplane call
 * sends a USEL packet and then a DSEL packet naming group 20, and sends one DATA packet of group
 * 20 to port 49100. It then polls xplane until a position comes back. The call after that reply
 * returns empty, so each packet's position is reported once.
 */
package com.example.hellojni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPlaneTest {

    @Test
    public void xplaneSelectsGroup20AndRepliesThePositionOfEachNewDataPacket() throws Exception {
        CordovaHost host = new CordovaHost();
        // Bound before the first xplane call so the select packets sent during that call are not
        // lost. The 5-second timeout makes a missing packet fail the test instead of hanging it.
        try (DatagramSocket xplane = new DatagramSocket(49000, InetAddress.getLoopbackAddress())) {
            xplane.setSoTimeout(5000);
            assertEquals("", host.execute("xplane", "[\"\"]").getStrMessage());
            // The expected packet is a 4-byte command, a zero byte, then 20 as a little-endian int
            // (20, 0, 0, 0).
            byte[] select = {0, 0, 0, 0, 0, 20, 0, 0, 0};
            // USEL must arrive before DSEL.
            for (String command : new String[] {"USEL", "DSEL"}) {
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                xplane.receive(packet);
                // Only the first 4 bytes change between the two commands.
                System.arraycopy(command.getBytes("US-ASCII"), 0, select, 0, 4);
                assertArrayEquals(select, Arrays.copyOf(packet.getData(), packet.getLength()));
            }
            // 41 bytes = "DATA" + 1 byte + a 4-byte group index + 8 floats of 4 bytes. Only three
            // floats are written, so the last five stay 0.
            ByteBuffer data = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);
            data.put("DATA".getBytes("US-ASCII")).put((byte) 0).putInt(20).putFloat(47.5f).putFloat(-122.25f).putFloat(433.5f);
            // 49100 is the port the plugin receives on.
            xplane.send(new DatagramPacket(data.array(), 41, InetAddress.getLoopbackAddress(), 49100));
        }
        String reply = "";
        // Polls up to 50 times, 100 ms apart (about 5 s), because the packet is handled on a
        // separate receiver thread.
        for (int i = 0; i < 50 && reply.isEmpty(); i++) {
            Thread.sleep(100);
            reply = host.execute("xplane", "[\"\"]").getStrMessage();
        }
        // Latitude and longitude come back with six decimals and altitude as a float; the last
        // space-separated field is left unchecked.
        assertEquals("47.500000 -122.250000 433.5", reply.substring(0, reply.lastIndexOf(' ')));
        assertEquals("", host.execute("xplane", "[\"\"]").getStrMessage());
    }
}
