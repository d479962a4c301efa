package fr.brarivan.dsl.viewpoint.collab.internal.util;

import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.modelingproject.ModelingProject;
import org.eclipse.sirius.ui.business.api.viewpoint.ViewpointSelectionCallback;
import org.eclipse.sirius.ui.business.internal.commands.ChangeViewpointSelectionCommand;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/**
 * Utilities related to collaborative session.
 * 
 */
public final class CollaborativeSessionUtil {

    private CollaborativeSessionUtil() {
        // do nothing
    }

    /**
     * Select in the local session the viewpoints selected in the remote dAnalysis.
     * 
     * @param session
     *            the local collaborative session.
     * @param remoteDAnalysis
     *            the remote DAnalysis
     * @param monitor
     *            monitor
     */
    public static void selectRemoteViewpointsSelection(CollaborativeSession session, DAnalysis remoteDAnalysis,
            IProgressMonitor monitor) {
        // Without semantic resources, viewpoint selection is skipped.
        if (!session.getSemanticResources().isEmpty()) {
            Set<Viewpoint> selectedViewpoints = new LinkedHashSet<Viewpoint>();
            for (DView dView : remoteDAnalysis.getSelectedViews()) {
                Viewpoint viewpoint = dView.getViewpoint();
                // Viewpoints that did not resolve to a loaded resource are left out, so the
                // command receives only resolvable ones.
                if (viewpoint != null && viewpoint.eResource() != null) {
                    selectedViewpoints.add(viewpoint);
                }
            }
            if (!selectedViewpoints.isEmpty()) {
                // Viewpoints are only added here, none are deselected, and the change runs on the
                // command stack of the session's editing domain.
                final Command changeViewpointsSelectionCmd = new ChangeViewpointSelectionCommand(session,
                        new ViewpointSelectionCallback(), selectedViewpoints, Collections.<Viewpoint> emptySet(), false, monitor);
                session.getTransactionalEditingDomain().getCommandStack().execute(changeViewpointsSelectionCmd);
            }
        }
    }

    /**
     * Returns the URI of the representations file of a local modeling project.
     * 
     * @param projectName
     *            the local project name
     * @return platform:/resource/&lt;projectName&gt;/representations.aird
     */
    public static URI createPathToLocalAird(String projectName) {
        return URI.createPlatformResourceURI(projectName + '/' + ModelingProject.DEFAULT_REPRESENTATIONS_FILE_NAME, true);
    }

    /**
     * Returns the URI of a local representations file.
     * 
     * @param fullPath
     *            the workspace path of the file, e.g. /project/folder/file.aird
     * @return the platform resource URI of that file
     */
    public static URI createFullPathToLocalAird(String fullPath) {
        return URI.createPlatformResourceURI(fullPath, true);
    }
}
