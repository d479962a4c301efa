/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.gmf.runtime.notation.impl.NotationFactoryImpl;

public interface NotationFactory extends EFactory {
    NotationFactory eINSTANCE = NotationFactoryImpl.init();

    Node createNode();
    Diagram createDiagram();
}
