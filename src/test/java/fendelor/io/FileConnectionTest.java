package fendelor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import fendelor.MidpRunner;

/** FileConnection on the URLs the app builds: FileDialog's "file:///" + root, entries below it, FileDB's mode 4. */
@RunWith(MidpRunner.class)
public class FileConnectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRootFromTheRegistryOpensAndListsAsFileDialogUsesIt() throws Exception {
		File storage = tmp.newFolder("sdcard0");
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		new File(storage, "navbr/maps").mkdirs();
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Files.write(new File(storage, "notes.txt").toPath(), data);

		String root = null;
		// Every listed root is compared; only the one equal to the storage path with a trailing
		// slash is kept, so the assertion fails if the registry does not report that folder.
		for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
			String r = e.nextElement().toString();
			if (r.equals(storage.getAbsolutePath() + "/"))
				root = r;
		}
		assertEquals(storage.getAbsolutePath() + "/", root);

		// FileDialog.loadDrives: "file:///" + an absolute root gives "file:////..."
		String dir = "file:///" + root;
		FileConnection fc = (FileConnection) Connector.open(dir, Connector.READ);
		assertTrue(fc.isDirectory() && fc.exists());
		Object[] entries = FileIo.listFilesSorted(fc, "*", true, FileIo.OrderDescending);
		// Folders are listed with a trailing slash, and the listing stays at one level: navbr/maps
		// does not appear.
		assertArrayEquals(new Object[] { "navbr/", "notes.txt" }, entries);
		fc.close();

		FileConnection d = (FileConnection) Connector.open(dir + "navbr/", Connector.READ);
		assertEquals("navbr/", d.getName());
		assertEquals("file://" + storage.getAbsolutePath() + "/navbr/", d.getURL());
		assertEquals(storage.getAbsolutePath() + "/", d.getPath());
		FileConnection f = (FileConnection) Connector.open(d.getURL() + "../notes.txt", 4);
		assertEquals("notes.txt", f.getName());
		assertEquals(20000, f.fileSize());

		// FileDB marks at the start and resets after reading more than half the file
		DataInputStream in = f.openDataInputStream();
		assertTrue(in.markSupported());
		// The mark limit is 10000, yet 15001 bytes are read before reset, so this passes only if
		// the stream can go back to the mark beyond its read limit.
		in.mark((int) (f.fileSize() / 2));
		in.skip(15000);
		assertEquals(data[15000], in.readByte());
		in.reset();
		assertEquals(data[0], in.readByte());
		in.close();
	}
}
