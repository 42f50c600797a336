package fendelor.nms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import fendelor.apps.common.IApplication;
import fendelor.apps.common.INms;
import fendelor.util.Log;
import fendelor.util.WmException;

/**
 * Sends and receives NMS as data SMS on the port of the "SMS-Port" app property. Received
 * messages go to notifyMessage(NMS); other data on the port to notifyMessage(byte[], String).
 */
public class NmsManager implements INms {

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_NMS = 1;

	private static NmsManager mInstance;

	private final short mPort;
	private final IApplication mApp;
	private BroadcastReceiver mReceiver;

	public NmsManager(String port, IApplication app) {
		mPort = (short) Integer.parseInt(port);
		mApp = app;
		mInstance = this;
	}

	public static void initStatic() {
		mInstance = null;
	}

	public static int getType(byte[] data) {
		if (data == null || data.length < NMS.MAGIC.length) {
			return TYPE_UNKNOWN;
		}
		for (int i = 0; i < NMS.MAGIC.length; i++) {
			if (data[i] != NMS.MAGIC[i]) {
				return TYPE_UNKNOWN;
			}
		}
		return TYPE_NMS;
	}

	/** Starts receiving the data SMS of the port. */
	public synchronized void start() throws Exception {
		if (mReceiver != null) {
			return;
		}
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION);
		filter.addDataScheme("sms");
		filter.addDataAuthority("*", String.valueOf(mPort & 0xffff));
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				for (int i = 0; msgs != null && i < msgs.length; i++) {
					receive(msgs[i].getUserData(), msgs[i].getOriginatingAddress());
				}
			}
		};
		getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
	}

	private Context getContext() {
		return mApp.getMidlet();
	}

	void receive(byte[] data, String from) {
		try {
			if (getType(data) == TYPE_NMS) {
				notifyMessage(NMS.fromBytes(data, from));
			} else {
				notifyMessage(data, from);
			}
		} catch (Exception e) {
			Log.logErrorNoUi("NMS receive failed!", e);
		}
	}

	/** A received NMS; true if it was taken. */
	public boolean notifyMessage(NMS n) {
		return false;
	}

	/** Data on the port that is no NMS; true if it was taken. */
	public boolean notifyMessage(byte[] data, String from) {
		return false;
	}

	/** Hands a received message to the registered receivers and returns how many took it; none is registered in this app. */
	public int processNmsReceivers(NMS n) {
		return 0;
	}

	static void send(String address, byte[] data) throws Exception {
		if (mInstance == null) {
			throw new WmException("0074 NMS Sender isn't initialized");
		}
		try {
			SmsManager.getDefault().sendDataMessage(address, null, mInstance.mPort, data, null, null);
		} catch (Exception e) {
			throw new WmException("0079 NMS Send Error: @", e.toString());
		}
	}

	/** Stops receiving. */
	public static synchronized void close() {
		if (mInstance != null && mInstance.mReceiver != null) {
			try {
				mInstance.getContext().unregisterReceiver(mInstance.mReceiver);
			} catch (Exception e) {
				Log.logErrorNoUi("NMS close", e);
			}
			mInstance.mReceiver = null;
		}
	}

	/** Gives the port up: no message is received or sent until a new manager is made. */
	public static synchronized void unregister() {
		close();
		mInstance = null;
	}
}
