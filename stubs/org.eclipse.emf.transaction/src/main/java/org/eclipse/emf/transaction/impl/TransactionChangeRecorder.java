/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import java.util.Collections;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class TransactionChangeRecorder extends ChangeRecorder {
    private final InternalTransactionalEditingDomain domain;

    public TransactionChangeRecorder(InternalTransactionalEditingDomain domain, ResourceSet rset) {
        this.domain = domain;
        if (rset != null) {
            addAdapter(rset);
        }
    }

    public InternalTransactionalEditingDomain getEditingDomain() { return domain; }

    void beginSegment() {
        originalTargetObjects.clear(); // what exists now is original for this segment
        originalTargetObjects.addAll(targetObjects);
        beginRecording(Collections.emptyList());
    }

    @Override
    public void notifyChanged(Notification notification) {
        InternalTransaction tx = domain == null ? null : domain.getActiveTransaction();
        boolean write = !isReadNotification(notification);
        if (tx instanceof TransactionImpl && tx.getOwner() == Thread.currentThread()) {
            ((TransactionImpl) tx).add(notification);
            super.notifyChanged(notification);
            if (write && tx.isReadOnly() && !((TransactionImpl) tx).isUndoing()) {
                throw new IllegalStateException("Cannot modify resource set in a read-only transaction");
            }
            return;
        }
        if (!write || !isRecording()) {
            super.notifyChanged(notification); // keeps the adapters on new content; records nothing
        }
        if (write) {
            throw new IllegalStateException("Cannot modify resource set without a write transaction");
        }
    }

    private static boolean isReadNotification(Notification n) {
        if (n.isTouch()) {
            return true;
        }
        Object notifier = n.getNotifier();
        if (notifier instanceof Resource) {
            Resource resource = (Resource) notifier;
            return n.getFeatureID(Resource.class) != Resource.RESOURCE__CONTENTS || isLoading(resource) || !resource.isLoaded();
        }
        if (notifier instanceof EObject) {
            Resource resource = ((EObject) notifier).eResource();
            return resource != null && isLoading(resource);
        }
        return true; // resource set: adding, loading and removing resources
    }

    private static boolean isLoading(Resource resource) {
        return resource instanceof Resource.Internal && ((Resource.Internal) resource).isLoading();
    }
}
