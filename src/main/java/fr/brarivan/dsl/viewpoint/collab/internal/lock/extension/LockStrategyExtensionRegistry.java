package fr.brarivan.dsl.viewpoint.collab.internal.lock.extension;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.sirius.common.tools.api.util.StringUtil;

/**
 * Registry for Lock behavior.
 *
 */
public final class LockStrategyExtensionRegistry {

	/**
	 * Cache of ID_TO_EXTENSIONS grouped by effective behavior. It is valid only while
	 * effectiveExtensionComputed is true.
	 */
	private static final Map<LockStrategyBehavior, Collection<LockStrategyExtensionDescriptor>> EFFECTIVE_EXTENSIONS = new EnumMap<LockStrategyBehavior, Collection<LockStrategyExtensionDescriptor>>(
			LockStrategyBehavior.class);

	/** The map of SiriusCDOLockStrategy extensions. */
	private static final Map<String, LockStrategyExtensionDescriptor> ID_TO_EXTENSIONS = new HashMap<String, LockStrategyExtensionDescriptor>();

	/**
	 * Reset by addExtension and removeExtension, so the next read rebuilds the cache.
	 */
	private static boolean effectiveExtensionComputed = false;

	private LockStrategyExtensionRegistry() {
		// prevent class instantiation
	}

	/**
	 * Adds an extension to the lock behavior registry.
	 * 
	 * @param extension
	 *            the extension to add
	 */
	public static void addExtension(LockStrategyExtensionDescriptor extension) {
		effectiveExtensionComputed = false;
		// A descriptor with the same strategy id replaces the one already registered.
		ID_TO_EXTENSIONS.put(extension.getStrategyID(), extension);
	}

	/**
	 * Returns the effective extensions which depends on the overriding of the
	 * lock behavior.
	 * 
	 * @return the effective extensions.
	 */
	private static Map<LockStrategyBehavior, Collection<LockStrategyExtensionDescriptor>> getEffectiveExtensions() {
		// Two passes: all overridden ids are collected first, so a strategy is dropped whatever
		// the iteration order of the map.
		if (!effectiveExtensionComputed) {
			EFFECTIVE_EXTENSIONS.clear();
			// collect the ids of overridden strategies
			final List<String> overriddenIdList = new ArrayList<String>();
			for (final LockStrategyExtensionDescriptor currentLockStrategy : ID_TO_EXTENSIONS.values()) {
				final String overriddenId = currentLockStrategy.getOverridenStrategyID();
				if (!StringUtil.isEmpty(overriddenId)) {
					overriddenIdList.add(overriddenId);
				}
			}
			for (final LockStrategyExtensionDescriptor currentLockStrategy : ID_TO_EXTENSIONS.values()) {
				// A strategy named as overridden by any other is left out. Example: B is
				// OVERRIDE_EXISTING_STRATEGY with overridden id "A", and A is ALWAYS; A is dropped
				// and B is filed under ALWAYS.
				if (!overriddenIdList.contains(currentLockStrategy.getStrategyID())) {
					final LockStrategyBehavior effectiveBehavior = getEffectiveBehavior(currentLockStrategy);
					// Null when an override chain ends at an id that is not registered; such a
					// strategy is filed under no behavior.
					if (effectiveBehavior != null) {
						if (EFFECTIVE_EXTENSIONS.get(effectiveBehavior) == null) {
							EFFECTIVE_EXTENSIONS.put(effectiveBehavior,
									new LinkedHashSet<LockStrategyExtensionDescriptor>());
						} else if (effectiveBehavior.equals(LockStrategyBehavior.ALWAYS)) {
							// Warns when a second ALWAYS strategy is filed. WrappedLockStrategy
							// uses only the first one, in HashMap iteration order.
							CDOSiriusActivator.getDefault().logInConsole(IStatus.WARNING, Messages.LockStrategyExtensionRegistry_multipleAlwaysOverridersWarning);
						}
						EFFECTIVE_EXTENSIONS.get(effectiveBehavior).add(currentLockStrategy);
					}
				}
			}
			effectiveExtensionComputed = true;
		}
		return EFFECTIVE_EXTENSIONS;
	}

	/**
	 * Follows OVERRIDE_EXISTING_STRATEGY links until a concrete behavior is reached, so an
	 * override inherits the behavior of the strategy it replaces.
	 */
	private static LockStrategyBehavior getEffectiveBehavior(final LockStrategyExtensionDescriptor lockStrategy) {
		if (lockStrategy == null) {
			return null;
		}
		LockStrategyBehavior behavior = lockStrategy.getOverridingBehavior();
		if (behavior.equals(LockStrategyBehavior.OVERRIDE_EXISTING_STRATEGY)) {
			behavior = getEffectiveBehavior(ID_TO_EXTENSIONS.get(lockStrategy.getOverridenStrategyID()));
		}
		return behavior;
	}

	/**
	 * Clears the effective and id extension maps.
	 */
	public static void clearRegistry() {
		ID_TO_EXTENSIONS.clear();
		EFFECTIVE_EXTENSIONS.clear();
	}

	/**
	 * Returns all registered lock extensions.
	 * 
	 * @return the registered extensions.
	 */
	public static Collection<LockStrategyExtensionDescriptor> getRegisteredExtensions() {
		Set<LockStrategyExtensionDescriptor> registeredExtensions = new LinkedHashSet<LockStrategyExtensionDescriptor>();
		// EnumMap iterates in declaration order, so ALWAYS entries come first, then
		// WHEN_CAN_APPLY, then NEVER.
		for (Collection<LockStrategyExtensionDescriptor> extensions : getEffectiveExtensions().values()) {
			registeredExtensions.addAll(extensions);
		}
		return registeredExtensions;
	}

	/**
	 * Returns the registered extensions with the specified behavior.
	 * 
	 * @param behavior
	 *            the lock strategy behavior.
	 * @return the registered extensions for the given overriding behavior.
	 */
	public static Collection<LockStrategyExtensionDescriptor> getRegisteredExtensions(LockStrategyBehavior behavior) {
		Map<LockStrategyBehavior, Collection<LockStrategyExtensionDescriptor>> effectiveExtensions = getEffectiveExtensions();
		// A missing behavior gets an empty set stored in the cache, so the result is never null.
		if (effectiveExtensions.get(behavior) == null) {
			effectiveExtensions.put(behavior, new LinkedHashSet<LockStrategyExtensionDescriptor>());
		}
		// Returns a copy, so callers cannot change the cache through it.
		return new ArrayList<LockStrategyExtensionDescriptor>(effectiveExtensions.get(behavior));
	}

	/**
	 * Removes an extension from the registry using its class name.
	 * 
	 * @param extensionClassName
	 *            the class name of the extension to remove
	 */
	public static void removeExtension(String extensionClassName) {
		Iterator<LockStrategyExtensionDescriptor> values = ID_TO_EXTENSIONS.values().iterator();
		while (values.hasNext()) {
			LockStrategyExtensionDescriptor extension = values.next();
			// Every descriptor with this class name is removed, not just the first one.
			if (extension.getExtensionClassName().equals(extensionClassName)) {
				effectiveExtensionComputed = false;
				values.remove();
			}
		}
	}

}
