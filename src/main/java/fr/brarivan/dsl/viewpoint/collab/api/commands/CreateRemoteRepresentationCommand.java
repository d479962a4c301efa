package fr.brarivan.dsl.viewpoint.collab.api.commands;

import com.google.common.collect.Iterables;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.dialect.command.CreateRepresentationCommand;
import org.eclipse.sirius.business.api.query.DRepresentationQuery;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;

public class CreateRemoteRepresentationCommand extends CreateRepresentationCommand {

    /**
     * Session associated with the current representation creation.
     */
    protected Session visibleSession;

    /**
     * Caches the representation so that doExecute and later callers all see the same instance.
     */
    private DRepresentation createdRepresentation;

    /**
     * Constructor.
     * 
     * @param session
     *            the session on which this command works.
     * @param description
     *            the description that is used for the representation.
     * @param semanticElement
     *            the element which will be represented by the created representation.
     * @param representationName
     *            the name of the new representation
     * @param monitor
     *            the progress monitor for the representation creation.
     */
    public CreateRemoteRepresentationCommand(final Session session, final RepresentationDescription description, final EObject semanticElement,
            final String representationName, final IProgressMonitor monitor) {
        super(session, description, semanticElement, representationName, monitor);
        this.visibleSession = session;
    }

    /**
     * Constructor.
     * 
     * @param session
     *            the session on which this command works.
     * @param description
     *            the description that is used for the representation.
     * @param semanticElement
     *            the element which will be represented by the created representation.
     * @param representationName
     *            the name of the new representation
     */
    @Deprecated
    public CreateRemoteRepresentationCommand(final Session session, final RepresentationDescription description, final EObject semanticElement,
            final String representationName) {
        // Delegates with a null progress monitor.
        this(session, description, semanticElement, representationName, null);
    }

    @Override
    protected void doExecute() {
        super.doExecute();

        // This runs after super.doExecute(), so the representation already exists. Its descriptor
        // is then moved into the first CDO-backed session resource whose first root is a DAnalysis.
        // CDO resources with no contents are skipped.
        Iterable<CDOResource> cdoResources = Iterables.filter(visibleSession.getAllSessionResources(), CDOResource.class);
        for (final Iterator<CDOResource> iterator = cdoResources.iterator(); iterator.hasNext();) {
            final CDOResource next = iterator.next();
            if (!next.getContents().isEmpty() && next.getContents().get(0) instanceof DAnalysis) {
                ((DAnalysisSession) visibleSession).moveRepresentation((DAnalysis) next.getContents().get(0),
                        new DRepresentationQuery(getCreatedRepresentation()).getRepresentationDescriptor());
                break;
            }
        }
    }

    @Override
    public DRepresentation getCreatedRepresentation() {
        // Only a non-null result is cached. While super returns null, every call asks super again.
        if (createdRepresentation == null) {
            createdRepresentation = super.getCreatedRepresentation();
        }
        return createdRepresentation;
    }
}
