/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ui.business.api.action;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.sirius.viewpoint.DRepresentation;

public final class RefreshActionListenerRegistry {
	public static final RefreshActionListenerRegistry INSTANCE = new RefreshActionListenerRegistry();

	private final List<Consumer<DRepresentation>> listeners = new CopyOnWriteArrayList<>();

	public void add(Consumer<DRepresentation> listener) {
		listeners.add(listener);
	}

	public void remove(Consumer<DRepresentation> listener) {
		listeners.remove(listener);
	}

	public void notifyRepresentationIsAboutToBeRefreshed(DRepresentation representation) {
		for (Consumer<DRepresentation> listener : listeners) {
			listener.accept(representation);
		}
	}
}
