/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.Transaction;

public interface InternalTransaction extends Transaction {
    Command getTriggers();
}
