/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource.impl;

import java.util.Collection;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class CDOResourceFolderImpl extends CDOResourceNodeImpl implements CDOResourceFolder {
  private EObjectContainmentEList<CDOResourceNode> nodes;

  protected CDOResourceFolderImpl() { }

  @Override protected EClass eStaticClass() { return EresourcePackage.eINSTANCE.getCDOResourceFolder(); }

  public EList<CDOResourceNode> getNodes() {
    if (nodes == null) nodes = new EObjectContainmentEList<>(CDOResourceNode.class, this, CHILDREN);
    return nodes;
  }

  public CDOResourceNode getNode(String name) {
    for (CDOResourceNode n : getNodes()) if (n.getName() != null && n.getName().equals(name)) return n;
    return null;
  }

  public CDOResourceFolder addResourceFolder(String name) {
    CDOResourceFolderImpl f = new CDOResourceFolderImpl();
    f.setName(name);
    getNodes().add(f);
    return f;
  }

  public CDOResource addResource(String name) {
    CDOResourceImpl r = CDOResourceImpl.newResource(null);
    r.setName(name);
    getNodes().add(r);
    return r;
  }

  @Override public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
    if (featureID == CHILDREN) return ((InternalEList<?>) getNodes()).basicRemove(otherEnd, msgs);
    return super.eInverseRemove(otherEnd, featureID, msgs);
  }

  @Override public Object eGet(int featureID, boolean resolve, boolean coreType) { return featureID == CHILDREN ? getNodes() : super.eGet(featureID, resolve, coreType); }

  @SuppressWarnings("unchecked")
  @Override public void eSet(int featureID, Object newValue) {
    if (featureID == CHILDREN) { getNodes().clear(); getNodes().addAll((Collection<? extends CDOResourceNode>) newValue); } else super.eSet(featureID, newValue);
  }

  @Override public void eUnset(int featureID) { if (featureID == CHILDREN) getNodes().clear(); else super.eUnset(featureID); }
  @Override public boolean eIsSet(int featureID) { return featureID == CHILDREN ? nodes != null && !nodes.isEmpty() : super.eIsSet(featureID); }
}
