/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;

public interface ConditionalRedoCommand extends Command {
    boolean canRedo();

    class Compound extends CompoundCommand implements ConditionalRedoCommand {
        public boolean canRedo() {
            for (Command command : commandList) {
                if (command instanceof ConditionalRedoCommand && !((ConditionalRedoCommand) command).canRedo()) {
                    return false;
                }
            }
            return true;
        }
    }
}
