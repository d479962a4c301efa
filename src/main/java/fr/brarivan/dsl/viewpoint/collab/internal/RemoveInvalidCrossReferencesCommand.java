package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;

import java.util.Collection;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.net4j.util.collection.Pair;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * A recording command that removes invalid cross references, except on the features where stale references are
 * allowed. References whose source object is locked by others are handed over to the
 * {@link ForbiddenStaleReferenceCleaner} instead.
 * 
 */
public class RemoveInvalidCrossReferencesCommand extends RecordingCommand implements AbstractCommand.NonDirtying {

	/**
	 * Each pair holds a setting and the stale value to remove from it.
	 */
	private Collection<Pair<EStructuralFeature.Setting, EObject>> objectsToBeRemoved;
	
	private ForbiddenStaleReferenceCleaner forbiddenStaleReferenceCleaner;
	
	/**
	 * Constructor
	 */
	public RemoveInvalidCrossReferencesCommand(TransactionalEditingDomain domain, Collection<Pair<EStructuralFeature.Setting, EObject>> objectsToBeRemoved, ForbiddenStaleReferenceCleaner forbiddenStaleReferenceCleaner) {
		// Because the command is NonDirtying, EMF command stacks do not count its execution as a
		// change that needs saving.
		super(domain);
		this.objectsToBeRemoved = objectsToBeRemoved;
		this.forbiddenStaleReferenceCleaner = forbiddenStaleReferenceCleaner;
	}

	/**
	 * Runs inside the transaction opened by the command stack. Entries on allowed features are
	 * skipped. Each other entry is removed, unless its source object is locked by others, in which
	 * case it is handed back to the cleaner and retried when that object is released.
	 */
	protected void doExecute() {
		// Transaction is already started, just modify the objects
		for (Pair<EStructuralFeature.Setting, EObject> p : objectsToBeRemoved) {
			EStructuralFeature.Setting setting = p.getElement1();
			EObject staleValue = p.getElement2();
			// We get the object at the source of the stale reference.
			EObject owner = setting.getEObject();
			if (!isAllowedStaleReferences(setting.getEStructuralFeature())) {
				if (CDOLockManager.INSTANCE.isLockedByOthers(owner)) {
					// The source object is locked by others: keep the reference for a later cleaning
					this.forbiddenStaleReferenceCleaner.addStaleReferenceToClean(p);
				} else {
					// Removes only this value from the setting. For a multi-valued feature, the
					// other values stay in place.
					EcoreUtil.remove(setting, staleValue);
				}
			}
		}
	}

	public static boolean isAllowedStaleReferences(EStructuralFeature eStructuralFeature) {
		// Only DSemanticDecorator#target and DRepresentationElement#semanticElements may keep
		// stale references. The check compares identity against the package literals.
		return ViewpointPackage.Literals.DSEMANTIC_DECORATOR__TARGET == eStructuralFeature
			|| ViewpointPackage.Literals.DREPRESENTATION_ELEMENT__SEMANTIC_ELEMENTS == eStructuralFeature;
	}
	
}
