/*
 * AlertType ties each alert kind to an Android tone. playSound plays it once, and any failure to
 * create or start the generator returns false.
 */
package javax.microedition.lcdui;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The kind of an alert; playSound gives a short tone for it.
 */
public class AlertType {
	public static final AlertType INFO = new AlertType(ToneGenerator.TONE_PROP_BEEP);
	public static final AlertType ERROR = new AlertType(ToneGenerator.TONE_PROP_NACK);
	public static final AlertType ALARM = new AlertType(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD);
	public static final AlertType CONFIRMATION = new AlertType(ToneGenerator.TONE_PROP_ACK);

	private int mTone;

	protected AlertType(int tone) {
		mTone = tone;
	}

	public boolean playSound(Display display) {
		try {
			// Notification stream at volume 80 of 100, with the tone lasting 300 ms.
			ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
			return tg.startTone(mTone, 300);
		} catch (Throwable e) {
			return false;
		}
	}
}
