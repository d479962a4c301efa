/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.common.util.EList;
import org.eclipse.sirius.viewpoint.description.AnnotationEntry;

public interface DRepresentation extends IdentifiedElement {
	String getName();

	void setName(String name);

	EList<AnnotationEntry> getOwnedAnnotationEntries();
}
