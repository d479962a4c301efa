/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.representation;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.viewpoint.DRepresentation;

/** Contributed through org.eclipse.sirius.dRepresentationLocationRule (element dRepresentationLocationRule, attribute class). */
public interface DRepLocationRule {
	boolean providesURI(DRepresentation representation, Resource dViewResource);

	URI getResourceURI(DRepresentation representation, Resource dViewResource);

	Boolean isARepresentationFileExtension(String fileExtension);
}
