/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction;

import java.util.Map;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;

public interface TransactionalEditingDomain extends EditingDomain {
    void addResourceSetListener(ResourceSetListener listener);
    void removeResourceSetListener(ResourceSetListener listener);
    /**
     * Returns void here; EMF Transaction returns an Object, a RunnableWithResult's result.
     */
    void runExclusive(Runnable read) throws InterruptedException;
    void dispose();

    interface DefaultOptions {
        Map<?, ?> getDefaultTransactionOptions();
        void setDefaultTransactionOptions(Map<?, ?> options);
    }

    interface Factory {
        TransactionalEditingDomain createEditingDomain();
        TransactionalEditingDomain createEditingDomain(ResourceSet rset);
        TransactionalEditingDomain getEditingDomain(ResourceSet rset);
    }
}
