/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource.impl;

import java.io.IOException;
import java.util.Map;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.internal.cdo.CDOObjectImpl;

public abstract class CDOResourceNodeImpl extends CDOObjectImpl implements CDOResourceNode {
  protected static final int NAME = 0, FOLDER = 1, CHILDREN = 2;
  private String name;

  protected CDOResourceNodeImpl() { }

  public CDOResourceFolder getFolder() { EObject c = eInternalContainer(); return c instanceof CDOResourceFolder ? (CDOResourceFolder) c : null; }

  public void setFolder(CDOResourceFolder newFolder) {
    if (newFolder == getFolder()) return;
    if (newFolder != null) { newFolder.getNodes().add(this); return; }
    if (getFolder() != null) getFolder().getNodes().remove(this);
  }

  public String getName() { return name; }

  public void setName(String newName) {
    String old = name;
    name = newName;
    if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, EresourcePackage.eINSTANCE.getCDOResourceNode_Name(), old, newName));
  }

  public boolean isRoot() { return false; }

  public String getPath() {
    if (isRoot()) return ROOT_PATH;
    CDOResourceFolder f = getFolder();
    return (f == null ? "" : f.getPath()) + "/" + name;
  }

  public URI getURI() { return cdoView() == null ? null : CDOURIUtil.createResourceURI(cdoView(), getPath()); }

  public void delete(Map<?, ?> options) throws IOException {
    if (getFolder() != null) getFolder().getNodes().remove(this);
    else if (eDirectResource() != null) eDirectResource().getContents().remove(this);
  }

  protected void removeFromParent() {
    CDOResourceFolder f = getFolder();
    if (f != null) f.getNodes().remove(this);
    else { Resource r = eDirectResource(); if (r instanceof CDOResource) r.getContents().remove(this); }
  }

  @Override protected abstract EClass eStaticClass();

  @Override public Object eGet(int featureID, boolean resolve, boolean coreType) {
    switch (featureID) {
      case NAME: return getName();
      case FOLDER: return getFolder();
      default: return super.eGet(featureID, resolve, coreType);
    }
  }

  @Override public void eSet(int featureID, Object newValue) {
    switch (featureID) {
      case NAME: setName((String) newValue); return;
      case FOLDER: setFolder((CDOResourceFolder) newValue); return;
      default: super.eSet(featureID, newValue);
    }
  }

  @Override public void eUnset(int featureID) {
    switch (featureID) {
      case NAME: setName(null); return;
      case FOLDER: setFolder(null); return;
      default: super.eUnset(featureID);
    }
  }

  @Override public boolean eIsSet(int featureID) {
    switch (featureID) {
      case NAME: return name != null;
      case FOLDER: return getFolder() != null;
      default: return super.eIsSet(featureID);
    }
  }

  @Override public String toString() { return getClass().getSimpleName() + "@" + cdoID() + "(" + (cdoView() == null ? name : getPath()) + ")"; }
}
