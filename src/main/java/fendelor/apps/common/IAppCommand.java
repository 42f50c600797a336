package fendelor.apps.common;

/** A named command, registered by id in AppCommandProxy, that can be bound to a key. */
public interface IAppCommand {
	public Object execute(IAppCommand cmd) throws Exception;

	public String getName();

	public String getInfo();

	public int getId();
}
