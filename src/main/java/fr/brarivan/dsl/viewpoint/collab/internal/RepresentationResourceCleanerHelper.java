package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DSemanticDecorator;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * Helper to remove the non exportable representations from a representation resource.
 * 
 */
public class RepresentationResourceCleanerHelper {

	private static final String WHITESPACE = " ";

	/**
	 * Predicate to test if a {@link DView} is referencing an {@link Viewpoint} that can't be
	 * exported.
	 */
	private static class NonExportableDViewPredicate implements Predicate<DView> {

		@Override
		public boolean test(DView dView) {
			// A view is exportable only when its viewpoint is resolved into a resource loaded from
			// a platform plugin URI; a null, detached or proxy viewpoint is non exportable.
			Viewpoint viewpoint = dView.getViewpoint();
			if (viewpoint != null && viewpoint.eResource() != null
					&& viewpoint.eResource().getURI().isPlatformPlugin()) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Predicate to test if a {@link DRepresentationDescriptor} is talking about a non exportable
	 * {@link DRepresentation}.
	 */
	private final static class NonExportableDRepresentationDescriptorPredicate implements Predicate<DRepresentationDescriptor> {

		@Override
		public boolean test(DRepresentationDescriptor rDescriptor) {

			// A descriptor is non exportable when its semantic target is missing, unresolved or
			// detached, or when it has no representation.
			boolean isNonExportable = rDescriptor.getTarget() == null || rDescriptor.getTarget().eIsProxy()
					|| rDescriptor.getTarget().eResource() == null || rDescriptor.getRepresentation() == null;

			DRepresentation representation = rDescriptor.getRepresentation();

			// A representation that decorates a semantic element must also have a target that
			// belongs to a resource.
			isNonExportable = isNonExportable
					|| (representation instanceof DSemanticDecorator && (((DSemanticDecorator) representation).getTarget() == null || ((DSemanticDecorator) representation).getTarget()
							.eResource() == null));
			RepresentationDescription description = rDescriptor.getDescription();

			// The description must likewise come from a platform plugin resource, like the
			// viewpoint test for views.
			isNonExportable = isNonExportable || description == null || description.eResource() == null
					|| !description.eResource().getURI().isPlatformPlugin();

			return isNonExportable;
		}
	};

	/** The {@link DRepresentation} to remove. */
	private Collection<DRepresentation> repsToRemove = new HashSet<DRepresentation>();

	/** The {@link DRepresentationDescriptor} present in exportable DView. */
	private List<DRepresentationDescriptor> repDescToExport = new ArrayList<DRepresentationDescriptor>();

	/** The message to log. */
	private StringBuilder messageToLog = new StringBuilder();

	/**
	 * Clean the given resource of all the {@link DRepresentation} that can't be exported.
	 * 
	 * @param resource
	 *            The {@link Resource} to clean.
	 */
	public void cleanRepresentationResource(Resource resource) {
		// All DAnalysis roots are processed before any DRepresentation root is examined, since
		// repDescToExport is only complete after every analysis has been filtered.
		Collection<EObject> contents = resource.getContents();
		contents.stream().filter(DAnalysis.class::isInstance).map(DAnalysis.class::cast).forEach(dAnalysis -> {
			filtersDViews(dAnalysis);
			filtersDRepresentationDescriptors(dAnalysis);
		});
		// A representation is kept only if some surviving descriptor points at it; descriptors
		// with a null representation add null here, which matches no root.
		List<DRepresentation> repToExport = repDescToExport.stream().map(DRepresentationDescriptor::getRepresentation).collect(Collectors.toList());

		// Root representations not referenced by any kept descriptor are removed as well, even
		// when no descriptor named them explicitly.
		contents.stream().filter(DRepresentation.class::isInstance).map(DRepresentation.class::cast).forEach(dRepresentation -> {
			if (!repToExport.contains(dRepresentation)) {
				repsToRemove.add(dRepresentation);
			}
		});
		// Removal happens after the stream over contents ends, so the contents list is never
		// modified while it is being streamed.
		repsToRemove.forEach(representation -> EcoreUtil.remove(representation));
	}

	private void filtersDViews(DAnalysis dAnalysis) {
		Collection<DView> ownedViews = dAnalysis.getOwnedViews();
		// The views are collected into a list first because removing from ownedViews during the
		// stream would modify the collection being iterated.
		Collection<DView> viewsToRemove = ownedViews.stream().filter(new NonExportableDViewPredicate()).collect(Collectors.toList());
		// Messages and representations are recorded while the views are still attached, so their
		// descriptors can still be read.
		viewsToRemove.forEach(dView -> completeRepresentationsToRemoveFromDView(dView));
		ownedViews.removeAll(viewsToRemove);
		// A removed view is also dropped from the selected views so the analysis keeps no
		// reference to it.
		dAnalysis.getSelectedViews().removeAll(viewsToRemove);
	}

	private void filtersDRepresentationDescriptors(DAnalysis dAnalysis) {
		Collection<DView> ownedViews = dAnalysis.getOwnedViews();
		// This runs after filtersDViews, so only descriptors of views whose viewpoint comes from a
		// platform plugin are tested here.
		List<DRepresentationDescriptor> repDescToRemove = ownedViews.stream().map(dv -> dv.getOwnedRepresentationDescriptors()).flatMap(Collection::stream)
				.filter(new NonExportableDRepresentationDescriptorPredicate()).collect(Collectors.toList());

		// The header lines are written only when at least one descriptor is dropped, so an
		// analysis with nothing to drop leaves the message empty.
		if (!repDescToRemove.isEmpty()) {
			this.messageToLog.append(Messages.RepresentationResourceCleanerHelper_descriptorsReferencingProxy).append(WHITESPACE);
			this.messageToLog.append(Messages.RepresentationResourceCleanerHelper_nonExportableRepresentations).append(System.lineSeparator());
			completeRepresentationsToRemove(repDescToRemove);
		}

		repDescToRemove.forEach(rd -> EcoreUtil.remove(rd));
		// Every descriptor still owned after removal is recorded as exportable; descriptors of
		// earlier analyses accumulate across calls.
		repDescToExport.addAll(ownedViews.stream().map(DView::getOwnedRepresentationDescriptors).flatMap(Collection::stream).collect(Collectors.toList()));
	}

	/**
	 * Complete {@link #repsToRemove} and {@link #messageToLog} when processing a non exportable
	 * {@link DRepresentationDescriptor}. This {@link DRepresentationDescriptor} is contained in a
	 * non exportable {@link DView}.
	 * 
	 * @param dView
	 *            The non exportable {@link DView}.
	 */
	private void completeRepresentationsToRemoveFromDView(DView dView) {
		Viewpoint viewpoint = dView.getViewpoint();
		// Each branch writes one reason followed by a space, and the suffix written below ends the
		// line.
		if (viewpoint == null) {
			this.messageToLog.append(Messages.RepresentationResourceCleanerHelper_missingViewpoint);
			this.messageToLog.append(WHITESPACE);
		} else {
			Resource vPResource = viewpoint.eResource();
			String name = viewpoint.getName();
			if (vPResource == null) {
				/* Diagram with a detached/unresolved Viewpoint */
				if (viewpoint.eIsProxy()) {
					// The fragment is trimmed so only the resource URI of the unresolved viewpoint
					// is reported.
					URI vpURI = EcoreUtil.getURI(viewpoint).trimFragment();
					/* the Viewpoint refers to a model we can't find */
					if (name != null && !name.isEmpty()) {
						this.messageToLog.append(MessageFormat.format(Messages.RepresentationResourceCleanerHelper_proxyNamedViewpointPattern, name, vpURI));
					} else {
						this.messageToLog.append(MessageFormat.format(Messages.RepresentationResourceCleanerHelper_proxyUnnamedViewpointPattern, vpURI));
					}
				} else {
					/* the Viewpoint is not contained in any resource */
					if (name != null && !name.isEmpty()) {
						this.messageToLog.append(MessageFormat.format(Messages.RepresentationResourceCleanerHelper_detachedNamedViewpointPattern, name));
					} else {
						this.messageToLog.append(Messages.RepresentationResourceCleanerHelper_detachedUnnamedViewpoint);
					}

				}
				this.messageToLog.append(WHITESPACE);
			} else if (!vPResource.getURI().isPlatformPlugin()) {
				/*
				 * Viewpoint can be resolved but points to a model that is not in a plugin. Not
				 * sharable !
				 */
				this.messageToLog
						.append(MessageFormat.format(Messages.RepresentationResourceCleanerHelper_nonPluginPlatformViewpoint, name));
				this.messageToLog.append(WHITESPACE);
			}
		}
		EList<DRepresentationDescriptor> representationDescriptors = dView.getOwnedRepresentationDescriptors();
		// A view without descriptors still gets a line saying the model part is not exportable.
		if (!representationDescriptors.isEmpty()) {
			this.messageToLog.append(Messages.RepresentationResourceCleanerHelper_nonExportableRepresentations).append(System.lineSeparator());
			completeRepresentationsToRemove(representationDescriptors);
		} else {
			this.messageToLog.append(Messages.RepresentationResourceCleanerHelper_nonExportableModelPart).append(System.lineSeparator());
		}
	}

	/**
	 * Complete {@link #repsToRemove} and {@link #messageToLog}.
	 * 
	 * @param representationDescriptors
	 *            The list of {@link DRepresentationDescriptor} to process.
	 */
	private void completeRepresentationsToRemove(List<DRepresentationDescriptor> representationDescriptors) {
		representationDescriptors.forEach(drd -> {
			DRepresentation dRepresentation = drd.getRepresentation();
			if (dRepresentation != null) {
				repsToRemove.add(dRepresentation);
			}

			// Each descriptor is listed by name on its own tab-indented line, even when it has no
			// representation to remove.
			this.messageToLog.append("\t- ").append(drd.getName()); //$NON-NLS-1$
			this.messageToLog.append(System.lineSeparator());
		});
	}

	/**
	 * Check whether a message to log has been build
	 * 
	 * @return {@literal true} if there is a message else {@literal false}.
	 */
	public boolean haveMessageToLog() {
		// An empty builder means nothing was removed for any reason during cleaning.
		if (this.messageToLog.length() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the message built while cleaning.
	 * 
	 * @return the message to log.
	 */
	public String buildMessageToLog() {
		return messageToLog.toString();
	}
}
