package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.transaction.CDOStaleReferenceCleaner;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.eclipse.net4j.util.collection.Pair;

/**
 * A {@link CDOStaleReferenceCleaner} that removes the stale cross references in a
 * {@link RemoveInvalidCrossReferencesCommand} executed on the transactional command stack of the editing domain. When
 * the active transaction is owned by another thread or is read-only, the stale references are handed over to the
 * {@link ForbiddenStaleReferenceCleaner} instead.
 * 
 */
public class EMFTAwareInvalidCrossReferenceResolver implements CDOStaleReferenceCleaner {

	/**
	 * EMFT transactional command stack {@link TransactionalCommandStack} execute options
	 */
	private static final Map<Object, Object> OPTIONS = new HashMap<Object, Object>();
	
	static {
		// The key of the EMF Transaction silent option, set to true and passed with every execute
		// below.
		OPTIONS.put("silent", Boolean.TRUE);
	}
	
	private TransactionalEditingDomain domain;
	
	private ForbiddenStaleReferenceCleaner forbiddenStaleReferenceCleaner;
	
	/**
	 * Constructor
	 * 
	 * @param domain the editing domain
	 * @param forbiddenStaleReferenceCleaner the cleaner to which stale references that can not be removed now are handed over
	 */
	public EMFTAwareInvalidCrossReferenceResolver(TransactionalEditingDomain domain, ForbiddenStaleReferenceCleaner forbiddenStaleReferenceCleaner) {
		this.domain = domain;
		this.forbiddenStaleReferenceCleaner = forbiddenStaleReferenceCleaner;
	}

	/**
	 * References on allowed features are dropped first. If the active transaction belongs to
	 * another thread or is read-only, the rest are deferred to the forbidden cleaner. Otherwise a
	 * removal command is executed on the command stack.
	 */
	public void cleanStaleReferences(Collection<Pair<EStructuralFeature.Setting, EObject>> staleReferences) {
		// Stale references on DSemanticDecorator#target and DRepresentationElement#semanticElements are allowed and kept
		Collection<Pair<EStructuralFeature.Setting, EObject>> staleReferencesToRemove = new LinkedList<Pair<EStructuralFeature.Setting, EObject>>();
		for (Pair<EStructuralFeature.Setting, EObject> p : staleReferences) {
			EStructuralFeature.Setting setting = p.getElement1();
			// References on allowed features are neither removed nor deferred here; the command
			// applies the same test again.
			if (!RemoveInvalidCrossReferencesCommand.isAllowedStaleReferences(setting.getEStructuralFeature())) {
				staleReferencesToRemove.add(p);
			}
		}
		// With nothing left to remove, no command is executed and no transaction is opened.
		if (staleReferencesToRemove.isEmpty()) {
			return;
		}
		// This cast requires the domain to be a TransactionalEditingDomainImpl; any other
		// implementation throws ClassCastException here.
		TransactionalEditingDomainImpl editingDomainImpl = (TransactionalEditingDomainImpl) this.domain;
		// Null when no transaction is open. In that case the command stack opens its own
		// transaction for the command.
		InternalTransaction activeTransaction = editingDomainImpl.getActiveTransaction();
		// check if the active transaction is owned by a different thread or is read-only
		if (activeTransaction != null && (activeTransaction.getOwner() != Thread.currentThread() || activeTransaction.isReadOnly())) {
			// the references can not be removed now, hand them over to the forbidden stale reference cleaner
			for (Pair<EStructuralFeature.Setting, EObject> p : staleReferencesToRemove) {
				// Every remaining reference is deferred, so nothing is removed now. They are
				// retried when their source object is released.
				forbiddenStaleReferenceCleaner.addStaleReferenceToClean(p);
			}
			return;
		}
		// create a recording command
		Command removeInvalidCrossReferencesCommand = new RemoveInvalidCrossReferencesCommand(this.domain, staleReferencesToRemove, forbiddenStaleReferenceCleaner);
		// Execute silently on the transactional command stack
		TransactionalCommandStack commandStack = (TransactionalCommandStack) this.domain.getCommandStack();
		try {
			// Failures are logged and not rethrown. An interruption is logged as an error and a
			// rollback as a cancellation, and in both cases the references are handed over to the
			// forbidden stale reference cleaner, which removes them on a later release or save.
			commandStack.execute(removeInvalidCrossReferencesCommand, OPTIONS);
		} catch (InterruptedException e) {
			// The transaction has been interrupted
			Thread.currentThread().interrupt();
			CDOSiriusActivator.getDefault().log(Status.ERROR, Messages.EMFTAwareInvalidCrossReferenceResolver_resolutionInterruptionError, e);
			staleReferencesToRemove.forEach(forbiddenStaleReferenceCleaner::addStaleReferenceToClean);
		} catch (RollbackException e) {
			// The transaction has been rolled back or canceled
			CDOSiriusActivator.getDefault().log(Status.CANCEL, Messages.EMFTAwareInvalidCrossReferenceResolver_resolutionCancellationError, e);
			staleReferencesToRemove.forEach(forbiddenStaleReferenceCleaner::addStaleReferenceToClean);
		}	
	}
}
