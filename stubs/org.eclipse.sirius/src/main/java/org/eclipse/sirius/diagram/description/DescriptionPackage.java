/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.description;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.sirius.viewpoint.impl.SiriusMetamodel;

public interface DescriptionPackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org/sirius/diagram/description/1.1.0";

	/**
	 * SiriusMetamodel builds this, unlike Sirius's generated init().
	 */
	DescriptionPackage eINSTANCE = SiriusMetamodel.DIAGRAM_DESCRIPTION;

	EClass getDiagramDescription();
}
