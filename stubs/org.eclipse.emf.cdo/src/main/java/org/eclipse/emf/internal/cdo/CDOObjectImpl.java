/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.cdo.CDOLock;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EStructuralFeatureImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEList;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;
import org.eclipse.emf.spi.cdo.InternalCDOObject;
import org.eclipse.emf.spi.cdo.InternalCDOView;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;

public class CDOObjectImpl extends MinimalEObjectImpl.Container implements InternalCDOObject {
  private CDOID cdoID;
  private CDOState cdoState = CDOState.TRANSIENT;
  private InternalCDOView cdoView;
  private InternalCDORevision cdoRevision;

  public CDOObjectImpl() { }

  public CDOID cdoID() { return cdoID; }
  public CDOState cdoState() { return cdoState; }
  public boolean cdoConflict() { return cdoState == CDOState.CONFLICT || cdoState == CDOState.INVALID_CONFLICT; }
  public boolean cdoInvalid() { return cdoState == CDOState.INVALID || cdoState == CDOState.INVALID_CONFLICT; }
  public InternalCDOView cdoView() { return cdoView; }
  public InternalCDORevision cdoRevision() { return cdoRevision; }
  public CDOResource cdoResource() { return CDOViewImpl.resourceOf(this); }
  public CDOResource cdoDirectResource() { return eDirectResource() instanceof CDOResource ? (CDOResource) eDirectResource() : null; }
  public CDOLock cdoReadLock() { return CDOViewImpl.lockOf(this, LockType.READ); }
  public CDOLock cdoWriteLock() { return CDOViewImpl.lockOf(this, LockType.WRITE); }
  /**
   * An empty body: this stub prefetches nothing, whereas CDO's CDOObjectImpl has its view prefetch
   * the revisions of the object's contents down to the given depth.
   */
  public void cdoPrefetch(int depth) { }
  public CDOLock cdoWriteOption() { return CDOViewImpl.lockOf(this, LockType.OPTION); }
  public InternalEObject cdoInternalInstance() { return this; }
  public void cdoInternalSetID(CDOID id) { cdoID = id; }
  public CDOState cdoInternalSetState(CDOState state) { CDOState old = cdoState; cdoState = state; return old; }
  public void cdoInternalSetView(CDOView view) { cdoView = (InternalCDOView) view; }
  public void cdoInternalSetRevision(CDORevision revision) { cdoRevision = (InternalCDORevision) revision; }
  /** A native object's many-valued references know their values by CDO identity: a legacy object's wrapper finds the object. */
  @Override
  protected EStructuralFeature.Internal.SettingDelegate eSettingDelegate(EStructuralFeature feature) {
    if (!(feature instanceof EReference) || !feature.isMany() || ((EReference) feature).isContainment() || ((EReference) feature).getEOpposite() != null
        || !((EReference) feature).isResolveProxies()) return super.eSettingDelegate(feature);
    return BY_IDENTITY.computeIfAbsent(feature, f -> new EStructuralFeatureImpl.InternalSettingDelegateMany(EStructuralFeatureImpl.InternalSettingDelegateMany.EOBJECT_RESOLVE_DYNAMIC, f) {
      @Override
      protected EStructuralFeature.Setting createDynamicSetting(InternalEObject owner) {
        return new EcoreEList.Dynamic<Object>(dynamicKind, dataClass, owner, feature) {
          private static final long serialVersionUID = 1L;
          @Override
          public int indexOf(Object object) { return super.indexOf(object instanceof EObject ? CDOUtil.getEObject((EObject) object) : object); }
        };
      }
    });
  }

  private static final Map<EStructuralFeature, EStructuralFeature.Internal.SettingDelegate> BY_IDENTITY = new ConcurrentHashMap<>();

  public void cdoInternalPostLoad() { if (cdoView instanceof CDOViewImpl && cdoRevision != null) ((CDOViewImpl) cdoView).reload(this); }
}
