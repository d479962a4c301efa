package fr.brarivan.dsl.viewpoint.collab.api.exception;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import java.text.MessageFormat;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Unchecked, so callers are not forced to catch it.
 */
public class ForbiddenCharacterException extends RuntimeException {
	/** Serial version UID**/
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with information about the invalid String representation 
	 * @param featureDestinationObjectIdentifier string identifying the destination object ID of the feature
	 * @param ecoreStructFeature ecore structural feature whose value is tricky to move into the remote workspace
	 * @param invalidCharacter a tricky chracter in the String value for the ecore feature
	 */
	public ForbiddenCharacterException(Object featureDestinationObjectIdentifier, final EStructuralFeature ecoreStructFeature,
			final char invalidCharacter) {
		// The character is given as bare lowercase hex, without a prefix or padding; a tab gives
		// "9". The feature must not be null. A feature of a dynamic model has no container class:
		// its containing EClass is named instead.
		super(MessageFormat.format(Messages.ForbiddenCharacterException_messagePattern, Integer.toHexString(invalidCharacter),
				featureDestinationObjectIdentifier, ecoreStructFeature.getName(), ecoreStructFeature.getContainerClass() != null
						? ecoreStructFeature.getContainerClass().getName() : ecoreStructFeature.getEContainingClass().getName()));
	}


}
