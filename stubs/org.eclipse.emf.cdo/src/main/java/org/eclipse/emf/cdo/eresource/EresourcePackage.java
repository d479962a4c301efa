/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource;

import org.eclipse.emf.cdo.eresource.impl.EresourcePackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface EresourcePackage extends EPackage {
  String eNAME = "eresource";
  String eNS_URI = "http://www.eclipse.org/emf/CDO/Eresource/4.0.0";
  String eNS_PREFIX = "eresource";
  EresourcePackage eINSTANCE = EresourcePackageImpl.init();
  EClass getCDOResourceNode();
  EAttribute getCDOResourceNode_Name();
  EReference getCDOResourceNode_Folder();
  EClass getCDOResourceFolder();
  EReference getCDOResourceFolder_Nodes();
  EClass getCDOResource();
  EReference getCDOResource_Contents();
}
