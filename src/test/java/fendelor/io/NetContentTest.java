/*
 * Runs FileDB's NET mode and NetContentLoader inside the app against a MapServer on port 8080 that
 * serves files from a temporary "server" folder, while the app keeps its storage in a second
 * folder. Before each test the app runs for 300 ms, FileDB's static state is reset and the server
 * is started; after each test the server is stopped unless the test has already done so. A URL
 * below storage's navbr/net names a local file, and the path after net/ is what gets asked of the
 * server and where the fetched copy is stored. The tests cover fetch and store, the map.mf version
 * check, 404 and dontConnect, the download break flag, and net.properties.
 */
package fendelor.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

import fendelor.AppDriver;
import fendelor.MidpRunner;
import stubs.mapserver.MapServer;

/**
 * FileDB's NET mode and NetContentLoader against the map server stand-in on 127.0.0.1:8080 (the
 * manifest's Map-Server), inside the running app.
 */
@RunWith(MidpRunner.class)
public class NetContentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File served;
	File storage;
	HttpServer server;

	@Before
	public void start() throws Exception {
		served = tmp.newFolder("server");
		storage = tmp.newFolder("storage");
		new AppDriver(storage).run(300);
		FileDB.initStatic();
		// other test runs on this machine may hold the port for a while
		for (int i = 0; server == null; i++) {
			try {
				server = MapServer.start(served, 8080);
			} catch (BindException e) {
				if (i > 120)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	@After
	public void stop() {
		// A test may stop the server and clear the field itself, so the check keeps stop() from
		// stopping it a second time.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Writes UTF-8 content below the served folder, creating parent folders, so the server answers
	 * the same relative path.
	 */
	void serve(String path, String content) throws Exception {
		File f = new File(served, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	String netUrl(String path) {
		return "file://" + new File(storage, "navbr/net/" + path).getAbsolutePath();
	}

	@Test
	public void netModeFetchesAMissingFileStoresItAndReadsIt() throws Exception {
		serve("alps/map.mf", "MapName=Alps\nMapVersion=3\n");
		serve("alps/tiles/t_0_0.png", "tile from the server");
		final Vector<Integer> progress = new Vector<>();
		HttpConnectionEx.getInstance().setProgressListener(progress::add);
		// The last argument is the map version expected: 3 matches MapVersion=3 in the served
		// map.mf, while the next test serves 4 and passing 3 is refused.
		FileInputStream in = FileDB.getFile(netUrl("alps/tiles/t_0_0.png"), null, FileDB.NET_MODE, 3);
		assertEquals("tile from the server", new String(in.readFully(), StandardCharsets.UTF_8));
		// The listener receives percentages, and a finished transfer reports 100 last.
		assertEquals(100, (int) progress.lastElement());
		File stored = new File(storage, "navbr/net/alps/tiles/t_0_0.png");
		assertEquals("tile from the server", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
		// the stored copy is read without the server
		server.stop(0);
		server = null;
		in = FileDB.getFile(netUrl("alps/tiles/t_0_0.png"), null, FileDB.NET_MODE, 3);
		assertEquals("tile from the server", new String(in.readFully(), StandardCharsets.UTF_8));
	}

	@Test
	public void versionMismatchThrowsAndMissingOrBlockedFilesGiveNull() throws Exception {
		serve("alps/map.mf", "MapName=Alps\nMapVersion=4\n");
		serve("alps/t_0_0.png", "new tile");
		// TiledMap reloads the net maps on this exception
		try {
			FileDB.getFile(netUrl("alps/t_0_0.png"), null, FileDB.NET_MODE, 3);
			fail("a file of another version was taken");
		} catch (InvalidFileVersionException e) {
			// The message names the server's version, 4.
			assertTrue(e.getMessage(), e.getMessage().contains("4"));
		}
		// The refused tile is not written to storage.
		assertFalse(new File(storage, "navbr/net/alps/t_0_0.png").exists());
		// 404: no file, nothing stored
		assertNull(FileDB.getFile(netUrl("alps/t_7_7.png"), null, FileDB.NET_MODE, 4));
		assertFalse(new File(storage, "navbr/net/alps/t_7_7.png").exists());
		// while the loader must not connect, nothing is fetched
		NetContentLoader.getInstance().dontConnect(true);
		// The tile is on the server, yet dontConnect(true) makes the read give null; the flag is
		// cleared before the tile is fetched.
		assertNull(FileDB.getFile(netUrl("alps/t_0_0.png"), null, FileDB.NET_MODE, 4));
		NetContentLoader.getInstance().dontConnect(false);
		assertEquals("new tile", new String(FileDB.getFile(netUrl("alps/t_0_0.png"), null, FileDB.NET_MODE, 4).readFully(),
				StandardCharsets.UTF_8));
	}

	@Test
	public void aBreakStopsTheRunningDownloadNotALaterOne() throws Exception {
		// 100000 ASCII 'x' characters make a 100000-byte file, large enough to report progress
		// while it runs.
		serve("big.bin", new String(new char[100000]).replace('\0', 'x'));
		// the break comes while the download runs (at its first progress report)
		HttpConnectionEx.getInstance().setProgressListener(p -> { if (p == 1) HttpConnectionEx.mBreak = true; });
		try {
			NetContentLoader.getInstance().downloadFile(false, null, "big.bin", 0, 0);
			fail("the break did not stop the download");
		} catch (InterruptedException e) {
		}
		// a break set with no download running does not stop the next one
		HttpConnectionEx.getInstance().setProgressListener(null);
		// Setting the flag before the call does not stop this download: all 100000 bytes come
		// back.
		HttpConnectionEx.mBreak = true;
		assertEquals(100000, NetContentLoader.getInstance().downloadFile(false, null, "big.bin", 0, 0).length);
	}

	@Test
	public void netPropertiesGiveTheMapGroups() throws Exception {
		// what MapManagementDialog's net reload reads
		serve("net.properties", "map_groups=Alpen,Alps,Tirol;Nord,Coast;\n");
		// getProperties fetches net.properties from the server; the value comes back as one string
		// with its commas and semicolons kept.
		assertEquals("Alpen,Alps,Tirol;Nord,Coast;", NetContentLoader.getInstance().getProperties().getString("map_groups"));
	}
}
