/*
 * Tests RemoteImageRegistryService against a shared project. An image file from the workspace is
 * uploaded through one session. A second session then finds it, downloads it and deletes it. The
 * image size is checked against the preference limit. An image created through the Sirius image
 * manager in a shared session is stored in the repository rather than in the workspace, and can be
 * downloaded from another session.
 */
package fr.brarivan.dsl.viewpoint.collab.api.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.image.ImageManagerProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J14: images kept in the repository. */
public class RemoteImageRegistryServiceIT {
	private static final RemoteImageRegistryService SERVICE = RemoteImageRegistryService.INSTANCE;
	private static SharedProjectFixture fixture;

	@BeforeAll
	public static void shareTheProject() throws Exception {
		fixture = new SharedProjectFixture("RemoteImageRegistryServiceIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
	}

	@Test
	public void uploadDownloadAndDeleteAnImage() throws Exception {
		// Only the byte content matters: the download below must return exactly these bytes.
		byte[] bytes = { 'G', 'I', 'F', '8', '9', 'a', 7, 7 };
		fixture.project.getFolder("img").create(true, true, null);
		// The space in the file name shows that keys keep it as written.
		IFile image = fixture.project.getFile("img/a b.gif");
		image.create(new ByteArrayInputStream(bytes), true, null);
		CDOSession one = fixture.openSession(), two = fixture.openSession();
		try {
			CDOTransaction tx = one.openTransaction();
			// The upload returns the project-relative path without the cdo:/ prefix; the commit is
			// what makes it visible to the second session.
			assertEquals(fixture.name + "/img/a b.gif", SERVICE.uploadImage(image, tx));
			tx.commit();

			CDOTransaction other = two.openTransaction();
			// hasImage accepts the path without the prefix, while the delete below uses the cdo:/
			// form.
			assertTrue(SERVICE.hasImage(fixture.name + "/img/a b.gif", other));
			String key = "cdo:/" + fixture.name + "/img/a b.gif"; // as the models keep it, not encoded
			// The target is in a separate project path; the download writes the file there, since
			// its contents are read back next.
			IFile copy = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("RemoteImageRegistryServiceIT_copy/pictures/a.gif"));
			SERVICE.downloadImage(copy, key, other);
			assertArrayEquals(bytes, copy.getContents().readAllBytes());

			SERVICE.deleteImage(key, other);
			other.commit();
			// After the delete is committed, a new transaction on the first session no longer
			// finds the image.
			assertFalse(SERVICE.hasImage(key, one.openTransaction()));
			// Deleting one image leaves the others from the shared project in place.
			assertTrue(SERVICE.hasImage("cdo:/" + fixture.name + "/images/logo.png", one.openTransaction()));
		} finally {
			one.close();
			two.close();
		}
	}

	@Test
	public void imageOverTheSizePreferenceIsRefused() throws Exception {
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		// With the 500 KB limit, 500 × 1024 − 1 = 511999 bytes passes, while 512000 bytes, exactly
		// the limit, is refused.
		Files.write(file.toPath(), new byte[500 * 1024 - 1]); // PREF_MAX_KILOBYTES_IMAGE_SIZE: 500
		assertTrue(SERVICE.isImageSizeValid(file));
		Files.write(file.toPath(), new byte[500 * 1024]);
		assertFalse(SERVICE.isImageSizeValid(file));
	}

	@Test
	public void imagePastedInASharedSessionIsARepositoryBlob() throws Exception {
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession("RemoteImageRegistryServiceIT_local");
		CDOSession other = fixture.openSession();
		try {
			byte[] pasted = { (byte) 0x89, 'P', 'N', 'G', 42, 43 };
			EObject context = session.getSemanticResources().iterator().next().getContents().get(0);
			// A one-element array carries the returned key out of the anonymous command.
			String[] created = new String[1];
			TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
			domain.getCommandStack().execute(new RecordingCommand(domain) { // as a rich text editor's paste does
				@Override
				protected void doExecute() {
					// The image manager receives the bytes Base64-encoded and returns the key it
					// created.
					created[0] = ImageManagerProvider.getImageManager().createFile(context, "pasted image.png", Base64.getEncoder().encodeToString(pasted));
				}
			});
			String key = created[0];
			// The key places the image under the project's images folder in the repository.
			assertEquals("cdo:/" + fixture.name + "/images/pasted image.png", key);
			// No workspace file is written in the local project; the image exists only in the
			// repository.
			assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("RemoteImageRegistryServiceIT_local").getFile("images/pasted image.png").exists());
			// Commits the session's transaction directly, so the separate session can see the new
			// image.
			CDORepositoryManagerRegistry.getRepositoryManager(session).getOrCreateTransaction(session).commit();

			CDOTransaction tx = other.openTransaction();
			assertTrue(SERVICE.hasImage(key, tx));
			IFile copy = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("RemoteImageRegistryServiceIT_copy/pasted.png"));
			SERVICE.downloadImage(copy, key, tx);
			// The bytes read from the repository equal the ones pasted.
			assertArrayEquals(pasted, copy.getContents().readAllBytes());
		} finally {
			other.close();
		}
	}
}
