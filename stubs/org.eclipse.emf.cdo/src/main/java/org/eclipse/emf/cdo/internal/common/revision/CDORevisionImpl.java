/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.revision;

import java.util.List;
import java.util.Objects;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.model.CDOClassInfo;
import org.eclipse.emf.cdo.common.revision.CDOList;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/** A revision: the EClass and the persistent feature values (references as CDOIDs or external URIs). */
public class CDORevisionImpl implements InternalCDORevision {
  /** A reference to an object outside the repository (kept as its URI). */
  public record ExternalRef(org.eclipse.emf.common.util.URI uri, EClass eClass) { }

  private CDOID id;
  private int version;
  private CDOBranch branch;
  private long timeStamp;
  private long revised;
  private final EClass eClass;
  private final CDOClassInfoImpl classInfo;
  private final Object[] values;
  private CDOID resourceID;
  private CDOID containerID;
  private int containingFeatureID = -1;
  private boolean writable = true;

  public CDORevisionImpl(EClass eClass) {
    this.eClass = eClass;
    classInfo = CDOClassInfoImpl.get(eClass);
    values = new Object[classInfo.features().length];
    for (int i = 0; i < values.length; i++) if (classInfo.features()[i].isMany()) values[i] = new CDOListImpl();
  }

  public InternalCDORevision copy() {
    CDORevisionImpl c = new CDORevisionImpl(eClass);
    c.id = id; c.version = version; c.branch = branch; c.timeStamp = timeStamp; c.revised = revised;
    c.resourceID = resourceID; c.containerID = containerID; c.containingFeatureID = containingFeatureID; c.writable = writable;
    for (int i = 0; i < values.length; i++) c.values[i] = values[i] instanceof CDOList ? new CDOListImpl((CDOList) values[i]) : values[i];
    return c;
  }

  private int index(EStructuralFeature f) {
    int i = classInfo.getPersistentFeatureIndex(f);
    if (i < 0) throw new IllegalArgumentException("Not a persistent feature of " + eClass.getName() + ": " + f.getName());
    return i;
  }

  public CDOID getID() { return id; }
  public void setID(CDOID id) { this.id = id; }
  public int getVersion() { return version; }
  public void setVersion(int version) { this.version = version; }
  public CDOBranch getBranch() { return branch; }
  public void setBranch(CDOBranch branch) { this.branch = branch; }
  public long getTimeStamp() { return timeStamp; }
  public void setTimeStamp(long t) { timeStamp = t; }
  public long getRevised() { return revised; }
  public void setRevised(long r) { revised = r; }
  public boolean isHistorical() { return revised != 0; }
  public boolean isWritable() { return writable && revised == 0; }
  public void setWritable(boolean w) { writable = w; }
  public EClass getEClass() { return eClass; }
  public CDOClassInfo getClassInfo() { return classInfo; }
  public CDOID getResourceID() { return resourceID; }
  public void setResourceID(CDOID id) { resourceID = id; }
  public CDOID getContainerID() { return containerID; }
  public void setContainerID(CDOID id) { containerID = id; }
  public int getContainingFeatureID() { return containingFeatureID; }
  public void setContainingFeatureID(int f) { containingFeatureID = f; }

  public Object getValue(EStructuralFeature feature) { return values[index(feature)]; }
  public Object setValue(EStructuralFeature feature, Object value) {
    int i = index(feature);
    Object old = values[i];
    values[i] = feature.isMany() ? new CDOListImpl(value == null ? List.of() : (List<?>) value) : value;
    return old;
  }
  public CDOList getList(EStructuralFeature feature) { return (CDOList) values[index(feature)]; }
  public Object get(EStructuralFeature feature, int index) { return index < 0 ? getValue(feature) : getList(feature).get(index); }
  /**
   * An index below zero or past the end appends in this stub, while CDO passes the index straight
   * to the list, so such an index fails there.
   */
  public void add(EStructuralFeature feature, int index, Object value) { CDOList l = getList(feature); l.add(index < 0 || index > l.size() ? l.size() : index, value); }
  public Object remove(EStructuralFeature feature, int index) { return getList(feature).remove(index); }
  public Object set(EStructuralFeature feature, int index, Object value) { return index < 0 ? setValue(feature, value) : getList(feature).set(index, value); }

  /** True if both revisions hold the same values and the same container. */
  public boolean sameData(InternalCDORevision o) {
    if (o == null || o.getEClass() != eClass) return false;
    if (!Objects.equals(containerID, o.getContainerID()) || !Objects.equals(resourceID, o.getResourceID()) || containingFeatureID != o.getContainingFeatureID()) return false;
    for (EStructuralFeature f : classInfo.features()) if (!Objects.equals(getValue(f), o.getValue(f))) return false;
    return true;
  }

  @Override public String toString() { return eClass.getName() + "@" + id + "v" + version; }
}
