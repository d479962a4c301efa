/*
 * A recovering CDO session that reports server deactivation to a Sirius remote exception handler
 * and builds its connector from the repository manager's configured connection type. The manager
 * is cleared on deactivation, so the connector lookup can only run while the session is active.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.session;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ISiriusRemoteExceptionHandler;

import org.eclipse.emf.cdo.internal.net4j.RecoveringCDOSessionImpl;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.container.IManagedContainer;

public class SiriusRecoveringCDOSessionImpl extends RecoveringCDOSessionImpl {

	private CDORepositoryManager manager;
	
	public SiriusRecoveringCDOSessionImpl(final CDORepositoryManager manager) {
		this.manager = manager;
	}
	
	@Override
	protected void updateConnectorAndRepositoryName() {
	    IConnector connector = createTCPConnector(getUseHeartBeat());
	    setConnector(connector);
	}

	@Override
	protected IConnector getTCPConnector(String description) {
	    IManagedContainer container = getContainer();
	    // The connector type name comes from the repository configuration rather than a fixed TCP
	    // type, so the recovery path serves whichever connection type is configured.
	    return Net4jUtil.getConnector(container, manager.getRepositoryConfiguration().getConnectionType().getName(), description, getConnectorTimeout());
	}

	@Override
	public void setRepositoryConnectorDescription(String description) {
		// The description can be set only once; a second call throws even if it passes the same
		// value.
		if (getRepositoryConnectorDescription() != null) {
			throw new IllegalStateException(Messages.SiriusRecoveringCDOSessionImpl_multipleSetRepositoryConnectorDescriptionAttempt);
		}
		super.setRepositoryConnectorDescription(description);
	}
	
	@Override
	protected void sessionProtocolDeactivated() {
		if (getExceptionHandler() instanceof ISiriusRemoteExceptionHandler) {
			((ISiriusRemoteExceptionHandler)getExceptionHandler()).handleRemoteServerDeactivation(manager);
		}
	}
	
	@Override
	protected void doDeactivate() throws Exception {
		manager = null;
		super.doDeactivate();
	}
	
}
