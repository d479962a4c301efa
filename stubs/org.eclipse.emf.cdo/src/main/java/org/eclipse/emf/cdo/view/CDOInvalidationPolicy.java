/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.view;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;

/** Told by a view about its objects that another user's commit changed (after their new values are applied) or detached. */
public interface CDOInvalidationPolicy {
  /**
   * Both methods are empty here, whereas CDO's default policy invalidates the object.
   */
  CDOInvalidationPolicy DEFAULT = new CDOInvalidationPolicy() {
    public void handleInvalidation(CDOObject object, CDORevisionKey key) { }
    public void handleInvalidObject(CDOObject object) { }
  };

  void handleInvalidation(CDOObject object, CDORevisionKey key);
  void handleInvalidObject(CDOObject object);
}
