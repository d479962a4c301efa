/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction;

import java.util.EventObject;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;

public class ResourceSetChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Transaction transaction;
    private final transient List<Notification> notifications;

    public ResourceSetChangeEvent(TransactionalEditingDomain source, Transaction transaction, List<Notification> notifications) {
        super(source);
        this.transaction = transaction;
        this.notifications = notifications;
    }

    public TransactionalEditingDomain getEditingDomain() { return (TransactionalEditingDomain) getSource(); }
    public Transaction getTransaction() { return transaction; }
    public List<Notification> getNotifications() { return notifications; }
}
