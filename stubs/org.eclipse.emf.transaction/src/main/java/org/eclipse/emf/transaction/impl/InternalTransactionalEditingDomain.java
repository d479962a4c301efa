/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import java.util.Map;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public interface InternalTransactionalEditingDomain extends TransactionalEditingDomain {
    TransactionChangeRecorder getChangeRecorder();
    InternalTransaction getActiveTransaction();
    Map<Object, Object> getUndoRedoOptions();
    TransactionValidator getValidator();
    InternalTransaction startTransaction(boolean readOnly, Map<?, ?> options) throws InterruptedException;
}
