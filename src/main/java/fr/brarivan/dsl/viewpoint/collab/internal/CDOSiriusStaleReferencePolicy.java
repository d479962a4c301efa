/*
 * Stands in for CDO references whose target object can no longer be found: instead of failing, it
 * returns a `java.lang.reflect.Proxy` and logs a warning that describes the object holding the
 * broken reference. `processStaleReference` keeps two weak maps keyed by the missing target's
 * `CDOID`: the proxy last built for it, and every feature type it has been reached through. When a
 * new type shows up, the type set grows and a new proxy implementing all collected interfaces
 * replaces the cached one. The proxy is built by `createProxy`, which tries one class loader after
 * another and, failing that, tries again without `CDOStaleObject`. `logProxy` then walks from the
 * source to its representation element, representation and descriptor to build the message; a call
 * with a null feature returns null without doing any of this.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.view.CDOStaleObject;
import org.eclipse.emf.cdo.view.CDOStaleReferencePolicy;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.sirius.business.api.query.DRepresentationElementQuery;
import org.eclipse.sirius.business.api.query.EObjectQuery;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DEdge;
import org.eclipse.sirius.diagram.sequence.SequenceDDiagram;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DRepresentationElement;
import org.eclipse.sirius.viewpoint.IdentifiedElement;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * A CDO Stale Reference Policy which replaces stale references by proxies and
 * logs a message describing the element referencing the missing element.
 * 
 * @see {@link CDOSiriusInvocationHandler}
 */
public class CDOSiriusStaleReferencePolicy implements CDOStaleReferencePolicy {

    /**
     * Written into messages when a diagram name, a descriptor name or a descriptor UID cannot be
     * found.
     */
    private static final String UNKNOWN = "unknown"; //$NON-NLS-1$

    /**
     * For each stale target ID, the classifiers of the features through which it has been reached
     * so far; these decide which interfaces the proxy implements. Keys are weak, so an entry can
     * disappear once the `CDOID` is no longer strongly held elsewhere.
     */
    private Map<CDOID, Set<EClassifier>> inheritedTypesOfProxies = new WeakHashMap<CDOID, Set<EClassifier>>();

    /**
     * Proxy last built for each stale target ID, reused as long as its type set already contains
     * the type of the feature being resolved.
     */
    private Map<CDOID, Object> proxies = new WeakHashMap<CDOID, Object>();

    /**
     * A proxy is built, cached and logged when none is cached or when the feature's type is new
     * for this target; otherwise the cached proxy is returned. Example: target T first reached
     * through a feature typed A builds a proxy for {A}; reached later through a feature typed B
     * builds a proxy for {A, B} that replaces it; reached again through A reuses that last proxy
     * with no new warning.
     */
    @Override
    public Object processStaleReference(EObject source, EStructuralFeature feature, int index, CDOID target) {
        Object proxy = null;
        if (feature != null) {
            proxy = proxies.get(target);
            Set<EClassifier> inheritedTypesOfProxy = inheritedTypesOfProxies.get(target);
            if (proxy == null || inheritedTypesOfProxy == null || !inheritedTypesOfProxy.contains(feature.getEType())) {
                if (inheritedTypesOfProxy == null) {
                    inheritedTypesOfProxy = new HashSet<EClassifier>();
                    inheritedTypesOfProxies.put(target, inheritedTypesOfProxy);
                }
                // A null EType is never added, so a feature without a type never matches the check
                // above. Each such call builds and logs a new proxy.
                if (!inheritedTypesOfProxy.contains(feature.getEType()) && feature.getEType() != null) {
                    inheritedTypesOfProxy.add(feature.getEType());
                }
                proxy = createProxy(target, inheritedTypesOfProxy, feature, source);
                proxies.put(target, proxy);
            } else {
                // On reuse through a containment feature, the cached proxy is given the current
                // source and feature as its container, so it reports the latest containing object.
                if (proxy instanceof CDOSiriusStaleObject && feature instanceof EReference
                        && ((EReference) feature).isContainment()) {
                    ((CDOSiriusStaleObject) proxy).setProxyContainer(source);
                    ((CDOSiriusStaleObject) proxy).setProxyContainingFeature(feature);
                }
            }

        }
        return proxy;
    }

