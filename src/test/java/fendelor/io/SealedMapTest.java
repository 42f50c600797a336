package fendelor.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import fendelor.AppDriver;
import fendelor.MidpRunner;
import fendelor.map.MapDescriptor;

/**
 * The licence and device checks of MapDescriptor.canOpen come before the seal streams: a sealed
 * map opens only with a stored licence or the device's content key, none of which a test has.
 */
@RunWith(MidpRunner.class)
public class SealedMapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MapDescriptor map(String name, String keys) throws Exception {
		File dir = new File(tmp.getRoot(), "storage/navbr/maps/" + name);
		dir.mkdirs();
		String mf = "version=6\nnickname=" + name + "\nMapWidth=512\nMapHeight=512\n"
				+ "RefSection0=0,0,48.0,11.0;512,0,48.0,11.1;512,512,47.9,11.1\n"
				+ "MapName=" + name + "\nMapPrefix=t\nMapPath=\nProjection=\n"
				+ "TiledColumns=2\nTiledRows=2\nTiledWidth=256\nTiledHeight=256\n" + keys;
		File f = new File(dir, "map.mf");
		Files.write(f.toPath(), mf.getBytes(StandardCharsets.UTF_8));
		return new MapDescriptor("file://" + f.getAbsolutePath());
	}

	@Test
	public void sealedMapsNeedALicenceOrTheDeviceKey() throws Exception {
		new AppDriver(new File(tmp.getRoot(), "storage")).run(300);
		StringBuffer info = new StringBuffer();
		// licence mode: no stored licence for the content id
		assertEquals(2, map("lic", "EncryptionMode=3\nContentId=0a0b0c\nRemotekeynr=1\nContentKeyId=77\n").canOpen(info));
		// device-bound: the content key id is not this device's
		assertEquals(1, map("dev", "EncryptionMode=1\nContentKeyId=12345\n").canOpen(info));
		assertTrue(info.toString(), info.toString().startsWith("011"));
		assertEquals(1, map("prof", "EncryptionMode=4\nRemotekeynr=9\nContentKeyId=12345\n").canOpen(null));
		// unsealed maps open and read through the patch stream
		assertEquals(0, map("open", "EncryptionMode=5\n").canOpen(null));
		assertEquals(0, map("plain", "EncryptionMode=0\nContentKeyId=0\n").canOpen(null));
	}
}
