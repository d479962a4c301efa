package fr.brarivan.dsl.viewpoint.collab.internal.lock.extension;

/**
 * Enum defining the values that can be used in lock strategies extension
 * declaration to describe their application behavior.
 */
public enum LockStrategyBehavior {
	/**
	 * Enum value used to say that the lock strategy has to be "automatically" used.
	 */
	ALWAYS,
	/**
	 * Enum value used to say that the lock strategy can be used. The "isRelevantNotification" of this extension is called in order to know if this lock extension should be applied or not.
	 */
	WHEN_CAN_APPLY,
	/**
	 * Enum value used to say that the lock strategy is only used when no "always" or "when can apply" strategy applies.
	 */
	NEVER,
	/**
	 * Used to say that the lock strategy is used to replace an existing strategy.
	 */
	OVERRIDE_EXISTING_STRATEGY
}
