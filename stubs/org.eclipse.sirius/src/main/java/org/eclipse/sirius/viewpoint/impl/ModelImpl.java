/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint.impl;

import java.util.Objects;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.internal.cdo.CDOObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.diagram.DDiagramElement;
import org.eclipse.sirius.diagram.DEdge;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.diagram.DSemanticDiagram;
import org.eclipse.sirius.diagram.EdgeTarget;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.diagram.description.DiagramDescription;
import org.eclipse.sirius.diagram.sequence.SequenceDDiagram;
import org.eclipse.sirius.diagram.sequence.description.SequenceDiagramDescription;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.description.AnnotationEntry;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/** Reflective implementations of the model subset: every feature is stored dynamically. */
public final class ModelImpl {
	private ModelImpl() {
	}

	public abstract static class SiriusObjectImpl extends CDOObjectImpl {
		private final EClass eClass;

		protected SiriusObjectImpl(EClass eClass) {
			this.eClass = eClass;
			if (eClass.getEStructuralFeature("uid") != null) {
				eSet(eClass.getEStructuralFeature("uid"), "_" + EcoreUtil.generateUUID());
			}
		}

		@Override
		protected EClass eStaticClass() {
			return eClass;
		}

		/**
		 * A static feature count of zero makes EMF keep every feature in its dynamic settings
		 * rather than in Java fields, unlike the generated Sirius classes.
		 */
		@Override
		protected int eStaticFeatureCount() {
			return 0;
		}

		protected Object get(String feature) {
			return eGet(eClass().getEStructuralFeature(feature), true);
		}

		protected void set(String feature, Object value) {
			eSet(eClass().getEStructuralFeature(feature), value);
		}

		@SuppressWarnings("unchecked")
		protected <T> EList<T> list(String feature) {
			return (EList<T>) get(feature);
		}

		public String getUid() { return (String) get("uid"); }
		public void setUid(String uid) { set("uid", uid); }
		public String getName() { return (String) get("name"); }
		public void setName(String name) { set("name", name); }
		public EObject getTarget() { return (EObject) get("target"); }
		public void setTarget(EObject target) { set("target", target); }
		public EList<EObject> getSemanticElements() { return list("semanticElements"); }
		public EList<AnnotationEntry> getOwnedAnnotationEntries() { return list("ownedAnnotationEntries"); }
		public EObject getData() { return (EObject) get("data"); }
		public void setData(EObject data) { set("data", data); }
	}

	public static class DAnalysisImpl extends SiriusObjectImpl implements DAnalysis {
		public DAnalysisImpl() { super(SiriusMetamodel.VIEWPOINT.getDAnalysis()); }
		public EList<DAnalysis> getReferencedAnalysis() { return list("referencedAnalysis"); }
		public EList<EObject> getModels() { return list("models"); }
		public EList<DView> getOwnedViews() { return list("ownedViews"); }
		public EList<DView> getSelectedViews() { return list("selectedViews"); }
		public EList<ResourceDescriptor> getSemanticResources() { return list("semanticResources"); }
	}

	public static class DViewImpl extends SiriusObjectImpl implements DView {
		public DViewImpl() { super(SiriusMetamodel.VIEWPOINT.getDView()); }
		public Viewpoint getViewpoint() { return (Viewpoint) get("viewpoint"); }
		public void setViewpoint(Viewpoint viewpoint) { set("viewpoint", viewpoint); }
		public EList<DRepresentationDescriptor> getOwnedRepresentationDescriptors() { return list("ownedRepresentationDescriptors"); }
	}

	public static class DAnalysisCustomDataImpl extends SiriusObjectImpl implements DAnalysisCustomData {
		public DAnalysisCustomDataImpl() { super(SiriusMetamodel.VIEWPOINT.getDAnalysisCustomData()); }
		public String getKey() { return (String) get("key"); }
		public void setKey(String key) { set("key", key); }
	}

	public static class DRepresentationDescriptorImpl extends SiriusObjectImpl implements DRepresentationDescriptor {
		private DRepresentation cache;

		public DRepresentationDescriptorImpl() { super(SiriusMetamodel.VIEWPOINT.getDRepresentationDescriptor()); }
		public RepresentationDescription getDescription() { return (RepresentationDescription) get("description"); }
		public void setDescription(RepresentationDescription d) { set("description", d); }
		public ResourceDescriptor getRepPath() { return (ResourceDescriptor) get("repPath"); }
		public void setRepPath(ResourceDescriptor path) { set("repPath", path); }

		private URI repURI() {
			ResourceDescriptor path = getRepPath();
			if (path == null || path.getResourceURI() == null) {
				return null;
			}
			URI uri = path.getResourceURI();
			Resource own = eResource();
			return uri.isRelative() && own != null && own.getURI() != null ? uri.resolve(own.getURI()) : uri;
		}

		private boolean cacheMatches(URI uri) {
			if (cache == null || cache.eIsProxy()) {
				return false;
			}
			if (uri == null) {
				return true;
			}
			return Objects.equals(uri.fragment(), cache.getUid())
					&& (cache.eResource() == null || cache.eResource().getURI().equals(uri.trimFragment()));
		}

