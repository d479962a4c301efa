package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import com.google.common.base.Preconditions;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.listener.RelaxedConflictResolver;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

import org.eclipse.emf.cdo.common.revision.delta.CDOAddFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOClearFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOContainerFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOListFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOMoveFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDORemoveFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOSetFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOUnsetFeatureDelta;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.spi.common.revision.CDOFeatureDeltaVisitorImpl;
import org.eclipse.emf.cdo.transaction.CDOConflictResolver;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * This class provides a simple way to filter CDO model changes. It permits
 * checking changes against a set of registered containment references and
 * resources predicates. Object additions and removals which are done with those
 * registered references or predicates will be marked as accepted.
 *
 *
 */
public class ChangeFilter {

    /**
     * The set of resource predicates that the client application has
     * registered as supported.
     */
    private Collection<Predicate<CDOResource>> clientSupportedResourcesPredicate = new LinkedHashSet<>();

    /**
     * A default Predicate for common concurrent instance changes that needs
     * support without any explicitly registered feature.
     *
     * <ul>
     * <li><code>DView#ownedRepresentationDescriptors</code>.</li>
     * <li>Changes on the resource contents list of aird or <code>SRM</code>
     * resources, or of resources accepted by a registered resource predicate.</li>
     * <li>Addition or removal of <code>SRM</code> resources in the resource
     * set.</li>
     * <li>Changes on the <code>.representations</code> resource folder.</li>
     * </ul>
     */
    private Predicate<Notification> defaultSupportedPredicate = notification -> {
        // Each check below runs only while returnValue is still false, so the first matching rule
        // decides and later rules are never evaluated.
        boolean returnValue = false;
        Object feature = notification.getFeature();
        Object notifier = notification.getNotifier();
        returnValue = ViewpointPackage.eINSTANCE.getDView_OwnedRepresentationDescriptors().equals(
                feature);
        // The instanceof check guards the casts to Resource and CDOResource below; a contents
        // change on a non-CDO notifier never reaches the resource predicates.
        if (!returnValue && EresourcePackage.eINSTANCE.getCDOResource_Contents().equals(feature) && notifier instanceof CDOResource) {
            // Allow notification for aird and SRM resources.
            returnValue = new ResourceQuery((Resource) notifier).isAirdOrSrmResource();
            // Registered resource predicates are consulted only when the resource is neither aird
            // nor SRM, so they can widen acceptance but never narrow it.
            if (!returnValue) {
                returnValue = clientSupportedResourcesPredicate
                        .stream()
                        .anyMatch(predicate -> {
                            // Predicates are tested in registration order and anyMatch stops at
                            // the first true, so a throwing predicate later in the set is never
                            // reached once an earlier one accepts.
                            return predicate.test((CDOResource) notifier);
                        });
            }
        }
        // Falls back to the old value so that a removal, where the new value is null, is judged
        // the same way as an addition.
        if (!returnValue) {
            // Allow notification for SRM resources added to or removed from
            // the resource set.
            Object value = notification.getNewValue() != null ? notification.getNewValue() : notification
                    .getOldValue();
            // Only resources added to or removed from a ResourceSet count here; the same resource
            // reported by any other notifier is not accepted by this rule.
            if (notifier instanceof ResourceSet && value instanceof CDOResource) {
                returnValue = new ResourceQuery((Resource) value).isSrmResource();
            }
        }
        // The folder name is compared exactly and case-sensitively; a folder with a null name
        // would throw here.
        if (!returnValue && notifier instanceof CDOResourceFolder) {
            // Allow notification for the .representations folder.
            returnValue = ((CDOResourceFolder) notifier).getName().equals(".representations");
        }
        return returnValue;
    };

    /**
     * The set of containment references that the client application has
     * registered as supported.
     */
    private Collection<EReference> clientSupportedFeatures = new LinkedHashSet<>();

