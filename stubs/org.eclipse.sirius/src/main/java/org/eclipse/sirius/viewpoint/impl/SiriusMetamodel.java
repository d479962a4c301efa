/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint.impl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.diagram.DDiagramElement;
import org.eclipse.sirius.diagram.DEdge;
import org.eclipse.sirius.diagram.DNode;
import org.eclipse.sirius.diagram.DSemanticDiagram;
import org.eclipse.sirius.diagram.DiagramPackage;
import org.eclipse.sirius.diagram.EdgeTarget;
import org.eclipse.sirius.diagram.WorkspaceImage;
import org.eclipse.sirius.diagram.description.DiagramDescription;
import org.eclipse.sirius.diagram.sequence.SequenceDDiagram;
import org.eclipse.sirius.diagram.sequence.SequencePackage;
import org.eclipse.sirius.diagram.sequence.description.SequenceDiagramDescription;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;
import org.eclipse.sirius.viewpoint.DFeatureExtension;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DRepresentationElement;
import org.eclipse.sirius.viewpoint.DSemanticDecorator;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.IdentifiedElement;
import org.eclipse.sirius.viewpoint.ViewpointPackage;
import org.eclipse.sirius.viewpoint.description.AnnotationEntry;
import org.eclipse.sirius.viewpoint.description.DescriptionPackage;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/** The Sirius metamodel subset, built in code with EcoreFactory. */
public final class SiriusMetamodel {
	public static final ViewpointPackageImpl VIEWPOINT;

	public static final DescriptionPackageImpl DESCRIPTION;

	public static final DiagramPackageImpl DIAGRAM;

	public static final DiagramDescriptionPackageImpl DIAGRAM_DESCRIPTION;

	public static final SequencePackageImpl SEQUENCE;

	public static final SequenceDescriptionPackageImpl SEQUENCE_DESCRIPTION;

	private static final EcoreFactory F = EcoreFactory.eINSTANCE;

	private static final EClassifier STRING = EcorePackage.Literals.ESTRING;

	private static final EClassifier OBJECT = EcorePackage.Literals.EOBJECT;

