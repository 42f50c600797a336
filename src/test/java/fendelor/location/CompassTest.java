package fendelor.location;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import fendelor.MidpRunner;
import fendelor.protocol.nmea0183.ProtocolHandler;

/** Job 18: the heading from fixes and the map rotation that follows it. */
@RunWith(MidpRunner.class)
public class CompassTest {

	@After
	public void reset() {
		Compass.setOrientationMode(0);
		Compass.setOrientation(0);
		Compass.setGeomagnetic(false);
	}

	/** An RMC fix without course, as many receivers send it while the course is unknown. */
	private static ILocation rmc(String lon, String knots) throws Exception {
		String body = "GPRMC,101010,A,4730.0000,N," + lon + ",E," + knots + ",,010124,,,A";
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum ^= body.charAt(i);
		return new ProtocolHandler().readSentence(new String[] { body + String.format("*%02X", sum) });
	}

	@Test
	public void drivingEastTurnsTheMapSoThatEastIsUp() throws Exception {
		Compass.setOrientationMode(2); // "map rotation": four directions
		for (int i = 0; i < 5; i++)
			Compass.evalCompass(rmc("0081" + (5 + i) + ".0000", "20.0"));
		assertEquals(6, Compass.getOrientation());
		assertEquals("O", Compass.getOrientationPoint(0));
		assertEquals("N", Compass.getOrientationPoint(3));
		// the pointer and a track's direction (east on the map) point up the turned screen
		assertEquals(0, Compass.minAngle(Math.round(Compass.getDirectCourse()), 0));
		assertEquals(0, Compass.minAngle(Math.round(Compass.getCourse()), 0));
		assertEquals(0, Compass.getOrientationAngle(90));
		assertEquals(270, Compass.getOrientationAngle(0));
	}

	@Test
	public void standingTheMagneticAzimuthGivesTheHeading() throws Exception {
		Compass.setGeomagnetic(true);
		Compass.setGeomagnetic(200f);
		Compass.evalCompass(rmc("00815.0000", "0.0"));
		assertEquals(200, Compass.getCourse(), 0.01);
		assertEquals(20, Compass.minRotAngle(350, 10));
		assertEquals(-20, Compass.minRotAngle(10, 350));
		assertEquals(150, Compass.minAngle(300, 90));
	}
}
