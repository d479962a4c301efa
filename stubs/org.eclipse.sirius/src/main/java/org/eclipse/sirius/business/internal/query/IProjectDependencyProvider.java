/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.query;

import org.eclipse.core.resources.IProject;
import org.eclipse.sirius.business.api.query.SiriusProjectDependencies;

public interface IProjectDependencyProvider {
	boolean canHandle(IProject project);

	SiriusProjectDependencies getAllDependencies(IProject project);

	SiriusProjectDependencies getDirectDependencies(IProject project);
}
