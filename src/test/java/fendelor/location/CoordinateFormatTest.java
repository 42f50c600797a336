package fendelor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import fendelor.MidpRunner;

/** The "coordinate format" setting: every format against known values. */
@RunWith(MidpRunner.class)
public class CoordinateFormatTest {

	@After
	public void reset() {
		Coordinate.STD_COORDINATE_FORMAT = Coordinate.DD_MM_SS;
	}

	private static String show(int format, double lat, double lon) {
		Coordinate.STD_COORDINATE_FORMAT = format;
		return new Coordinate(lat, lon, Coordinate.NOT_SET_F).toString();
	}

	@Test
	public void everyFormatShowsKnownValues() {
		// 47.5 N 8.25 E = 47:30:00, 8:15:00
		assertEquals("La47:30:00 Lo8:15:00", show(Coordinate.DD_MM_SS, 47.5, 8.25));
		assertTrue(show(Coordinate.DD_MM, 47.5, 8.25), show(Coordinate.DD_MM, 47.5, 8.25).matches("La0*47:30\\.0+ Lo0*8:15\\.0+"));
		assertTrue(show(Coordinate.DD, 47.5, 8.25), show(Coordinate.DD, 47.5, 8.25).matches("La0*47\\.50* Lo0*8\\.250*"));
		// Bern's old observatory is the origin of CH1903: 600000 / 200000
		assertEquals("Y 600000 X 200000", show(Coordinate.CH1903, 46.95108, 7.438637));
		// The Eiffel tower (checked against the USGS series formulas)
		assertEquals("31U E 448266 N 5411921", show(Coordinate.UTM, 48.858093, 2.294694));
		assertEquals("31U\nDQ 48265 11920", show(Coordinate.UTMREF_MGRS, 48.858093, 2.294694));
		assertEquals(Coordinate.NOT_DEF, show(Coordinate.UTM, 0, 0));
	}

	@Test
	public void theStoredLastLocationReadsBackOnItsSideOfGreenwichAndTheEquator() {
		// NavBrowser stores the position as toString(DD_MM_SS) and reads it back with Coordinate(String)
		Coordinate c = new Coordinate(new Coordinate(-0.5, -0.25, Coordinate.NOT_SET_F).toString(Coordinate.DD_MM_SS));
		assertEquals(-0.5, c.getLatitude(), 1e-6);
		assertEquals(-0.25, c.getLongitude(), 1e-6);
	}
}
