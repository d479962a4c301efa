/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.Transaction;

public interface ValidateEditSupport {
    IStatus validateEdit(Transaction transaction, Object context);
    void finalizeForCommit();
    void finalizeForRollback();
}
