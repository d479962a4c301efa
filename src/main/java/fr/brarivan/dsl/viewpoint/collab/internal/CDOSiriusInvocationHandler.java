package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EContentsEList;

/**
 * Internal Invocation handler used for proxies standing for CDO elements that are mock
 * elements (elements that have already been deleted).
 * 
 */
class CDOSiriusInvocationHandler implements InvocationHandler {

	/** The type of the mocked object */
	private EClassifier type;

	/** The id of the mocked object, in order identify it. */
	private CDOID target;

	/** The mocked object container */
	private WeakReference<EObject> proxyContainer;

	/** The mocked object containing feature */
	private WeakReference<EStructuralFeature> proxyContainingFeature;

	/**
	 * The constructor of our invocation handler.
	 * 
	 * @param target
	 *            The mocked object id
	 * @param feature
	 *            The feature referencing the mocked object
	 * @param source
	 *            The object referencing the mocked object
	 */
	CDOSiriusInvocationHandler(CDOID target, EStructuralFeature feature, EObject source) {
		// Only the feature's declared type is kept, so eClass answers with that type rather than
		// the deleted object's own class.
		this.type = feature.getEType();
		this.target = target;
		// Container and feature are only recorded for containment references; otherwise they stay
		// null until set. Weak references keep the proxy from pinning them in memory.
		if (feature instanceof EReference && ((EReference)feature).isContainment()) {
			this.proxyContainer = new WeakReference<EObject>(source);
			this.proxyContainingFeature = new WeakReference<EStructuralFeature>(feature);
		}
	}

