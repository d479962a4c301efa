/*
 * Builds adapters for objects of this package by sending each target through a CDOConfigSwitch
 * whose cases call overridable create methods. Every create method here returns null, so a
 * subclass overrides them to supply real adapters.
 */
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.util;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

public class CDOConfigAdapterFactory extends AdapterFactoryImpl {

	/**
	 * Static and shared by all factories; it is filled from the package singleton on the first
	 * construction.
	 */
	protected static CDOConfigPackage modelPackage;

	public CDOConfigAdapterFactory() {
		if (modelPackage == null) {
			modelPackage = CDOConfigPackage.eINSTANCE;
		}
	}

	@Override
	public boolean isFactoryForType(Object object) {
		// Matches the package object itself, or any EObject whose class belongs to this package.
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			return ((EObject)object).eClass().getEPackage() == modelPackage;
		}
		return false;
	}

	/**
	 * When a case returns null, the switch goes on to the supertype case and then to defaultCase.
	 * For example, a RemoteResourceConfig gets the abstract adapter if only
	 * createAbstractCDOConfigAdapter is overridden.
	 */
	protected CDOConfigSwitch<Adapter> modelSwitch = new CDOConfigSwitch<Adapter>() {
			@Override
			public Adapter caseAbstractCDOConfig(AbstractCDOConfig object) {
				return createAbstractCDOConfigAdapter();
			}
			@Override
			public Adapter caseRemoteResourceConfig(RemoteResourceConfig object) {
				return createRemoteResourceConfigAdapter();
			}
			@Override
			public Adapter caseRepositoryConfig(RepositoryConfig object) {
				return createRepositoryConfigAdapter();
			}
			@Override
			public Adapter defaultCase(EObject object) {
				return createEObjectAdapter();
			}
		};

	@Override
	public Adapter createAdapter(Notifier target) {
		// Casts the target, so a notifier that is not an EObject throws a ClassCastException.
		return modelSwitch.doSwitch((EObject)target);
	}

	public Adapter createAbstractCDOConfigAdapter() {
		return null;
	}

	public Adapter createRemoteResourceConfigAdapter() {
		return null;
	}

	public Adapter createRepositoryConfigAdapter() {
		return null;
	}

	public Adapter createEObjectAdapter() {
		return null;
	}

}
