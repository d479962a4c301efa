/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.spi.common.revision;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDOList;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.ecore.EStructuralFeature;

public interface InternalCDORevision extends CDORevision {
  InternalCDORevision copy();
  void setID(CDOID id);
  void setVersion(int version);
  void setBranch(org.eclipse.emf.cdo.common.branch.CDOBranch branch);
  void setTimeStamp(long timeStamp);
  void setRevised(long revised);
  CDOID getResourceID();
  void setResourceID(CDOID id);
  CDOID getContainerID();
  void setContainerID(CDOID id);
  int getContainingFeatureID();
  void setContainingFeatureID(int featureID);
  Object getValue(EStructuralFeature feature);
  Object setValue(EStructuralFeature feature, Object value);
  CDOList getList(EStructuralFeature feature);
  Object get(EStructuralFeature feature, int index);
  void add(EStructuralFeature feature, int index, Object value);
  Object remove(EStructuralFeature feature, int index);
  Object set(EStructuralFeature feature, int index, Object value);
}
