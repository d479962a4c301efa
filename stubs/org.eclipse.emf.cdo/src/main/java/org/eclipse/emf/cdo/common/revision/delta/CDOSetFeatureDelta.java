/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision.delta;

public interface CDOSetFeatureDelta extends CDOFeatureDelta {
  int getIndex();
  Object getValue();
  Object getOldValue();
}
