/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.emf.common.CommonPlugin;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.impl.WorkspaceCommandStackImpl;

public class TransactionalEditingDomainImpl extends AdapterFactoryEditingDomain
        implements InternalTransactionalEditingDomain, TransactionalEditingDomain.DefaultOptions {
    private final TransactionChangeRecorder recorder;
    private final TransactionValidator validator = new TransactionValidator();
    private final List<ResourceSetListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Object, Object> undoRedoOptions = new HashMap<>();
    private volatile Map<?, ?> defaultOptions = Collections.emptyMap();
    private final Object lock = new Object();
    private volatile TransactionImpl active;

    public TransactionalEditingDomainImpl(AdapterFactory adapterFactory) {
        this(adapterFactory, null, null);
    }

    public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, ResourceSet resourceSet) {
        this(adapterFactory, null, resourceSet);
    }

    public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, TransactionalCommandStack stack) {
        this(adapterFactory, stack, null);
    }

    public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, TransactionalCommandStack stack, ResourceSet resourceSet) {
        // When no stack is given, this stub builds a WorkspaceCommandStackImpl on the global
        // operation history. The library's domain builds a plain TransactionalCommandStackImpl in
        // that case instead.
        super(adapterFactory, stack != null ? stack : new WorkspaceCommandStackImpl(OperationHistoryFactory.getOperationHistory()), resourceSet);
        if (this.resourceSet == null) {
            this.resourceSet = new AdapterFactoryEditingDomainResourceSet();
        }
        if (commandStack instanceof WorkspaceCommandStackImpl) {
            ((WorkspaceCommandStackImpl) commandStack).setEditingDomain(this);
        }
        recorder = createChangeRecorder(this.resourceSet);
    }

    protected TransactionChangeRecorder createChangeRecorder(ResourceSet rset) {
        return new TransactionChangeRecorder(this, rset);
    }

    public TransactionChangeRecorder getChangeRecorder() { return recorder; }
    public InternalTransaction getActiveTransaction() { return active; }
    public TransactionValidator getValidator() { return validator; }
    public Map<Object, Object> getUndoRedoOptions() { return undoRedoOptions; }
    public Map<?, ?> getDefaultTransactionOptions() { return defaultOptions; }

    public void setDefaultTransactionOptions(Map<?, ?> options) {
        defaultOptions = Collections.unmodifiableMap(new HashMap<>(options));
    }

    public void addResourceSetListener(ResourceSetListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeResourceSetListener(ResourceSetListener listener) { listeners.remove(listener); }

    List<ResourceSetListener> getListeners() { return listeners; }

    public InternalTransaction startTransaction(boolean readOnly, Map<?, ?> options) throws InterruptedException {
        TransactionImpl tx = new TransactionImpl(this, readOnly, options);
        tx.start();
        return tx;
    }

    /**
     * Returns nothing, unlike the library's runExclusive, which returns the result of a
     * RunnableWithResult and null for other runnables.
     */
    public void runExclusive(Runnable read) throws InterruptedException {
        TransactionImpl tx = (TransactionImpl) startTransaction(true, null);
        try {
            read.run();
        } finally {
            tx.close();
        }
    }

    void activate(TransactionImpl tx) throws InterruptedException {
        Thread me = Thread.currentThread();
        synchronized (lock) {
            while (active != null && active.getOwner() != me) {
                lock.wait();
            }
            if (active != null && active.isReadOnly() && !tx.isReadOnly()) {
                throw new IllegalStateException("Cannot start a write transaction in a read-only transaction");
            }
            tx.init(active, me, defaultOptions);
            active = tx;
        }
    }

    void deactivate(TransactionImpl tx) {
        synchronized (lock) {
            if (active != tx) {
                throw new IllegalStateException("Not the active transaction");
            }
            active = (TransactionImpl) tx.getParent();
            if (active == null) {
                lock.notifyAll();
            }
        }
    }

    void handOver(TransactionImpl from, TransactionImpl to) {
        synchronized (lock) {
            to.init(null, from.getOwner(), Collections.emptyMap());
            active = to;
        }
    }

    void postcommit(TransactionImpl tx, List<Notification> notifications) {
        for (ResourceSetListener listener : listeners) {
            if (!listener.isPrecommitOnly()) {
                List<Notification> filtered = filter(listener, notifications);
                if (!filtered.isEmpty()) {
                    try {
                        listener.resourceSetChanged(new ResourceSetChangeEvent(this, tx, filtered));
                    } catch (RuntimeException e) {
                        CommonPlugin.INSTANCE.log(e);
                    }
                }
            }
        }
    }

    static List<Notification> filter(ResourceSetListener listener, List<Notification> notifications) {
        NotificationFilter filter = listener.getFilter();
        List<Notification> result = new ArrayList<>();
        for (Notification n : notifications) {
            if (filter == null || filter.matches(n)) {
                result.add(n);
            }
        }
        return result;
    }

    public void dispose() {
        listeners.clear();
        recorder.dispose();
        resourceSet.eAdapters().removeIf(a -> a instanceof IEditingDomainProvider && ((IEditingDomainProvider) a).getEditingDomain() == this);
    }

    public static class FactoryImpl implements TransactionalEditingDomain.Factory {
        public TransactionalEditingDomain createEditingDomain() {
            TransactionalEditingDomain domain = new TransactionalEditingDomainImpl(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE));
            mapResourceSet(domain);
            return domain;
        }

        public TransactionalEditingDomain createEditingDomain(ResourceSet rset) {
            TransactionalEditingDomain domain = new TransactionalEditingDomainImpl(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE), rset);
            mapResourceSet(domain);
            return domain;
        }

        public TransactionalEditingDomain getEditingDomain(ResourceSet rset) {
            return TransactionUtil.getEditingDomain(rset);
        }

        public void mapResourceSet(final TransactionalEditingDomain domain) {
            ResourceSet rset = domain.getResourceSet();
            if (rset != null && TransactionUtil.getEditingDomain(rset) != domain) {
                rset.eAdapters().add(new DomainLink(domain));
            }
        }
    }

    private static final class DomainLink extends AdapterImpl implements IEditingDomainProvider {
        private final TransactionalEditingDomain domain;

        DomainLink(TransactionalEditingDomain domain) { this.domain = domain; }

        public EditingDomain getEditingDomain() { return domain; }
    }
}
