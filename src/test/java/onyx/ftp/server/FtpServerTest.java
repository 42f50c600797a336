package onyx.ftp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import fendelor.MidpRunner;

/** FtpServer serving a map folder to a plain FTP client on this machine. */
@RunWith(MidpRunner.class)
public class FtpServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	FtpServer server;
	int port;

	/** A minimal FTP client: control connection on 127.0.0.1, passive data connections. */
	static class Client {
		Socket control;
		BufferedReader in;
		OutputStream out;

		Client(int port) throws IOException {
			control = new Socket("127.0.0.1", port);
			in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
			out = control.getOutputStream();
			reply("220");
		}

		String reply(String code) throws IOException {
			String line = in.readLine();
			assertTrue("expected " + code + ", got " + line, line != null && line.startsWith(code));
			return line;
		}

		String cmd(String c, String code) throws IOException {
			out.write((c + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			return reply(code);
		}

		/** PASV: the port from the reply; the data connection stays on 127.0.0.1. */
		Socket pasv() throws IOException {
			String r = cmd("PASV", "227");
			String[] n = r.substring(r.indexOf('(') + 1, r.indexOf(')')).split(",");
			return new Socket("127.0.0.1", Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
		}

		String download(String c) throws IOException {
			Socket data = pasv();
			cmd(c, "150");
			InputStream d = data.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			d.transferTo(b);
			data.close();
			reply("226");
			return b.toString(StandardCharsets.UTF_8);
		}

		void upload(String c, String content) throws IOException {
			Socket data = pasv();
			cmd(c, "150");
			data.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
			data.close();
			reply("226");
		}
	}

	void start(File root, String user, String password) throws Exception {
		final CountDownLatch listening = new CountDownLatch(1);
		server = new FtpServer() {
			public void onServerSocketCreated() {
				listening.countDown();
			}
		};
		server.startAsync(new FtpConfig(0, "file://" + root.getAbsolutePath() + "/", user, password));
		assertTrue(listening.await(10, TimeUnit.SECONDS));
		port = server.getLocalPort();
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	@Test
	public void clientLogsInListsFetchesAndStoresAndStopEndsTheServer() throws Exception {
		File root = tmp.newFolder("navbr");
		new File(root, "maps/alps").mkdirs();
		Files.write(new File(root, "maps/alps/map.mf").toPath(), "MapName=Alps\n".getBytes(StandardCharsets.UTF_8));
		start(root, "navbr", "secret");

		Client c = new Client(port);
		c.cmd("USER navbr", "331");
		c.cmd("PASS secret", "230");
		c.cmd("SYST", "215");
		c.cmd("TYPE I", "200");
		c.cmd("PWD", "257 \"/\"");
		assertTrue(c.download("LIST").matches("(?s)drwx.* maps\r\n"));
		c.cmd("CWD maps/alps", "250");
		c.cmd("PWD", "257 \"/maps/alps\"");
		String list = c.download("LIST");
		assertTrue(list, list.matches("-rw-.* 13 .* map\\.mf\r\n"));
		assertEquals("MapName=Alps\n", c.download("RETR map.mf"));
		c.upload("STOR t_0_0.png", "uploaded tile");
		assertEquals("uploaded tile", new String(Files.readAllBytes(new File(root, "maps/alps/t_0_0.png").toPath()), StandardCharsets.UTF_8));
		c.cmd("CDUP", "250");
		c.cmd("CWD ../..", "250");
		c.cmd("PWD", "257 \"/\"");
		c.cmd("RETR missing.txt", "550");
		c.cmd("QUIT", "221");
		c.control.close();

		server.stop();
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
			} catch (ConnectException e) {
				break;
			}
			if (i > 50)
				fail("the server still accepts after stop()");
			Thread.sleep(100);
		}
	}

	@Test
	public void aWrongPasswordIsRefusedAndNothingIsServedBeforeLogin() throws Exception {
		File root = tmp.newFolder("navbr");
		Files.write(new File(root, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
		start(root, "navbr", "secret");
		Client c = new Client(port);
		c.cmd("LIST", "530");
		c.cmd("USER navbr", "331");
		c.cmd("PASS wrong", "530");
		c.cmd("RETR a.txt", "530");
		c.cmd("USER navbr", "331");
		c.cmd("PASS secret", "230");
		assertEquals("a", c.download("RETR a.txt"));
		c.cmd("QUIT", "221");
	}
}
