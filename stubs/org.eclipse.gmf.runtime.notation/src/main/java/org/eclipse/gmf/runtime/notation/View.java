/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

public interface View extends EModelElement {
    String getType();
    void setType(String value);
    EObject getElement();
    void setElement(EObject value);
    @SuppressWarnings("rawtypes")
    EList getPersistedChildren();
    Diagram getDiagram();
}
