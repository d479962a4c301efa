/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.sequence;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.sirius.viewpoint.impl.SiriusMetamodel;

public interface SequencePackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org/sirius/diagram/sequence/2.0.0";

	/**
	 * SiriusMetamodel builds this, not a generated init().
	 */
	SequencePackage eINSTANCE = SiriusMetamodel.SEQUENCE;
}
