package fr.brarivan.dsl.viewpoint.collab.api.image;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageFactory;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;

/**
 * Stateless singleton reached through INSTANCE. Every method works on the registry stored in the
 * "images" resource of the given transaction.
 */
public final class RemoteImageRegistryService {

	/**
	 * name of the resource that will contain the image registry
	 */
	public static final String IMAGES_RESOURCE_NAME = "images";

	public static final String CDO_PATH_RESOURCE_SEPARATOR = "/";

	public static final RemoteImageRegistryService INSTANCE = new RemoteImageRegistryService();
	
	/**
	 * Prefix of every registry key, "cdo:/". A workspace file MyProject/img/a.png gets the key
	 * "cdo:/MyProject/img/a.png".
	 */
	public static final String PROTOCOL_PATH = "cdo:"+CDO_PATH_RESOURCE_SEPARATOR;
	
	/**
	 *  KiloByte conversion.
	 */
	private static final int BYTE_MULTIPLIER = 1024;

	/**
	 * The File Size in Kilobyte max for an image upload
	 */
	private static final long KILOBYTE_MAX_IMAGE_SIZE = CDOSiriusActivator.getDefault().getLongCollabPreference(
			CDOSiriusPreferenceKeys.PREF_MAX_KILOBYTES_IMAGE_SIZE);

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private RemoteImageRegistryService() {

	}

	/**
	 * @param cdoTransaction
	 * @return The registry of images for a CDO model
	 */
	public RemoteImageRegistry getRemoteImageRegistry(CDOTransaction cdoTransaction) {
		// getOrCreateResource creates the "images" resource when it is absent, so this never
		// returns null.
		RemoteImageRegistry remoteImageRegistry = null;
		// should be only one resource named 'images' in the ModelingProject
		final CDOResource imagesRegistryResource = cdoTransaction.getOrCreateResource(IMAGES_RESOURCE_NAME);
		if (!imagesRegistryResource.getContents().isEmpty()
				&& imagesRegistryResource.getContents().get(0) instanceof RemoteImageRegistry) {
			remoteImageRegistry = (RemoteImageRegistry) imagesRegistryResource.getContents()
					.get(0);
		} else {
			remoteImageRegistry = RemoteImageFactory.eINSTANCE.createRemoteImageRegistry();
			// Any content whose first element is not a registry is discarded and replaced by an
			// empty registry.
			imagesRegistryResource.getContents().clear();
			imagesRegistryResource.getContents().add(remoteImageRegistry);
		}
		return remoteImageRegistry;
	}

	/**
	 * Delete a image out of the remote repository.
	 * 
	 * @param remoteImageKeyPath
	 *            The remote path of the image to delete.
	 * @param cdoTransaction
	 *            A CDO transaction.
	 */
	public void deleteImage(final String remoteImageKeyPath, CDOTransaction cdoTransaction) {
		if (remoteImageKeyPath != null) {
			final RemoteImageRegistry remoteImageRegistry = INSTANCE
					.getRemoteImageRegistry(cdoTransaction);
			// The key is fragment-encoded as uploadImage stores it. A missing key changes nothing.
			remoteImageRegistry.getEntries().removeKey(URI.encodeFragment(remoteImageKeyPath, true));
		}
	}

	/**
	 * Upload a workspace image in the remote repository.
	 * 
	 * @param workspaceImageFile
	 *            The image file in the workspace to upload.
	 * @param cdoTransaction
	 *            A CDO transaction.
	 * @return The full path of the workspace file.
	 * 
	 */
	public String uploadImage(IFile workspaceImageFile, CDOTransaction cdoTransaction) {
		// A null root segment keeps the project name as the first path segment.
		return this.uploadImage(workspaceImageFile, null, cdoTransaction);
	}

