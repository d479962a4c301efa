/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;

public interface CDOTransactionHandler1 extends CDOTransactionHandlerBase {
  void attachingObject(CDOTransaction transaction, CDOObject object);
  void modifyingObject(CDOTransaction transaction, CDOObject object, CDOFeatureDelta featureDelta);
  void detachingObject(CDOTransaction transaction, CDOObject object);
}
