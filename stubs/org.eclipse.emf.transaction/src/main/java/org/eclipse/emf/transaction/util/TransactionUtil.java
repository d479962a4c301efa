/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public final class TransactionUtil {
    private TransactionUtil() { }

    public static TransactionalEditingDomain getEditingDomain(ResourceSet rset) {
        if (rset == null) {
            return null;
        }
        for (Adapter adapter : rset.eAdapters()) {
            if (adapter instanceof IEditingDomainProvider) {
                EditingDomain domain = ((IEditingDomainProvider) adapter).getEditingDomain();
                if (domain instanceof TransactionalEditingDomain) {
                    return (TransactionalEditingDomain) domain;
                }
            }
        }
        if (rset instanceof IEditingDomainProvider && ((IEditingDomainProvider) rset).getEditingDomain() instanceof TransactionalEditingDomain) {
            return (TransactionalEditingDomain) ((IEditingDomainProvider) rset).getEditingDomain();
        }
        return null;
    }

    public static TransactionalEditingDomain getEditingDomain(EObject object) {
        Resource resource = object == null ? null : object.eResource();
        return resource == null ? null : getEditingDomain(resource.getResourceSet());
    }

    public static <T> T getAdapter(TransactionalEditingDomain domain, Class<? extends T> adapterType) {
        // This is only a direct cast. For a domain that is TransactionalEditingDomain.Adaptable,
        // the library first asks the domain's own getAdapter.
        return adapterType.isInstance(domain) ? adapterType.cast(domain) : null;
    }
}
