/*
 * Creates or reuses the CDO resource at a given path and stores in it a new DAnalysis that lists
 * every CDO-backed semantic resource of the collaborative session. It runs as a recording command
 * on the session's own editing domain.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commands;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.ViewpointFactory;

/**
 * Create a new representations set DAnalysis.
 */
public class CreateRemoteRepresentationSetCommand extends RecordingCommand {

    private CDOTransaction transaction;

    private String path;

    private CollaborativeSession session;

    public CreateRemoteRepresentationSetCommand(final CollaborativeSession session, final String label, final CDOTransaction transaction,
            final String path) {

        super(session.getTransactionalEditingDomain(), label);
        this.transaction = transaction;
        this.session = session;
        this.path = path;

    }

    @Override
    protected void doExecute() {

        // If a resource already exists at the path it is reused, and the new DAnalysis is appended
        // to its contents as an extra root.
        final CDOResource createdResource = transaction.getOrCreateResource(path);
        final DAnalysis rootObject = ViewpointFactory.eINSTANCE.createDAnalysis();
        // Non-CDO semantic resources are dropped, and the linked set keeps session order while
        // removing duplicates; two CDO resources plus one file resource give two descriptors.
        for (CDOResource r : Sets.newLinkedHashSet(Iterables.filter(session.getSemanticResources(), CDOResource.class))) {
            rootObject.getSemanticResources().add(new ResourceDescriptor(r.getURI()));
        }
        createdResource.getContents().add(rootObject);
    }

}