	/**
	 * Returns a result (often null) for methods on a CDO eobject that has been removed from the
	 * model and is hence unavailable.
	 * Logs every access through this view.
	 * {@inheritDoc}
	 * 
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method,
	 *      java.lang.Object[])
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Dispatch is by method name only, so every interface method with one of these names gets
		// the same answer, whatever its declaring interface.
		String methodName = method.getName();
		Object result = null;

		/*
		 * Try to handle specific EObject methods from our "fake" EObject. 
		 */
		if ("eIsProxy".equals(methodName)) { //$NON-NLS-1$
			result = true;
		} else if ("eClass".equals(methodName)) { //$NON-NLS-1$
			result = type;
		} else if ("eAdapters".equals(methodName) && proxy instanceof Notifier) { //$NON-NLS-1$
			// A new empty adapter list is built on every call, so adapters added to it are not
			// kept.
			result = new BasicNotifierImpl.EAdapterList((Notifier)proxy);
		} else if ("eIsSet".equals(methodName)) { //$NON-NLS-1$
			result = false;
		} else if ("eGet".equals(methodName) && args.length > 0 && args[0] instanceof EStructuralFeature) { //$NON-NLS-1$
			// Many-valued features read as an empty list and single-valued ones as null. An eGet
			// without a feature argument reaches the last branch and returns null.
			EStructuralFeature feature = (EStructuralFeature)args[0];
			if (feature.isMany()) {
				result = EContentsEList.EMPTY_CONTENTS_ELIST;
			} else {
				result = null;
			}
		} else if ("eDirectResource".equals(methodName)) { //$NON-NLS-1$
			result = null;
		} else if ("eResource".equals(methodName)) { //$NON-NLS-1$
			result = null;
		} else if ("eContents".equals(methodName)) { //$NON-NLS-1$
			result = EContentsEList.EMPTY_CONTENTS_ELIST;
		} else if ("eCrossReferences".equals(methodName)) { //$NON-NLS-1$
			result = EContentsEList.EMPTY_CONTENTS_ELIST;
		} else if ("eContainer".equals(methodName)) { //$NON-NLS-1$
			result = null;
		} else if ("getProxyContainer".equals(methodName)) { //$NON-NLS-1$
			// Null when nothing was recorded or when the referent has been garbage collected.
			result = Optional.ofNullable(this.proxyContainer).map(Reference::get).orElse(null);
		} else if ("getProxyContainingFeature".equals(methodName)) { //$NON-NLS-1$
			result = Optional.ofNullable(this.proxyContainingFeature).map(Reference::get).orElse(null);
		} else if ("setProxyContainer".equals(methodName)) { //$NON-NLS-1$
			// Setters ignore arguments of the wrong type and return null.
			if (args.length > 0 && args[0] instanceof EObject) {
				this.proxyContainer = new WeakReference<EObject>((EObject)args[0]);
			}
		} else if ("setProxyContainingFeature".equals(methodName)) { //$NON-NLS-1$
			if (args.length > 0 && args[0] instanceof EStructuralFeature) {
				this.proxyContainingFeature = new WeakReference<EStructuralFeature>((EStructuralFeature)args[0]);
			}
		} else if ("eInternalContainer".equals(methodName)) { //$NON-NLS-1$
			result = null;
		} else if ("cdoState".equals(methodName)) { //$NON-NLS-1$
			result = CDOState.INVALID;
		} else if ("getTargetType".equals(methodName)) { //$NON-NLS-1$
			result = null;
		} else if ("hashCode".equals(methodName)) { //$NON-NLS-1$
			// The hash depends only on the CDOID, which equals also uses, so real objects with the
			// same id can match.
			result = target.hashCode();
		} else if ("toString".equals(methodName)) { //$NON-NLS-1$
			result = ""; //$NON-NLS-1$
		} else if ("equals".equals(methodName)) { //$NON-NLS-1$
			Object otherObject = args[0];
			result = handleEquals(otherObject);

		} else if ("eProxyURI".equals(methodName)) { //$NON-NLS-1$
			result = null;
		} else if ("eDeliver".equals(methodName)) { //$NON-NLS-1$
			result = false;
		} else if ("isIsMockEdge".equals(methodName)) { //$NON-NLS-1$
			result = true;
		} else if ("isVisible".equals(methodName)) { //$NON-NLS-1$
			result = false;
		} else if ("isLoadedRepresentation".equals(methodName)) { //$NON-NLS-1$
			result = false;
		} else if ("eSetting".equals(methodName)) { //$NON-NLS-1$
			result = createEmptySetting();
		} else {
			// Any other method returns null, or an empty unmodifiable list when it declares EList.
			// A method with a primitive return type must be handled above, since a null result for
			// it makes the proxy call throw NullPointerException. The EList path returns before
			// the logging below.
			Class<?> returnType = method.getReturnType();
			if (EList.class.equals(returnType)) {
				return new BasicEList.UnmodifiableEList(0, null);
			}
		}
		// A new Exception is built on every handled call, equals and hashCode included, only to
		// carry the caller's stack trace.
		CDOSiriusActivator.getDefault().logForDebug(
				new StringBuilder("Calling ").append(methodName).append("() on deleted element of type ").append(this.type)
						.append(" (CDOID : ").append(this.target).append(")").toString(), new Exception());
		return result;
	}

	/**
	 * Create the empty setting of the mocked element.
	 * 
	 * @return a setting without object, feature or value
	 */
	private EStructuralFeature.Setting createEmptySetting() {
		// Every read gives null or false and every write is ignored.
		return new EStructuralFeature.Setting() {

			@Override
			public EObject getEObject() {
				return null;
			}

			@Override
			public EStructuralFeature getEStructuralFeature() {
				return null;
			}

			@Override
			public Object get(boolean resolve) {
				return null;
			}

			@Override
			public void set(Object newValue) {
			}

			@Override
			public boolean isSet() {
				return false;
			}

			@Override
			public void unset() {
			}

		};
	}

	private boolean handleEquals(Object otherObject) {
		boolean result = false;
		// Passing the very same CDOID instance counts as equal.
		if (target == otherObject) {
			result = true;
		} else if (otherObject == null) {
			result = false;
		} else if (otherObject instanceof Proxy) {
			// Another proxy is equal only when it is backed by this handler class with the same
			// type and CDOID.
			result = handleProxyEquals((Proxy)otherObject);
		} else if (otherObject instanceof EObject) {
			// A real EObject is equal when its CDO object has the same CDOID, whatever its type.
			// Non-CDO objects and other values give false.
			result = handleEObjectEquals((EObject)otherObject);
		}
		return result;
	}

	private boolean handleProxyEquals(Proxy otherProxy) {
		boolean result = false;
		InvocationHandler invocationHandler = Proxy.getInvocationHandler(otherProxy);
		if (invocationHandler instanceof CDOSiriusInvocationHandler) {
			CDOSiriusInvocationHandler otherCDOSiriusInvocationHandler = (CDOSiriusInvocationHandler)invocationHandler;
			if (type.equals(otherCDOSiriusInvocationHandler.type)) {
				if (target == null) {
					result = otherCDOSiriusInvocationHandler.target == null;
				} else {
					result = target.equals(otherCDOSiriusInvocationHandler.target);
				}
			}
		}
		return result;
	}

	private boolean handleEObjectEquals(EObject otherEObject) {
		boolean result = false;
		CDOObject cdoObject = CDOUtil.getCDOObject(otherEObject);
		if (cdoObject != null) {
			CDOID otherCdoID = cdoObject.cdoID();
			if (target == null) {
				result = otherCdoID == null;
			} else {
				result = target.equals(otherCdoID);
			}
		}
		return result;
	}

}
