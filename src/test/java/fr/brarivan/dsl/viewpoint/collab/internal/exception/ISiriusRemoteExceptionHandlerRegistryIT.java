/*
 * Tests which remote exception handler a repository manager gets. Without a contribution the
 * default handler is used. A handler contributed to the exception handler extension point at run
 * time is used for the managers whose canHandle accepts them, and it is told when their server
 * goes away. A second test shows that the default handler's network breakdown handling takes the
 * manager out of the registry. The repositories are created with StandInRepository and removed in
 * finally, and the contributed extension is removed again so later code sees the default handler.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.session.CDOSession;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.exception.DefaultSiriusRemoteExceptionHandler;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ISiriusRemoteExceptionHandler;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;

/** J21: the remote exception handler of a repository manager, default or contributed through the exceptionhandler extension point. */
public class ISiriusRemoteExceptionHandlerRegistryIT {

	private static final String REPO = "exceptionHandlerIT";

	private static final String OTHER_REPO = "exceptionHandlerOtherIT";

	/** Contributed at run time; handles the managers of REPO only and records the server deactivations it is told of. */
	public static class RecordingHandler extends DefaultSiriusRemoteExceptionHandler {
		/**
		 * A thread-safe list, so deactivations recorded on any thread can be read by the test.
		 */
		final List<CDORepositoryManager> deactivations = new CopyOnWriteArrayList<>();

		@Override
		public boolean canHandle(CDORepositoryManager manager) {
			return REPO.equals(manager.getRepositoryConfiguration().getRepositoryName());
		}

		@Override
		public void handleRemoteServerDeactivation(CDORepositoryManager manager) {
			deactivations.add(manager);
		}
	}

	/**
	 * Managers are looked up by host, port "2036", repository name and TCP.
	 */
	private static CDORepositoryManager connect(String repositoryName) {
		return CDORepositoryManagerRegistry.getRepositoryManager("localhost", "2036", repositoryName, ConnectionType.TCP);
	}

	@Test
	public void contributedHandlerServesTheManagersItCanHandleAndHearsTheServerGoAway() throws Exception {
		StandInRepository.create(REPO);
		StandInRepository.create(OTHER_REPO);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Looked up on the registry's runtime class by reflection; the same token is passed to
		// addContribution and removeExtension.
		Object token = registry.getClass().getMethod("getTemporaryUserToken").invoke(registry);
		try {
			CDORepositoryManager beforeContribution = connect(REPO);
			assertEquals(DefaultSiriusRemoteExceptionHandler.class, beforeContribution.getRemoteExceptionHandler().getClass());

			String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"" + ISiriusRemoteExceptionHandlerRegistryListener.EXCEPTION_HANDLER_EXTENSION_POINT
					+ "\"><exceptionhandler class=\"" + RecordingHandler.class.getName() + "\"/></extension></plugin>";
			// The contribution is not persisted, is named REPO and has no translation bundle; the
			// call returns true when it is accepted.
			assertTrue(registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
					ContributorFactoryOSGi.createContributor(FrameworkUtil.getBundle(getClass())), false, REPO, null, token));
			// Polls every 20 ms for up to 10 s until the registry returns the contributed handler;
			// reaching the deadline does not fail here, but the assertion on the new manager then
			// would.
			long end = System.currentTimeMillis() + 10000;
			while (!(ISiriusRemoteExceptionHandlerRegistry.getExceptionHandler(beforeContribution) instanceof RecordingHandler)
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			beforeContribution.closeAllActiveTransactions();

			CDORepositoryManager manager = connect(REPO);
			ISiriusRemoteExceptionHandler handler = manager.getRemoteExceptionHandler();
			assertTrue(handler instanceof RecordingHandler);
			// The other repository's name fails canHandle, so its manager keeps the default
			// handler.
			CDORepositoryManager other = connect(OTHER_REPO);
			assertEquals(DefaultSiriusRemoteExceptionHandler.class, other.getRemoteExceptionHandler().getClass());

			// Removing REPO's server reaches the contributed handler, which records exactly this
			// manager, as the assertion right after checks.
			StandInRepository.remove(REPO);
			assertEquals(List.of(manager), ((RecordingHandler) handler).deactivations);
			manager.closeAllActiveTransactions();
			other.closeAllActiveTransactions();
		} finally {
			// Removes both repositories even if REPO is already gone, then drops every extension
			// whose first configuration element names RecordingHandler.
			StandInRepository.remove(REPO);
			StandInRepository.remove(OTHER_REPO);
			for (IExtension extension : registry.getExtensionPoint(ISiriusRemoteExceptionHandlerRegistryListener.EXCEPTION_HANDLER_EXTENSION_POINT).getExtensions()) {
				if (RecordingHandler.class.getName().equals(extension.getConfigurationElements()[0].getAttribute("class"))) {
					registry.removeExtension(extension, token);
				}
			}
		}
	}

	@Test
	public void networkBreakdownTakesTheManagerOutOfTheRegistry() {
		StandInRepository.create(OTHER_REPO);
		try {
			CDORepositoryManager manager = connect(OTHER_REPO);
			CDOSession session = manager.getCurrentCDOSession();
			// After the default handler handles a breakdown, the session no longer maps to a
			// manager, and connecting again gives a different manager.
			manager.getRemoteExceptionHandler().handleNetworkBreakdown(manager);
			assertNull(CDORepositoryManagerRegistry.getRepositoryManager(session));
			CDORepositoryManager next = connect(OTHER_REPO);
			assertNotSame(manager, next);
			next.closeAllActiveTransactions();
			manager.closeAllActiveTransactions();
		} finally {
			StandInRepository.remove(OTHER_REPO);
		}
	}
}
