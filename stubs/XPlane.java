/*
 * Stand-in for X-Plane, the flight simulator (a host program, not rebuilt here): it sends DATA packets
 * of group 20 (latitude, longitude, altitude) to 127.0.0.1:49100 once a second for a minute.
 * java stubs/XPlane.java LAT LON ALT
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class XPlane {
	public static void main(String[] args) throws Exception {
		// "DATA", one byte, then the group index and its 8 values
		ByteBuffer packet = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);
		packet.put("DATA".getBytes("US-ASCII")).put((byte) 0).putInt(20);
		for (int slot = 0; slot < 8; slot++) {
			packet.putFloat(slot < 3 ? Float.parseFloat(args[slot]) : 0);
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			// This sends whether or not a DSEL came, unlike X-Plane, which sends DATA only for
			// groups that are selected.
			for (int i = 0; i < 60; i++) {
				socket.send(new DatagramPacket(packet.array(), 41, InetAddress.getLoopbackAddress(), 49100));
				System.out.println("sent DATA 20: " + args[0] + " " + args[1] + " " + args[2]);
				Thread.sleep(1000);
			}
		}
	}
}
