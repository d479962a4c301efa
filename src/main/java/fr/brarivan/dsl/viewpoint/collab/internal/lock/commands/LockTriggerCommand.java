package fr.brarivan.dsl.viewpoint.collab.internal.lock.commands;

import java.util.Collection;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.common.command.AbstractCommand;

/**
 * Command that will be used to track lock triggering.
 */
public class LockTriggerCommand extends AbstractCommand {

	/**
	 * Stored as passed, so later changes to the caller's collection show through
	 * getLockedElements().
	 */
	private Collection<CDOObject> lockedElements;

	/**
	 * Constructor.
	 * 
	 * @param lockedElements
	 *            the CDOObjects that are locked
	 */
	public LockTriggerCommand(Collection<CDOObject> lockedElements) {
		this.lockedElements = lockedElements;
	}

	/**
	 * The command carries no model change; execute, undo and redo are all no-ops.
	 */
	@Override
	public void execute() {
		// Do nothing
	}

	@Override
	public void redo() {
		// Do nothing
		
	}

	@Override
	public void undo() {
		// Do nothing
		
	}

	@Override
	protected boolean prepare() {
		// An empty element collection makes the command not executable.
		return lockedElements.isEmpty() == false;
	}

	/**
	 * Returns the locked elements.
	 */
	public Collection<CDOObject> getLockedElements() {
		return lockedElements;
	}
}
