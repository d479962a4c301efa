/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint.description;

import org.eclipse.emf.ecore.EObject;

public interface AnnotationEntry extends EObject {
	String getSource();

	void setSource(String source);

	EObject getData();

	void setData(EObject data);
}
