// Stand-in for the licence server: answers every activation, request, import and release with a refusal (HTTP 403).
package stubs.licenseserver;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer {

	private HttpServer mServer;

	/** Starts on localhost:port (0 = any free port); the app finds it through the "License-Server" app property. */
	public LicenseServer(int port) throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = "refused".getBytes("UTF-8");
				ex.sendResponseHeaders(403, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	/** The URL for the "License-Server" app property. */
	public String getUrl() {
		return "http://localhost:" + mServer.getAddress().getPort() + "/license";
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		LicenseServer s = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Licence server stand-in (always refuses): " + s.getUrl());
	}
}