    /**
     * Proxy accepts interfaces only, so a collected type whose instance class is not an interface,
     * or a dynamic type without instance class, adds nothing. The three stale-object interfaces
     * are always appended last.
     */
    private Object createProxy(CDOID target, Set<EClassifier> inheritedTypesOfProxy, EStructuralFeature feature,
            EObject source) {
        Object proxy;
        // Interfaces from the collected types come first, in the set's iteration order, followed
        // by the three fixed ones.
        Collection<Class<?>> interfaces = new ArrayList<Class<?>>();
        for (EClassifier type : inheritedTypesOfProxy) {
            Class<?> instanceClass = type.getInstanceClass();
            if (instanceClass != null && instanceClass.isInterface()) {
                interfaces.add(instanceClass);
            }
        }
        interfaces.add(InternalEObject.class);
        interfaces.add(CDOStaleObject.class);
        interfaces.add(CDOSiriusStaleObject.class);

        Class<?>[] types = interfaces.toArray(new Class[] {});
        // The first attempt uses the full interface list.
        proxy = createProxy(target, types, feature, source);
        // No tried class loader could build a proxy for the full list, so a second attempt drops
        // `CDOStaleObject` and keeps the other interfaces.
        if (proxy == null) {
            interfaces.remove(CDOStaleObject.class);
            types = interfaces.toArray(new Class[] {});
            proxy = createProxy(target, types, feature, source);
        }
        // Both attempts failed: the interface names of the second attempt go to the debug log. The
        // warning is still written and null is returned to the caller.
        if (proxy == null) {
            StringBuilder sb = new StringBuilder();
            for (Class<?> clazz : types) {
                sb.append(new StringBuilder(" ").append(clazz.getName()).toString()); //$NON-NLS-1$
            }
            CDOSiriusActivator.getDefault().logForDebug(MessageFormat.format(Messages.CDOSiriusStaleReferencePolicy_proxyInstanciationError, sb.toString(), feature));
        }
        // Do the log.
        logProxy(source, feature);
        return proxy;
    }

    /**
     * Writes at most one WARNING per built proxy, choosing the opening sentence from the kind of
     * source and the advice from the kind of representation found.
     */
    private void logProxy(EObject source, EStructuralFeature feature) {
        // Nothing is logged for a source that is itself invalid in CDO, or for one outside any
        // resource.
        if (!CDOUtil.getCDOObject(source).cdoInvalid()) {
            // Stale references through a decorator's target or through a representation element's
            // semantic elements produce no warning.
            final boolean interestingFeature = !feature
                    .equals(ViewpointPackage.eINSTANCE.getDSemanticDecorator_Target())
                    && !feature.equals(ViewpointPackage.eINSTANCE.getDRepresentationElement_SemanticElements());
            if (interestingFeature && source.eResource() != null) {
                StringBuilder message = new StringBuilder();
                DRepresentationElement representationElement = getRepresentationElement(source, feature);
                // A GMF note used as a representation link, whose element is the missing object,
                // gets its own message naming only the diagram.
                if (representationElement == null && isRepresentationLink(source, feature)) {
                    appendRepresentationLink((View) source, message);
                } else {
                    // The advice is chosen in this order: sequence diagram, edge, any reachable
                    // representation, and finally none found.
                    DRepresentation representation = appendElement(source, feature, message, representationElement);
                    if (representation instanceof SequenceDDiagram) {
                        message.append(
                                "The layout of this element may be wrong. If you move this message, this could have incidence on semantic ordering. "); //$NON-NLS-1$
                        message.append("Therefore it is not recommended to move it except if you know its expected location. "); //$NON-NLS-1$
                        message.append(
                                "The simpler workaround is to launch an 'Arrange All' action and then to move slightly the message to force a recomputation of the corrupted source anchor. "); //$NON-NLS-1$
                        message.append("The disadvantage of this workaround is the loss of your specific layout for this diagram but it allows to keep the diagram without blocking the global session."); //$NON-NLS-1$
                        message.append("A fix will be available in a further version to avoid this corruption."); //$NON-NLS-1$
                    } else if (representationElement instanceof DEdge) {
                        appendDEdge(feature, message);
                    } else if (representation != null) {
                        message.append("It is recommended to delete and recreate this representation."); //$NON-NLS-1$
                    } else {
                        message.append("It is recommended to delete the element."); //$NON-NLS-1$
                    }
                }
                CDOSiriusActivator.getDefault().log(IStatus.WARNING, message.toString());
            }
        }
    }

