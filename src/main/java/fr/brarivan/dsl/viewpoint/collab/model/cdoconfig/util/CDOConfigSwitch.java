/*
 * Routes an object to typed case methods by its EClass. It tries the most specific class first,
 * then AbstractCDOConfig, then defaultCase, and stops at the first non-null result. Every case
 * returns null by default, so a subclass overrides only the cases it handles.
 */
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.util;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

public class CDOConfigSwitch<T> extends Switch<T> {

	/**
	 * Shared static package, set on the first construction and used by isSwitchFor for an identity
	 * check.
	 */
	protected static CDOConfigPackage modelPackage;

	public CDOConfigSwitch() {
		if (modelPackage == null) {
			modelPackage = CDOConfigPackage.eINSTANCE;
		}
	}

	@Override
	protected boolean isSwitchFor(EPackage ePackage) {
		// Only this package's classes reach the id-based doSwitch below.
		if (ePackage == modelPackage) {
			return true;
		}
		return false;
	}

	@Override
	protected T doSwitch(int classifierID, EObject theEObject) {
		switch (classifierID) {
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG: {
				AbstractCDOConfig abstractCDOConfig = (AbstractCDOConfig)theEObject;
				T result = caseAbstractCDOConfig(abstractCDOConfig);
				if (result == null) {
					result = defaultCase(theEObject);
				}
				return result;
			}
			// Example: if only caseAbstractCDOConfig is overridden, caseRemoteResourceConfig
			// returns null and that supertype case gives the result.
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG: {
				RemoteResourceConfig remoteResourceConfig = (RemoteResourceConfig)theEObject;
				T result = caseRemoteResourceConfig(remoteResourceConfig);
				if (result == null) {
					result = caseAbstractCDOConfig(remoteResourceConfig);
				}
				if (result == null) {
					result = defaultCase(theEObject);
				}
				return result;
			}
			case CDOConfigPackage.REPOSITORY_CONFIG: {
				RepositoryConfig repositoryConfig = (RepositoryConfig)theEObject;
				T result = caseRepositoryConfig(repositoryConfig);
				if (result == null) {
					result = caseAbstractCDOConfig(repositoryConfig);
				}
				if (result == null) {
					result = defaultCase(theEObject);
				}
				return result;
			}
			// Ids not listed here, such as the enum's, go straight to defaultCase.
			default: return defaultCase(theEObject);
		}
	}

	public T caseAbstractCDOConfig(AbstractCDOConfig object) {
		return null;
	}

	public T caseRemoteResourceConfig(RemoteResourceConfig object) {
		return null;
	}

	public T caseRepositoryConfig(RepositoryConfig object) {
		return null;
	}

	/**
	 * Also returns null by default, so an unhandled object makes doSwitch return null.
	 */
	public T defaultCase(EObject object) {
		return null;
	}

}