    /**
     * Returns the {@link ChangeFilter} from the given {@link CDOTransaction}.
     * 
     * @param transaction
     *            the not <code>null</code> transaction.
     * @return the the first {@link ChangeFilter} returned by the transaction
     *         {@link CDOConflictResolver} if any, <code>null</code> otherwise.
     */
    public static ChangeFilter getChangeFilterFromTransaction(CDOTransaction transaction) {
        // Resolvers are scanned in the transaction's order and the first RelaxedConflictResolver
        // wins, even if several are registered.
        for (CDOConflictResolver conflictResolver : transaction.options().getConflictResolvers()) {
            if (conflictResolver instanceof RelaxedConflictResolver) {
                return ((RelaxedConflictResolver) conflictResolver).getChangeFilter();
            }
        }

        // Callers must handle null: a transaction without a RelaxedConflictResolver has no filter.
        return null;
    }

    /**
     * Registers a containment feature and marks all its instantiations/removals
     * provided in a given CDO revision delta as acceptable and not requiring
     * marking the model as dirty.
     *
     * @param containmentReference
     *            The multi-valued containment reference to be registered as the
     *            one which can be concurrently instantiated without marking the
     *            model as dirty.
     */
    public void registerContainmentReference(EReference containmentReference) {
        // Registration rejects null, non-containment and single-valued references, so
        // clientSupportedFeatures only ever holds multi-valued containments.
        Preconditions.checkNotNull(containmentReference, Messages.ChangeFilter_nullFeatureError);
        Preconditions.checkArgument(containmentReference.isContainment(), MessageFormat.format(
                Messages.ChangeFilter_containmentFeatureExpectedErrorPattern, containmentReference));
        Preconditions.checkArgument(containmentReference.isMany(), MessageFormat.format(
                Messages.ChangeFilter_multiValuedContainmentFeatureExpectedErrorPattern,
                containmentReference));
        // The set ignores duplicates, so registering twice needs only one unregister to remove the
        // reference.
        clientSupportedFeatures.add(containmentReference);
    }

    /**
     * Unregisters a containment feature previously registered using
     * {@link #registerContainmentReference(EReference)}.
     * 
     * @param containmentReference
     *            the multi-valued containment reference to unregister.
     */
    public void unregisterContainmentReference(EReference containmentReference) {
        // The same checks as registration apply, so unregistering an invalid reference throws
        // instead of being a silent no-op.
        Preconditions.checkNotNull(containmentReference, Messages.ChangeFilter_nullFeatureError);
        Preconditions.checkArgument(containmentReference.isContainment(), MessageFormat.format(
                Messages.ChangeFilter_containmentFeatureExpectedErrorPattern, containmentReference));
        Preconditions.checkArgument(containmentReference.isMany(), MessageFormat.format(
                Messages.ChangeFilter_multiValuedContainmentFeatureExpectedErrorPattern,
                containmentReference));
        clientSupportedFeatures.remove(containmentReference);
    }

    /**
     * Registers a {@link Predicate} to be evaluated with a {@link CDOResource}
     * in order to accept any concurrent instantiations/removals in that
     * resource without marking the model as dirty.
     *
     * @param resourcePredicate
     *            The predicate which is evaluated to determine if a resource
     *            type if supported for model changes without marking the model
     *            as dirty.
     */
    public void registerResourcePredicate(Predicate<CDOResource> resourcePredicate) {
        Preconditions.checkNotNull(resourcePredicate, Messages.ChangeFilter_nullPredicateError);
        // Predicates are compared with equals, so unregistering needs the same instance; an
        // equivalent new lambda will not remove it.
        clientSupportedResourcesPredicate.add(resourcePredicate);
    }

    /**
     * Unregisters a predicate previously registered by
     * {@link #registerResourcePredicate(Predicate)}
     * 
     * @param resourcePredicate
     *            the Predicate to unregister
     */
    public void unregisterResourcePredicate(Predicate<CDOResource> resourcePredicate) {
        Preconditions.checkNotNull(resourcePredicate, Messages.ChangeFilter_nullPredicateError);
        clientSupportedResourcesPredicate.remove(resourcePredicate);
    }

