/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.revision;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.cdo.common.model.CDOClassInfo;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public final class CDOClassInfoImpl implements CDOClassInfo {
  private static final Map<EClass, CDOClassInfoImpl> INFOS = new ConcurrentHashMap<>();
  private final EClass eClass;
  private final EStructuralFeature[] features;

  private CDOClassInfoImpl(EClass eClass) {
    this.eClass = eClass;
    List<EStructuralFeature> list = new ArrayList<>();
    for (EStructuralFeature f : eClass.getEAllStructuralFeatures()) {
      if (isPersistent(f)) list.add(f);
    }
    features = list.toArray(new EStructuralFeature[0]);
  }

  public static boolean isPersistent(EStructuralFeature f) {
    if (f.isTransient() || f.isDerived() || f.isVolatile()) return false;
    return !(f instanceof EReference && ((EReference) f).isContainer());
  }

  public static CDOClassInfoImpl get(EClass eClass) { return INFOS.computeIfAbsent(eClass, CDOClassInfoImpl::new); }

  public EClass getEClass() { return eClass; }
  public EStructuralFeature[] getAllPersistentFeatures() { return features.clone(); }
  EStructuralFeature[] features() { return features; }

  public int getPersistentFeatureIndex(EStructuralFeature feature) {
    for (int i = 0; i < features.length; i++) if (features[i] == feature) return i;
    for (int i = 0; i < features.length; i++) if (features[i].getName().equals(feature.getName())) return i;
    return -1;
  }
}