    /**
     * The end of the edge is picked from the feature name, and "source" is checked first: a name
     * like `sourceNode` gives "move the source of the reference", while a name containing neither
     * word gives "move the reference".
     */
    private void appendDEdge(EStructuralFeature feature, StringBuilder message) {
        message.append("It is recommended to open the representation and move the "); //$NON-NLS-1$

        if (feature.getName().contains("source")) { //$NON-NLS-1$
            message.append("source of the "); //$NON-NLS-1$
        } else if (feature.getName().contains("target")) { //$NON-NLS-1$
            message.append("target of the "); //$NON-NLS-1$
        }
        message.append("reference to force its recomputation to restore it."); //$NON-NLS-1$
    }

    /**
     * True only for a View reached through its own element feature that has a `specificStyles`
     * annotation with a `representationlink` key and the type "Note".
     */
    private boolean isRepresentationLink(EObject source, EStructuralFeature feature) {
        if (source instanceof View && NotationPackage.eINSTANCE.getView_Element().equals(feature)) {
            View view = (View) source;
            final EAnnotation specificStyles = view.getEAnnotation("specificStyles"); //$NON-NLS-1$
            return specificStyles != null && specificStyles.getDetails().containsKey("representationlink") //$NON-NLS-1$
                    && "Note".equals(view.getType()); //$NON-NLS-1$
        }
        return false;
    }

    private void appendRepresentationLink(final View view, StringBuilder message) {
        // The diagram name is taken from the note's diagram element when that element is a
        // `DDiagram`; otherwise the name is `UNKNOWN`.
        Optional<DDiagram> optionalDDiagram = Optional.ofNullable(view.getDiagram()).map(View::getElement)
                .filter(DDiagram.class::isInstance).map(DDiagram.class::cast);
        message.append(
                "A representation link with a reference to a missing representation has been detected in the representation '"); //$NON-NLS-1$
        message.append(optionalDDiagram.map(DRepresentation::getName).orElse(UNKNOWN));
        message.append("'."); //$NON-NLS-1$
    }

    /**
     * A View whose element is a representation element yields that element, unless the stale
     * feature is `View.element` itself, because then the element is the missing object. A source
     * that is itself a representation element yields itself, and anything else yields null.
     */
    private DRepresentationElement getRepresentationElement(EObject source, EStructuralFeature feature) {
        DRepresentationElement representationElement = null;
        if (source instanceof View && !NotationPackage.eINSTANCE.getView_Element().equals(feature)
                && ((View) source).getElement() instanceof DRepresentationElement) {
            representationElement = (DRepresentationElement) ((View) source).getElement();
        } else if (source instanceof DRepresentationElement) {
            representationElement = (DRepresentationElement) source;
        }
        return representationElement;
    }

    /**
     * Writes the sentence naming the referencing element and returns the representation it belongs
     * to, or null, which then selects the advice in `logProxy`.
     */
    private DRepresentation appendElement(EObject source, EStructuralFeature feature, StringBuilder message,
            DRepresentationElement representationElement) {
        DRepresentation representation = null;
        if (representationElement != null) {
            representation = new DRepresentationElementQuery(representationElement).getParentRepresentation();

            message.append("The representation element '"); //$NON-NLS-1$
            // Unnamed edges are described by their source and target nodes as printed by
            // `toString`.
            if (representationElement instanceof DEdge && representationElement.getName().isEmpty()) {
                DEdge edge = (DEdge) representationElement;
                message.append("from ").append(edge.getSourceNode()); //$NON-NLS-1$
                message.append(" to ").append(edge.getTargetNode()); //$NON-NLS-1$
            } else {
                message.append(representationElement.getName());
            }

            if (representation != null) {
                message.append("' on representation '"); //$NON-NLS-1$
                appendRepresentationMessage(message, representation);
            } else {
                message.append("' on a representation that cannot be reached."); //$NON-NLS-1$
            }
        } else if (source instanceof Diagram) {
            representation = appendGMFDiagram((Diagram) source, message);
        } else if (source instanceof DRepresentation) {
            message.append("The representation '"); //$NON-NLS-1$
            representation = (DRepresentation) source;
            appendRepresentationMessage(message, representation);
        } else {
            // Fallback for any other object: its generic description followed by its `toString`.
            String genericDescription = new EObjectQuery(source).getGenericDecription();
            message.append("The element ").append(genericDescription).append(" '").append(source); //$NON-NLS-1$; //$NON-NLS-2$; //$NON-NLS-3$
        }

        // Every branch above leaves an open quote, which this line closes before naming the
        // feature.
        message.append("' is referencing an unknown element through the feature '").append(feature.getName()).append("'. "); //$NON-NLS-1$; //$NON-NLS-2$
        return representation;
    }

