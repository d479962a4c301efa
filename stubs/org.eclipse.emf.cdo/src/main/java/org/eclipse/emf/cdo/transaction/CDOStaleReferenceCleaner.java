/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.net4j.util.collection.Pair;

public interface CDOStaleReferenceCleaner {
  void cleanStaleReferences(Collection<Pair<Setting, EObject>> staleReferences);
}
