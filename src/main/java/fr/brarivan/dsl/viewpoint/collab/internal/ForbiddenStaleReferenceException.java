/*
 * Carries stale references that could not be removed, each as a pair of a setting and its stale
 * target value, inside an unchecked exception with a fixed message. The collection is stored as
 * passed, so later changes made by the caller show through getForbiddenStaleReferences.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.net4j.util.collection.Pair;

/**
 * An exception storing forbidden stale references.
 * 
 */
public class ForbiddenStaleReferenceException extends RuntimeException {
		
	private static final long serialVersionUID = 1L;
	
	private final Collection<Pair<EStructuralFeature.Setting, EObject>> forbiddenStaleReferences;
	
	public ForbiddenStaleReferenceException(Collection<Pair<EStructuralFeature.Setting, EObject>> forbiddenStaleReferences) {
		super(Messages.ForbiddenStaleReferenceException_message);
		this.forbiddenStaleReferences = forbiddenStaleReferences;
	}
	
	public Collection<Pair<EStructuralFeature.Setting, EObject>> getForbiddenStaleReferences() {
		return this.forbiddenStaleReferences;
	}
}
