/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ui.business.internal.commands;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.ui.business.api.viewpoint.ViewpointSelectionCallback;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

public class ChangeViewpointSelectionCommand extends RecordingCommand {
	private final Session session;

	private final ViewpointSelectionCallback callback;

	private final Set<Viewpoint> newSelectedViewpoints;

	private final Set<Viewpoint> newDeselectedViewpoints;

	private final boolean createNewRepresentations;

	private final IProgressMonitor monitor;

	public ChangeViewpointSelectionCommand(Session session, ViewpointSelectionCallback callback, Set<Viewpoint> newSelectedViewpoints,
			Set<Viewpoint> newDeselectedViewpoints, boolean createNewRepresentations, IProgressMonitor monitor) {
		super(session.getTransactionalEditingDomain(), "Change viewpoints selection");
		this.session = session;
		this.callback = callback;
		this.newSelectedViewpoints = new LinkedHashSet<>(newSelectedViewpoints);
		this.newDeselectedViewpoints = new LinkedHashSet<>(newDeselectedViewpoints);
		this.createNewRepresentations = createNewRepresentations;
		this.monitor = monitor;
	}

	@Override
	protected void doExecute() {
		for (Viewpoint viewpoint : newDeselectedViewpoints) {
			callback.deselectViewpoint(viewpoint, session, monitor);
		}
		for (Viewpoint viewpoint : newSelectedViewpoints) {
			callback.selectViewpoint(viewpoint, session, createNewRepresentations, monitor);
		}
	}
}
