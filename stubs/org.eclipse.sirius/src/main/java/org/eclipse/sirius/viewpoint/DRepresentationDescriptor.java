/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;

public interface DRepresentationDescriptor extends IdentifiedElement {
	String getName();

	void setName(String name);

	RepresentationDescription getDescription();

	void setDescription(RepresentationDescription description);

	EObject getTarget();

	void setTarget(EObject target);

	ResourceDescriptor getRepPath();

	void setRepPath(ResourceDescriptor repPath);

	DRepresentation getRepresentation();

	void setRepresentation(DRepresentation representation);

	boolean isLoadedRepresentation();

	void updateRepresentation(DRepresentation representation);
}
