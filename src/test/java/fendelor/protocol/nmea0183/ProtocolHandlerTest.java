package fendelor.protocol.nmea0183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import fendelor.MidpRunner;
import fendelor.gps.IGpsInformation;
import fendelor.gps.IGpsReader;
import fendelor.protocol.ProtocolLightWeightException;

/** NMEA 0183 as the GPS receivers read it: RMC and GGA, checksums, and the parser's errors. */
@RunWith(MidpRunner.class)
public class ProtocolHandlerTest {

	/** "$" + body + "*" + XOR checksum + CR LF */
	static String nmea(String body) {
		// XORs every character between "$" and "*" and prints two upper-case hex digits. For
		// example, the body "A" (0x41) gives "$A*41\r\n".
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum ^= body.charAt(i);
		// The leading "$" and the CR LF frame each sentence, so several can be concatenated into
		// one stream.
		return "$" + body + String.format("*%02X\r\n", sum);
	}

	static ProtocolHandler reading(final String text) throws IOException {
		ProtocolHandler h = new ProtocolHandler();
		h.setReader(new IGpsReader() {
			// The stream is created once, so each getInputStream call continues where the handler
			// stopped reading.
			final InputStream in = new ByteArrayInputStream(text.getBytes());

			public InputStream getInputStream() {
				return in;
			}

			public void close() {
			}
		});
		return h;
	}

	@Test
	public void rmcAndGgaOfAnEpochGiveOnePositionWithSpeedCourseAltitudeAndSatellites() throws Exception {
		ProtocolHandler h = reading(nmea("GPRMC,123519.00,A,3355.5000,S,01825.4460,W,10.0,84.4,230394,,,A")
				+ "$GPGGA,garbage*00\r\n"
				+ nmea("GNGGA,123519.00,3355.5000,S,01825.4460,W,1,08,0.9,545.4,M,46.9,M,,")
				+ nmea("GPRMC,123520.00,A,3355.6000,S,01825.4460,W,10.0,84.4,230394,,,A")
				+ nmea("GPRMC,123521.00,A,3355.7000,S,01825.4460,W,10.0,84.4,230394,,,A"));
		// the line with the wrong checksum is skipped
		IGpsInformation fix = h.readGpsInformation();
		assertTrue(fix.isNewGpRmc());
		assertTrue(fix.isNewGpGga());
		// 3355.5000 S is 33 + 55.5/60 = 33.925 degrees, made negative for south. 01825.4460 W is
		// 18 + 25.446/60 = 18.4241, negative for west.
		assertEquals(-33.925, fix.getLocation().getLatitude(), 1e-9);
		assertEquals(-18.4241, fix.getLocation().getLongitude(), 1e-9);
		// 10.0 knots times 0.514444 gives 5.14444 metres per second.
		assertEquals(5.14444, fix.getSpeed(), 1e-4);
		assertEquals(84.4, fix.getCourse(), 1e-4);
		assertEquals(545.4, fix.getLocation().getAltitude(), 1e-3);
		assertEquals(8, fix.getSatelliteCount());
		// 4.5 is five times the GGA's HDOP of 0.9.
		assertEquals(4.5, fix.getPrecision(), 1e-4);
		assertTrue(fix.isComplete());
		assertTrue(fix.getQualityLevel() > 0);
		// RMC without GGA: after one epoch waits in vain, the next is not held back
		IGpsInformation next = h.readGpsInformation();
		assertTrue(next.isNewGpRmc());
		// 33 + 55.7/60 = 33.92833 is the latitude of the RMC stamped 123521, not of the one
		// stamped 123520.
		assertEquals(-33.92833, next.getLocation().getLatitude(), 1e-5);
	}

	@Test
	public void badFieldsAndStreamsFail() throws Exception {
		// "X" is not a hemisphere letter.
		assertFails(nmea("GPRMC,123519,A,4807.038,X,01131.000,E,022.4,084.4,230394,003.1,W"), "0084");
		// The time field holds colons.
		assertFails(nmea("GPGGA,12:35:19,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"), "0083");
		StringBuilder noise = new StringBuilder();
		// 101 GSV sentences carry no position at all.
		for (int i = 0; i <= 100; i++)
			noise.append(nmea("GPGSV,3,1,11,03,03,111,00"));
		assertFails(noise.toString(), "0082");
		try {
			// Once the stream ends without a position, the result is an IOException, not a
			// ProtocolLightWeightException.
			reading(nmea("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1")).readGpsInformation();
			fail("end of stream");
		} catch (IOException e) {
			// the receiver reconnects
		}
	}

	private static void assertFails(String text, String code) throws Exception {
		try {
			reading(text).readGpsInformation();
			fail(code);
		} catch (ProtocolLightWeightException e) {
			// Only the leading error code is compared, so the text after it may change.
			assertTrue(e.getMessage(), e.getMessage().startsWith(code));
		}
	}

	@Test
	public void anEpochOfTheLocationApiIsReadAsOne() throws Exception {
		String epoch = nmea("GPGGA,101010,4730.0000,N,00815.0000,E,1,05,1.2,410.0,M,47.0,M,,")
				+ nmea("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1")
				+ nmea("GPRMC,101010,A,4730.0000,N,00815.0000,E,1.0,270.0,010124,,,A");
		// substring(1) drops the first "$", and splitting on "$" leaves three sentences, each
		// still ending in its checksum and CR LF.
		String[] parts = epoch.substring(1).split("\\$");
		SentenceBase s = new ProtocolHandler().readSentence(parts);
		assertTrue(s.isNewGpRmc());
		// 4730.0000 N is 47 + 30/60 = 47.5.
		assertEquals(47.5, s.getLocation().getLatitude(), 1e-9);
		assertEquals(270.0, s.getCourse(), 1e-4);
		assertEquals(5, s.getSatelliteCount());
		assertTrue(s.isComplete());
	}
}
