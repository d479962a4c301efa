/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.id.CDOIDUtil;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.util.NotifyingInternalEListImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;

public class CDOResourceImpl extends CDOResourceNodeImpl implements CDOResource, Resource.Internal {
  private ContentsEList contents;
  private ResourceSet resourceSet;
  private URI uri;
  private boolean loaded = true, modified, trackingModification, root;
  private long timeStamp;
  private EList<Diagnostic> errors, warnings;
  private Map<String, EObject> intrinsicIDToEObjectMap;

  public CDOResourceImpl() { }
  public CDOResourceImpl(URI uri) { this.uri = uri; }

  /** Every CDO resource of a view is made here, by the Eresource package's factory (a factory_override applies). */
  public static CDOResourceImpl newResource(URI uri) {
    CDOResourceImpl r = (CDOResourceImpl) EcoreUtil.create(EresourcePackage.eINSTANCE.getCDOResource());
    r.uri = uri;
    return r;
  }

  @Override protected EClass eStaticClass() { return EresourcePackage.eINSTANCE.getCDOResource(); }

  public void setRoot(boolean root) { this.root = root; }
  @Override public boolean isRoot() { return root; }

  protected class ContentsEList extends NotifyingInternalEListImpl<EObject> {
    private static final long serialVersionUID = 1L;
    @Override public Object getNotifier() { return CDOResourceImpl.this; }
    @Override public int getFeatureID() { return RESOURCE__CONTENTS; }
    @Override public Object getFeature() { return EresourcePackage.eINSTANCE.getCDOResource_Contents(); }
    @Override protected boolean isNotificationRequired() { return eNotificationRequired(); }
    @Override protected boolean useEquals() { return false; }
    @Override protected boolean hasInverse() { return true; }
    @Override protected boolean isUnique() { return true; }
    @Override public NotificationChain inverseAdd(EObject object, NotificationChain notifications) {
      notifications = ((InternalEObject) object).eSetResource(CDOResourceImpl.this, notifications);
      attached(object);
      return notifications;
    }
    @Override public NotificationChain inverseRemove(EObject object, NotificationChain notifications) {
      detached(object);
      return ((InternalEObject) object).eSetResource(null, notifications);
    }
  }

  public EList<EObject> getContents() {
    if (contents == null) contents = new ContentsEList();
    return contents;
  }

  @Override public EList<EObject> eContents() {
    if (getResourceSet() == null && cdoView() instanceof CDOViewImpl) ((CDOViewImpl) cdoView()).contentsRead(this);
    return getContents();
  }
  @Override public Resource eResource() { return this; }

  public String getExtension() {
    String n = isRoot() ? null : getName();
    int i = n == null ? -1 : n.lastIndexOf('.');
    return i < 0 ? null : n.substring(i + 1);
  }

  @Override public String getPath() { return isRoot() ? ROOT_PATH : super.getPath(); }

  @Override public URI getURI() {
    if (cdoView() != null && cdoState() != CDOState.TRANSIENT) return CDOURIUtil.createResourceURI(cdoView(), getPath());
    return uri;
  }

  public void setURI(URI newURI) {
    if (cdoView() instanceof CDOTransaction && cdoState() != CDOState.TRANSIENT && newURI != null && CDOURIUtil.PROTOCOL_NAME.equals(newURI.scheme())) {
      String path = CDOURIUtil.extractResourcePath(newURI);
      if (!path.equals(getPath())) ((CDOViewImpl) cdoView()).moveNode(this, path);
      return;
    }
    uri = newURI;
  }

  public ResourceSet getResourceSet() { return resourceSet; }

  public NotificationChain basicSetResourceSet(ResourceSet newResourceSet, NotificationChain notifications) {
    ResourceSet old = resourceSet;
    if (old != null && old != newResourceSet) notifications = ((InternalEList<Resource>) old.getResources()).basicRemove(this, notifications);
    resourceSet = newResourceSet;
    if (newResourceSet != null && cdoView() == null) CDOViewImpl.attachToViewOf(this, newResourceSet);
    return notifications;
  }

  public long getTimeStamp() { return timeStamp; }
  public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
  public boolean isTrackingModification() { return trackingModification; }
  public void setTrackingModification(boolean on) { trackingModification = on; }
  public boolean isModified() { return modified || (trackingModification && cdoView() != null && cdoView().isDirty()); }
  public void setModified(boolean isModified) { modified = isModified; }
  public boolean isLoaded() { return loaded; }
  public boolean isLoading() { return false; }

  public EList<Diagnostic> getErrors() { if (errors == null) errors = new BasicEList<>(); return errors; }
  public EList<Diagnostic> getWarnings() { if (warnings == null) warnings = new BasicEList<>(); return warnings; }

  public TreeIterator<EObject> getAllContents() { return EcoreUtil.getAllContents(getContents(), false); }
  protected TreeIterator<EObject> getAllProperContents(List<EObject> contents) { return EcoreUtil.getAllProperContents(contents, false); }

