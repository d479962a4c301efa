/* Stand-in for EMF Workspace: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.workspace;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.eclipse.emf.workspace.impl.WorkspaceCommandStackImpl;

public class WorkspaceEditingDomainFactory extends TransactionalEditingDomainImpl.FactoryImpl {
    public static final WorkspaceEditingDomainFactory INSTANCE = new WorkspaceEditingDomainFactory();

    @Override
    public TransactionalEditingDomain createEditingDomain() {
        return createEditingDomain(OperationHistoryFactory.getOperationHistory());
    }

    public TransactionalEditingDomain createEditingDomain(IOperationHistory history) {
        TransactionalEditingDomain domain = new TransactionalEditingDomainImpl(adapterFactory(), new WorkspaceCommandStackImpl(history));
        mapResourceSet(domain);
        return domain;
    }

    @Override
    public TransactionalEditingDomain createEditingDomain(ResourceSet rset) {
        return createEditingDomain(rset, OperationHistoryFactory.getOperationHistory());
    }

    public TransactionalEditingDomain createEditingDomain(ResourceSet rset, IOperationHistory history) {
        TransactionalEditingDomain domain = new TransactionalEditingDomainImpl(adapterFactory(), new WorkspaceCommandStackImpl(history), rset);
        mapResourceSet(domain);
        return domain;
    }

    private static ComposedAdapterFactory adapterFactory() {
        return new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
    }
}
