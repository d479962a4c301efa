/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public interface CDOObjectReference {
  EObject getSourceObject();
  EObject getTargetObject();
  EStructuralFeature getSourceFeature();
  int getSourceIndex();
}
