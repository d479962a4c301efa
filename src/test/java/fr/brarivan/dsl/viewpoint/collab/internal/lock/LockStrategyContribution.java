package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

import fr.brarivan.dsl.viewpoint.collab.internal.lock.extension.LockStrategyRegistryListener;

/** Adds and removes `lockstrategy` contributions at run time, as a plug-in would contribute them. */
public final class LockStrategyContribution {

	/**
	 * The extension's simple id. remove looks it up as the bundle's symbolic name + "." + id.
	 */
	private final String id;

	/** Contributes the given lockStrategy elements and waits until the plug-in's registry has them. */
	public LockStrategyContribution(String id, String lockStrategyElements, BooleanSupplier registered) throws Exception {
		this(id, LockStrategyRegistryListener.LOCK_STRATEGY_EXTENSION_POINT, lockStrategyElements, registered);
	}

	/** Contributes the given elements to another of the plug-in's extension points (lock operations). */
	public LockStrategyContribution(String id, String point, String elements, BooleanSupplier registered) throws Exception {
		this.id = id;
		// The id and elements are pasted into the XML unescaped, so they must keep it well-formed.
		String xml = "<?xml version=\"1.0\"?><plugin><extension id=\"" + id + "\" point=\""
				+ point + "\">" + elements + "</extension></plugin>";
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Not persisted, so the contribution lasts only for this run. A false return means the
		// registry refused it.
		if (!registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactoryOSGi.createContributor(FrameworkUtil.getBundle(getClass())), false, id, null, token())) {
			throw new IllegalStateException("Contribution refused: " + xml);
		}
		await(registered);
	}

	public void remove(BooleanSupplier removed) throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		registry.removeExtension(registry.getExtension(FrameworkUtil.getBundle(getClass()).getSymbolicName() + "." + id), token());
		await(removed);
	}

	private static Object token() throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// getTemporaryUserToken is reached by reflection because it is not on the
		// IExtensionRegistry interface.
		return registry.getClass().getMethod("getTemporaryUserToken").invoke(registry);
	}

	/** Registry listeners are told on a job thread. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 100 polls of 50 ms, which is the 5 s named in the error.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Condition not reached in 5 s");
		}
	}
}
