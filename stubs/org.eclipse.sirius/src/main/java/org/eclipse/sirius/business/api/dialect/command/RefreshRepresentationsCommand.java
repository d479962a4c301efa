/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.dialect.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DDiagramElement;
import org.eclipse.sirius.diagram.DEdge;
import org.eclipse.sirius.viewpoint.DRepresentation;

/** Refresh without a dialect engine: drops the diagram elements whose semantic target (or edge end) is gone. */
public class RefreshRepresentationsCommand extends RecordingCommand {
	private final List<DRepresentation> representations;

	protected final IProgressMonitor monitor;

	public RefreshRepresentationsCommand(TransactionalEditingDomain domain, IProgressMonitor monitor, DRepresentation... representations) {
		super(domain, "Refresh representations");
		this.monitor = monitor;
		this.representations = new ArrayList<>(Arrays.asList(representations));
	}

	public RefreshRepresentationsCommand(TransactionalEditingDomain domain, IProgressMonitor monitor, Collection<DRepresentation> representations) {
		this(domain, monitor, representations.toArray(new DRepresentation[0]));
	}

	@Override
	protected void doExecute() {
		for (DRepresentation representation : representations) {
			if (representation instanceof DDiagram) {
				refresh((DDiagram) representation);
			}
		}
	}

	private static boolean gone(EObject object) {
		return object == null || object.eIsProxy() || object.eResource() == null;
	}

	/**
	 * Only direct children of the diagram are checked, so elements nested in containers stay even
	 * when their target is gone, unlike a Sirius refresh, which also adds and updates elements.
	 */
	private static void refresh(DDiagram diagram) {
		List<DDiagramElement> removed = new ArrayList<>();
		for (DDiagramElement element : diagram.getOwnedDiagramElements()) {
			if (gone(element.getTarget())) {
				removed.add(element);
			}
		}
		diagram.getOwnedDiagramElements().removeAll(removed);
		removed.clear();
		for (DDiagramElement element : diagram.getOwnedDiagramElements()) {
			if (element instanceof DEdge && (gone(((DEdge) element).getSourceNode()) || gone(((DEdge) element).getTargetNode()))) {
				removed.add(element);
			}
		}
		diagram.getOwnedDiagramElements().removeAll(removed);
	}
}
