/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EModelElementImpl;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/* Features beyond EModelElement's are kept in the reflective settings of the object's EClass. */
public abstract class ViewImpl extends EModelElementImpl implements View {
    protected ViewImpl(EClass eClass) {
        eSetClass(eClass);
    }

    public String getType() { return (String) eGet(NotationPackage.Literals.VIEW__TYPE); }
    public void setType(String value) { eSet(NotationPackage.Literals.VIEW__TYPE, value); }
    public EObject getElement() { return (EObject) eGet(NotationPackage.Literals.VIEW__ELEMENT); }
    public void setElement(EObject value) { eSet(NotationPackage.Literals.VIEW__ELEMENT, value); }

    @SuppressWarnings("rawtypes")
    public EList getPersistedChildren() { return (EList) eGet(NotationPackage.Literals.VIEW__PERSISTED_CHILDREN); }

    public Diagram getDiagram() {
        for (EObject o = this; o != null; o = o.eContainer()) {
            if (o instanceof Diagram) {
                return (Diagram) o;
            }
        }
        return null;
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        return featureID == NotationPackage.VIEW__DIAGRAM ? getDiagram() : super.eGet(featureID, resolve, coreType);
    }

    @Override
    public boolean eIsSet(int featureID) {
        return featureID == NotationPackage.VIEW__DIAGRAM ? getDiagram() != null : super.eIsSet(featureID);
    }
}
