// Stand-in for the SMS network: carries a data SMS sent through SmsManager to a receiving app as the platform's DATA_SMS_RECEIVED broadcast.
package stubs.sms;

import java.util.Calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

public class SmsNetwork {

	/**
	 * Delivers the data SMS last sent (recorded by Robolectric's ShadowSmsManager) to receiver,
	 * as coming from the number from; false if none was sent.
	 */
	public static boolean deliverLastSent(Context receiver, String from) {
		ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
		ShadowSmsManager.DataMessageParams p = sms.getLastSentDataMessageParams();
		if (p == null) {
			return false;
		}
		sms.clearLastSentDataMessageParams();
		deliver(receiver, from, p.getDestinationPort() & 0xffff, p.getData());
		return true;
	}

	/** Broadcasts one port-addressed data SMS from the number from to receiver. */
	public static void deliver(Context receiver, String from, int port, byte[] data) {
		Intent intent = new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, Uri.parse("sms://localhost:" + port));
		intent.putExtra("pdus", new Object[] { buildDeliverPdu(from, port, data) });
		intent.putExtra("format", "3gpp");
		receiver.sendBroadcast(intent);
	}

	/** A 3GPP SMS-DELIVER PDU: no SMSC, 8-bit data with a 16-bit application port header. */
	static byte[] buildDeliverPdu(String from, int port, byte[] data) {
		boolean intl = from.startsWith("+");
		String digits = intl ? from.substring(1) : from;
		byte[] addr = semiOctets(digits);
		Calendar c = Calendar.getInstance();
		byte[] scts = semiOctets(two(c.get(Calendar.YEAR) % 100) + two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.DAY_OF_MONTH)) + two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE)) + two(c.get(Calendar.SECOND)) + "00");
		byte[] pdu = new byte[1 + 1 + 2 + addr.length + 2 + 7 + 1 + 7 + data.length];
		int i = 0;
		pdu[i++] = 0; // no SMSC address
		pdu[i++] = 0x44; // SMS-DELIVER, no more messages, user data header present
		pdu[i++] = (byte) digits.length();
		pdu[i++] = (byte) (intl ? 0x91 : 0x81);
		System.arraycopy(addr, 0, pdu, i, addr.length);
		i += addr.length;
		pdu[i++] = 0; // protocol id
		pdu[i++] = 0x04; // 8-bit data
		System.arraycopy(scts, 0, pdu, i, 7);
		i += 7;
		pdu[i++] = (byte) (7 + data.length); // user data length in octets, header included
		pdu[i++] = 6; // header length
		pdu[i++] = 0x05; // application port addressing, 16 bit
		pdu[i++] = 4;
		pdu[i++] = (byte) (port >> 8);
		pdu[i++] = (byte) port;
		pdu[i++] = (byte) (port >> 8);
		pdu[i++] = (byte) port;
		System.arraycopy(data, 0, pdu, i, data.length);
		return pdu;
	}

	private static String two(int v) {
		return (v < 10 ? "0" : "") + v;
	}

	/** Decimal digits as swapped semi-octets, padded with F. */
	private static byte[] semiOctets(String digits) {
		byte[] b = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(i) - '0';
			b[i / 2] |= (i % 2 == 0) ? d : (d << 4);
		}
		if (digits.length() % 2 == 1) {
			b[b.length - 1] |= 0xF0;
		}
		return b;
	}
}
