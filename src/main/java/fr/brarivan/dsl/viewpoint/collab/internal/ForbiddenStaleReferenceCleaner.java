package fr.brarivan.dsl.viewpoint.collab.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.net4j.util.collection.Pair;
import org.eclipse.sirius.ecore.extender.business.api.permission.IAuthorityListener;

/**
 * Caches the stale references that could not be removed yet. When a release of instances is signaled, only the
 * references where the source instance is in the {@link Collection} of released instances are removed, in a
 * {@link RemoveInvalidCrossReferencesCommand}.
 * 
 */
public class ForbiddenStaleReferenceCleaner implements IAuthorityListener {

	private TransactionalEditingDomain domain;

	private Collection<Pair<EStructuralFeature.Setting, EObject>> staleReferencesToClean;

	public ForbiddenStaleReferenceCleaner(TransactionalEditingDomain domain) {
		this.domain = domain;
		staleReferencesToClean = new ArrayList<Pair<EStructuralFeature.Setting, EObject>>();
	}

	public void notifyIsLocked(EObject instance) {
		// nothing to do here
	}

	/**
	 * Delegates to the collection version. The lock notifications are ignored, because only a
	 * release can allow a deferred reference to be removed.
	 */
	public void notifyIsReleased(EObject instance) {
		notifyIsReleased(Collections.singletonList(instance));
	}

	@Override
	public void notifyIsLocked(Collection<EObject> instances) {
		// nothing to do here
	}

	@Override
	public void notifyIsReleased(Collection<EObject> instances) {
		// Scanning and pruning happen while the list is locked. The command runs after the list is
		// released, so a thread that holds the transaction and adds a deferred reference does not
		// wait on this one while this one waits for the transaction.
		Collection<Pair<EStructuralFeature.Setting, EObject>> removableStaleReferences = new ArrayList<Pair<EStructuralFeature.Setting, EObject>>();
		synchronized (staleReferencesToClean) {
			Iterator<Pair<EStructuralFeature.Setting, EObject>> it = staleReferencesToClean.iterator();
			while (it.hasNext()) {
				Pair<EStructuralFeature.Setting, EObject> p = it.next();
				EStructuralFeature.Setting setting = p.getElement1();
				// We get the object at the source of the stale reference.
				EObject owner = setting.getEObject();
				// The target of the reference is not used
				if (instances.contains(owner)) {
					removableStaleReferences.add(p);
					// The entry leaves the cache before the command runs. The command adds it back
					// if its source is still locked by others.
					it.remove();
				}
			}
		}
		if (!removableStaleReferences.isEmpty()) {
			// Remove the references in collection removableStaleReferences 
			Command removeInvalidCrossReferencesCommand = new RemoveInvalidCrossReferencesCommand(
					domain, removableStaleReferences, this);
			// Uses the plain execute without the silent option, unlike the resolver.
			domain.getCommandStack().execute(removeInvalidCrossReferencesCommand);
		}
	}

	public void addStaleReferenceToClean(Pair<EStructuralFeature.Setting, EObject> staleReference) {
		synchronized (staleReferencesToClean) {
			staleReferencesToClean.add(staleReference);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public synchronized Collection<Pair<EStructuralFeature.Setting, EObject>> getStaleReferencesToClean() {
		return staleReferencesToClean;
	}

}
