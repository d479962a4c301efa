/*
 * Gives a CDOCommitContext that describes no change, through one shared instance that answers
 * every query with a fixed value. Each Map getter builds a new empty HashMap on every call, so a
 * caller can iterate or even fill the result without affecting later calls. The other collection,
 * list and object getters return null, the flags return false and the view ID is 0, so code that
 * receives this context must null-check everything except the maps.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.commit.CDOCommitData;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.lob.CDOLob;
import org.eclipse.emf.cdo.common.lock.CDOLockState;
import org.eclipse.emf.cdo.common.model.CDOPackageUnit;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.transaction.CDOCommitContext;
import org.eclipse.emf.cdo.transaction.CDOTransaction;

/**
 * A dummy singleton instance of {@link CDOCommitContext}.
 * The methods return null, false, 0 or empty {@link Map}s.
 * 
 */
public final class DummyCommitContext implements CDOCommitContext {
	/**
	 * The only instance; the private constructor keeps any other from being created.
	 */
	public static final DummyCommitContext INSTANCE = new DummyCommitContext();

	private DummyCommitContext() {
	}

	public boolean isPartialCommit() {
		return false;
	}

	public CDOTransaction getTransaction() {
		return null;
	}

	public Map<CDOID, CDORevisionDelta> getRevisionDeltas() {
		return new HashMap<CDOID, CDORevisionDelta>();
	}

	public List<CDOPackageUnit> getNewPackageUnits() {
		return null;
	}

	public Map<CDOID, CDOObject> getNewObjects() {
		return new HashMap<CDOID, CDOObject>();
	}

	public Collection<CDOLob<?>> getLobs() {
		return null;
	}

	public Map<CDOID, CDOObject> getDirtyObjects() {
		return new HashMap<CDOID, CDOObject>();
	}

	public Map<CDOID, CDOObject> getDetachedObjects() {
		return new HashMap<CDOID, CDOObject>();
	}

	public String getUserID() {
		return null;
	}

	/**
	 * A fixed 0, not an ID taken from any open view.
	 */
	public int getViewID() {
		return 0;
	}

	public CDOBranch getBranch() {
		return null;
	}

	public boolean isAutoReleaseLocks() {
		return false;
	}

	public CDOCommitData getCommitData() {
		return null;
	}

	public String getCommitComment() {
		return null;
	}

	public Collection<CDOLockState> getLocksOnNewObjects() {
		return null;
	}

	public CDOBranchPoint getCommitMergeSource() {
		return null;
	}

	public Collection<CDOID> getIDsToUnlock() {
		return null;
	}

}
