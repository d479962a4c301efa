/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.util;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.view.CDOViewSet;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.internal.cdo.object.CDOLegacyWrapper;
import org.eclipse.emf.internal.cdo.object.CDOObjectWrapper;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;

public final class CDOUtil {
  private CDOUtil() { }

  /** The CDO identity of an object: itself if it is a CDOObject, else its identity adapter (created on first use). */
  public static CDOObject getCDOObject(EObject object) {
    if (object == null) return null;
    if (object instanceof CDOObject) return (CDOObject) object;
    synchronized (object) {
      for (Adapter a : object.eAdapters()) if (a instanceof CDOObjectWrapper) return (CDOObject) a;
      // CDO adapts a plain object with a CDOLegacyAdapter, but this stub adds a bare
      // CDOObjectWrapper, for which isLegacyObject gives false.
      CDOObjectWrapper w = new CDOObjectWrapper((InternalEObject) object);
      object.eAdapters().add(w);
      return w;
    }
  }

  /** The identity adapter of an object if it has one already, without creating it. */
  public static CDOObject getCDOObjectIfExists(EObject object) {
    if (object == null || object instanceof CDOObject) return (CDOObject) object;
    for (Adapter a : object.eAdapters()) if (a instanceof CDOObjectWrapper) return (CDOObject) a;
    return null;
  }

  public static EObject getEObject(EObject object) { return object instanceof CDOObjectWrapper ? ((CDOObjectWrapper) object).cdoInternalInstance() : object; }

  public static boolean isLegacyObject(EObject object) { return object instanceof CDOLegacyWrapper || getCDOObjectIfExists(object) instanceof CDOLegacyWrapper; }

  public static CDOViewSet getViewSet(ResourceSet resourceSet) { return CDOViewImpl.getViewSet(resourceSet, false); }
}
