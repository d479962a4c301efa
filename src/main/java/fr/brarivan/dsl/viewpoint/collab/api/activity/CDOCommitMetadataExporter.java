/*
 * Turns one CDO commit into activity-metadata records. initExport stores the session of the target
 * commit's repository, and every later addChanges call uses that session to list the commit's
 * changes. Each listed change becomes a Change with a modification type and an object id of the
 * form resourcePath#identifier. Afterwards the new, modified and deleted object counts are added
 * to the activity as string properties.
 */
package fr.brarivan.dsl.viewpoint.collab.api.activity;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.Activity;
import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivitymetadataFactory;
import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.Change;
import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ModificationType;
import fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata.AbstractCDOCommitMetadataExporter;
import fr.brarivan.dsl.viewpoint.collab.api.commit.info.CDOCommitInfoChange;
import fr.brarivan.dsl.viewpoint.collab.internal.commit.info.CDOCommitInfoChangesProvider;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.session.CDORepositoryInfo;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Implementation of {@link AbstractCDOCommitMetadataExporter} for CDO and Sirius.
 * 
 */
public class CDOCommitMetadataExporter extends AbstractCDOCommitMetadataExporter {

	/**
	 * Null until initExport runs; addChanges passes it to each provider it creates.
	 */
	private CDOSession session;

	@Override
	protected void initExport(CDOCommitInfo from, CDOCommitInfo to) {
		// The cast throws ClassCastException if the repository object is not a CDORepositoryInfo.
		this.session = ((CDORepositoryInfo)to.getCommitInfoManager().getRepository()).getSession();
	}

	@Override
	protected void addChanges(CDOCommitInfo current, Activity activity, boolean computeImpactedRepresentations) {

		CDOCommitInfoChangesProvider cdoCommitInfoChangesProvider = new CDOCommitInfoChangesProvider(current, session);
		for (CDOCommitInfoChange infoChange : cdoCommitInfoChangesProvider.getChanges(computeImpactedRepresentations)) {
			Change change = ActivitymetadataFactory.eINSTANCE.createChange();
			CDOCommitInfoChange.Kind changeKind = infoChange.getChangeKind();
			switch (changeKind) {
			case CREATED:
				change.setType(ModificationType.CREATED);
				break;
			case DELETED:
				change.setType(ModificationType.DELETED);
				break;
			case MODIFIED:
				change.setType(ModificationType.MODIFIED);
				break;
			// Any other kind leaves the change's type at its factory default.
			default:
				break;
			}
			CDOObject cdoObject = infoChange.getCdoObject();
			String resourcePath = cdoObject.cdoResource().getPath();
			// Uses the EMF ID when the object has one, otherwise the CDO ID. For example, resource
			// /p/m.aird with ID a1 gives /p/m.aird#a1.
			String identifier = EcoreUtil.getID(cdoObject);
			if (identifier == null) {
				identifier = cdoObject.cdoID().toString();
			}
			change.setObjectId(resourcePath + "#" + identifier);
			activity.getChanges().add(change);
		}

		// Counts are read after the loop and stored as text, so 3 becomes "3".
		activity.getProperties()
				.add(createProperty("newObjects", String
						.valueOf(cdoCommitInfoChangesProvider.getObjectsAttached())));
		activity.getProperties()
				.add(createProperty("modifiedObjects", String
						.valueOf(cdoCommitInfoChangesProvider.getObjectsChanged())));
		activity.getProperties()
				.add(createProperty("deletedObjects", String
						.valueOf(cdoCommitInfoChangesProvider.getObjectsDetached())));

		// A new provider is built for each commit and released here, after its changes and counts
		// are read.
		cdoCommitInfoChangesProvider.dispose();
	}

}
