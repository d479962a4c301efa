/*
 * For each selected session, records the remote analysis as referenced, then adds to the domain's
 * resource set the remote aird resource, the resources of the analysis's semantic models, and the
 * resources holding the viewpoints of its owned views. It runs as a recording command on the
 * domain given at construction, so these changes are recorded on that domain. The repository
 * config argument is accepted but never stored or read.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commands;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DView;

/**
 * This command marks as referenced the specified remote session in the specified local model.
 */
@Deprecated
public class ConnectToRemoteSessionCommand extends RecordingCommand {

    private final TransactionalEditingDomain domain;

    private final List<Session> selection;

    private final CDOResource remoteAird;

    private final DAnalysis remoteAnalysis;

    public ConnectToRemoteSessionCommand(final TransactionalEditingDomain domain, final List<Session> selectedSessions,
            final CDOResource remoteAird, final DAnalysis remoteAnalysis, final RepositoryConfig repositoryConfig) {
        super(domain, Messages.ConnectToRemoteSessionCommand_name);
        this.domain = domain;
        this.selection = selectedSessions;
        this.remoteAird = remoteAird;
        this.remoteAnalysis = remoteAnalysis;
    }

    @Override
    protected void doExecute() {
        // The resources added below do not depend on the selected session, so the same adds are
        // repeated once per session against the one shared resource set.
        for (Session selectedSession : selection) {
            // The cast requires every selected session to be a DAnalysisSession; any other session
            // type raises ClassCastException here.
            final DAnalysisSession sessionAsDAnalaysis = (DAnalysisSession) selectedSession;
            sessionAsDAnalaysis.addReferencedAnalysis(remoteAnalysis);

            // add aird resource
            domain.getResourceSet().getResources().add(remoteAird);

            // add semantic resources
            for (EObject remoteSemanticModels : remoteAnalysis.getModels()) {
                domain.getResourceSet().getResources().add(remoteSemanticModels.eResource());
            }

            // add all odesign viewpoints
            Set<Resource> odesignResources = new HashSet<Resource>();
            Iterator<DView> viewsIterator = remoteAnalysis.getOwnedViews().iterator();
            while (viewsIterator.hasNext()) {
                DView nextView = viewsIterator.next();
                Resource resource = nextView.getViewpoint().eResource();
                if (!odesignResources.contains(resource)) {
                    odesignResources.add(resource);
                }
            }
            domain.getResourceSet().getResources().addAll(odesignResources);
        }

    }
}
