/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

import org.eclipse.emf.cdo.transaction.CDOCommitContext;
import org.eclipse.emf.cdo.transaction.CDOTransaction;

public interface InternalCDOTransaction extends CDOTransaction, InternalCDOView {
  void collapseSavepoints(CDOCommitContext commitContext);
}
