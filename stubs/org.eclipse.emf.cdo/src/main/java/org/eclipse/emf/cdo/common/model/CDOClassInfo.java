/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

public interface CDOClassInfo {
  EClass getEClass();
  EStructuralFeature[] getAllPersistentFeatures();
  int getPersistentFeatureIndex(EStructuralFeature feature);
}
