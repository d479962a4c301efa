/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class NotationFactoryImpl extends EFactoryImpl implements NotationFactory {
    /**
     * Always builds a new factory, whereas a generated EMF factory first reuses the one registered
     * for the package's namespace URI.
     */
    public static NotationFactory init() {
        return new NotationFactoryImpl();
    }

    @Override
    public EObject create(EClass eClass) {
        switch (eClass.getClassifierID()) {
        case NotationPackage.NODE:
            return createNode();
        case NotationPackage.DIAGRAM:
            return createDiagram();
        default:
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    public Node createNode() { return new NodeImpl(); }
    public Diagram createDiagram() { return new DiagramImpl(); }
}
