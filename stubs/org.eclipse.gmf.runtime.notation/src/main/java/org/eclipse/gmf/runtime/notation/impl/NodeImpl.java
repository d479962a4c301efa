/* Stand-in for GMF notation: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class NodeImpl extends ViewImpl implements Node {
    protected NodeImpl() {
        super(NotationPackage.Literals.NODE);
    }
}
