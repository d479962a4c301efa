package fr.brarivan.dsl.viewpoint.collab.api.protocol;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.signal.SignalProtocol;

/**
 * Client side Protocol for CollabUserProtocol.
 * 
 */
public class CollabClientProtocol extends SignalProtocol<Object> {

	/**
	 * Creates the protocol and opens it on the given connector.
	 * 
	 * @param connector
	 *            the connector to open the protocol on
	 */
	public CollabClientProtocol(IConnector connector) {
		super("COLLAB");
		// Opening the protocol here means a new instance can send requests straight away.
		open(connector);
	}

}
