package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.text.MessageFormat;

import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.common.revision.CDORevisionCache;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionCache;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;

/**
 * Logs the eviction of objects from the local revision cache.
 * 
 */
public class RevisionEvictionDetector implements IListener {
	
	private InternalCDORevisionCache cache;
	
	public RevisionEvictionDetector(InternalCDORevisionCache cache) {
		this.cache = cache;
	}

	@Override
	public void notifyEvent(IEvent event) {
		if (event instanceof CDORevisionCache.EvictionEvent) {
			final CDORevisionCache.EvictionEvent evictionEvent = (CDORevisionCache.EvictionEvent) event;
			
			String evictedRevision;
			if (evictionEvent.getRevision() != null) {
				evictedRevision = evictionEvent.getRevision().toString();
			}
			else {
				// Without a revision object, the revision is named by id, branch id and version,
				// e.g. id 42 on branch 0 version 3 gives "42:0v3".
				evictedRevision = evictionEvent.getID() + ":" + evictionEvent.getBranch().getID()
						+ "v" + evictionEvent.getVersion();
			}
			
			// The currently cached head revision of the same object is looked up to tell whether a
			// newer version replaced the evicted one.
			CDORevision revision = cache.getRevision(evictionEvent.getID(), evictionEvent.getBranch().getHead());
			// Logged only when the object is no longer cached or the cached version is not newer
			// than the evicted one, so ordinary replacement by a newer revision stays quiet.
			if (revision == null || revision.getVersion() <= evictionEvent.getVersion()) {
				CDOSiriusActivator.getDefault().logForDebug(MessageFormat.format(
						Messages.RevisionEvictionDetector_evictionFromCacheDebugMessagePattern,
						evictedRevision), null);
			}
		}
	}

}