		public DRepresentation getRepresentation() {
			URI uri = repURI();
			if (cacheMatches(uri)) {
				return cache;
			}
			ResourceSet rs = eResource() == null ? null : eResource().getResourceSet();
			if (uri == null || rs == null) {
				return null;
			}
			EObject found;
			try {
				found = rs.getEObject(uri, true);
			} catch (RuntimeException e) {
				found = null;
			}
			cache = found instanceof DRepresentation ? (DRepresentation) found : null;
			return cache;
		}

		public void setRepresentation(DRepresentation representation) {
			updateRepresentation(representation);
		}

		public boolean isLoadedRepresentation() {
			URI uri = repURI();
			if (uri == null) {
				return cache != null;
			}
			if (cacheMatches(uri) && cache.eResource() != null) {
				return true;
			}
			ResourceSet rs = eResource() == null ? null : eResource().getResourceSet();
			Resource res = rs == null ? null : rs.getResource(uri.trimFragment(), false);
			return res != null && res.isLoaded() && uri.fragment() != null && res.getEObject(uri.fragment()) instanceof DRepresentation;
		}

		public void updateRepresentation(DRepresentation representation) {
			cache = representation;
			if (representation == null) {
				setRepPath(null);
			} else if (representation.eResource() != null) {
				setRepPath(new ResourceDescriptor(representation.eResource().getURI().appendFragment(representation.getUid())));
			} else if (eResource() != null) {
				setRepPath(new ResourceDescriptor(eResource().getURI().appendFragment(representation.getUid())));
			}
		}
	}

	public static class ViewpointImpl extends SiriusObjectImpl implements Viewpoint {
		public ViewpointImpl() { super(SiriusMetamodel.DESCRIPTION.getViewpoint()); }
		public EList<RepresentationDescription> getOwnedRepresentations() { return list("ownedRepresentations"); }
	}

	public static class AnnotationEntryImpl extends SiriusObjectImpl implements AnnotationEntry {
		public AnnotationEntryImpl() { super(SiriusMetamodel.DESCRIPTION.getAnnotationEntry()); }
		public String getSource() { return (String) get("source"); }
		public void setSource(String source) { set("source", source); }
	}

	public static class DiagramDescriptionImpl extends SiriusObjectImpl implements DiagramDescription {
		public DiagramDescriptionImpl() { super(SiriusMetamodel.DIAGRAM_DESCRIPTION.getDiagramDescription()); }
		protected DiagramDescriptionImpl(EClass c) { super(c); }
	}

	public static class SequenceDiagramDescriptionImpl extends DiagramDescriptionImpl implements SequenceDiagramDescription {
		public SequenceDiagramDescriptionImpl() { super((EClass) SiriusMetamodel.SEQUENCE_DESCRIPTION.getEClassifier("SequenceDiagramDescription")); }
	}

	public static class DSemanticDiagramImpl extends SiriusObjectImpl implements DSemanticDiagram {
		public DSemanticDiagramImpl() { super(SiriusMetamodel.DIAGRAM.getDSemanticDiagram()); }
		protected DSemanticDiagramImpl(EClass c) { super(c); }
		public DiagramDescription getDescription() { return (DiagramDescription) get("description"); }
		public void setDescription(DiagramDescription d) { set("description", d); }
		public EList<DDiagramElement> getOwnedDiagramElements() { return list("ownedDiagramElements"); }
	}

	public static class SequenceDDiagramImpl extends DSemanticDiagramImpl implements SequenceDDiagram {
		public SequenceDDiagramImpl() { super((EClass) SiriusMetamodel.SEQUENCE.getEClassifier("SequenceDDiagram")); }
	}

	public static class DNodeImpl extends SiriusObjectImpl implements DNode {
		public DNodeImpl() { super(SiriusMetamodel.DIAGRAM.getDNode()); }
		public EObject getOwnedStyle() { return (EObject) get("ownedStyle"); }
		public void setOwnedStyle(EObject style) { set("ownedStyle", style); }
	}

	public static class DEdgeImpl extends SiriusObjectImpl implements DEdge {
		public DEdgeImpl() { super(SiriusMetamodel.DIAGRAM.getDEdge()); }
		public EdgeTarget getSourceNode() { return (EdgeTarget) get("sourceNode"); }
		public void setSourceNode(EdgeTarget node) { set("sourceNode", node); }
		public EdgeTarget getTargetNode() { return (EdgeTarget) get("targetNode"); }
		public void setTargetNode(EdgeTarget node) { set("targetNode", node); }
	}

	public static class WorkspaceImageImpl extends SiriusObjectImpl implements WorkspaceImage {
		public WorkspaceImageImpl() { super(SiriusMetamodel.DIAGRAM.getWorkspaceImage()); }
		public String getWorkspacePath() { return (String) get("workspacePath"); }
		public void setWorkspacePath(String path) { set("workspacePath", path); }
		public EList<String> getCustomFeatures() { return list("customFeatures"); }
	}
}
