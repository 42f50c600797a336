// Stand-in for the map server: serves net maps from a local folder over HTTP on 127.0.0.1.
package stubs.mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Usage: java stubs/mapserver/MapServer.java <folder> [port, default 8080]
 *
 * GET /<path> answers the file <folder>/<path> with the header "File-Version: <MapVersion>"
 * taken from the nearest map.mf at or above it, and 404 for anything missing. GET /maps.txt,
 * unless the folder holds such a file, lists the map.mf and atlas.mf files of the folder, one
 * relative path a line. GET /net.properties gives the folder's net.properties (e.g. map_groups).
 */
public class MapServer {

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
	}

	/** Serves folder on 127.0.0.1:port until the returned server is stopped. */
	public static HttpServer start(File folder, int port) throws IOException {
		final File root = folder.getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				serve(root, ex);
			} catch (Exception e) {
				send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8), null);
			}
		});
		server.start();
		System.out.println("Map server on http://127.0.0.1:" + port + "/ serving " + root);
		return server;
	}

	static void serve(File root, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(root, path).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath())) {
			send(ex, 404, new byte[0], null);
		} else if (f.isFile()) {
			send(ex, 200, Files.readAllBytes(f.toPath()), mapVersion(root, f.getParentFile()));
		} else if (path.equals("/maps.txt")) {
			StringBuilder sb = new StringBuilder();
			listMaps(root, "", sb);
			send(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8), null);
		} else {
			send(ex, 404, new byte[0], null);
		}
	}

	/** Every map.mf and atlas.mf below dir; a folder holding map.mf is not searched further. */
	static void listMaps(File dir, String rel, StringBuilder sb) {
		if (new File(dir, "map.mf").isFile()) {
			sb.append(rel).append("map.mf\n");
			return;
		}
		if (new File(dir, "atlas.mf").isFile())
			sb.append(rel).append("atlas.mf\n");
		File[] subs = dir.listFiles(File::isDirectory);
		if (subs == null)
			return;
		Arrays.sort(subs);
		for (File s : subs)
			listMaps(s, rel + s.getName() + "/", sb);
	}

	/** The MapVersion of the nearest map.mf from dir up to root, or null. */
	static String mapVersion(File root, File dir) throws IOException {
		for (File d = dir; d != null && d.toPath().startsWith(root.toPath()); d = d.getParentFile()) {
			File mf = new File(d, "map.mf");
			if (mf.isFile()) {
				Properties p = new Properties();
				p.load(new java.io.StringReader(new String(Files.readAllBytes(mf.toPath()), StandardCharsets.UTF_8)));
				return p.getProperty("MapVersion");
			}
		}
		return null;
	}

	static void send(HttpExchange ex, int code, byte[] body, String version) throws IOException {
		if (version != null)
			ex.getResponseHeaders().set("File-Version", version.trim());
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
