package fendelor.util;

/** Told when a property with this listener in its type info changes. */
public interface IPropertyListener {
	void propertyChanged(String name) throws Exception;
}
