/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

import java.util.Set;

public class SiriusProjectDependencies {
	private final Set<String> imageProjectsDirectDependencies;

	private final Set<String> generalProjectDirectDependencies;

	private final Set<String> generalProjectAllDependencies;

	private final Set<String> notAnalysedProjects;

	public SiriusProjectDependencies(Set<String> imageProjectsDirectDependencies, Set<String> generalProjectDirectDependencies,
			Set<String> generalProjectAllDependencies, Set<String> notAnalysedProjects) {
		this.imageProjectsDirectDependencies = imageProjectsDirectDependencies;
		this.generalProjectDirectDependencies = generalProjectDirectDependencies;
		this.generalProjectAllDependencies = generalProjectAllDependencies;
		this.notAnalysedProjects = notAnalysedProjects;
	}

	public Set<String> getImageProjectsDirectDependencies() {
		return imageProjectsDirectDependencies;
	}

	public Set<String> getGeneralProjectDirectDependencies() {
		return generalProjectDirectDependencies;
	}

	public Set<String> getGeneralProjectAllDependencies() {
		return generalProjectAllDependencies;
	}

	public Set<String> getNotAnalysedProjects() {
		return notAnalysedProjects;
	}
}
