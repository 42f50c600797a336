/*
 * Declares a single hook through which a component is told to dispose itself.
 */
package onyx.services;

public interface IDisposableComponent {
	public void disposeComponent();
}
