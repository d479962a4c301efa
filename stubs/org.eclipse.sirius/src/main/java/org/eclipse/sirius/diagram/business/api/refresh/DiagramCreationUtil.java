/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.business.api.refresh;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.sirius.diagram.DDiagram;

/** Finds the GMF diagram whose element is a DDiagram, inside the DDiagram or among its resource's roots. */
public class DiagramCreationUtil {
	private final DDiagram diagram;

	private Diagram gmfDiagram;

	public DiagramCreationUtil(DDiagram diagram) {
		this.diagram = diagram;
	}

	public boolean findAssociatedGMFDiagram() {
		List<EObject> candidates = new ArrayList<>();
		for (Iterator<EObject> it = diagram.eAllContents(); it.hasNext();) {
			candidates.add(it.next());
		}
		if (diagram.eResource() != null) {
			candidates.addAll(diagram.eResource().getContents());
		}
		for (EObject candidate : candidates) {
			if (candidate instanceof Diagram && ((Diagram) candidate).getElement() == diagram) {
				gmfDiagram = (Diagram) candidate;
				return true;
			}
		}
		gmfDiagram = null;
		return false;
	}

	public Diagram getAssociatedGMFDiagram() {
		return gmfDiagram;
	}
}
