/*
 * Default service manager that offers no route or mail service and disposes registered components
 * in the order they were added.
 */
package onyx.services;

import java.util.Vector;

import fendelor.util.Log;

public class ServiceManagerDefault implements IDisposableComponent {
	public static final int AUTO_CONST_2 = -29958153;

	protected Vector mDisposableComponents = new Vector();

	/**
	 * Returns null, so callers must handle a missing route service.
	 */
	public IRouteService getRouteService() {
		return null;
	}

	public IMailService getMailService() {
		return null;
	}

	public void addDisposableComponent(final IDisposableComponent component) {
		mDisposableComponents.addElement(component);
	}

	/**
	 * A component that fails to dispose is logged and skipped so the rest still run; afterwards
	 * the list is emptied, so a second call disposes nothing.
	 */
	public void disposeComponent() {
		int len = mDisposableComponents.size();
		for (int i = 0; i < len; i++) {
			Object obj = null;
			try {
				obj = mDisposableComponents.elementAt(i);
				((IDisposableComponent) obj).disposeComponent();
			} catch (Exception e) {
				Log.logErrorNoUi("Disposing component[" + i + "] current: \"" + obj
						+ "\" failed! " + e);
			}
		}
		mDisposableComponents.removeAllElements();
	}
}
