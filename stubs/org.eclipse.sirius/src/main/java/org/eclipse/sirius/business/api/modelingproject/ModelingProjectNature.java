/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.modelingproject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/** The project nature ModelingProject.NATURE_ID (declared in plugin.xml); configuring it changes nothing. */
public class ModelingProjectNature implements IProjectNature {
	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