  public Map<String, EObject> getIntrinsicIDToEObjectMap() { return intrinsicIDToEObjectMap; }
  public void setIntrinsicIDToEObjectMap(Map<String, EObject> map) { intrinsicIDToEObjectMap = map; }

  public String getURIFragment(EObject eObject) {
    CDOObject cdo = CDOUtil.getCDOObject(eObject);
    if (cdo != null && cdo.cdoID() != null && cdo.cdoView() == cdoView()) return cdo.cdoID().toURIFragment();
    EObject top = eObject;
    while (top.eContainer() != null && ((InternalEObject) top).eDirectResource() == null) top = top.eContainer();
    int index = getContents().indexOf(top);
    if (index < 0) return null;
    return "/" + index + (top == eObject ? "" : "/" + EcoreUtil.getRelativeURIFragmentPath(top, eObject));
  }

  public EObject getEObject(String uriFragment) {
    if (uriFragment == null) return null;
    CDOID id = CDOIDUtil.read(uriFragment);
    if (id != null && cdoView() instanceof CDOViewImpl) {
      CDOObject o = ((CDOViewImpl) cdoView()).getRegisteredObject(id);
      if (o != null) return CDOUtil.getEObject(o);
    }
    if (uriFragment.startsWith("/")) {
      String rest = uriFragment.substring(1);
      int slash = rest.indexOf('/');
      try {
        int index = Integer.parseInt(slash < 0 ? rest : rest.substring(0, slash));
        if (index < 0 || index >= getContents().size()) return null;
        EObject top = getContents().get(index);
        return slash < 0 ? top : EcoreUtil.getEObject(top, rest.substring(slash + 1));
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return getEObjectByID(uriFragment);
  }

  protected EObject getEObjectByID(String id) {
    EObject cached = intrinsicIDToEObjectMap == null ? null : intrinsicIDToEObjectMap.get(id);
    if (cached != null) return cached;
    for (TreeIterator<EObject> it = getAllContents(); it.hasNext();) {
      EObject o = it.next();
      if (id.equals(EcoreUtil.getID(o))) return o;
    }
    return null;
  }

  public void attached(EObject eObject) {
    if (intrinsicIDToEObjectMap == null) return;
    String id = EcoreUtil.getID(eObject);
    if (id != null) intrinsicIDToEObjectMap.put(id, eObject);
  }

  public void detached(EObject eObject) {
    if (intrinsicIDToEObjectMap == null) return;
    String id = EcoreUtil.getID(eObject);
    if (id != null) intrinsicIDToEObjectMap.remove(id, eObject);
  }

  public void load(Map<?, ?> options) throws IOException {
    if (cdoView() instanceof CDOViewImpl && cdoState() == CDOState.NEW && ((CDOViewImpl) cdoView()).isLoadPending(this)) {
      ((CDOViewImpl) cdoView()).cancelLoad(this);
      throw new IOException("Resource not found: " + uri);
    }
    if (!loaded) { loaded = true; if (eNotificationRequired()) eNotify(new org.eclipse.emf.common.notify.impl.NotificationImpl(Notification.SET, false, true) { @Override public Object getNotifier() { return CDOResourceImpl.this; } @Override public int getFeatureID(Class<?> c) { return RESOURCE__IS_LOADED; } }); }
  }

  public void load(InputStream inputStream, Map<?, ?> options) throws IOException { load(options); }

  public void save(Map<?, ?> options) throws IOException {
    if (cdoView() instanceof CDOTransaction && cdoView().isDirty()) {
      try { ((CDOTransaction) cdoView()).commit(); } catch (CommitException e) { throw new IOException(e.getMessage(), e); }
    }
    modified = false;
  }

  public void save(OutputStream outputStream, Map<?, ?> options) throws IOException { save(options); }

  public void unload() { loaded = false; }

  @Override public void delete(Map<?, ?> options) throws IOException {
    removeFromParent();
    if (resourceSet != null) resourceSet.getResources().remove(this);
  }

  public URIConverter getURIConverter() { return resourceSet == null ? URIConverter.INSTANCE : resourceSet.getURIConverter(); }

  @Override public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
    if (featureID == CHILDREN) return ((InternalEList<?>) getContents()).basicRemove(otherEnd, msgs);
    return super.eInverseRemove(otherEnd, featureID, msgs);
  }

  @Override public Object eGet(int featureID, boolean resolve, boolean coreType) { return featureID == CHILDREN ? getContents() : super.eGet(featureID, resolve, coreType); }

  @SuppressWarnings("unchecked")
  @Override public void eSet(int featureID, Object newValue) {
    if (featureID == CHILDREN) { getContents().clear(); getContents().addAll((Collection<? extends EObject>) newValue); } else super.eSet(featureID, newValue);
  }

  @Override public void eUnset(int featureID) { if (featureID == CHILDREN) getContents().clear(); else super.eUnset(featureID); }
  @Override public boolean eIsSet(int featureID) { return featureID == CHILDREN ? contents != null && !contents.isEmpty() : super.eIsSet(featureID); }

  static boolean isContents(EStructuralFeature f) { return f == EresourcePackage.eINSTANCE.getCDOResource_Contents(); }
}