	/**
	 * Upload an image content in the remote repository.
	 * 
	 * @param remoteImageKeyPath
	 *            The remote path under which the image is stored.
	 * @param inputStream
	 *            The image content to upload.
	 * @param cdoTransaction
	 *            A CDO transaction.
	 * 
	 */
	public void uploadImage(String remoteImageKeyPath,InputStream inputStream, CDOTransaction cdoTransaction) {
		final RemoteImageRegistry remoteImageRegistry = INSTANCE
				.getRemoteImageRegistry(cdoTransaction);
		try {
			// A null key or stream is silently ignored. This method does not close the stream.
			if (remoteImageKeyPath != null && inputStream != null) {
				CDOBlob cdoBlob = new CDOBlob(inputStream);
				remoteImageRegistry.getEntries().put(URI.encodeFragment(remoteImageKeyPath, true), cdoBlob);
			}
		} catch (IOException e) {
			// Read failures are only logged, and no entry is added.
			CDOSiriusActivator.getDefault().getLog()
				.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab",
						e.getLocalizedMessage(), e));
		}
	}

	/**
	 * Upload a workspace image in the remote repository.
	 * 
	 * @param workspaceImageFile
	 *            The image file in the workspace to upload.
	 * @param rootSegment
	 *            Optional root segment in the repository path.
	 * @param cdoTransaction
	 *            A CDO transaction.
	 * @return The full path of the workspace file.
	 * 
	 */
	public String uploadImage(IFile workspaceImageFile, String rootSegment, CDOTransaction cdoTransaction) {
		final RemoteImageRegistry remoteImageRegistry = INSTANCE
				.getRemoteImageRegistry(cdoTransaction);
		final String workspacePath = workspaceImageFile.getFullPath().makeRelative().toString();
		String remoteImageKeyPath = PROTOCOL_PATH + workspacePath;
		if (rootSegment != null) {
			// The lazy pattern matches only up to the first slash after "cdo:/", which is the
			// project segment. With root "Root", "cdo:/MyProject/img/a.png" becomes
			// "cdo:/Root/img/a.png". Because the root segment is part of the replacement string, a
			// "$" or "\" in it is treated specially.
			remoteImageKeyPath = remoteImageKeyPath.replaceFirst("cdo:/.*?/",
				"cdo:/" + rootSegment + CDO_PATH_RESOURCE_SEPARATOR);
		}
		// The key is stored fragment-encoded, and existing %xx escapes are kept. "a b.png" becomes
		// "a%20b.png".
		remoteImageKeyPath = URI.encodeFragment(remoteImageKeyPath, true);

		try (final InputStream in = workspaceImageFile.getContents()) {
			final CDOBlob cdoBlob = new CDOBlob(in);
			remoteImageRegistry.getEntries().put(remoteImageKeyPath, cdoBlob);
		} catch (final CoreException e) {
			CDOSiriusActivator.getDefault().getLog()
				.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab",
						e.getLocalizedMessage(), e));
		} catch (final IOException e) {
			CDOSiriusActivator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab",
							e.getLocalizedMessage(), e));
		}
		// Returns the unprefixed workspace path, even when the upload failed and was only logged.
		return workspacePath;
	}

	/**
	 * Duplicate a remote image to a project in the workspace.
	 * 
	 * @param workspaceImageFile
	 *            The destination image file in the workspace.
	 * @param cdoTransaction
	 *            A CDO transacion.
	 */
	public void downloadImage(IFile workspaceImageFile, CDOTransaction cdoTransaction) {
		String imagePath = PROTOCOL_PATH + workspaceImageFile.getFullPath().makeRelative().toString();
		this.downloadImage(workspaceImageFile, imagePath, cdoTransaction);
	}
	
	/**
	 * Duplicate a remote image to a project in the workspace.
	 * 
	 * @param workspaceImageFile
	 *            The destination image file in the workspace.
	 * @param remoteImagePath
	 * 			  The path of the remote image to duplicate.          
	 * @param cdoTransaction
	 *            A CDO transaction.
	 */
	public void downloadImage(IFile workspaceImageFile, String remoteImagePath, CDOTransaction cdoTransaction) {
		final RemoteImageRegistry remoteImageRegistry = INSTANCE
				.getRemoteImageRegistry(cdoTransaction);
		try {
			// A missing key leaves the workspace file untouched.
			CDOBlob cdoBlob = remoteImageRegistry.getEntries().get(URI.encodeFragment(remoteImagePath, true));
			if (cdoBlob != null) {
				if (!workspaceImageFile.exists()) {
					// create the project to store the image if needed
					IProject project = workspaceImageFile.getProject();
					if (!project.exists()) {
						project.create(new NullProgressMonitor());
					}
					if (!project.isOpen()) {
						project.open(new NullProgressMonitor());
					}
					
					// create the folders according to the remote path
					IContainer currentFolder = project;
					IPath holderPath = workspaceImageFile.getProjectRelativePath();
					// The loop stops one short because the last segment is the file name.
					// "img/sub/a.png" creates img, then img/sub.
					for (int i = 0; i < holderPath.segmentCount() - 1; i++) {
						String folderPath = holderPath.segment(i);
						IFolder imageFolder = currentFolder.getFolder(new Path(folderPath));
						if (!imageFolder.exists()) {
							// force=true also creates the folder when the file system is out of
							// sync with the workspace.
							imageFolder.create(true, true, new NullProgressMonitor());
						}
						currentFolder = imageFolder;
					}					
					
					workspaceImageFile
							.create(cdoBlob.getContents(), true, new NullProgressMonitor());
				} else {
					// The existing file is overwritten with force, and local history is kept.
					workspaceImageFile
							.setContents(cdoBlob.getContents(), true, true, new NullProgressMonitor());
				}
			}
		} catch (CoreException e) {
			CDOSiriusActivator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab",
							e.getLocalizedMessage(), e));
		} catch (IOException e) {
			CDOSiriusActivator.getDefault().getLog()
					.log(new Status(IStatus.ERROR, "fr.brarivan.dsl.viewpoint.collab",
							e.getLocalizedMessage(), e));
		}
	}

	/**
	 * Check if an image is already present in the remote repository.
	 * 
	 * @param remoteImagePath
	 *            The image path that is checked to exist on remote repository
	 * @param cdoTransaction
	 *            A CDO transaction.
	 * @return True if the image exists, false otherwise.
	 * 
	 */
	public boolean hasImage(String remoteImagePath, CDOTransaction cdoTransaction) {
		// Windows separators are normalised before encoding, so "img\a.png" and "img/a.png" give
		// the same key.
		String remoteImagePathToCheck = remoteImagePath.replace("\\", CDO_PATH_RESOURCE_SEPARATOR);
		remoteImagePathToCheck = URI.encodeFragment(remoteImagePathToCheck, true);
		final RemoteImageRegistry remoteImageRegistry = INSTANCE
				.getRemoteImageRegistry(cdoTransaction);		
		// The prefix is added only when missing, so paths with or without "cdo:/" both resolve.
		if (!remoteImagePathToCheck.startsWith(PROTOCOL_PATH)) {
			remoteImagePathToCheck = PROTOCOL_PATH + remoteImagePathToCheck;
		}
		
		if (remoteImageRegistry.getEntries().get(remoteImagePathToCheck) != null) {
			return true;
		}
		return false;
	}
	
	public boolean isImageSizeValid(File imageFile) {
		// The limit is exclusive. With a preference of 500 the limit is 512000 bytes, so a file of
		// exactly 512000 bytes is rejected. A missing file has length 0 and passes.
		if (imageFile.length() < KILOBYTE_MAX_IMAGE_SIZE * BYTE_MULTIPLIER) {
			return true;
		} else {
			return false;
		}
	}

}
