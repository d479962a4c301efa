package fr.brarivan.dsl.viewpoint.collab.api.editingdomain;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionChangeRecorder;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.eclipse.emf.workspace.WorkspaceEditingDomainFactory;
import org.eclipse.emf.workspace.impl.WorkspaceCommandStackImpl;
import org.eclipse.sirius.common.tools.api.editing.IEditingDomainFactory;

/**
 * Factory for creating editing domains that are capable of loading CDOResources
 */
public class CDOEditingDomainFactory extends WorkspaceEditingDomainFactory implements IEditingDomainFactory {

    /**
     * @see org.eclipse.sirius.common.tools.api.editing.IEditingDomainFactory#createEditingDomain()
     */
    public TransactionalEditingDomain createEditingDomain() {
        // Uses the platform's default operation history, so undo is shared with other users of
        // that history.
        return createEditingDomain(OperationHistoryFactory.getOperationHistory());
    }

    /**
     * Creates a new workspace domain using the specified {@link IOperationHistory operation history}.
     *
     * @param history
     *            an operations history
     * @return a new editing domain using the {@link org.eclipse.emf.workspace.ResourceUndoContext}
     */
    public TransactionalEditingDomain createEditingDomain(IOperationHistory history) {
        WorkspaceCommandStackImpl stack = createCommandStack(history);
        // Item providers come from the global adapter factory registry.
        TransactionalEditingDomain result = new CDOEditingDomain(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE),
                stack);
        // Only domains built on a fresh resource set get this listener. The overload taking an
        // existing resource set does not add it.
        result.addResourceSetListener(new CDOFileStatusPrecommitListener());
        // Maps the domain to its resource set so the domain can later be found from that resource
        // set.
        mapResourceSet(result);
        return result;
    }

    /**
     * Creates a new workspace domain for editing contents in an existing <code>resourceSet</code> with
     * {@link OperationHistoryFactory#getOperationHistory() the default operation history}
     *
     * @param rset
     *            an existing resource set to use in building the new domain
     * @return a new editing domain on the specified <code>resourceSet</code>, using the
     *         {@link org.eclipse.emf.workspace.ResourceUndoContext}
     */
    @Override
    public TransactionalEditingDomain createEditingDomain(ResourceSet rset) {
        return createEditingDomain(rset, OperationHistoryFactory.getOperationHistory());
    }

    /**
     * Creates a new workspace domain for editing contents in an existing <code>resourceSet</code> using the
     * specified {@link IOperationHistory operation history}.
     *
     * @param rset
     *            an existing resource set to use in building the new domain
     * @param history
     *            an operations history
     * @return a new editing domain on the specified <code>resourceSet</code>, using the
     *         {@link org.eclipse.emf.workspace.ResourceUndoContext}
     */
    public TransactionalEditingDomain createEditingDomain(ResourceSet rset, IOperationHistory history) {
        WorkspaceCommandStackImpl stack = createCommandStack(history);

        TransactionalEditingDomain result = new CDOEditingDomain(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE),
                stack, rset);
        mapResourceSet(result);
        return result;
    }

    /**
     * Editing domain using a {@link CDOTransactionChangeRecorder} as change recorder.
     */
    protected static class CDOEditingDomain extends TransactionalEditingDomainImpl {
        public CDOEditingDomain(AdapterFactory adapterFactory) {
            super(adapterFactory);
        }

        public CDOEditingDomain(AdapterFactory adpaterFactory, ResourceSet rs) {
            super(adpaterFactory, rs);
        }

        public CDOEditingDomain(AdapterFactory adapterFactory, TransactionalCommandStack commandStack) {
            super(adapterFactory, commandStack);
        }

        public CDOEditingDomain(AdapterFactory adapterFactory, TransactionalCommandStack commandStack, ResourceSet rs) {
            super(adapterFactory, commandStack, rs);
        }

        /**
         * This override is what makes every domain from this factory put adapters on elements
         * created remotely and reported through CDO deltas.
         */
        @Override
        protected TransactionChangeRecorder createChangeRecorder(ResourceSet rset) {
            return new CDOTransactionChangeRecorder(this, rset);
        }
    }

    protected WorkspaceCommandStackImpl createCommandStack(IOperationHistory history) {
        // Every domain from this factory uses this stack, so non-dirtying commands run without
        // notifying command stack listeners.
        return new NonDirtyingCapableWorkspaceCommandStack(history);
    }

}