    /**
     * Determines if the given {@link CDORevisionDelta} should be accepted by
     * this {@link ChangeFilter} according to the current registrations.
     *
     * @param revisionDelta
     *            The CDO revision delta to be checked.
     * @param notifier
     *            The notifier which has been modified.
     * @return <code>true</code> if the revision delta accepted, to be determined as
     *         concurrent, <code>false</code> otherwise.
     */
    public boolean acceptsDelta(Object notifier, CDORevisionDelta revisionDelta) {
        // A fresh visitor per call keeps the result and list-visit flag from leaking between
        // deltas.
        AtomicVisitor visitor = new AtomicVisitor(notifier);
        revisionDelta.accept(visitor);
        return visitor.getResult();
    }

    /**
     * Checks if the addition of the object in the specified feature will be considered as a
     * supported concurrent change.
     *
     * @param owner
     *            the container
     * @param feature
     *            the feature in which the object is added
     *
     * @return <code>true</code> if the addition is supported as a concurrent operation,
     *         <code>false</code> otherwise.
     */
    public boolean acceptsAddition(Object owner, EStructuralFeature feature) {
        return isConcurrentInstanceContainment(owner, feature);
    }

    /**
     * Checks if the change denoted by the given notification is supported as a concurrent
     * change.
     *
     * @param notification
     *            the notification which denotes the change
     *
     * @return <code>true</code> if the change is supported as a concurrent operation,
     *         <code>false</code> otherwise.
     */
    public boolean acceptsNotification(final Notification notification) {
        return isConcurrentInstanceContainment(notification);
    }

    /**
     * Determines if the given {@link CDOFeatureDelta} should be accepted by
     * this {@link ChangeFilter} according to the current registrations.
     *
     * @param featureDelta
     *            The CDO feature delta to be checked.
     * @param notifier
     *            The notifier which has been modified.
     * @return <code>true</code> if the feature delta accepted, to be determined as
     *         concurrent, <code>false</code> otherwise.
     */
    public boolean acceptsDelta(Object notifier, CDOFeatureDelta featureDelta) {
        // Only add and remove deltas can be accepted; set, unset, move, clear and container deltas
        // always yield false, which rejects the whole revision delta.
        boolean result = false;
        if (featureDelta instanceof CDOAddFeatureDelta) {
            result = acceptsAddition(notifier, featureDelta.getFeature());
        } else if (featureDelta instanceof CDORemoveFeatureDelta) {
            result = acceptsRemoval(notifier, featureDelta.getFeature());
        }
        return result;
    }

    /**
     * Checks if the removal of the object in the specified feature will be considered as a
     * supported concurrent change.
     *
     * @param owner
     *            the container
     * @param feature
     *            the feature from which the object is removed
     *
     * @return <code>true</code> if the removal is supported as a concurrent operation,
     *         <code>false</code> otherwise.
     */
    public boolean acceptsRemoval(Object owner, EStructuralFeature feature) {
        return isConcurrentInstanceContainment(owner, feature);
    }

    /**
     * Checks if a change of the specified feature on the specified notifier should be
     * considered as a concurrent operation.
     *
     * @param notifier
     *            The object to which a feature was changed.
     * @param featureRef
     *            The changed structural feature.
     *
     * @return <code>true</code> if the feature can be modified, concurrently, without
     *         marking the resource as modified, <code>false</code> otherwise.
     */
    public boolean isConcurrentInstanceContainment(Object notifier, EStructuralFeature featureRef) {
        // Created without any specific event type.
        return isConcurrentInstanceContainment(createNotification(notifier, featureRef, -1, null,
                null));
    }

    /**
     * Returns a new {@link Notification} instance using the specified parameters
     *
     * @param notifier
     *            The notifier
     * @param featureRef
     *            The feature
     * @param eventType
     *            The event type
     * @param oldValue
     *            The old value
     * @param newValue
     *            The new value
     *
     * @return a new {@link Notification} instance using the specified parameters
     */
    private Notification createNotification(Object notifier, EStructuralFeature featureRef,
            int eventType, Object oldValue, Object newValue) {
        // Event type -1 and null values mean the default predicate's ResourceSet rule never
        // applies to these synthetic notifications, since it needs a non-null value.
        return new NotificationImpl(eventType, oldValue, newValue) {

            @Override
            public Object getNotifier() {
                return notifier;
            }

            @Override
            public Object getFeature() {
                return featureRef;
            }
        };
    }

