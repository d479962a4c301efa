package fr.brarivan.dsl.viewpoint.collab.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.api.RepositoryUser;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/** J05: user B deletes an element that user A's model references. */
public class CDOSiriusStaleReferencePolicyIT {
	private static final String REPOSITORY = "CDOSiriusStaleReferencePolicyIT";
	private static RepositoryConfig config;
	private final List<IStatus> warnings = new CopyOnWriteArrayList<>();
	private final ILogListener logListener = (status, plugin) -> {
		if (status.getSeverity() == IStatus.WARNING) {
			warnings.add(status);
		}
	};
	private RepositoryUser a, b;
	private EAnnotation holder;

	@BeforeAll
	static void createRepository() {
		StandInRepository.create(REPOSITORY);
		config = RepositoryUser.config(REPOSITORY);
	}

	/** A shares an element and a holder referencing it; B reads both. */
	@BeforeEach
	void share(org.junit.jupiter.api.TestInfo info) throws Exception {
		String n = info.getTestMethod().get().getName();
		a = new RepositoryUser(config, n + "A");
		b = new RepositoryUser(config, n + "B");
		EAnnotation element = EcoreFactory.eINSTANCE.createEAnnotation();
		holder = EcoreFactory.eINSTANCE.createEAnnotation();
		holder.setSource("holder");
		holder.getReferences().add(element);
		a.edit(() -> {
			a.tx.createResource("/" + n + "/semantic").getContents().add(element);
			a.tx.createResource("/" + n + "/representations").getContents().add(holder);
		});
		a.commit();
		((BasicCommandStack) a.domain.getCommandStack()).saveIsDone();
		Platform.addLogListener(logListener);
	}

	@AfterEach
	void removeLogListener() {
		Platform.removeLogListener(logListener);
	}

	private EAnnotation deleteElementAsB(String test) throws Exception {
		EAnnotation holderB = (EAnnotation) b.tx.getResource("/" + test + "/representations").getContents().get(0);
		b.edit(() -> b.tx.getResource("/" + test + "/semantic").getContents().clear());
		return holderB;
	}

	@Test
	public void referenceToARemotelyDeletedElementIsRemovedWithoutDirtying() throws Exception {
		deleteElementAsB("referenceToARemotelyDeletedElementIsRemovedWithoutDirtying");
		b.commit();

		assertTrue(holder.getReferences().isEmpty());
		assertTrue(warnings.stream().anyMatch(s -> s.getMessage().contains("is referencing an unknown element through the feature 'references'")));
		assertFalse(a.tx.isDirty());
		assertFalse(((BasicCommandStack) a.domain.getCommandStack()).isSaveNeeded());
	}

	@Test
	public void referenceOfAHolderLockedByAnotherUserReadsAsStaleAndWaits() throws Exception {
		EAnnotation holderB = deleteElementAsB("referenceOfAHolderLockedByAnotherUserReadsAsStaleAndWaits");
		b.tx.lockObjects(List.of(CDOUtil.getCDOObject(holderB)), LockType.WRITE, 1000);
		b.commit();

		Object stale = holder.getReferences().get(0);
		assertTrue(stale instanceof CDOSiriusStaleObject && ((EObject) stale).eIsProxy());
		ForbiddenStaleReferenceCleaner cleaner = a.manager.getForbiddenStaleReferenceCleaner(a.tx);
		assertEquals(1, cleaner.getStaleReferencesToClean().size());
		assertFalse(a.tx.isDirty());
	}
}
