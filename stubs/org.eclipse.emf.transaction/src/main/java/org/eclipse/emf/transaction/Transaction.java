/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction;

import java.util.Map;

public interface Transaction {
    String OPTION_NO_TRIGGERS = "no_triggers";

    TransactionalEditingDomain getEditingDomain();
    Transaction getParent();
    Thread getOwner();
    boolean isReadOnly();
    Map<?, ?> getOptions();
    boolean isActive();
    void commit() throws RollbackException;
    void rollback();
}
