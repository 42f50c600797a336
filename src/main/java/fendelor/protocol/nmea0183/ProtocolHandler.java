package fendelor.protocol.nmea0183;

import java.io.IOException;
import java.io.InputStream;

import fendelor.gps.IGpsInformation;
import fendelor.gps.IGpsProtocolHandler;
import fendelor.gps.IGpsReader;
import fendelor.location.Coordinate;
import fendelor.protocol.ProtocolLightWeightException;
import fendelor.util.Log;
import fendelor.util.StringHelper;

/**
 * Reads NMEA 0183 ($..RMC and $..GGA of any talker, each with its *hh checksum). Lines with a
 * wrong checksum and other sentences are skipped.
 */
public class ProtocolHandler implements IGpsProtocolHandler {

	static final int MAX_INVALID_SENTENCES = 100;
	static final int MAX_LINE = 128;
	static final float KNOTS = 0.514444f;

	private IGpsReader mReader = null;
	private InputStream mIn = null;
	private SentenceBase mState = new SentenceBase();

	/**
	 * Opens the reader's stream.
	 */
	public void setReader(IGpsReader reader) throws IOException {
		mReader = reader;
		mIn = reader == null ? null : reader.getInputStream();
	}

	/**
	 * Reads up to the next RMC or GGA sentence and returns what is known after it. An RMC or GGA
	 * that starts an epoch waits for the other one of its time, unless the epoch before was not
	 * complete either; a complete epoch counts as a new RMC and GGA.
	 */
	public IGpsInformation readGpsInformation() throws IOException, ProtocolLightWeightException {
		if (mReader == null || mIn == null) {
			throw new ProtocolLightWeightException("0081 readGpsInformation() - mReader==null");
		}
		int invalid = 0;
		while (true) {
			String line = readLine();
			if (Log.isNmeaLog()) {
				Log.logNmeaInfo(line);
			}
			int start = line.indexOf('$');
			boolean paired = sameTime(mState);
			SentenceBase s = start < 0 ? null : parse(line.substring(start + 1));
			if (s != null && (!paired || sameTime(s))) {
				if (s.isComplete()) {
					s.mNewRmc = s.mNewGga = true;
				}
				return s;
			}
			if (s == null && ++invalid > MAX_INVALID_SENTENCES) {
				throw new ProtocolLightWeightException(StringHelper.replaceVariables("0082 readGpsInformation - too many invalid sentences! @", new String[] { line }));
			}
		}
	}

	/**
	 * Parses the sentences of one epoch (without '$'), as the location API gives them, into one
	 * result; null when none of them is an RMC or GGA.
	 */
	public SentenceBase readSentence(String[] sentences) throws ProtocolLightWeightException {
		SentenceBase ret = null;
		for (int i = 0; i < sentences.length; i++) {
			SentenceBase s = parse(sentences[i]);
			if (s != null) {
				ret = s;
			}
		}
		return ret;
	}

	/**
	 * RMC and GGA are of the same time, or neither has one yet.
	 */
	private static boolean sameTime(SentenceBase s) {
		return s.mRmcTime == null ? s.mGgaTime == null : s.mRmcTime.equals(s.mGgaTime);
	}

	private String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		while (true) {
			int c = mIn.read();
			if (c < 0) {
				throw new IOException("GPS stream closed");
			}
			if (c == '\n' || c == '\r') {
				if (sb.length() > 0) {
					return sb.toString();
				}
			} else if (sb.length() < MAX_LINE) {
				sb.append((char) c);
			}
		}
	}

	/**
	 * Takes one sentence without '$' into the state; returns a copy of the state after an RMC or
	 * GGA, otherwise null.
	 */
	private SentenceBase parse(String sentence) throws ProtocolLightWeightException {
		sentence = sentence.trim();
		int star = sentence.lastIndexOf('*');
		if (star < 0 || star + 3 > sentence.length()) {
			return null;
		}
		int sum = 0;
		for (int i = 0; i < star; i++) {
			sum ^= sentence.charAt(i);
		}
		try {
			if (Integer.parseInt(sentence.substring(star + 1, star + 3), 16) != sum) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		String[] f = StringHelper.split(sentence.substring(0, star), ',', 30);
		if (f[0].length() != 5) {
			return null;
		}
		try {
			return take(f[0].substring(2), f);
		} catch (NumberFormatException e) {
			throw new ProtocolLightWeightException("Invalid number in " + sentence);
		}
	}

	private SentenceBase take(String type, String[] f) throws ProtocolLightWeightException {
		SentenceBase st = mState;
		if (type.equals("RMC") && f.length >= 10) {
			String time = checkTime(f[1]);
			st.mHasFix = f[2].equals("A");
			if (st.mHasFix) {
				setPosition(f[3], f[4], f[5], f[6], st.mLocation.getAltitude());
				st.mSpeed = f[7].length() > 0 ? Float.parseFloat(f[7]) * KNOTS : 0;
				st.mCourse = f[8].length() > 0 ? Float.parseFloat(f[8]) : -1;
			}
			st.mRmcTime = time;
			SentenceBase s = st.copy();
			s.mNewRmc = true;
			return s;
		}
		if (type.equals("GGA") && f.length >= 10) {
			String time = checkTime(f[1]);
			int quality = f[6].length() > 0 ? Integer.parseInt(f[6]) : 0;
			st.mHasFix = quality > 0;
			if (f[7].length() > 0) {
				st.mSatellites = Integer.parseInt(f[7]);
			}
			if (f[8].length() > 0) {
				st.mPrecision = Float.parseFloat(f[8]) * SentenceBase.HDOP_METRES;
			}
			if (st.mHasFix) {
				setPosition(f[2], f[3], f[4], f[5], f[9].length() > 0 ? Float.parseFloat(f[9]) : Coordinate.NOT_SET_F);
			}
			st.mGgaTime = time;
			SentenceBase s = st.copy();
			s.mNewGga = true;
			return s;
		}
		return null;
	}

	private void setPosition(String lat, String ns, String lon, String ew, float altitude) throws ProtocolLightWeightException {
		double la = degrees(lat, ns, 'N', 'S');
		double lo = degrees(lon, ew, 'E', 'W');
		mState.mLocation = new Coordinate(la, lo, altitude);
	}

	/**
	 * (d)ddmm.mmmm with its direction character.
	 */
	private static double degrees(String value, String dir, char positive, char negative) throws ProtocolLightWeightException {
		if (dir.length() != 1 || (dir.charAt(0) != positive && dir.charAt(0) != negative)) {
			throw new ProtocolLightWeightException(StringHelper.replaceVariables("0084 Invalid direction character: '@'", new String[] { dir }));
		}
		double v = Double.parseDouble(value);
		double d = Math.floor(v / 100);
		d += (v - d * 100) / 60;
		return dir.charAt(0) == negative ? -d : d;
	}

	/**
	 * hhmmss or hhmmss.sss; empty before the receiver knows the time.
	 */
	private static String checkTime(String time) throws ProtocolLightWeightException {
		boolean ok = time.length() == 0 || (time.length() >= 6 && (time.length() == 6 || time.charAt(6) == '.'));
		for (int i = 0; ok && i < time.length(); i++) {
			ok = i == 6 || Character.isDigit(time.charAt(i));
		}
		if (!ok) {
			throw new ProtocolLightWeightException(StringHelper.replaceVariables("0083 Invalid hhmmss string: \"@\"", new String[] { time }));
		}
		return time.length() == 0 ? null : time;
	}
}
