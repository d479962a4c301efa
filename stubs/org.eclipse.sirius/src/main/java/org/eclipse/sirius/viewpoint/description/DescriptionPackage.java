/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint.description;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.sirius.viewpoint.impl.SiriusMetamodel;

public interface DescriptionPackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org/sirius/description/1.1.0";

	/**
	 * SiriusMetamodel builds this package in code, and it holds only three classes.
	 */
	DescriptionPackage eINSTANCE = SiriusMetamodel.DESCRIPTION;

	EClass getViewpoint();

	EClass getRepresentationDescription();

	EClass getAnnotationEntry();
}