    /**
     * Checks if the change denoted by the given notification is a supported concurrent
     * instance change.
     *
     * @param notification
     *            The notification for which the {@link RelaxedConflictResolver}
     *            should check if any resolving should be done.
     * @return <code>true</code> if the notification's feature is registered as supported or
     *         if the notification is accepted by the default predicate, <code>false</code>
     *         otherwise.
     */
    public boolean isConcurrentInstanceContainment(Notification notification) {
        /*
         * Either a registered feature or the default predicate is enough to accept the
         * concurrent modification.
         */
        if (isSupportedFeature((EStructuralFeature) notification.getFeature())
                || defaultSupportedPredicate.test(notification)) {
            // The cast in the condition above throws ClassCastException if the notification's
            // feature is not an EStructuralFeature.
            return true;
        }
        return false;
    }

    /**
     * Membership is by EReference equality, so an EStructuralFeature that is not a registered
     * containment is never accepted here.
     */
    private boolean isSupportedFeature(EStructuralFeature feature) {
        return clientSupportedFeatures.contains(feature);
    }

    /**
     * A visitor class for CDO feature deltas.
     *
     *
     */
    private class AtomicVisitor extends CDOFeatureDeltaVisitorImpl {

        /**
         * Used to know if we are currently visiting a CDOListFeatureDelta or not.
         */
        private boolean isVisitingListChanges;

        /**
         * The resulting boolean value of the visit process which allows to determine for a CDO
         * revision delta if it is should be considered as supported or not.
         */
        private boolean result = true;

        /**
         * The revision's notifier.
         */
        private Object notifier;

        /**
         * Default constructor.
         *
         * @param notifier
         *            the object being visited.
         */
        AtomicVisitor(Object notifier) {
            this.notifier = notifier;
        }

        /**
         * Returns <code>false</code> if at least one delta was not accepted by the
         * {@link ChangeFilter}, <code>true</code> otherwise.
         * 
         * @return a boolean value denoting if the visitor accepts the changes or not.
         */
        public boolean getResult() {
            return result;
        }

        /**
         * The result starts true and only ever flips to false, so one rejected delta rejects the
         * whole revision delta.
         */
        private void visitAtomicFeatureDelta(CDOFeatureDelta featureDelta) {
            if (!acceptsDelta(notifier, featureDelta)) {
                result = false;
                /*
                 * Only stop visiting changes if we are currently visiting a ListChanges.
                 */
                if (isVisitingListChanges) {
                    // Outside a list delta the visit is not stopped, so remaining sibling deltas
                    // are still checked even though the result is already false.
                    stopVisit();
                }
            }
        }

        @Override
        public void visit(CDOSetFeatureDelta delta) {
            visitAtomicFeatureDelta(delta);
        }

        @Override
        public void visit(CDOUnsetFeatureDelta delta) {
            visitAtomicFeatureDelta(delta);
        }

        @Override
        public void visit(CDOMoveFeatureDelta delta) {
            visitAtomicFeatureDelta(delta);
        }

        @Override
        public void visit(CDOContainerFeatureDelta delta) {
            visitAtomicFeatureDelta(delta);
        }

        @Override
        public void visit(CDOClearFeatureDelta delta) {
            visitAtomicFeatureDelta(delta);
        }

        @Override
        public void visit(CDORemoveFeatureDelta delta) {
            visitAtomicFeatureDelta(delta);
        }

        @Override
        public void visit(CDOAddFeatureDelta delta) {
            visitAtomicFeatureDelta(delta);
        }

        @Override
        public void visit(CDOListFeatureDelta deltas) {
            isVisitingListChanges = true;
            // The finally resets the flag even if a nested visit throws or stops, so later
            // top-level deltas are not treated as list changes.
            try {
                super.visit(deltas);
            } finally {
                isVisitingListChanges = false;
            }
        }
    }
}
