/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.sirius.viewpoint.impl.SiriusMetamodel;

public interface ViewpointPackage extends EPackage {
	String eNAME = "viewpoint";

	String eNS_URI = "http://www.eclipse.org/sirius/1.1.0";

	String eNS_PREFIX = "viewpoint";

	/**
	 * This is the package that SiriusMetamodel builds in code, so it holds only the classifiers
	 * created there.
	 */
	ViewpointPackage eINSTANCE = SiriusMetamodel.VIEWPOINT;

	EClass getIdentifiedElement();

	EAttribute getIdentifiedElement_Uid();

	EClass getDAnalysis();

	EReference getDAnalysis_Models();

	EReference getDAnalysis_ReferencedAnalysis();

	EReference getDAnalysis_OwnedViews();

	EReference getDAnalysis_SelectedViews();

	EAttribute getDAnalysis_SemanticResources();

	EClass getDAnalysisCustomData();

	EAttribute getDAnalysisCustomData_Key();

	EReference getDAnalysisCustomData_Data();

	EClass getDView();

	EReference getDView_Viewpoint();

	EReference getDView_OwnedRepresentationDescriptors();

	EClass getDRepresentation();

	EAttribute getDRepresentation_Name();

	EReference getDRepresentation_OwnedAnnotationEntries();

	EClass getDRepresentationDescriptor();

	EAttribute getDRepresentationDescriptor_Name();

	EReference getDRepresentationDescriptor_Description();

	EReference getDRepresentationDescriptor_Target();

	EAttribute getDRepresentationDescriptor_RepPath();

	EClass getDSemanticDecorator();

	EReference getDSemanticDecorator_Target();

	EClass getDRepresentationElement();

	EAttribute getDRepresentationElement_Name();

	EReference getDRepresentationElement_SemanticElements();

	EClass getDFeatureExtension();

	EDataType getResourceDescriptor();

	interface Literals {
		EClass IDENTIFIED_ELEMENT = eINSTANCE.getIdentifiedElement();

		EAttribute IDENTIFIED_ELEMENT__UID = eINSTANCE.getIdentifiedElement_Uid();

		EClass DANALYSIS = eINSTANCE.getDAnalysis();

		EReference DANALYSIS__MODELS = eINSTANCE.getDAnalysis_Models();

		EReference DANALYSIS__REFERENCED_ANALYSIS = eINSTANCE.getDAnalysis_ReferencedAnalysis();

		EReference DANALYSIS__OWNED_VIEWS = eINSTANCE.getDAnalysis_OwnedViews();

		EReference DANALYSIS__SELECTED_VIEWS = eINSTANCE.getDAnalysis_SelectedViews();

		EAttribute DANALYSIS__SEMANTIC_RESOURCES = eINSTANCE.getDAnalysis_SemanticResources();

		EClass DANALYSIS_CUSTOM_DATA = eINSTANCE.getDAnalysisCustomData();

		EAttribute DANALYSIS_CUSTOM_DATA__KEY = eINSTANCE.getDAnalysisCustomData_Key();

		EReference DANALYSIS_CUSTOM_DATA__DATA = eINSTANCE.getDAnalysisCustomData_Data();

		EClass DVIEW = eINSTANCE.getDView();

		EReference DVIEW__VIEWPOINT = eINSTANCE.getDView_Viewpoint();

		EReference DVIEW__OWNED_REPRESENTATION_DESCRIPTORS = eINSTANCE.getDView_OwnedRepresentationDescriptors();

		EClass DREPRESENTATION = eINSTANCE.getDRepresentation();

		EClass DREPRESENTATION_DESCRIPTOR = eINSTANCE.getDRepresentationDescriptor();

		EAttribute DREPRESENTATION_DESCRIPTOR__REP_PATH = eINSTANCE.getDRepresentationDescriptor_RepPath();

		EReference DREPRESENTATION_DESCRIPTOR__TARGET = eINSTANCE.getDRepresentationDescriptor_Target();

		EClass DSEMANTIC_DECORATOR = eINSTANCE.getDSemanticDecorator();

		EReference DSEMANTIC_DECORATOR__TARGET = eINSTANCE.getDSemanticDecorator_Target();

		EClass DREPRESENTATION_ELEMENT = eINSTANCE.getDRepresentationElement();

		EReference DREPRESENTATION_ELEMENT__SEMANTIC_ELEMENTS = eINSTANCE.getDRepresentationElement_SemanticElements();

		EClass DFEATURE_EXTENSION = eINSTANCE.getDFeatureExtension();

		EDataType RESOURCE_DESCRIPTOR = eINSTANCE.getResourceDescriptor();
	}
}
