/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource.impl;

import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.ecore.*;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class EresourcePackageImpl extends EPackageImpl implements EresourcePackage {
  private EClass node, folder, resource;
  private EAttribute nodeName;
  private EReference nodeFolder, folderNodes, resourceContents;

  private EresourcePackageImpl() { super(eNS_URI, EresourceFactoryImpl.init()); }

  public static EresourcePackage init() {
    Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
    if (registered instanceof EresourcePackage) return (EresourcePackage) registered;
    EresourcePackageImpl p = new EresourcePackageImpl();
    p.build();
    EPackage.Registry.INSTANCE.put(eNS_URI, p);
    return p;
  }

  private void build() {
    EcoreFactory f = EcoreFactory.eINSTANCE;
    setName(eNAME); setNsPrefix(eNS_PREFIX); setNsURI(eNS_URI);
    node = f.createEClass(); node.setName("CDOResourceNode"); node.setAbstract(true);
    folder = f.createEClass(); folder.setName("CDOResourceFolder"); folder.getESuperTypes().add(node);
    resource = f.createEClass(); resource.setName("CDOResource"); resource.getESuperTypes().add(node);
    nodeName = f.createEAttribute(); nodeName.setName("name"); nodeName.setEType(EcorePackage.Literals.ESTRING);
    nodeFolder = f.createEReference(); nodeFolder.setName("folder"); nodeFolder.setEType(folder);
    nodeFolder.setTransient(true); nodeFolder.setVolatile(true); nodeFolder.setDerived(true);
    node.getEStructuralFeatures().add(nodeName); node.getEStructuralFeatures().add(nodeFolder);
    folderNodes = f.createEReference(); folderNodes.setName("nodes"); folderNodes.setEType(node); folderNodes.setContainment(true); folderNodes.setUpperBound(-1);
    folder.getEStructuralFeatures().add(folderNodes);
    resourceContents = f.createEReference(); resourceContents.setName("contents"); resourceContents.setEType(EcorePackage.Literals.EOBJECT);
    resourceContents.setContainment(true); resourceContents.setUpperBound(-1);
    resource.getEStructuralFeatures().add(resourceContents);
    // This stub builds only the abstract node, the folder and the resource classes, with name,
    // folder, nodes and contents; the CDO package declares more, such as the node's path
    // attribute, the resource's modified and loaded flags, and further resource classes.
    getEClassifiers().add(node); getEClassifiers().add(folder); getEClassifiers().add(resource);
  }

  public EClass getCDOResourceNode() { return node; }
  public EAttribute getCDOResourceNode_Name() { return nodeName; }
  public EReference getCDOResourceNode_Folder() { return nodeFolder; }
  public EClass getCDOResourceFolder() { return folder; }
  public EReference getCDOResourceFolder_Nodes() { return folderNodes; }
  public EClass getCDOResource() { return resource; }
  public EReference getCDOResource_Contents() { return resourceContents; }
}
