/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;

public class CDODefaultTransactionHandler1 implements CDOTransactionHandler1 {
  public CDODefaultTransactionHandler1() { }
  public void attachingObject(CDOTransaction transaction, CDOObject object) { }
  public void modifyingObject(CDOTransaction transaction, CDOObject object, CDOFeatureDelta featureDelta) { }
  public void detachingObject(CDOTransaction transaction, CDOObject object) { }
}
