/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.object;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.emf.cdo.CDOLock;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;
import org.eclipse.emf.spi.cdo.InternalCDOObject;
import org.eclipse.emf.spi.cdo.InternalCDOView;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;

/** The CDO identity of a plain EMF object, kept as an adapter on it; its EObject methods delegate to that object. */
public class CDOObjectWrapper implements InternalCDOObject, Adapter {
  protected InternalEObject instance;
  private CDOID cdoID;
  private CDOState cdoState = CDOState.TRANSIENT;
  private InternalCDOView cdoView;
  private InternalCDORevision cdoRevision;

  public CDOObjectWrapper(InternalEObject instance) { this.instance = instance; }

  public CDOID cdoID() { return cdoID; }
  public CDOState cdoState() { return cdoState; }
  public boolean cdoConflict() { return cdoState == CDOState.CONFLICT || cdoState == CDOState.INVALID_CONFLICT; }
  public boolean cdoInvalid() { return cdoState == CDOState.INVALID || cdoState == CDOState.INVALID_CONFLICT; }
  public InternalCDOView cdoView() { return cdoView; }
  public InternalCDORevision cdoRevision() { return cdoRevision; }
  public CDOResource cdoResource() { return CDOViewImpl.resourceOf(this); }
  public CDOResource cdoDirectResource() { Resource r = instance.eDirectResource(); return r instanceof CDOResource ? (CDOResource) r : null; }
  public CDOLock cdoReadLock() { return CDOViewImpl.lockOf(this, LockType.READ); }
  public CDOLock cdoWriteLock() { return CDOViewImpl.lockOf(this, LockType.WRITE); }
  /**
   * Empty here too, so no revision is prefetched, whereas CDO's object wrapper has its view
   * prefetch the contained revisions down to the given depth.
   */
  public void cdoPrefetch(int depth) { }
  public CDOLock cdoWriteOption() { return CDOViewImpl.lockOf(this, LockType.OPTION); }
  public InternalEObject cdoInternalInstance() { return instance; }
  public void cdoInternalSetID(CDOID id) { cdoID = id; }
  public CDOState cdoInternalSetState(CDOState state) { CDOState old = cdoState; cdoState = state; return old; }
  public void cdoInternalSetView(CDOView view) { cdoView = (InternalCDOView) view; }
  public void cdoInternalSetRevision(CDORevision revision) { cdoRevision = (InternalCDORevision) revision; }
  public void cdoInternalPostLoad() { if (cdoView instanceof CDOViewImpl && cdoRevision != null) ((CDOViewImpl) cdoView).reload(this); }

  /**
   * Every notification is ignored. In this stub the transaction's content adapter records changes
   * to a wrapped object, whereas CDO's legacy adapter handles its object's notifications itself.
   */
  public void notifyChanged(Notification notification) { }
  public Notifier getTarget() { return instance; }
  public void setTarget(Notifier newTarget) { if (newTarget instanceof InternalEObject) instance = (InternalEObject) newTarget; }
  public boolean isAdapterForType(Object type) { return type == CDOObjectWrapper.class || type == CDOObject.class || type == CDOLegacyAdapter.class; }

  public EClass eClass() { return instance.eClass(); }
  public Resource eResource() { return instance.eResource(); }
  public EObject eContainer() { return instance.eContainer(); }
  public EStructuralFeature eContainingFeature() { return instance.eContainingFeature(); }
  public EReference eContainmentFeature() { return instance.eContainmentFeature(); }
  public EList<EObject> eContents() { return instance.eContents(); }
  public TreeIterator<EObject> eAllContents() { return instance.eAllContents(); }
  public boolean eIsProxy() { return instance.eIsProxy(); }
  public EList<EObject> eCrossReferences() { return instance.eCrossReferences(); }
  public Object eGet(EStructuralFeature feature) { return instance.eGet(feature); }
  public Object eGet(EStructuralFeature feature, boolean resolve) { return instance.eGet(feature, resolve); }
  public void eSet(EStructuralFeature feature, Object newValue) { instance.eSet(feature, newValue); }
  public boolean eIsSet(EStructuralFeature feature) { return instance.eIsSet(feature); }
  public void eUnset(EStructuralFeature feature) { instance.eUnset(feature); }
  public Object eInvoke(EOperation operation, EList<?> arguments) throws InvocationTargetException { return instance.eInvoke(operation, arguments); }
  public EList<Adapter> eAdapters() { return instance.eAdapters(); }
  public boolean eDeliver() { return instance.eDeliver(); }
  public void eSetDeliver(boolean deliver) { instance.eSetDeliver(deliver); }
  public void eNotify(Notification notification) { instance.eNotify(notification); }

  @Override public String toString() { return "CDO[" + cdoID + ", " + cdoState + "]" + instance; }
}
