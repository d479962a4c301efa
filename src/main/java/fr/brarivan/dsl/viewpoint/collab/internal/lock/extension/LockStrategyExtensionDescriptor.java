package fr.brarivan.dsl.viewpoint.collab.internal.lock.extension;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.lock.SiriusCDOLockStrategy;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;

/**
 * Model object that contains information about a given registered lock strategy
 * extension.
 */
public class LockStrategyExtensionDescriptor {

	public static final String LOCK_STRATEGY_ATTRIBUTE_EXTENSION = "strategy"; //$NON-NLS-1$
	/**
	 * The value of this attribute must match a LockStrategyBehavior constant name exactly.
	 */
	public static final String LOCK_STRATEGY_ATTRIBUTE_BEHAVIOR = "overrideDefaultStrategy"; //$NON-NLS-1$
	private static final String LOCK_STRATEGY_ID = "strategyID"; //$NON-NLS-1$
	private static final String OVERRIDEN_LOCK_STRATEGY_ID = "overiddenStrategyID"; //$NON-NLS-1$

	/** The extension element. */
	private final IConfigurationElement element;

	/** The extension class name */
	private final String extensionClassName;

	/** The LockStrategy extension of this. */
	private SiriusCDOLockStrategy extension;

	/** The overriding behavior. */
	private LockStrategyBehavior overridingBehavior;

	/** The lock strategy id. */
	private String strategyID;

	/** The overriden lock strategy id. */
	private String overridenStrategyID;

	/**
	 * Constructor for the LockStrategyExtensionDescriptor.
	 * 
	 * @param configurationElement
	 *            the IConfigurationElement from which to read the extension and
	 *            properties.
	 * @throws IllegalArgumentException
	 *             if the behavior attribute is not a valid
	 *             {@link LockStrategyBehavior}.
	 */
	public LockStrategyExtensionDescriptor(IConfigurationElement configurationElement) {
		element = configurationElement;
		extensionClassName = configurationElement.getAttribute(LOCK_STRATEGY_ATTRIBUTE_EXTENSION);
		String behavior = configurationElement.getAttribute(LOCK_STRATEGY_ATTRIBUTE_BEHAVIOR);
		// valueOf throws IllegalArgumentException for a name that is not a constant, and
		// NullPointerException when the attribute is absent.
		overridingBehavior = LockStrategyBehavior.valueOf(behavior);
		strategyID = configurationElement.getAttribute(LOCK_STRATEGY_ID);
		// The registry hides the strategy named here from its results, whatever this descriptor's
		// own behavior.
		overridenStrategyID = configurationElement.getAttribute(OVERRIDEN_LOCK_STRATEGY_ID);
	}

	public String getStrategyID() {
		return strategyID;
	}

	public LockStrategyBehavior getOverridingBehavior() {
		return overridingBehavior;
	}

	public String getOverridenStrategyID() {
		return overridenStrategyID;
	}

	/**
	 * Returns the extension class name.
	 */
	public String getExtensionClassName() {
		return extensionClassName;
	}

	/**
	 * Returns the lock strategy instance declared by the extension. Could return
	 * <code>null</code>.
	 *
	 * @return the lock strategy instance declared by the extension or <code>null</code>
	 */
	public SiriusCDOLockStrategy getLockStrategy() {
		// Instantiated on the first call and cached. If creation fails, the field stays null and
		// the next call tries again.
		if (extension == null) {
			try {
				// The class comes from the same "strategy" attribute that is stored as
				// extensionClassName.
				extension = (SiriusCDOLockStrategy) element
						.createExecutableExtension(LOCK_STRATEGY_ATTRIBUTE_EXTENSION);
			} catch (CoreException | ClassCastException e) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
			}
		}
		return extension;
	}

}
