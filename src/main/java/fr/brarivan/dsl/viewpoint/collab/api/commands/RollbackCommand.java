/*
 * Rolls back the uncommitted changes of a CDO transaction and then reports every CDO resource of
 * the transaction's resource set as externally changed to Sirius's resource sync. Before the
 * rollback, cross-reference adapters on objects created in the transaction are detached from those
 * objects. After it, the operations on the domain's command stack are flushed. It is marked
 * NonDirtying, so running it does not count as a model change. The session constructor gets the
 * transaction from the repository manager registered for that session.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commands;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync;
import org.eclipse.sirius.common.tools.api.resource.ResourceSyncClient;
import org.eclipse.sirius.common.tools.api.util.CommandStackUtil;
import org.eclipse.sirius.common.tools.api.util.ReflectionHelper;

/**
 * A simple rollback command.
 */
public class RollbackCommand extends RecordingCommand implements AbstractCommand.NonDirtying {

    /**
     * May be null, in which case executing the command does nothing.
     */
    private CDOTransaction transaction;

    public RollbackCommand(TransactionalEditingDomain domain, Session session) throws RepositoryConnectionException {
        this(domain, CDORepositoryManagerRegistry.getRepositoryManager(session).getOrCreateTransaction(session));
    }

    public RollbackCommand(TransactionalEditingDomain domain, CDOTransaction transaction) {
        super(domain);
        this.transaction = transaction;
    }

    @Override
    protected void doExecute() {
        if (transaction != null) {
            // The domain is taken from the transaction's resource set, not from the constructor
            // argument, and is used for both the sync notification and the command stack flush.
            TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(transaction.getResourceSet());

            // This reads transaction.getNewObjects(), so it has to run before rollback discards
            // the transaction's uncommitted state.
            cleanCrossReferencer();
            transaction.rollback();

            // Mark every CDO resource as externally changed
            Collection<ResourceSyncClient.ResourceStatusChange> changes = new ArrayList<ResourceSyncClient.ResourceStatusChange>();
            // Non-CDO resources are skipped; a set holding two CDO resources and one XMI resource
            // yields two changes, each carrying EXTERNAL_CHANGED and UNKNOWN.
            transaction.getResourceSet().getResources().stream().filter(CDOResource.class::isInstance)
                    .forEach(resource -> changes
                            .add(new ResourceSyncClient.ResourceStatusChange(resource, ResourceSetSync.ResourceStatus.EXTERNAL_CHANGED,
                                    ResourceSetSync.ResourceStatus.UNKNOWN)));

            // The sync is installed and notified only when at least one CDO resource was found.
            if (!changes.isEmpty()) {
                ResourceSetSync.getOrInstallResourceSetSync(domain).statusesChanged(changes);
            }

            // Flushing drops the recorded undo and redo history, which describes edits the
            // rollback has just discarded.
            CommandStackUtil.flushOperations(domain.getCommandStack());
        }
    }

    /**
     * Unsets the target of the cross reference adapters attached to the objects created in the transaction.
     */
    private void cleanCrossReferencer() {
        // The map is keyed by CDOID; only its values, the created objects, are used.
        Map<CDOID, CDOObject> newObjects = transaction.getNewObjects();
        for (EObject newObject : newObjects.values()) {
            // unsetTarget is protected in ECrossReferenceAdapter, so it is invoked reflectively to
            // detach each adapter from just that new object.
            newObject.eAdapters().stream().filter(ECrossReferenceAdapter.class::isInstance)
                    .forEach(crossRefAdapter -> ReflectionHelper.invokeMethodWithoutException(crossRefAdapter,
                            ECrossReferenceAdapter.class, "unsetTarget", new Class[] { EObject.class },
                            new Object[] { newObject }, true));
        }
    }

}
