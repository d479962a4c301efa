package fr.brarivan.dsl.viewpoint.collab.internal;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;
import org.eclipse.emf.cdo.view.CDOInvalidationPolicy;

/**
 * Invalidation policy of the collaborative transactions: objects changed by other users are
 * invalidated as usual, but an object that became invalid (e.g. deleted by another user) can still be
 * read, its state being {@link org.eclipse.emf.cdo.CDOState#INVALID}, so that Sirius code reaching it
 * (refresh, cross references) does not fail; stale references are handled by
 * {@link CDOSiriusStaleReferencePolicy}.
 */
public class CDOSiriusInvalidationPolicy implements CDOInvalidationPolicy {

	@Override
	public void handleInvalidation(CDOObject object, CDORevisionKey key) {
		// Invalidation of changed objects stays the default one; only the access to invalid
		// objects differs.
		CDOInvalidationPolicy.DEFAULT.handleInvalidation(object, key);
	}

	/**
	 * Left empty so that reaching an invalid object throws nothing here.
	 */
	@Override
	public void handleInvalidObject(CDOObject object) {
		// Access to an invalid object is allowed: callers check its state.
	}

}
