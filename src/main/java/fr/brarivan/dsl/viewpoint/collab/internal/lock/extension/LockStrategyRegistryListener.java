package fr.brarivan.dsl.viewpoint.collab.internal.lock.extension;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * A listener which listens to the extension registry and maintains a list of
 * active lock strategy extensions.
 */
public class LockStrategyRegistryListener implements IRegistryEventListener {

	/** The lock strategy extension point id. */
	public static final String LOCK_STRATEGY_EXTENSION_POINT = "fr.brarivan.dsl.viewpoint.collab.lockstrategy"; //$NON-NLS-1$

	/** The tag lockStrategy listener contribution. */
	private static final String LOCK_STRATEGY_TAG_EXTENSION = "lockStrategy"; //$NON-NLS-1$

	/**
	 * Start listening to changes in the extension registry.
	 */
	public void init() {
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The listener is added before the initial parse so that no contribution is missed. A
		// duplicate parse only replaces the entry with the same id.
		registry.addListener(this, LOCK_STRATEGY_EXTENSION_POINT);
		parseInitialContributions();
	}

	@Override
	public void added(final IExtension[] extensions) {
		for (final IExtension extension : extensions) {
			parseExtension(extension);
		}
	}

	@Override
	public void added(final IExtensionPoint[] extensionPoints) {
		// nothing to do here
	}

	/**
	 * Parses the initial contributions to the extension registry before this
	 * class started listening.
	 */
	public void parseInitialContributions() {
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		for (final IExtension extension : registry.getExtensionPoint(LOCK_STRATEGY_EXTENSION_POINT)
				.getExtensions()) {
			parseExtension(extension);
		}
	}

	@Override
	public void removed(final IExtension[] extensions) {
		for (final IExtension extension : extensions) {
			for (final IConfigurationElement elem : extension.getConfigurationElements()) {
				// Only lockStrategy elements are handled; other elements of the extension are
				// ignored.
				if (LOCK_STRATEGY_TAG_EXTENSION.equals(elem.getName())) {
					final String extensionClassName = elem.getAttribute(LockStrategyExtensionDescriptor.LOCK_STRATEGY_ATTRIBUTE_EXTENSION);
					// Removal goes by class name, so it drops every registered strategy
					// implemented by that class.
					LockStrategyExtensionRegistry.removeExtension(extensionClassName);
				}
			}
		}
	}

	@Override
	public void removed(final IExtensionPoint[] extensionPoints) {
		// nothing to do here
	}

	private void parseExtension(IExtension extension) {
		for (final IConfigurationElement elem : extension.getConfigurationElements()) {
			if (LOCK_STRATEGY_TAG_EXTENSION.equals(elem.getName())) {
				try {
					// An element whose behavior is absent or not a LockStrategyBehavior name is
					// skipped, while the remaining elements still register.
					LockStrategyExtensionRegistry.addExtension(new LockStrategyExtensionDescriptor(elem));
				} catch (final IllegalArgumentException | NullPointerException e) {
					CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Unregister the listener as a extension registry listener.
	 */
	public void dispose() {
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		registry.removeListener(this);
		// Registered strategies are dropped together with the listener.
		LockStrategyExtensionRegistry.clearRegistry();
	}

}
