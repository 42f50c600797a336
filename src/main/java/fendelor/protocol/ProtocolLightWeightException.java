package fendelor.protocol;

/**
 * Data that the protocol cannot read; the connection itself may still be fine.
 */
public class ProtocolLightWeightException extends Exception {

	public ProtocolLightWeightException(String message) {
		super(message);
	}
}
