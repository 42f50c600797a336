/*
 * Wraps a host command under its own id, name and info text, and keeps a static registry of every
 * proxy constructed. Each constructor call registers the proxy twice: in an ordered vector,
 * reachable by position, and in a hashtable keyed by id. execute and run both hand the proxy
 * itself to the host, so the host can tell from getId which command fired. initStatic empties both
 * registries.
 */
package fendelor.apps.common;

import java.util.Hashtable;
import java.util.Vector;

import fendelor.util.Log;

public class AppCommandProxy implements IAppCommand, Runnable {
	public static final int AUTO_CONST_1 = 1188865902;

	public AppCommandProxy(IAppCommand obj, int cmd_id, String name, String info) {
		mHost = obj;
		mId = cmd_id;
		mName = name;
		mInfo = info;
		// Registering in the constructor lists the proxy as soon as it exists; a later command
		// with the same id replaces the earlier one in the id table, but both stay in the vector.
		registerAppCommand(this);
	}

	private IAppCommand mHost;
	private String mName;
	private String mInfo;
	private int mId;

	public Object execute(IAppCommand obj) throws Exception {
		return mHost.execute(this);
	}

	/**
	 * Lets the command run on its own thread; because run cannot throw, exceptions are only
	 * logged.
	 */
	public void run() {
		try {
			mHost.execute(this);
		} catch (Exception e) {
			Log.logErrorNoUi("processKey", e);
		}
	}

	public String getName() {
		return mName;
	}

	public String getInfo() {
		return mInfo;
	}

	public int getId() {
		return mId;
	}

	private static Vector mRegisteredCommands = new Vector();
	private static Hashtable mRegisteredCommandsIdx = new Hashtable();

	public static void initStatic() {
		if (mRegisteredCommands != null) {
			mRegisteredCommands.removeAllElements();
		}
		if (mRegisteredCommandsIdx != null) {
			mRegisteredCommandsIdx.clear();
		}
	}

	public static void registerAppCommand(IAppCommand obj) {
		mRegisteredCommands.addElement(obj);
		mRegisteredCommandsIdx.put(new Integer(obj.getId()), obj);
	}

	/**
	 * Returns null when no command with that id has been registered.
	 */
	public static IAppCommand findAppCommand(int cmd_id) {
		return (IAppCommand) mRegisteredCommandsIdx.get(new Integer(cmd_id));
	}

	public static int getAppCommandCount() {
		return mRegisteredCommands.size();
	}

	public static IAppCommand getAppCommand(int nr) {
		return (IAppCommand) mRegisteredCommands.elementAt(nr);
	}

}
