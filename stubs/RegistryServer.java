/*
 * Stand-in for the maker's registration (subscription) server, which cannot be had here. It always refuses:
 * no purchase, and a first registration 40 days ago, so the 30-day trial is over.
 * It answers ngRegDev*.php with "firstDate nacoCycle newChartVers purchaseDate serverTime iapDate checksum clientMessage".
 * java stubs/RegistryServer.java PORT NACOCYCLE CHARTVERSION
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class RegistryServer {
	public static void main(String[] args) throws Exception {
		int nacoCycle = Integer.parseInt(args[1]);
		int chartVersion = Integer.parseInt(args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestURI());
			int serverTime = (int) (System.currentTimeMillis() / 1000);
			int firstDate = serverTime - 40 * 24 * 60 * 60;
			int checksum = serverTime - firstDate + nacoCycle + chartVersion + 1;
			String page = firstDate + " " + nacoCycle + " " + chartVersion + " 0 " + serverTime + " 0 " + checksum
					+ " \"Your trial is over\"";
			byte[] body = page.getBytes("UTF-8");
			int status = exchange.getRequestURI().getPath().matches("/ngRegDev.*\\.php") ? 200 : 404;
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("registration stand-in on http://127.0.0.1:" + args[0] + "/ngRegDev");
	}
}
