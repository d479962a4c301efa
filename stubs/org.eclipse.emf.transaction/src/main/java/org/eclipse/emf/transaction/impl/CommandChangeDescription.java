/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.change.impl.ChangeDescriptionImpl;

/** A trigger command among a transaction's recorded changes: applying it undoes the command, applying it again redoes it. */
class CommandChangeDescription extends ChangeDescriptionImpl {
    private final Command command;
    private boolean undone;

    CommandChangeDescription(Command command) {
        this.command = command;
    }

    @Override
    public void applyAndReverse() {
        if (undone) {
            command.redo();
        } else {
            command.undo();
        }
        undone = !undone;
    }
}
