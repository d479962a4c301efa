/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.sirius.viewpoint.impl.SiriusMetamodel;

public interface DiagramPackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org/sirius/diagram/1.1.0";

	/**
	 * Here SiriusMetamodel supplies the instance; Sirius's generated package gets it from its
	 * implementation's init() instead.
	 */
	DiagramPackage eINSTANCE = SiriusMetamodel.DIAGRAM;

	EClass getDDiagram();

	EClass getDSemanticDiagram();

	EClass getDDiagramElement();

	EClass getDNode();

	EClass getDEdge();

	EClass getWorkspaceImage();

	EAttribute getWorkspaceImage_WorkspacePath();

	EAttribute getWorkspaceImage_CustomFeatures();

	interface Literals {
		EClass DDIAGRAM = eINSTANCE.getDDiagram();

		EClass DSEMANTIC_DIAGRAM = eINSTANCE.getDSemanticDiagram();

		EClass DNODE = eINSTANCE.getDNode();

		EClass DEDGE = eINSTANCE.getDEdge();

		EClass WORKSPACE_IMAGE = eINSTANCE.getWorkspaceImage();

		EAttribute WORKSPACE_IMAGE__WORKSPACE_PATH = eINSTANCE.getWorkspaceImage_WorkspacePath();

		EAttribute WORKSPACE_IMAGE__CUSTOM_FEATURES = eINSTANCE.getWorkspaceImage_CustomFeatures();
	}
}
