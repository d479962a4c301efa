/*
 * An integration test that runs inside a started OSGi platform with the plug-in installed. Its
 * single test checks the bundle state and a preference round trip. It also checks that each
 * registry or extension point named in the imports holds the part this plug-in contributes: the
 * lock strategy, the exception handler, the commit description participant, the image manager and
 * the project dependency provider.
 */
package fr.brarivan.dsl.viewpoint.collab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.sirius.business.api.image.ImageManagerProvider;
import org.eclipse.sirius.business.internal.query.ProjectDependencyProviderRegistry;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import fr.brarivan.dsl.viewpoint.collab.api.exception.DefaultSiriusRemoteExceptionHandler;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.commit.description.CdoCommitDescriptionParticipant;
import fr.brarivan.dsl.viewpoint.collab.internal.exception.ISiriusRemoteExceptionHandlerRegistry;
import fr.brarivan.dsl.viewpoint.collab.internal.image.ImageManagerForRemoteCDOResource;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.RelaxedLockStrategy;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.extension.LockStrategyBehavior;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.extension.LockStrategyExtensionRegistry;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CDOProjectDependencyProvider;

/** J01: the plug-in starts in OSGi and its activator wires what it says. */
public class CDOSiriusActivatorIT {

	@Test
	public void activatorStartsAndRegistersItsParts() throws Exception {
		// Platform.getBundle returns null for a bundle that is not installed, and calling getState
		// on null then fails the test with a NullPointerException.
		assertEquals(Bundle.ACTIVE, Platform.getBundle(CDOSiriusActivator.PLUGIN_ID).getState());
		CDOSiriusActivator activator = CDOSiriusActivator.getDefault();

		CDOSiriusPreferenceKeys key = CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_NAME;
		// The first read must equal the initialization default, so the test expects no other value
		// to have been stored for this key beforehand.
		assertEquals(key.getInitializationDefaultValue(), activator.getCollabPreference(key));
		activator.putCollabPreference(key, "otherRepository");
		assertEquals("otherRepository", activator.getCollabPreference(key));
		// Writes the default back, so later reads of this key in the same run see the initial
		// value again.
		activator.putCollabPreference(key, key.getInitializationDefaultValue());
		assertEquals(60000L, activator.getLongCollabPreference(CDOSiriusPreferenceKeys.PREF_CDO_SESSION_TIME_OUT));

		assertTrue(LockStrategyExtensionRegistry.getRegisteredExtensions(LockStrategyBehavior.WHEN_CAN_APPLY).stream()
				.anyMatch(descriptor -> descriptor.getLockStrategy() instanceof RelaxedLockStrategy));
		// When passed null, the registry must return the default handler.
		assertTrue(ISiriusRemoteExceptionHandlerRegistry.getExceptionHandler(null) instanceof DefaultSiriusRemoteExceptionHandler);
		assertTrue(activator.getCommitDescriptionProvider().getParticipantDescriptors().stream()
				.anyMatch(descriptor -> descriptor.getParticipant() instanceof CdoCommitDescriptionParticipant));
		assertTrue(ImageManagerProvider.getImageManager() instanceof ImageManagerForRemoteCDOResource);
		// Reads the registry's "providers" field by name through reflection; if that field is
		// renamed, the test fails with NoSuchFieldException.
		Field providers = ProjectDependencyProviderRegistry.class.getDeclaredField("providers");
		providers.setAccessible(true);
		assertTrue(((List<?>) providers.get(ProjectDependencyProviderRegistry.getDefault())).stream()
				.anyMatch(CDOProjectDependencyProvider.class::isInstance));
		// Checks that the Messages field holds its English text.
		assertEquals("No connected users", Messages.CDORepositoryManager_noConnectedUsersMessage);
	}
}