	static {
		VIEWPOINT = new ViewpointPackageImpl();
		DESCRIPTION = new DescriptionPackageImpl();
		DIAGRAM = new DiagramPackageImpl();
		DIAGRAM_DESCRIPTION = new DiagramDescriptionPackageImpl();
		SEQUENCE = new SequencePackageImpl();
		SEQUENCE_DESCRIPTION = new SequenceDescriptionPackageImpl();
		init(VIEWPOINT, "viewpoint", ViewpointPackage.eNS_URI);
		init(DESCRIPTION, "description", DescriptionPackage.eNS_URI);
		init(DIAGRAM, "diagram", DiagramPackage.eNS_URI);
		init(DIAGRAM_DESCRIPTION, "description", org.eclipse.sirius.diagram.description.DescriptionPackage.eNS_URI);
		init(SEQUENCE, "sequence", SequencePackage.eNS_URI);
		init(SEQUENCE_DESCRIPTION, "description", org.eclipse.sirius.diagram.sequence.description.DescriptionPackage.eNS_URI);

		// Only the classes and features created below exist in these packages. Looking up any
		// other Sirius class or feature by name gives null here.
		SiriusPackageImpl v = VIEWPOINT, d = DESCRIPTION, g = DIAGRAM;
		EDataType rd = F.createEDataType();
		rd.setName("ResourceDescriptor");
		rd.setInstanceClass(ResourceDescriptor.class);
		v.getEClassifiers().add(rd);

		EClass viewpoint = cls(d, "Viewpoint", false, Viewpoint.class);
		EClass repDesc = cls(d, "RepresentationDescription", true, RepresentationDescription.class);
		EClass annotation = cls(d, "AnnotationEntry", false, AnnotationEntry.class);
		att(viewpoint, "name", STRING, 1);
		ref(viewpoint, "ownedRepresentations", repDesc, -1, true);
		att(repDesc, "name", STRING, 1);
		att(annotation, "source", STRING, 1);
		ref(annotation, "data", OBJECT, 1, true);

		EClass identified = cls(v, "IdentifiedElement", true, IdentifiedElement.class);
		att(identified, "uid", STRING, 1).setID(true);
		EClass decorator = cls(v, "DSemanticDecorator", true, DSemanticDecorator.class);
		ref(decorator, "target", OBJECT, 1, false);
		EClass repElement = cls(v, "DRepresentationElement", true, DRepresentationElement.class, identified, decorator);
		att(repElement, "name", STRING, 1);
		ref(repElement, "semanticElements", OBJECT, -1, false);
		EClass rep = cls(v, "DRepresentation", true, DRepresentation.class, identified);
		att(rep, "name", STRING, 1);
		ref(rep, "ownedAnnotationEntries", annotation, -1, true);
		EClass descriptor = cls(v, "DRepresentationDescriptor", false, DRepresentationDescriptor.class, identified);
		att(descriptor, "name", STRING, 1);
		ref(descriptor, "description", repDesc, 1, false);
		ref(descriptor, "target", OBJECT, 1, false);
		att(descriptor, "repPath", rd, 1);
		EClass view = cls(v, "DView", false, DView.class);
		ref(view, "viewpoint", viewpoint, 1, false);
		ref(view, "ownedRepresentationDescriptors", descriptor, -1, true);
		EClass analysis = cls(v, "DAnalysis", false, DAnalysis.class);
		ref(analysis, "referencedAnalysis", analysis, -1, false);
		ref(analysis, "models", OBJECT, -1, false);
		ref(analysis, "ownedViews", view, -1, true);
		ref(analysis, "selectedViews", view, -1, false);
		att(analysis, "semanticResources", rd, -1);
		EClass custom = cls(v, "DAnalysisCustomData", false, DAnalysisCustomData.class);
		att(custom, "key", STRING, 1);
		ref(custom, "data", OBJECT, 1, true);
		cls(v, "DFeatureExtension", true, DFeatureExtension.class);

		EClass diagramDesc = cls(DIAGRAM_DESCRIPTION, "DiagramDescription", false, DiagramDescription.class, repDesc);
		EClass ddiagram = cls(g, "DDiagram", true, DDiagram.class, rep);
		EClass element = cls(g, "DDiagramElement", true, DDiagramElement.class, repElement);
		ref(ddiagram, "description", diagramDesc, 1, false);
		ref(ddiagram, "ownedDiagramElements", element, -1, true);
		EClass semDiagram = cls(g, "DSemanticDiagram", false, DSemanticDiagram.class, ddiagram, decorator);
		EClass edgeTarget = cls(g, "EdgeTarget", true, EdgeTarget.class);
		EClass node = cls(g, "DNode", false, DNode.class, element, edgeTarget);
		ref(node, "ownedStyle", OBJECT, 1, true);
		EClass edge = cls(g, "DEdge", false, DEdge.class, element);
		ref(edge, "sourceNode", edgeTarget, 1, false);
		ref(edge, "targetNode", edgeTarget, 1, false);
		EClass image = cls(g, "WorkspaceImage", false, WorkspaceImage.class);
		att(image, "workspacePath", STRING, 1);
		att(image, "customFeatures", STRING, -1);
		cls(SEQUENCE, "SequenceDDiagram", false, SequenceDDiagram.class, semDiagram);
		cls(SEQUENCE_DESCRIPTION, "SequenceDiagramDescription", false, SequenceDiagramDescription.class, diagramDesc);
	}

	private SiriusMetamodel() {
	}

	private static void init(SiriusPackageImpl p, String prefix, String nsURI) {
		p.setName(prefix);
		p.setNsPrefix(prefix);
		p.setNsURI(nsURI);
		SiriusFactoryImpl factory = new SiriusFactoryImpl();
		p.setEFactoryInstance(factory);
		org.eclipse.emf.ecore.EPackage.Registry.INSTANCE.put(nsURI, p);
	}

	private static EClass cls(SiriusPackageImpl p, String name, boolean abs, Class<?> instanceClass, EClass... supers) {
		EClass c = F.createEClass();
		c.setName(name);
		c.setAbstract(abs);
		c.setInstanceClass(instanceClass);
		for (EClass s : supers) {
			c.getESuperTypes().add(s);
		}
		p.getEClassifiers().add(c);
		return c;
	}

	private static EAttribute att(EClass c, String name, EClassifier type, int upper) {
		EAttribute a = F.createEAttribute();
		a.setName(name);
		a.setEType(type);
		a.setUpperBound(upper);
		c.getEStructuralFeatures().add(a);
		return a;
	}

	private static EReference ref(EClass c, String name, EClassifier type, int upper, boolean containment) {
		EReference r = F.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setUpperBound(upper);
		r.setContainment(containment);
		r.setResolveProxies(!containment);
		c.getEStructuralFeatures().add(r);
		return r;
	}

	/** Common base of the packages: feature lookup by name. */
	public abstract static class SiriusPackageImpl extends EPackageImpl {
		protected EClass c(String name) {
			return (EClass) getEClassifier(name);
		}

		protected EReference r(String cls, String feature) {
			return (EReference) c(cls).getEStructuralFeature(feature);
		}

