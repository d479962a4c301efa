/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session.danalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.sirius.business.api.dialect.DialectManager;
import org.eclipse.sirius.business.api.query.DRepresentationQuery;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/** Finds the Sirius elements of a session that reference semantic objects through refs, by walking the representations in scope. */
public class SiriusReferenceFinderImpl implements SiriusReferenceFinder {
	protected DAnalysisSessionImpl dAnalysisSessionImpl;

	protected Collection<EReference> refs = new ArrayList<>(List.of(ViewpointPackage.Literals.DSEMANTIC_DECORATOR__TARGET,
			ViewpointPackage.Literals.DREPRESENTATION_ELEMENT__SEMANTIC_ELEMENTS, ViewpointPackage.Literals.DREPRESENTATION_DESCRIPTOR__TARGET));

	protected Map<EObject, Collection<DRepresentationDescriptor>> CACHE = new ConcurrentHashMap<>();

	public SiriusReferenceFinderImpl(DAnalysisSessionImpl session) {
		this.dAnalysisSessionImpl = session;
	}

	public void clearCache() {
		CACHE.clear();
	}

	public Map<EObject, Collection<EObject>> getReferencingSiriusElements(Collection<EObject> semanticObjects, SearchScope scope) {
		Set<EObject> searched = new HashSet<>(semanticObjects);
		Map<EObject, Collection<EObject>> found = new LinkedHashMap<>();
		for (DRepresentationDescriptor descriptor : DialectManager.INSTANCE.getAllRepresentationDescriptors(dAnalysisSessionImpl)) {
			check(descriptor, searched, found);
			if (scope != SearchScope.LOADED_REPRESENTATIONS_SCOPE || descriptor.isLoadedRepresentation()) {
				DRepresentation representation = descriptor.getRepresentation();
				if (representation != null) {
					check(representation, searched, found);
					for (Iterator<EObject> it = representation.eAllContents(); it.hasNext();) {
						check(it.next(), searched, found);
					}
				}
			}
		}
		Map<EObject, Collection<EObject>> result = new LinkedHashMap<>();
		for (EObject semantic : semanticObjects) {
			if (found.containsKey(semantic)) {
				result.put(semantic, found.get(semantic));
			}
		}
		return result;
	}

	private void check(EObject element, Set<EObject> searched, Map<EObject, Collection<EObject>> found) {
		for (EReference ref : refs) {
			if (!ref.getEContainingClass().isSuperTypeOf(element.eClass())) {
				continue;
			}
			Object value = element.eGet(ref, false);
			Collection<?> values = value instanceof Collection<?> ? (Collection<?>) value : value == null ? List.of() : List.of(value);
			for (Object v : values) {
				if (searched.contains(v)) {
					found.computeIfAbsent((EObject) v, k -> new LinkedHashSet<>()).add(element);
				}
			}
		}
	}

	public Map<EObject, Collection<DRepresentationDescriptor>> getImpactedRepresentationDescriptors(Collection<EObject> semanticObjects, SearchScope scope) {
		Map<EObject, Collection<DRepresentationDescriptor>> result = new LinkedHashMap<>();
		for (Map.Entry<EObject, Collection<EObject>> entry : getReferencingSiriusElements(semanticObjects, scope).entrySet()) {
			Set<DRepresentationDescriptor> descriptors = new LinkedHashSet<>();
			for (EObject element : entry.getValue()) {
				if (element instanceof DRepresentationDescriptor) {
					descriptors.add((DRepresentationDescriptor) element);
					continue;
				}
				EObject current = element;
				while (current != null && !(current instanceof DRepresentation)) {
					current = current.eContainer();
				}
				DRepresentationDescriptor descriptor = current == null ? null : new DRepresentationQuery((DRepresentation) current).getRepresentationDescriptor();
				if (descriptor != null) {
					descriptors.add(descriptor);
				}
			}
			if (!descriptors.isEmpty()) {
				result.put(entry.getKey(), new ArrayList<>(descriptors));
			}
		}
		return result;
	}
}
