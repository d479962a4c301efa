/*
 * Shares a fixture project into a CDO repository and opens a collaborative session on it. It then
 * checks that the shared diagram's resource is a CachedObjectCDOResourceImpl whose getEObject
 * finds diagram elements by uid. One recorded command adds a new node and removes an existing one,
 * and the uid lookups must follow both changes before the save. After that session closes, a
 * second plain CDO session opens its own view on the same path and must find the same result, so
 * the check reaches what was committed and not only the first session's memory.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.diagram.DiagramPackage;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J25: through the plug-in's Eresource factory override, CDO resources are CachedObjectCDOResourceImpl, resolving uids by their cache. */
public class CachedObjectCDOResourceImplIT {
	@Test
	public void sharedElementsAreFoundByTheirUidThroughTheCacheThatFollowsAdditionsAndRemovals() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CachedObjectCDOResourceImplIT");
		fixture.share(new CDOImporter(), "Share");
		String path = "/" + fixture.name + "/representations.aird";
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession("CachedObjectCDOResourceImplITLocal");
		DNode added = (DNode) EcoreUtil.create(DiagramPackage.Literals.DNODE);
		String removedUid;
		try {
			DAnalysis analysis = (DAnalysis) session.getRemoteResource(path).getContents().get(0);
			DDiagram diagram = (DDiagram) analysis.getOwnedViews().get(0).getOwnedRepresentationDescriptors().get(0).getRepresentation();
			// assertInstanceOf also returns the resource, so the later uid lookups go through the
			// cached implementation.
			CDOResource resource = assertInstanceOf(CachedObjectCDOResourceImpl.class, diagram.eResource());
			DNode removed = (DNode) diagram.getOwnedDiagramElements().get(0);
			removedUid = removed.getUid();
			URI uri = EcoreUtil.getURI(removed);
			// The URI fragment of a shared node is its uid, which is why the resource set can
			// resolve this URI to the very same object.
			assertEquals(removedUid, uri.fragment());
			TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
			assertSame(removed, domain.getResourceSet().getEObject(uri, false));

			// The add and the removal go through the command stack of the session's transactional
			// editing domain, which rejects writes made outside a transaction.
			domain.getCommandStack().execute(new RecordingCommand(domain) {
				@Override
				protected void doExecute() {
					diagram.getOwnedDiagramElements().add(added);
					diagram.getOwnedDiagramElements().remove(removed);
				}
			});
			assertSame(added, resource.getEObject(added.getUid()));
			assertNull(resource.getEObject(removedUid));
			session.save(new NullProgressMonitor());
		} finally {
			session.close(new NullProgressMonitor());
		}
		// The new node keeps its uid after the first session closes, so that uid is the key for
		// the lookup in the second session.
		CDOSession other = fixture.openSession();
		try {
			CDOResource resource = assertInstanceOf(CachedObjectCDOResourceImpl.class, other.openView().getResource(path));
			assertEquals(added.getUid(), ((DNode) resource.getEObject(added.getUid())).getUid());
			assertNull(resource.getEObject(removedUid));
		} finally {
			other.close();
		}
	}
}