		protected EAttribute a(String cls, String feature) {
			return (EAttribute) c(cls).getEStructuralFeature(feature);
		}
	}

	public static final class ViewpointPackageImpl extends SiriusPackageImpl implements ViewpointPackage {
		public EClass getIdentifiedElement() { return c("IdentifiedElement"); }
		public EAttribute getIdentifiedElement_Uid() { return a("IdentifiedElement", "uid"); }
		public EClass getDAnalysis() { return c("DAnalysis"); }
		public EReference getDAnalysis_Models() { return r("DAnalysis", "models"); }
		public EReference getDAnalysis_ReferencedAnalysis() { return r("DAnalysis", "referencedAnalysis"); }
		public EReference getDAnalysis_OwnedViews() { return r("DAnalysis", "ownedViews"); }
		public EReference getDAnalysis_SelectedViews() { return r("DAnalysis", "selectedViews"); }
		public EAttribute getDAnalysis_SemanticResources() { return a("DAnalysis", "semanticResources"); }
		public EClass getDAnalysisCustomData() { return c("DAnalysisCustomData"); }
		public EAttribute getDAnalysisCustomData_Key() { return a("DAnalysisCustomData", "key"); }
		public EReference getDAnalysisCustomData_Data() { return r("DAnalysisCustomData", "data"); }
		public EClass getDView() { return c("DView"); }
		public EReference getDView_Viewpoint() { return r("DView", "viewpoint"); }
		public EReference getDView_OwnedRepresentationDescriptors() { return r("DView", "ownedRepresentationDescriptors"); }
		public EClass getDRepresentation() { return c("DRepresentation"); }
		public EAttribute getDRepresentation_Name() { return a("DRepresentation", "name"); }
		public EReference getDRepresentation_OwnedAnnotationEntries() { return r("DRepresentation", "ownedAnnotationEntries"); }
		public EClass getDRepresentationDescriptor() { return c("DRepresentationDescriptor"); }
		public EAttribute getDRepresentationDescriptor_Name() { return a("DRepresentationDescriptor", "name"); }
		public EReference getDRepresentationDescriptor_Description() { return r("DRepresentationDescriptor", "description"); }
		public EReference getDRepresentationDescriptor_Target() { return r("DRepresentationDescriptor", "target"); }
		public EAttribute getDRepresentationDescriptor_RepPath() { return a("DRepresentationDescriptor", "repPath"); }
		public EClass getDSemanticDecorator() { return c("DSemanticDecorator"); }
		public EReference getDSemanticDecorator_Target() { return r("DSemanticDecorator", "target"); }
		public EClass getDRepresentationElement() { return c("DRepresentationElement"); }
		public EAttribute getDRepresentationElement_Name() { return a("DRepresentationElement", "name"); }
		public EReference getDRepresentationElement_SemanticElements() { return r("DRepresentationElement", "semanticElements"); }
		public EClass getDFeatureExtension() { return c("DFeatureExtension"); }
		public EDataType getResourceDescriptor() { return (EDataType) getEClassifier("ResourceDescriptor"); }
	}

	public static final class DescriptionPackageImpl extends SiriusPackageImpl implements DescriptionPackage {
		public EClass getViewpoint() { return c("Viewpoint"); }
		public EClass getRepresentationDescription() { return c("RepresentationDescription"); }
		public EClass getAnnotationEntry() { return c("AnnotationEntry"); }
	}

	public static final class DiagramPackageImpl extends SiriusPackageImpl implements DiagramPackage {
		public EClass getDDiagram() { return c("DDiagram"); }
		public EClass getDSemanticDiagram() { return c("DSemanticDiagram"); }
		public EClass getDDiagramElement() { return c("DDiagramElement"); }
		public EClass getDNode() { return c("DNode"); }
		public EClass getDEdge() { return c("DEdge"); }
		public EClass getWorkspaceImage() { return c("WorkspaceImage"); }
		public EAttribute getWorkspaceImage_WorkspacePath() { return a("WorkspaceImage", "workspacePath"); }
		public EAttribute getWorkspaceImage_CustomFeatures() { return a("WorkspaceImage", "customFeatures"); }
	}

	public static final class DiagramDescriptionPackageImpl extends SiriusPackageImpl implements org.eclipse.sirius.diagram.description.DescriptionPackage {
		public EClass getDiagramDescription() { return c("DiagramDescription"); }
	}

	public static final class SequencePackageImpl extends SiriusPackageImpl implements SequencePackage {
	}

	public static final class SequenceDescriptionPackageImpl extends SiriusPackageImpl implements org.eclipse.sirius.diagram.sequence.description.DescriptionPackage {
	}
}
