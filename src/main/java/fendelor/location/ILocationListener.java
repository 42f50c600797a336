package fendelor.location;

/**
 * Receives the fixes of a LocationProvider. A null location means that only the provider's state
 * changed. Listeners with a higher priority are notified first.
 */
public interface ILocationListener {

	void locationUpdated(LocationProvider provider, ILocation location);

	int getPriority();
}
