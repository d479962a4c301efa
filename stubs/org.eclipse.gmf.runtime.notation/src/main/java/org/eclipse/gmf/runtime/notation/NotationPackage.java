/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.gmf.runtime.notation.impl.NotationPackageImpl;

public interface NotationPackage extends EPackage {
    String eNAME = "notation";
    String eNS_URI = "http://www.eclipse.org/gmf/runtime/1.0.3/notation";
    String eNS_PREFIX = "notation";
    NotationPackage eINSTANCE = NotationPackageImpl.init();

    int VIEW = 0;
    int NODE = 1;
    int DIAGRAM = 2;
    /**
     * These IDs count only the few features modeled here, so they differ from the real GMF
     * notation package, whose View declares more features; don't mix them with real GMF values.
     */
    int VIEW__EANNOTATIONS = 0;
    int VIEW__TYPE = 1;
    int VIEW__ELEMENT = 2;
    int VIEW__PERSISTED_CHILDREN = 3;
    int VIEW__DIAGRAM = 4;
    int DIAGRAM__NAME = 5;

    EClass getView();
    EAttribute getView_Type();
    EReference getView_Element();
    EReference getView_PersistedChildren();
    EReference getView_Diagram();
    EClass getNode();
    EClass getDiagram();
    EAttribute getDiagram_Name();
    NotationFactory getNotationFactory();

    interface Literals {
        EClass VIEW = eINSTANCE.getView();
        EAttribute VIEW__TYPE = eINSTANCE.getView_Type();
        EReference VIEW__ELEMENT = eINSTANCE.getView_Element();
        EReference VIEW__PERSISTED_CHILDREN = eINSTANCE.getView_PersistedChildren();
        EReference VIEW__DIAGRAM = eINSTANCE.getView_Diagram();
        EClass NODE = eINSTANCE.getNode();
        EClass DIAGRAM = eINSTANCE.getDiagram();
        EAttribute DIAGRAM__NAME = eINSTANCE.getDiagram_Name();
    }
}
