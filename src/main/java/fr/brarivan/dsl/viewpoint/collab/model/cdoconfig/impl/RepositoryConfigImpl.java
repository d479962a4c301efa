/*
 * A concrete repository configuration with no attributes of its own; it inherits all state and
 * reflective access and only reports its own EClass.
 */
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.emf.ecore.EClass;

public class RepositoryConfigImpl extends AbstractCDOConfigImpl implements RepositoryConfig {

	protected RepositoryConfigImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CDOConfigPackage.Literals.REPOSITORY_CONFIG;
	}

}
