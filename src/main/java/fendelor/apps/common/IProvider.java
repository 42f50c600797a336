/*
 * Lets location listeners subscribe to and unsubscribe from a location source.
 */
package fendelor.apps.common;

import fendelor.location.ILocationListener;

public interface IProvider
{
	public void addLocationListener(ILocationListener lis);

	public void removeLocationListener(ILocationListener lis);
}
