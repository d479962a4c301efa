/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint.impl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.ViewpointFactory;
import org.eclipse.sirius.viewpoint.impl.ModelImpl.*;

/** Factory of every package of the subset (one instance per package). */
public class SiriusFactoryImpl extends EFactoryImpl implements ViewpointFactory {
	/**
	 * One factory class serves every package of the subset and picks the implementation by class
	 * name, whereas Sirius has a generated factory for each package.
	 */
	@Override
	public EObject create(EClass eClass) {
		if (eClass.getEPackage() != getEPackage()) {
			return super.create(eClass);
		}
		switch (eClass.getName()) {
		case "DAnalysis": return new DAnalysisImpl();
		case "DView": return new DViewImpl();
		case "DRepresentationDescriptor": return new DRepresentationDescriptorImpl();
		case "DAnalysisCustomData": return new DAnalysisCustomDataImpl();
		case "Viewpoint": return new ViewpointImpl();
		case "AnnotationEntry": return new AnnotationEntryImpl();
		case "DSemanticDiagram": return new DSemanticDiagramImpl();
		case "DNode": return new DNodeImpl();
		case "DEdge": return new DEdgeImpl();
		case "WorkspaceImage": return new WorkspaceImageImpl();
		case "DiagramDescription": return new DiagramDescriptionImpl();
		case "SequenceDDiagram": return new SequenceDDiagramImpl();
		case "SequenceDiagramDescription": return new SequenceDiagramDescriptionImpl();
		default: throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Object createFromString(EDataType type, String value) {
		if (type.getInstanceClass() == ResourceDescriptor.class) {
			return value == null ? null : new ResourceDescriptor(URI.createURI(value));
		}
		return super.createFromString(type, value);
	}

	@Override
	public String convertToString(EDataType type, Object value) {
		if (type.getInstanceClass() == ResourceDescriptor.class) {
			return value == null ? null : value.toString();
		}
		return super.convertToString(type, value);
	}

	public DAnalysis createDAnalysis() {
		return new DAnalysisImpl();
	}

	public DView createDView() {
		return new DViewImpl();
	}

	public DRepresentationDescriptor createDRepresentationDescriptor() {
		return new DRepresentationDescriptorImpl();
	}

	public DAnalysisCustomData createDAnalysisCustomData() {
		return new DAnalysisCustomDataImpl();
	}
}
