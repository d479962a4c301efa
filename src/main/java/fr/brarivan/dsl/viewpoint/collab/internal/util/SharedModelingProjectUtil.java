package fr.brarivan.dsl.viewpoint.collab.internal.util;

import com.google.common.collect.Iterables;

import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.internal.session.SiriusSaxAnalyzer;
import fr.brarivan.dsl.viewpoint.collab.internal.session.SiriusSaxParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.sirius.business.api.modelingproject.ModelingProject;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.query.SiriusProjectQuery;
import org.eclipse.sirius.ext.base.Option;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Utility class to check if a modeling project is a shared or not.
 * 
 */
public final class SharedModelingProjectUtil {

	private static class SharedModelingProjectAnalyzer extends SiriusSaxAnalyzer<Boolean> {

		/**
		 * Element names come from the metamodel feature names, so they follow any rename there.
		 */
		private static final String MODELS = ViewpointPackage.eINSTANCE.getDAnalysis_Models().getName();

		private static final String REFERENCED_ANALYSIS = ViewpointPackage.eINSTANCE
				.getDAnalysis_ReferencedAnalysis().getName();

		private static final String OWNED_VIEWS = ViewpointPackage.eINSTANCE.getDAnalysis_OwnedViews()
				.getName();

		@Override
		public Boolean analyzeStartElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			Boolean result = null;
			if (qName.equals(OWNED_VIEWS)) {
				result = false;
			} else if (qName.equals(MODELS) || qName.equals(REFERENCED_ANALYSIS)) {
				String href = attributes.getValue("href");
				if (href != null && href.startsWith("cdo://")) {
					result = true;
				}
			}
			/* null when this element does not decide the result */
			return result;
		}

	}

	private SharedModelingProjectUtil() {
		/* Prevent instantiation */
	}

	/**
	 * Get a list of all local modeling projects in the workspace.
	 * 
	 * @return A list of all local modeling projects in the workspace.
	 */
	public static List<IProject> getLocalModelingProjects() {
		List<IProject> result = new ArrayList<IProject>();
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (IProject project : projects) {
			if (isLocalModelingProject(project)) {
				result.add(project);
			}
		}
		return result;
	}

	/**
	 * Returns whether a project is a local Sirius modeling project and so is
	 * not a shared Sirius modeling project. The latter depends on whether the
	 * project contains data in a remote repository.
	 * 
	 * @param project
	 *            the project to check
	 * @return true if (1) the given project is a modeling project (2) its
	 *         session is not a CDO session or (3) its session is a CDO session
	 *         which does not retrieve any resources from CDO repositories,
	 *         false otherwise.
	 */
	public static boolean isLocalModelingProject(IProject project) {
		boolean result = false;
		Option<ModelingProject> modelingProject = ModelingProject.asModelingProject(project);
		if (modelingProject.some()) {
			// Any modeling project starts as local; the steps below can only turn this to false on
			// evidence of remote content.
			result = true;
			/* The project is a modeling project */
			Session session = modelingProject.get().getSession();
			if (session != null) {
				/*
				 * In this case we have an activated session which can be CDO
				 * session or not...
				 */
				if (session instanceof CollaborativeSession) {
					/* The session is a CDO session */
					final CollaborativeSession collaborativeSession = (CollaborativeSession) session;
					// A RepositoryConnectionException also leaves the result true, as the project
					// is then treated as local.
					try {
						// With no repository manager the result stays true, so a collaborative
						// session without one counts as local.
						if (collaborativeSession.getRepositoryManager() != null) {
							/*
							 * To be shared the CDO session must retrieve some
							 * resources from a remote repository
							 */
							result = !Iterables.filter(collaborativeSession.getAllSessionResources(),
									CDOResource.class).iterator().hasNext();
						}
					} catch (RepositoryConnectionException e) {
						/*
						 * No active session to the repository so the
						 * collaborative session does not used remote resources
						 * in memory
						 */
					}
				}
			} else {
				/*
				 * Here the session is not opened bu we still want to know if it
				 * will be a shared modeling project or not.
				 */
				SiriusProjectQuery query = new SiriusProjectQuery(modelingProject.get().getProject());
				List<IFile> representations = query.getRepresentationFiles();
				// With no representation files there is nothing to parse, and the project stays
				// local.
				if (!representations.isEmpty()) {
					// One analyzer instance serves every representation file parsed below.
					SharedModelingProjectAnalyzer analyzer = new SharedModelingProjectAnalyzer();
					for (IFile representation : representations) {
						Boolean res = SiriusSaxParser.analyze(representation, analyzer);
						// A null result means no element decided the outcome; checking it first
						// avoids an unboxing NullPointerException. One file holding a cdo
						// reference marks the whole project as shared.
						if (res != null && res) {
							result = false;
							break;
						}
					}
				}
			}
		}
		return result;
	}
}
