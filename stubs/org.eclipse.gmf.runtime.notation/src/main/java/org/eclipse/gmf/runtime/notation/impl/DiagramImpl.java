/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class DiagramImpl extends ViewImpl implements Diagram {
    protected DiagramImpl() {
        super(NotationPackage.Literals.DIAGRAM);
    }

    public String getName() { return (String) eGet(NotationPackage.Literals.DIAGRAM__NAME); }
    public void setName(String value) { eSet(NotationPackage.Literals.DIAGRAM__NAME, value); }
}
