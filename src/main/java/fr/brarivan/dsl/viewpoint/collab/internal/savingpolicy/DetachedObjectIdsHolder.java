package fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy;

import java.util.Collection;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Adapter used as a holder for the list of CDO detached objects which id has been found.
 * 
 */
public final class DetachedObjectIdsHolder extends AdapterImpl {
	/**
	 * Null until setDetachedObjectIds is called; the getter hands back whatever collection was
	 * stored.
	 */
	private Collection<CDOID> detachedObjectIds;

	/**
	 * Don't let anyone instantiate this class: use
	 * {@link DetachedObjectIdsHolder#getDetachedObjectIdsHolder(CDOTransaction)} instead.
	 */
	private DetachedObjectIdsHolder() {
	}

	/**
	 * Get the {@link DetachedObjectIdsHolder} attached to the ResourceSet representing the
	 * {@link CDOTransaction} if it exists or create a new one.
	 * 
	 * @param transaction
	 *            the CDO transaction to get the CDO result in.
	 * @return the attached {@link DetachedObjectIdsHolder}
	 */
	public static DetachedObjectIdsHolder getDetachedObjectIdsHolder(CDOTransaction transaction) {
		// The lookup relies on isAdapterForType, so it finds a holder already attached to this
		// transaction's resource set.
		Adapter adapter = EcoreUtil.getAdapter(transaction.getResourceSet().eAdapters(),
				DetachedObjectIdsHolder.class);

		DetachedObjectIdsHolder detachedObjectIdsHolder;
		if (adapter instanceof DetachedObjectIdsHolder) {
			detachedObjectIdsHolder = (DetachedObjectIdsHolder) adapter;
		} else {
			detachedObjectIdsHolder = new DetachedObjectIdsHolder();
			// Attaching the holder lets later calls for the same transaction return this instance
			// and share its ids.
			transaction.getResourceSet().eAdapters().add(detachedObjectIdsHolder);
		}

		return detachedObjectIdsHolder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAdapterForType(Object type) {
		// Matches only this exact class object, which is the type getDetachedObjectIdsHolder
		// passes.
		if (type == DetachedObjectIdsHolder.class) {
			return true;
		}
		return false;
	}

	/**
	 * Return the list of CDOIDs found to be detached.
	 * 
	 * @return the detachedObjectIds
	 */
	public Collection<CDOID> getDetachedObjectIds() {
		return detachedObjectIds;
	}

	/**
	 * Set the list of CDOIDs found to be detached.
	 * 
	 * @param detachedObjectIds
	 *            the detachedObjectIds to set
	 */
	public void setDetachedObjectIds(Collection<CDOID> detachedObjectIds) {
		this.detachedObjectIds = detachedObjectIds;
	}

}
