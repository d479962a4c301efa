/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.Command;

public interface ResourceSetListener {
    NotificationFilter getFilter();
    Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException;
    void resourceSetChanged(ResourceSetChangeEvent event);
    boolean isAggregatePrecommitListener();
    boolean isPrecommitOnly();
    boolean isPostcommitOnly();
}
