package fendelor.track;

import static org.junit.Assert.*;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.statistic.StatisticProvider;
import fendelor.statistic.gui.StatisticProperty;

/** Job 25: the statistics overlay, its values from GPS fixes, start, stop, reset and the settings. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Object field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the overlay's page area (0), settings (1) or start/stop (2) button. */
	static void button(User u, int idx) throws Exception {
		Object ov = field(u.gui(), fendelor.map.GuiLayer.class, "mStatisticOverlay");
		Object cb = field(ov, fendelor.statistic.gui.StatisticOverlay2.class, "mControlButtons");
		int[] f = (int[]) field(cb, cb.getClass(), "mFrame");
		int mid = (f[1] + f[3]) / 2;
		u.tap(idx == 0 ? f[2] + 50 : (f[0] + f[2]) / 2, idx == 1 ? (f[1] + mid) / 2 : (mid + f[3]) / 2);
	}

	static String value(int key) {
		return StatisticProvider.getInstance().getStatisticValue(key).getFormattedValue();
	}

	@Test
	public void overlayComputesValuesFromFixesAndIsStartedStoppedResetAndSet() throws Exception {
		User u = User.start(tmp.getRoot());
		u.hot("mHotStat");
		button(u, 0); // the first tap closes the hot bar
		button(u, 2);
		u.d.run(1000);
		assertTrue(StatisticProvider.getInstance().isStarted());
		u.answer("Ja");
		u.fix(47.45, 11.05, 2); // 7.2 km/h
		u.fix(47.451, 11.05, 3); // 10.8 km/h, 111 m north
		u.fix(47.452, 11.05, 5); // 18 km/h, 111 m north
		assertEquals("18.00", value(0)); // speed
		assertEquals("18.00", value(1)); // maximum
		assertEquals(12.0, Float.parseFloat(value(2)), 0.01); // (7.2 + 10.8 + 18) / 3
		assertEquals("3.33", value(3)); // 60 / 18 min/km
		assertEquals((60 / 7.2 + 60 / 10.8 + 60 / 18.0) / 3, Float.parseFloat(value(4)), 0.01);
		assertEquals("0.22", value(5)); // 2 x 111.2 m in km
		assertTrue(value(6), value(6).matches("0:[0-9]+"));
		assertEquals("--", value(7)); // no opened track
		button(u, 2); // stop
		assertFalse(StatisticProvider.getInstance().isStarted());
		u.fix(47.453, 11.05, 1);
		assertEquals("18.00", value(0));
		button(u, 2); // start again, the values are reset after yes
		u.answer("Ja");
		assertEquals("--", value(0));
		assertEquals("--", value(1));
		assertEquals("--", value(5));
		// the settings: a tap hides "speed"; back, the pages hold the other seven values
		button(u, 1);
		assertTrue(u.d.current() instanceof StatisticProperty);
		u.pick("[x] Geschw.");
		assertFalse(StatisticProperty.isShown(0));
		u.d.press("Zurück");
		Object ov = field(u.gui(), fendelor.map.GuiLayer.class, "mStatisticOverlay");
		Object img = field(ov, fendelor.statistic.gui.StatisticOverlay2.class, "mStatisticItem");
		assertEquals(7, ((java.util.Vector) field(img, img.getClass(), "mKeys")).size());
		// the general statistic settings
		button(u, 1);
		assertTrue(u.d.press("Statistik Einstellung"));
		assertTrue(u.d.current() instanceof javax.microedition.lcdui.Form);
	}
}