    /**
     * The GMF diagram's element is taken as its representation when it is a `DRepresentation`;
     * otherwise null is returned.
     */
    private DRepresentation appendGMFDiagram(Diagram diagram, StringBuilder message) {
        message.append("The GMF Diagram '").append(diagram); //$NON-NLS-1$
        EObject element = diagram.getElement();
        DRepresentation representation = element instanceof DRepresentation ? (DRepresentation) element : null;
        if (representation != null) {
            message.append("' of representation '"); //$NON-NLS-1$
            appendRepresentationMessage(message, representation);
        } else {
            message.append("' of a representation that cannot be reached."); //$NON-NLS-1$
        }
        return representation;
    }

    /**
     * Appends "name' with UID 'u1' and representation descriptor UID 'd1" and leaves the final
     * closing quote to the caller. A missing descriptor gives `unknown` for both its name and its
     * UID.
     */
    private void appendRepresentationMessage(StringBuilder message, DRepresentation representation) {
        Optional<DRepresentationDescriptor> representationDescriptor = getRepresentationDescriptor(representation);
        message.append(representationDescriptor.map(DRepresentationDescriptor::getName).orElse(UNKNOWN));
        message.append("' with UID '").append(representation.getUid()); //$NON-NLS-1$
        message.append("' and representation descriptor UID '") //$NON-NLS-1$
                .append(representationDescriptor.map(IdentifiedElement::getUid).orElse(UNKNOWN));
    }

    /**
     * Searches only the first resource of the representation's resource set that `ResourceQuery`
     * recognises as a representations resource. A representation outside any resource, or a
     * resource outside any resource set, gives empty.
     */
    private Optional<DRepresentationDescriptor> getRepresentationDescriptor(final DRepresentation representation) {
        Optional<ResourceSet> optionalResourceSet = Optional.ofNullable(representation.eResource())
                .map(Resource::getResourceSet);
        if (optionalResourceSet.isPresent()) {
            return optionalResourceSet.get().getResources().stream()
                    .filter(res -> new ResourceQuery(res).isRepresentationsResource()).findFirst()
                    .flatMap(this::getDAnalysis)
                    .flatMap(dAnalysis -> getDescriptorToGivenRepresentationID(dAnalysis, representation.getUid()));
        }
        return Optional.empty();
    }

    private Optional<DAnalysis> getDAnalysis(Resource resource) {
        // Only the first root object is examined; the result is empty unless that root is a
        // `DAnalysis`.
        return resource.getContents().stream().findFirst().filter(DAnalysis.class::isInstance)
                .map(DAnalysis.class::cast);
    }

    private Optional<DRepresentationDescriptor> getDescriptorToGivenRepresentationID(DAnalysis analysis,
            String uid) {
        // Matching is a substring test of the representation UID against the descriptor's
        // `repPath` text, and the first match over all owned views wins.
        return analysis.getOwnedViews().stream().flatMap(dView -> dView.getOwnedRepresentationDescriptors().stream())
                .filter(dRepDesc -> dRepDesc.getRepPath() != null)
                .filter(dRepDesc -> dRepDesc.getRepPath().toString().contains(uid)).findFirst();
    }

    /**
     * Creates a proxy implementing the given types, trying the class loader of
     * each type in turn. Returns null if no class loader could be used.
     */
    private Object createProxy(CDOID target, final Class<?>[] types, EStructuralFeature feature, EObject source) {
        // Each interface's class loader is tried in list order, so an interface from a collected
        // type is tried before the fixed ones. A fresh handler is created for each attempt.
        for (final Class<?> clazz : types) {
            try {
                CDOSiriusInvocationHandler cdoSiriusInvocationHandler = new CDOSiriusInvocationHandler(target, feature,
                        source);
                return Proxy.newProxyInstance(clazz.getClassLoader(), types, cdoSiriusInvocationHandler);
            } catch (IllegalArgumentException e) {
                // A compatible class loader could not be found for a given
                // interface, we expect the policy to be applied on the other
                // interfaces for which this should work.
                continue;
            }
        }
        // Null tells the caller that every class loader was rejected, which triggers its fallback.
        return null;
    }

}
