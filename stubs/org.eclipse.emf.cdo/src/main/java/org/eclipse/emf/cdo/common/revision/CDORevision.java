/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision;

import org.eclipse.emf.cdo.common.model.CDOClassInfo;
import org.eclipse.emf.ecore.EClass;

public interface CDORevision extends CDORevisionKey {
  int UNCHUNKED = -1;
  int DEPTH_NONE = 0;
  int DEPTH_INFINITE = -1;
  EClass getEClass();
  CDOClassInfo getClassInfo();
  long getTimeStamp();
  long getRevised();
  boolean isHistorical();
  boolean isWritable();
}
