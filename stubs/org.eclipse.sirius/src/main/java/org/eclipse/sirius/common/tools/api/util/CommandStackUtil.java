/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.util;

import org.eclipse.emf.common.command.CommandStack;

public final class CommandStackUtil {
	private CommandStackUtil() {
	}

	/** Empties the undo/redo history of the stack (a workspace command stack also clears its operation history context). */
	public static void flushOperations(CommandStack commandStack) {
		if (commandStack != null) {
			commandStack.flush();
		}
	}
}
