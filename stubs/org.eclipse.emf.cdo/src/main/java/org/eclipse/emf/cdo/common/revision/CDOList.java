/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision;

import org.eclipse.emf.common.util.EList;

public interface CDOList extends EList<Object> {
}
