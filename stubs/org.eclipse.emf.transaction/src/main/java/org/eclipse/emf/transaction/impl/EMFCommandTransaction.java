/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class EMFCommandTransaction extends TransactionImpl {
    private final Command command;

    public EMFCommandTransaction(Command command, TransactionalEditingDomain domain, Map<?, ?> options) {
        super(domain, false, withCommand(command, options));
        this.command = command;
    }

    private static Map<Object, Object> withCommand(Command command, Map<?, ?> options) {
        Map<Object, Object> result = new HashMap<>();
        if (options != null) {
            result.putAll(options);
        }
        result.put("executing_command", command);
        return result;
    }

    public Command getCommand() { return command; }
}
