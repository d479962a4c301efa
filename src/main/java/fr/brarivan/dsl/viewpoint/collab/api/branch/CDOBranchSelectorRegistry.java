package fr.brarivan.dsl.viewpoint.collab.api.branch;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.emf.cdo.session.CDOSession;

/**
 * Static registry for all contributed implementations of {@link IBranchSelector}.
 */
public final class CDOBranchSelectorRegistry {

    /**
     * A LinkedHashSet keeps registration order and ignores a selector that is already registered,
     * so registering it again does not move it later in the lookup.
     */
    private static Set<IBranchSelector> branchSelectors = new LinkedHashSet<>();

    private CDOBranchSelectorRegistry() {
        // prevents instantiation
    }

    /**
     * Return the branch selector registered for <code>session</code>.
     * 
     * @param session
     *            the input session
     * @return the branch selector, or {@link Optional#empty()} if none was found.
     */
    public static Optional<IBranchSelector> getBranchSelector(CDOSession session) {
        // The first selector in registration order that accepts the session wins. Later selectors
        // that would also accept it are never consulted.
        for (IBranchSelector selector : branchSelectors) {
            if (selector.providesBranch(session)) {
                return Optional.of(selector);
            }
        }
        return Optional.empty();
    }

    /**
     * Registers a new {@link IBranchSelector} instance.
     * 
     * @param selector
     *            the selector to register
     */
    public static void registerBranchSelector(IBranchSelector selector) {
        branchSelectors.add(selector);
    }

    /**
     * Remove a previously-registered selector.
     * 
     * @param selector
     *            the selector to remove
     */
    public static void removeBranchSelector(IBranchSelector selector) {
        branchSelectors.remove(selector);
    }
}
