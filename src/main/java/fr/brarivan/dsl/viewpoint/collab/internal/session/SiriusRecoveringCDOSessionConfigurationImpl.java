/*
 * Builds recovering CDO sessions of the Sirius subclass. Each session gets the repository manager
 * passed at construction and, after the base configuration runs, the connector description stored
 * by setRepositoryConnectorDescription. That setter must be called before a session is configured,
 * or the description will not reach it.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.session;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;

import org.eclipse.emf.cdo.internal.net4j.RecoveringCDOSessionConfigurationImpl;
import org.eclipse.emf.spi.cdo.InternalCDOSession;
import org.eclipse.net4j.util.container.IManagedContainer;

public class SiriusRecoveringCDOSessionConfigurationImpl extends RecoveringCDOSessionConfigurationImpl {

	private CDORepositoryManager manager;
	
	
	public SiriusRecoveringCDOSessionConfigurationImpl(final CDORepositoryManager manager, IManagedContainer container) {
		super(container);
		this.manager = manager;
	}
	
	@Override
	public InternalCDOSession createSession() {
		return new SiriusRecoveringCDOSessionImpl(manager);
	}
	
	@Override
	protected void configureSession(InternalCDOSession session) {
		super.configureSession(session);
		final SiriusRecoveringCDOSessionImpl sessionImpl = (SiriusRecoveringCDOSessionImpl)session;
		// The cast relies on the session having come from createSession, which always returns this
		// subclass.
		sessionImpl.setRepositoryConnectorDescription(connectorDescription);
	}
	
	private String connectorDescription;
	
	public void setRepositoryConnectorDescription(String description) {
		connectorDescription = description;
	}

}
