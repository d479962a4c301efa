/*
 * Round-trips one RepositoryConfig and one RemoteResourceConfig through an XMI file in a new
 * temporary directory. The loaded copies are compared with EcoreUtil.equals, which compares
 * features structurally rather than by identity. The second ResourceSetImpl can only rebuild the
 * typed objects if the package is already in the global registry under the namespace URI written
 * into the file, so that registration is checked first.
 */
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

/** J29: the cdoconfig model saved to XMI and loaded back through the package registered by plugin.xml. */
public class CDOConfigModelIT {

	@Test
	public void repositoryAndRemoteResourceConfigsRoundTripThroughXMI() throws Exception {
		assertTrue(EPackage.Registry.INSTANCE.containsKey(CDOConfigPackage.eNS_URI), "registered by plugin.xml");
		RepositoryConfig repository = CDOConfigFactory.eINSTANCE.createRepositoryConfig();
		repository.setHostLocation("localhost:2036");
		repository.setRepositoryName("repo1");
		repository.setConnectionType(ConnectionType.WSS);
		RemoteResourceConfig remote = CDOConfigFactory.eINSTANCE.createRemoteResourceConfig();
		remote.setHostLocation("localhost:2037");
		remote.setRepositoryName("repo2");
		remote.setConnectionType(ConnectionType.SSL);
		remote.setUri("cdo://repo2/project/model.ecore");
		remote.setLockingID("lock-42");

		// Each run gets a new temporary directory, so the load can never read a file left by an
		// earlier run.
		URI uri = URI.createFileURI(Files.createTempDirectory("cdoconfig").resolve("configs.xmi").toString());
		Resource saved = new ResourceSetImpl().createResource(uri);
		saved.getContents().add(repository);
		saved.getContents().add(remote);
		saved.save(Collections.emptyMap());
		assertTrue(Files.readString(Path.of(uri.toFileString())).contains(CDOConfigPackage.eNS_URI));

		Resource loaded = new ResourceSetImpl().getResource(uri, true);
		// The loaded roots keep the order in which they were added: the repository config first,
		// then the remote config.
		assertEquals(2, loaded.getContents().size());
		RepositoryConfig loadedRepository = (RepositoryConfig) loaded.getContents().get(0);
		RemoteResourceConfig loadedRemote = (RemoteResourceConfig) loaded.getContents().get(1);
		assertNotSame(repository, loadedRepository);
		assertTrue(EcoreUtil.equals(repository, loadedRepository));
		assertTrue(EcoreUtil.equals(remote, loadedRemote));
		assertEquals("lock-42", loadedRemote.getLockingID());
		// The Net4J protocol follows from the connection type: WSS gives "cdo.net4j.wss" on the
		// loaded copy.
		assertEquals("cdo.net4j.wss", loadedRepository.getNet4JProtocol());
		assertEquals(ConnectionType.SSL, ConnectionType.getByName(loadedRemote.getConnectionType().getName()));
	}
}
