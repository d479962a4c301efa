/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.revision.delta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDeltaVisitor;
import org.eclipse.emf.cdo.spi.common.revision.CDOFeatureDeltaVisitorImpl;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionDelta;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

public class CDORevisionDeltaImpl implements InternalCDORevisionDelta {
  private final CDOID id;
  private final EClass eClass;
  private final CDOBranch branch;
  private int version;
  private final Map<EStructuralFeature, CDOFeatureDelta> deltas = new LinkedHashMap<>();
  private CDOFeatureDelta containerDelta;

  public CDORevisionDeltaImpl(CDOID id, EClass eClass, CDOBranch branch, int version) { this.id = id; this.eClass = eClass; this.branch = branch; this.version = version; }

  /** The delta from oldRev to newRev (both of the same object). */
  public static CDORevisionDeltaImpl compare(InternalCDORevision oldRev, InternalCDORevision newRev) {
    CDORevisionDeltaImpl d = new CDORevisionDeltaImpl(oldRev.getID(), oldRev.getEClass(), oldRev.getBranch(), oldRev.getVersion());
    for (EStructuralFeature f : oldRev.getClassInfo().getAllPersistentFeatures()) {
      Object o = oldRev.getValue(f), n = newRev.getValue(f);
      if (Objects.equals(o, n)) continue;
      if (f.isMany()) d.addFeatureDelta(CDOListFeatureDeltaImpl.compare(f, (List<?>) o, (List<?>) n));
      else if (n == null && f.isUnsettable()) d.addFeatureDelta(CDOFeatureDeltaImpl.unset(f));
      else d.addFeatureDelta(CDOFeatureDeltaImpl.set(f, 0, n, o));
    }
    if (!Objects.equals(oldRev.getContainerID(), newRev.getContainerID()) || !Objects.equals(oldRev.getResourceID(), newRev.getResourceID())
        || oldRev.getContainingFeatureID() != newRev.getContainingFeatureID()) {
      d.containerDelta = CDOFeatureDeltaImpl.container(newRev.getResourceID(), newRev.getContainerID(), newRev.getContainingFeatureID());
    }
    return d;
  }

  public CDOID getID() { return id; }
  public CDOBranch getBranch() { return branch; }
  public int getVersion() { return version; }
  public void setVersion(int version) { this.version = version; }
  public EClass getEClass() { return eClass; }
  public boolean isEmpty() { return deltas.isEmpty() && containerDelta == null; }
  /**
   * The container delta is kept outside this map in the stub, so the map and getFeatureDelta never
   * return it; in CDO the container delta is stored under CONTAINER_FEATURE like any other feature
   * delta.
   */
  public Map<EStructuralFeature, CDOFeatureDelta> getFeatureDeltaMap() { return deltas; }
  public void addFeatureDelta(CDOFeatureDelta delta) { deltas.put(delta.getFeature(), delta); }
  public CDOFeatureDelta getFeatureDelta(EStructuralFeature feature) { return deltas.get(feature); }

  public List<CDOFeatureDelta> getFeatureDeltas() {
    List<CDOFeatureDelta> l = new ArrayList<>(deltas.values());
    if (containerDelta != null) l.add(containerDelta);
    return l;
  }

  public void accept(CDOFeatureDeltaVisitor visitor) {
    for (CDOFeatureDelta d : getFeatureDeltas()) {
      if (visitor instanceof CDOFeatureDeltaVisitorImpl && ((CDOFeatureDeltaVisitorImpl) visitor).isVisitStopped()) return;
      d.accept(visitor);
    }
  }

  @Override public String toString() { return "Delta[" + id + "v" + version + " " + getFeatureDeltas() + "]"; }
}
