/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource.impl;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class EresourceFactoryImpl extends EFactoryImpl {
  /** The factory as EMF resolves it for the nsURI (a factory_override contribution wins), else this default. */
  public static EFactory init() {
    try {
      EFactory f = EPackage.Registry.INSTANCE.getEFactory(EresourcePackage.eNS_URI);
      if (f != null) return f;
    } catch (RuntimeException e) {
      EcorePlugin.INSTANCE.log(e);
    }
    return new EresourceFactoryImpl();
  }

  @Override public EObject create(EClass eClass) {
    switch (eClass.getName()) {
      case "CDOResourceFolder": return createCDOResourceFolder();
      case "CDOResource": return createCDOResource();
      default: throw new IllegalArgumentException("Abstract or unknown class " + eClass.getName());
    }
  }

  public CDOResourceFolder createCDOResourceFolder() { return new CDOResourceFolderImpl(); }
  public CDOResource createCDOResource() { return new CDOResourceImpl(); }
}
