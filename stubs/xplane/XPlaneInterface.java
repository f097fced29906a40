/*
 * Replacement for the X-Plane UDP interface that HelloJni uses, written from HelloJni's calls alone:
 * it selects X-Plane's DATA groups (DSEL/USEL packets to the X-Plane host) and receives its DATA packets,
 * keeping each value under the name that the config file gives its group and slot.
 * The system property xplane.host, where set, takes the place of the host that the caller names.
 */
package xplane;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class XPlaneInterface {

	public static XPlaneUDPReceiver xPlaneUDPReceiver;
	String host;
	int receivePort;
	int sendPort;
	// "group.slot" -> value name, from the config file
	Properties names = new Properties();
	Map<String, Float> values = new ConcurrentHashMap<>();

	public XPlaneInterface(String host, int receivePort, int sendPort, String configFile) {
		this.host = System.getProperty("xplane.host", host);
		this.receivePort = receivePort;
		this.sendPort = sendPort;
		try (InputStream in = XPlaneInterface.class.getClassLoader().getResourceAsStream(configFile)) {
			names.loadFromXML(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		xPlaneUDPReceiver = new XPlaneUDPReceiver();
	}

	public void registerDATAMessages(String groups) {
		send("DSEL", groups);
	}

	public void unregisterDATAMessages(String groups) {
		send("USEL", groups);
	}

	public void startReceiving() {
		try {
			xPlaneUDPReceiver.socket = new DatagramSocket(receivePort);
			xPlaneUDPReceiver.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public float getValue(String name) {
		return values.getOrDefault(name, Float.NaN);
	}

	// "*" names every group of the config file, else a comma-separated list of group indices
	void send(String command, String groups) {
		TreeSet<Integer> indices = new TreeSet<>();
		for (String group : groups.split(",")) {
			if ("*".equals(group)) {
				for (Object key : names.keySet()) {
					indices.add(Integer.parseInt(key.toString().split("\\.")[0]));
				}
			} else {
				indices.add(Integer.parseInt(group.trim()));
			}
		}
		ByteBuffer packet = ByteBuffer.allocate(5 + 4 * indices.size()).order(ByteOrder.LITTLE_ENDIAN);
		packet.put(command.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
		for (int index : indices) {
			packet.putInt(index);
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getByName(host), sendPort));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Receives DATA packets: "DATA", one byte, then records of a group index and 8 values. */
	public class XPlaneUDPReceiver extends Thread {
		// seconds since the epoch at which the last DATA packet arrived
		public volatile double timestamp = 0;
		DatagramSocket socket;

		XPlaneUDPReceiver() {
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				if (!new String(buffer, 0, 4, StandardCharsets.US_ASCII).equals("DATA")) {
					continue;
				}
				ByteBuffer data = ByteBuffer.wrap(buffer, 5, packet.getLength() - 5).order(ByteOrder.LITTLE_ENDIAN);
				while (data.remaining() >= 36) {
					int group = data.getInt();
					for (int slot = 0; slot < 8; slot++) {
						float value = data.getFloat();
						String name = names.getProperty(group + "." + slot);
						if (name != null) {
							values.put(name, value);
						}
					}
				}
				timestamp = System.currentTimeMillis() / 1000.0;
			}
		}
	}
}
