/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionService;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;
import org.eclipse.sirius.viewpoint.ViewpointFactory;

/** Custom data are DAnalysisCustomData roots of the resource of the associated instance (the session resource by default). */
public class SessionServiceImpl implements SessionService {
	private final Session session;

	public SessionServiceImpl(Session session) {
		this.session = session;
	}

	private Resource resourceOf(EObject associatedInstance) {
		Resource resource = associatedInstance == null ? null : associatedInstance.eResource();
		return resource != null ? resource : session.getSessionResource();
	}

	public void putCustomData(String key, EObject associatedInstance, EObject data) {
		DAnalysisCustomData custom = ViewpointFactory.eINSTANCE.createDAnalysisCustomData();
		custom.setKey(key);
		custom.setData(data);
		resourceOf(associatedInstance).getContents().add(custom);
	}

	public Collection<EObject> getCustomData(String key, EObject associatedInstance) {
		List<EObject> result = new ArrayList<>();
		for (EObject root : resourceOf(associatedInstance).getContents()) {
			if (root instanceof DAnalysisCustomData && key.equals(((DAnalysisCustomData) root).getKey())) {
				result.add(((DAnalysisCustomData) root).getData());
			}
		}
		return result;
	}

	public void removeCustomData(String key, EObject associatedInstance) {
		resourceOf(associatedInstance).getContents()
				.removeIf(root -> root instanceof DAnalysisCustomData && key.equals(((DAnalysisCustomData) root).getKey()));
	}
}
