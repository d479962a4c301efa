/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.dialect.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSelector;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.business.internal.representation.DRepresentationLocationManager;
import org.eclipse.sirius.business.internal.session.danalysis.DAnalysisSessionImpl;
import org.eclipse.sirius.diagram.DSemanticDiagram;
import org.eclipse.sirius.diagram.DiagramPackage;
import org.eclipse.sirius.diagram.description.DiagramDescription;
import org.eclipse.sirius.diagram.sequence.SequencePackage;
import org.eclipse.sirius.diagram.sequence.description.SequenceDiagramDescription;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.ViewpointFactory;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/** Creates a diagram on a semantic element and its descriptor in a view of the analysis the session's selector chooses. */
public class CreateRepresentationCommand extends RecordingCommand {
	protected final Session session;

	protected final RepresentationDescription description;

	protected final EObject semantic;

	protected final String name;

	protected final IProgressMonitor monitor;

	private DRepresentation representation;

	public CreateRepresentationCommand(Session session, RepresentationDescription description, EObject semantic, String name, IProgressMonitor monitor) {
		super(session.getTransactionalEditingDomain(), "Create representation");
		this.session = session;
		this.description = description;
		this.semantic = semantic;
		this.name = name;
		this.monitor = monitor;
	}

	/**
	 * Makes an empty diagram: unlike Sirius, no dialect runs here, so no diagram elements are
	 * built from the description's mappings and no initial refresh takes place.
	 */
	@Override
	protected void doExecute() {
		DSemanticDiagram diagram = (DSemanticDiagram) org.eclipse.emf.ecore.util.EcoreUtil.create(description instanceof SequenceDiagramDescription
				? (org.eclipse.emf.ecore.EClass) SequencePackage.eINSTANCE.getEClassifier("SequenceDDiagram") : DiagramPackage.Literals.DSEMANTIC_DIAGRAM);
		diagram.setName(name);
		diagram.setTarget(semantic);
		if (description instanceof DiagramDescription) {
			diagram.setDescription((DiagramDescription) description);
		}
		DView view = findOrCreateView(diagram);
		Resource resource = new DRepresentationLocationManager().getOrCreateRepresentationResource(diagram, view.eResource());
		resource.getContents().add(diagram);
		DRepresentationDescriptor descriptor = ViewpointFactory.eINSTANCE.createDRepresentationDescriptor();
		descriptor.setName(name);
		descriptor.setDescription(description);
		descriptor.setTarget(semantic);
		view.getOwnedRepresentationDescriptors().add(descriptor);
		descriptor.updateRepresentation(diagram);
		representation = diagram;
	}

	private DView findOrCreateView(DRepresentation rep) {
		Collection<DView> containers = session instanceof DAnalysisSessionImpl
				? ((DAnalysisSessionImpl) session).getAvailableRepresentationContainers(description) : new ArrayList<DView>();
		List<DAnalysis> candidates = new ArrayList<>();
		for (DView view : containers) {
			if (view.eContainer() instanceof DAnalysis && !candidates.contains(view.eContainer())) {
				candidates.add((DAnalysis) view.eContainer());
			}
		}
		DAnalysisSession analysisSession = (DAnalysisSession) session;
		if (candidates.isEmpty()) {
			candidates.addAll(analysisSession.allAnalyses());
		}
		DAnalysisSelector selector = analysisSession.getAnalysisSelector();
		DAnalysis analysis = selector.selectSmartlyAnalysisForAddedRepresentation(rep, candidates);
		for (DView view : containers) {
			if (view.eContainer() == analysis) {
				return view;
			}
		}
		Viewpoint viewpoint = description != null && description.eContainer() instanceof Viewpoint ? (Viewpoint) description.eContainer() : null;
		for (DView view : analysis.getOwnedViews()) {
			if (view.getViewpoint() == viewpoint) {
				return view;
			}
		}
		DView view = ViewpointFactory.eINSTANCE.createDView();
		view.setViewpoint(viewpoint);
		analysis.getOwnedViews().add(view);
		analysis.getSelectedViews().add(view);
		return view;
	}

	public DRepresentation getCreatedRepresentation() {
		return representation;
	}
}
