package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.session.SessionFactoryImpl;
import org.eclipse.sirius.business.internal.session.danalysis.DAnalysisSessionImpl;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

/**
 * Session factory contributed to Sirius: the session of a shared representations file (local or remote) is a
 * {@link CollaborativeDAnalysisSessionImpl}, any other one a plain Sirius session.
 */
public class CollaborativeSessionFactoryImpl extends SessionFactoryImpl {

	private static final String CDO_SCHEME = "cdo"; //$NON-NLS-1$

	@Override
	public Session createSession(URI sessionResourceURI, IProgressMonitor monitor) throws CoreException {
		// One unit of work; the finally block closes the monitor on success and on failure alike.
		monitor.beginTask(Messages.CollaborativeSessionFactoryImpl_loadSessionTaskName, 1);
		try {
			return super.createSession(sessionResourceURI, monitor);
		} catch (CoreException e) {
			// Any load failure is rewrapped under this plug-in's id with a generic message; the
			// original exception stays as the cause.
			throw new CoreException(new Status(IStatus.ERROR, CDOSiriusActivator.PLUGIN_ID,
					Messages.CollaborativeSessionFactoryImpl_representationFileGenericError, e));
		} finally {
			monitor.done();
		}
	}

	@Override
	protected DAnalysisSessionImpl instantiateSession(DAnalysis analysis) {
		// Only shared analyses get a collaborative session; all others keep the superclass
		// instantiation.
		return isShared(analysis) ? new CollaborativeDAnalysisSessionImpl(analysis) : super.instantiateSession(analysis);
	}

	/**
	 * A representations file is shared when it is a repository resource, refers to repository resources or keeps
	 * remote resource locations, or is still empty (a new file about to be connected to a remote project).
	 */
	public static boolean isShared(DAnalysis analysis) {
		Resource resource = analysis.eResource();
		// A repository resource, or a local file whose roots include the remote connection data,
		// is shared; an analysis with no resource skips this test.
		if (resource instanceof CDOResource || resource != null && resource.getContents().stream()
				.anyMatch(root -> root instanceof DAnalysisCustomData && CollaborativeSession.REMOTE_RESOURCES_CONNECTION_INFORMATIONS_DATA
						.equals(((DAnalysisCustomData) root).getKey()))) {
			return true;
		}
		// Next, any semantic resource with a "cdo" scheme makes it shared.
		for (ResourceDescriptor descriptor : analysis.getSemanticResources()) {
			if (CDO_SCHEME.equals(descriptor.getResourceURI().scheme())) {
				return true;
			}
		}
		// Same rule for referenced analyses, read from their URI, including proxies.
		for (EObject referenced : analysis.getReferencedAnalysis()) {
			if (CDO_SCHEME.equals(EcoreUtil.getURI(referenced).scheme())) {
				return true;
			}
		}
		// Otherwise only a fully empty analysis counts as shared, so a new representations file is
		// always given a collaborative session.
		return analysis.getModels().isEmpty() && analysis.getSemanticResources().isEmpty() && analysis.getOwnedViews().isEmpty();
	}
}
