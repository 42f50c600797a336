package fendelor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.apps.common.Permissions;
import fendelor.gui.GuiMaster;
import fendelor.gui.LayerCanvas;
import fendelor.io.HttpConnectionEx;
import fendelor.location.Coordinate;
import fendelor.track.Track;
import fendelor.util.PropertyManagerMe;

/**
 * Job 13: the 3D view. Robolectric gives GLSurfaceView no surface and the native renderer is a
 * stand-in that calls nothing back, so the test plays both: it calls onSurfaceCreated and
 * onDrawFrame with a GL10 that does nothing, and asks for tiles as the renderer would.
 */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Map3DTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A GL10 that draws nothing; glGenTextures hands out 1, 2, ... */
	static GL10 gl() {
		final int[] next = { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			if (m.getName().equals("glGenTextures"))
				((int[]) a[1])[(Integer) a[2]] = next[0]++;
			return m.getReturnType() == int.class ? 0 : null;
		});
	}

	@Test
	public void hotIconGatesThenTerrainLoadsFromTheServer() throws Exception {
		File srv = MapUser.server();
		MapUser.write(new File(srv, "net.properties"), "map_groups=\n");
		MapUser.write(new File(srv, "osm3/atlas.mf"), "version=1\nnickname=OpenStreetMap 3D\nMap0=z0\n");
		MapUser.map(new File(srv, "osm3/z0"), "OSM z0", 46.0, 12.0, 0.2, 256, 2);
		// elevation atlas (type 16): one .npg tile of 256, every height 2000, and its .loc
		MapUser.write(new File(srv, "srtm/atlas.mf"), "version=1\nnickname=Relief\ntype=16\nMap0=e0\n");
		MapUser.write(new File(srv, "srtm/e0/map.mf"), "version=5\nnickname=Relief e0\ntype=16\nMapWidth=256\nMapHeight=256\n"
				+ "RefSection0=0,0,46.0,12.0;256,0,46.0,12.2;256,256,45.8,12.2\nProjection=\nMapName=Relief\nMapPrefix=e\nMapPath=\n"
				+ "TiledColumns=1\nTiledRows=1\nTiledWidth=256\nTiledHeight=256\nTileInfo=npg\nEncryptionMode=5\n");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(srv, "srtm/e0/e_0_0.npg")));
		for (int i = 0; i < 257 * 257; i++)
			out.writeShort(2000);
		out.close();
		MapUser.write(new File(srv, "srtm/e0/e_0_0.loc"), "loc");
		File net = new File(tmp.getRoot(), "navbr/net");

		MapUser u = new MapUser(tmp.getRoot());
		u.runUntil(MapManagementDialog.class, 10000);
		u.row("OpenStreetMap 3D", null);
		u.runUntil(LayerCanvas.class, 5000);
		u.run(2000);
		MapDescriptorBase osm = u.app.getMap().getOpenedMap();
		assertEquals("OpenStreetMap 3D", osm.mMapNickName);

		// the hot icon: on this host PhoneInfo finds no "vfp" CPU feature, so the 2D perspective view opens
		GuiMaster.PERSPECTIVE_VIEW = false;
		GuiLayer.mHot3D.setFlag(2);
		u.gui().mHotMenu.onMenuItemSelected(GuiLayer.mHot3D);
		u.run(500);
		assertTrue(GuiMaster.PERSPECTIVE_VIEW);
		assertTrue(u.app.getMap() instanceof MapLayer2D);
		GuiMaster.PERSPECTIVE_VIEW = false;

		// where the gates pass, the icon opens the 3D map covering the point with the 2D atlas as texture
		final Coordinate pt = new Coordinate(45.9, 12.1, 0);
		final boolean[] opened = new boolean[1];
		Thread open = new Thread(() -> opened[0] = u.app.openMap(osm, pt, true));
		open.start();
		open.join(10000);
		// a zoom picked from the menu while the 3D view is still starting
		u.gui().openZoom(1);
		GLMap glmap = null;
		for (int i = 0; i < 100 && glmap == null; i++) {
			u.run(100);
			glmap = u.find(GLMap.class);
		}
		assertTrue("no GL view", glmap != null);
		GL10 gl = gl();
		glmap.onSurfaceCreated(gl, null);
		glmap.onSurfaceChanged(gl, 320, 414);
		for (int i = 0; i < 50 && open.isAlive(); i++)
			u.run(100);
		assertTrue(opened[0]);
		MapLayer3D layer = (MapLayer3D) u.app.getMap();
		assertEquals("Relief", layer.getOpenedMap().mMapNickName);

		// a break of the 3D loaders (as pause does) must not stop later downloads
		java.lang.reflect.Field f = MapLayer3D.class.getDeclaredField("mTex");
		f.setAccessible(true);
		((TextureMap) f.get(layer)).breakAll();
		assertTrue(HttpConnectionEx.mBreak);
		// the renderer asks for the elevation tile and a texture tile (with its one-tile frame)
		glmap.requestTile(10, 10, 0);
		glmap.requestTexTile(256 + 10, 256 + 10, 0);
		TextureMap.MapTile t = null;
		for (int i = 0; i < 50 && (t == null || !new File(net, "srtm/e0/e_0_0.npg").isFile()); i++) {
			u.run(100);
			if (t == null)
				t = glmap.removeLastTile();
		}
		assertTrue(new File(net, "srtm/e0/e_0_0.npg").isFile());
		assertTrue(new File(net, "srtm/e0/e_0_0.loc").isFile());
		assertTrue(new File(net, "osm3/z0/t_0_0.png").isFile());
		assertTrue(t != null && t.mImg != null);
		assertEquals(2000, layer.getAltitude(pt));
		glmap.onDrawFrame(gl);
		assertFalse(glmap.mDestroyed);
		// the surface is created again (the app comes back from the background): the map goes on drawing
		glmap.onSurfaceCreated(gl, null);
		glmap.onDrawFrame(gl);
		assertFalse(glmap.mDestroyed);
		assertEquals(glmap, u.find(GLMap.class));
		// the renderer drops a frame tile it asked for where the map has none: the tile it holds still counts
		TextureMap tex = (TextureMap) f.get(layer);
		java.lang.reflect.Field count = TextureMap.class.getDeclaredField("mTilesCount");
		count.setAccessible(true);
		glmap.requestTexTile(256 + 10, 256 + 10, 0);
		glmap.requestTexTile(10, 10, 0);
		for (int i = 0; i < 50 && count.getInt(tex) == 0; i++)
			u.run(100);
		glmap.breakTexTile(10, 10, 0);
		assertEquals(1, count.getInt(tex));

		// permission 16 comes from the trial alone: the sensor icon works in it without a word
		assertFalse(Permissions.hasPermission(Permissions.PERMISSION_MAP_3D));
		GuiLayer.mSensor.setFlag(2);
		u.gui().mHotMenu.onMenuItemSelected(GuiLayer.mSensor);
		String before = u.alert(300);
		assertTrue(before, before == null || !before.startsWith("3D-DEMO"));
		// the trial ends (its stored time runs out): sensor mode and a track in 3D are refused
		PropertyManagerMe.getInstance().setProperty(Permissions.PROPERTY_PERMISSION_TIME, "p" + (Permissions.TRY_TIME - 300));
		Permissions.initStatic();
		Permissions.initPermissionTimer();
		u.run(1000);
		u.gui().mHotMenu.onMenuItemSelected(GuiLayer.mSensor);
		assertEquals("3D-DEMO:: Der Peakfinder ist in der Demo deaktiviert. Zum Freischalten können Sie eine Lizenz für die 3D Map im Shop erwerben.", u.alert(2000));
		Track track = new Track(false, "t");
		track.addTrackPoint(pt);
		track.addTrackPoint(new Coordinate(45.85, 12.15, 0));
		layer.setTrack(track);
		assertEquals("3D-DEMO:: Tracks sind in der Demo deaktiviert. Zum Freischalten können Sie eine Lizenz für die 3D Map im Shop erwerben.", u.alert(2000));

		// the icon closes the 3D view: the 2D map covering the point comes back
		GuiLayer.mHot3D.clearFlag(2);
		u.gui().mHotMenu.onMenuItemSelected(GuiLayer.mHot3D);
		for (int i = 0; i < 50 && !(u.app.getMap() instanceof MapLayer2D && ((MapLayer2D) u.app.getMap()).isOpen()); i++)
			u.run(100);
		assertEquals("OpenStreetMap 3D", u.app.getMap().getOpenedMap().mMapNickName);
		assertTrue(u.app.getMap() instanceof MapLayer2D);
	}

	@Test
	public void closingTheMapIn3DGivesPositionsBackToThe2DView() throws Exception {
		File maps = new File(tmp.getRoot(), "navbr/maps");
		MapUser.write(new File(maps, "osm/atlas.mf"), "version=1\nnickname=OpenStreetMap\nMap0=z0\n");
		MapUser.map(new File(maps, "osm/z0"), "OSM z0", 46.0, 12.0, 0.2, 256, 2);
		MapUser.write(new File(maps, "relief/atlas.mf"), "version=1\nnickname=Relief\ntype=16\nMap0=e0\n");
		MapViewTest.elevation(new File(maps, "relief/e0"), 46.0, 12.0, 0.2, 16, 2000);
		MapUser u = new MapUser(tmp.getRoot());
		u.run(2000); // the map list of a first start asks the map server, here none
		if (!(u.current() instanceof LayerCanvas))
			u.app.onBackPressed();
		u.runUntil(LayerCanvas.class, 5000);
		MapDescriptorBase osm = null;
		for (MapDescriptorBase m : MapAtlas.getMaps(2))
			osm = m.mMapNickName.equals("OpenStreetMap") ? m : osm;
		assertTrue(u.app.openMap(osm, null, false));
		u.run(1500);
		final MapDescriptorBase atlas = osm;
		Thread open = new Thread(() -> u.app.openMap(atlas, new Coordinate(45.9, 12.1, 0), true));
		open.start();
		GLMap glmap = null;
		for (int i = 0; i < 100 && glmap == null; i++) {
			u.run(100);
			glmap = u.find(GLMap.class);
		}
		GL10 gl = gl();
		glmap.onSurfaceCreated(gl, null);
		for (int i = 0; i < 50 && open.isAlive(); i++)
			u.run(100);
		assertTrue(u.app.getMap() instanceof MapLayer3D);

		// "Karte ein/aus" closes the 3D map, then opens the last map in 2D; GPS positions move it again
		Thread close = new Thread(() -> {
			try {
				fendelor.apps.common.AppCommandProxy.findAppCommand(4).execute(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		close.start();
		for (int i = 0; i < 60 && close.isAlive(); i++) {
			glmap.onDrawFrame(gl);
			u.run(100);
		}
		fendelor.apps.common.AppCommandProxy.findAppCommand(4).execute(null);
		u.run(1500);
		assertTrue(u.app.getMap() instanceof MapLayer2D);
		android.location.LocationManager lm = (android.location.LocationManager) u.app.getSystemService(android.content.Context.LOCATION_SERVICE);
		org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		u.mainMenu("Position");
		u.run(1500);
		u.fix(45.95, 12.05);
		assertEquals(12.05, u.app.getMap().getLocation().getLongitude(), 1e-6);
	}
}
