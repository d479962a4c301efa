/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.tools.api.command.semantic;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.Session;

public class AddSemanticResourceCommand extends RecordingCommand {
	protected Session session;

	protected URI semanticResourceURI;

	protected IProgressMonitor monitor;

	public AddSemanticResourceCommand(Session session, URI semanticResourceURI, IProgressMonitor monitor) {
		super(session.getTransactionalEditingDomain(), "Add model");
		this.session = session;
		this.semanticResourceURI = semanticResourceURI;
		this.monitor = monitor;
	}

	@Override
	protected void doExecute() {
		session.addSemanticResource(semanticResourceURI, monitor);
	}
}
