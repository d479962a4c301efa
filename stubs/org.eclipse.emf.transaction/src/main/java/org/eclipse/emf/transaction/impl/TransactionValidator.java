/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.transaction.Transaction;

public class TransactionValidator {
    public List<Notification> getNotificationsForValidation(Transaction tx) {
        return tx instanceof TransactionImpl ? new ArrayList<>(((TransactionImpl) tx).getNotifications()) : Collections.emptyList();
    }
}
