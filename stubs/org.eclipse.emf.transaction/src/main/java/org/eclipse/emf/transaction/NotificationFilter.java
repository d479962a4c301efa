/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClassifier;

public abstract class NotificationFilter {
    public static final NotificationFilter NOT_TOUCH = new NotificationFilter() {
        public boolean matches(Notification n) { return !n.isTouch(); }
    };

    public abstract boolean matches(Notification notification);

    public static NotificationFilter createNotifierTypeFilter(final EClassifier type) {
        return new NotificationFilter() {
            public boolean matches(Notification n) { return type.isInstance(n.getNotifier()); }
        };
    }

    public static NotificationFilter createFeatureFilter(final EClassifier type, final int featureId) {
        return new NotificationFilter() {
            public boolean matches(Notification n) {
                return type.isInstance(n.getNotifier()) && n.getFeatureID(type.getInstanceClass()) == featureId;
            }
        };
    }

    public NotificationFilter and(final NotificationFilter other) {
        final NotificationFilter self = this;
        return new NotificationFilter() {
            public boolean matches(Notification n) { return self.matches(n) && other.matches(n); }
        };
    }

    public NotificationFilter or(final NotificationFilter other) {
        final NotificationFilter self = this;
        return new NotificationFilter() {
            public boolean matches(Notification n) { return self.matches(n) || other.matches(n); }
        };
    }
}
