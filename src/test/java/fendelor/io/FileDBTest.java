package fendelor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import fendelor.MidpRunner;

/** FileDB reading a plain folder, a .bk block archive and a .pk package, as TiledMap, Track and Document call it. */
@RunWith(MidpRunner.class)
public class FileDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void reset() {
		FileDB.initStatic();
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String read(FileInputStream in) throws IOException {
		return new String(in.readFully(), StandardCharsets.UTF_8);
	}

	static String url(File f) {
		return "file://" + f.getAbsolutePath();
	}

	@Test
	public void readsAFileOfAPlainFolderAndNothingForAMissingOne() throws Exception {
		File f = tmp.newFile("t_0_0.png");
		Files.write(f.toPath(), bytes("tile 0 0"));
		assertEquals("tile 0 0", read(FileDB.getFile(url(f), null, FileDB.FILE_MODE)));
		// file mode without NET: a missing file gives null, and nothing is fetched
		assertNull(FileDB.getFile(url(new File(tmp.getRoot(), "navbr/net/m/t_9_9.png")), null, FileDB.FILE_MODE));
	}

	/**
	 * A .bk folder: 0.bk holds the count, then (name hash, offset, size<<8|block) sorted by hash,
	 * and may hold data after the index; further data in 1.bk, 2.bk...
	 */
	static void writeBlockArchive(File dir, Map<String, byte[]> files, Map<String, Integer> blockOf) throws IOException {
		dir.mkdirs();
		List<int[]> idx = new ArrayList<>();
		ByteArrayOutputStream[] blocks = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		int indexSize = 4 + 12 * files.size();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			int b = blockOf.get(e.getKey());
			int off = blocks[b].size() + (b == 0 ? indexSize : 0);
			blocks[b].write(e.getValue());
			idx.add(new int[] { e.getKey().toLowerCase().hashCode(), off, e.getValue().length << 8 | b });
		}
		idx.sort((a, c) -> Integer.compare(a[0], c[0]));
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "0.bk")));
		out.writeInt(idx.size());
		for (int[] t : idx)
			for (int v : t)
				out.writeInt(v);
		blocks[0].writeTo(out);
		out.close();
		Files.write(new File(dir, "1.bk").toPath(), blocks[1].toByteArray());
	}

	@Test
	public void readsFilesOfABlockArchiveInAnyOrder() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		Map<String, Integer> blockOf = new LinkedHashMap<>();
		String[] names = { "t_0_0.png", "t_1_0.png", "t_0_1.png", "t_1_1.png" };
		for (int i = 0; i < names.length; i++) {
			files.put(names[i], bytes("content of " + names[i] + " " + "x".repeat(i * 1000)));
			blockOf.put(names[i], i % 2);
		}
		File dir = new File(tmp.getRoot(), "map/tiles");
		writeBlockArchive(dir, files, blockOf);
		// TiledMap's order: forward, backward (reset to the mark), and across block files;
		// a name of other case finds the same entry
		String[] order = { "t_0_0.png", "t_0_1.png", "t_1_1.png", "t_1_0.png", "T_0_0.PNG", "t_0_1.png" };
		for (String n : order) {
			FileInputStream in = FileDB.getFile(url(dir) + "/" + n, null, FileDB.BLOCK_MODE);
			assertFalse(n, in.isEmpty());
			assertEquals(n, new String(files.get(n.toLowerCase()), StandardCharsets.UTF_8), read(in));
		}
		// a stream that is closed after only part of it was read leaves the archive where the next one finds its file
		FileInputStream part = FileDB.getFile(url(dir) + "/t_1_0.png", null, FileDB.BLOCK_MODE);
		part.read(new byte[5]);
		part.close();
		assertEquals(new String(files.get("t_1_1.png"), StandardCharsets.UTF_8),
				read(FileDB.getFile(url(dir) + "/t_1_1.png", null, FileDB.BLOCK_MODE)));
		// an unknown name and a folder without an index give an empty stream, which frees the archive on close
		FileInputStream none = FileDB.getFile(url(dir) + "/t_5_5.png", null, FileDB.BLOCK_MODE);
		assertTrue(none.isEmpty());
		none.close();
		FileInputStream noIndex = FileDB.getFile(url(tmp.newFolder("empty")) + "/t_0_0.png", null, FileDB.BLOCK_MODE);
		assertTrue(noIndex.isEmpty());
		noIndex.close();
		assertEquals(new String(files.get("t_0_0.png"), StandardCharsets.UTF_8),
				read(FileDB.getFile(url(dir) + "/t_0_0.png", null, FileDB.BLOCK_MODE)));
	}

	/**
	 * A .pk file: D, then D (dir hash, dir offset) sorted by hash, where the dir hash is that of the
	 * lower-case path from ".pk" on; at each offset N, then N (name hash, offset, size) sorted by
	 * hash, the file offset counting from the end of the header (4 + 8*D).
	 */
	static void writePackage(File pk, Map<String, Map<String, byte[]>> dirs) throws IOException {
		int header = 4 + 8 * dirs.size();
		ByteArrayOutputStream tables = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int tablesSize = 0;
		for (Map<String, byte[]> d : dirs.values())
			tablesSize += 4 + 12 * d.size();
		List<int[]> dirIdx = new ArrayList<>();
		DataOutputStream t = new DataOutputStream(tables);
		for (Map.Entry<String, Map<String, byte[]>> d : dirs.entrySet()) {
			dirIdx.add(new int[] { d.getKey().toLowerCase().hashCode(), header + tables.size() });
			List<int[]> idx = new ArrayList<>();
			for (Map.Entry<String, byte[]> f : d.getValue().entrySet()) {
				idx.add(new int[] { f.getKey().toLowerCase().hashCode(), tablesSize + data.size(), f.getValue().length });
				data.write(f.getValue());
			}
			idx.sort((a, c) -> Integer.compare(a[0], c[0]));
			t.writeInt(idx.size());
			for (int[] e : idx)
				for (int v : e)
					t.writeInt(v);
		}
		dirIdx.sort((a, c) -> Integer.compare(a[0], c[0]));
		DataOutputStream out = new DataOutputStream(new FileOutputStream(pk));
		out.writeInt(dirIdx.size());
		for (int[] e : dirIdx)
			for (int v : e)
				out.writeInt(v);
		tables.writeTo(out);
		data.writeTo(out);
		out.close();
	}

	@Test
	public void readsFilesOfAPackageFromItsRootAndItsFolders() throws Exception {
		Map<String, Map<String, byte[]>> dirs = new LinkedHashMap<>();
		dirs.put(".pk", new LinkedHashMap<>());
		dirs.put(".pk/sub", new LinkedHashMap<>());
		dirs.get(".pk").put("tour.mf", bytes("name=Tour\n"));
		dirs.get(".pk").put("t_0_0.png", bytes("root tile " + "y".repeat(3000)));
		dirs.get(".pk/sub").put("track.txt", bytes("sub track"));
		File pk = new File(tmp.newFolder("tours"), "alps.pk");
		writePackage(pk, dirs);
		String base = url(pk);
		// later entries first, then back to the start (reset to the mark), then a second folder
		assertEquals("sub track", read(FileDB.getFile(base + "/sub/track.txt", null, FileDB.PACKAGE_MODE)));
		assertEquals("name=Tour\n", read(FileDB.getFile(base + "/tour.mf", null, FileDB.PACKAGE_MODE)));
		assertEquals("root tile " + "y".repeat(3000), read(FileDB.getFile(base + "/t_0_0.png", null, FileDB.PACKAGE_MODE)));
		assertEquals("sub track", read(FileDB.getFile(base + "/SUB/Track.txt", null, FileDB.PACKAGE_MODE)));
		FileInputStream none = FileDB.getFile(base + "/other/x.txt", null, FileDB.PACKAGE_MODE);
		assertTrue(none.isEmpty());
		none.close();
		// another package replaces the first one's tables
		File pk2 = new File(tmp.getRoot(), "tours/b.pk");
		Map<String, Map<String, byte[]>> dirs2 = new LinkedHashMap<>();
		dirs2.put(".pk", new LinkedHashMap<>());
		dirs2.get(".pk").put("tour.mf", bytes("name=B\n"));
		writePackage(pk2, dirs2);
		assertEquals("name=B\n", read(FileDB.getFile(url(pk2) + "/tour.mf", null, FileDB.PACKAGE_MODE)));
		assertEquals("name=Tour\n", read(FileDB.getFile(base + "/tour.mf", null, FileDB.PACKAGE_MODE)));
	}

	@Test
	public void tileStreamsPassPatchModeZeroAndFailClearlyWithoutATransform() throws Exception {
		File f = tmp.newFile("t_0_0.png");
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Files.write(f.toPath(), data);
		// the streams TiledMap.getDecryptStream hands to FileDB
		assertArrayEquals(data, FileDB.getFile(url(f), null, new PatchInputStream(0), FileDB.FILE_MODE, 0).readFully());
		FileInputStream[] undefined = { new PatchInputStream(1), new SealDecryptStream(1, null, 5),
				new SealDecryptStream(3, new byte[] { 1 }, 5), new SealDecryptStream(4, null, 5) };
		for (FileInputStream s : undefined) {
			FileInputStream in = FileDB.getFile(url(f), null, s, FileDB.FILE_MODE, 0);
			try {
				in.read(new byte[10], 0, 10);
				fail(s + " read without a transform");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("no defined"));
			} finally {
				in.close();
			}
		}
	}
}
