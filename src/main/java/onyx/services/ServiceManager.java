package onyx.services;

/** The service registry of the application: the default services and the components disposed at exit. */
public class ServiceManager extends ServiceManagerDefault {

	private static ServiceManager mInstance;

	public static synchronized ServiceManager me() {
		if (mInstance == null) {
			mInstance = new ServiceManager();
		}
		return mInstance;
	}
}
