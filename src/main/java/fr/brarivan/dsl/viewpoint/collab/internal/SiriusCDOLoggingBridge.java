package fr.brarivan.dsl.viewpoint.collab.internal;

import org.eclipse.net4j.internal.util.om.OSGiBundle;
import org.eclipse.net4j.util.om.log.EclipseLoggingBridge;
import org.eclipse.net4j.util.om.log.OMLogger;

/**
 * Custom bridge for CDO logging that conditionally pipes messages to Eclipse's logging framework.
 * 
 */
public final class SiriusCDOLoggingBridge extends EclipseLoggingBridge {

	/**
	 * CDO logging bridge to Eclipse's default logging mechanism.
	 */
	public static final SiriusCDOLoggingBridge INSTANCE = new SiriusCDOLoggingBridge();

	private SiriusCDOLoggingBridge() {
		// prevent class instantiation otherwise than via singleton instance
	}

	@Override
	public void logged(OMLogger logger, OMLogger.Level level, String msg, Throwable t) {
		// This filter runs first so these informational messages are dropped even when a bundle
		// context exists.
		if (isPushTransactionOpeningMessage(msg, level, t)) {
			// don't show messages for opening push transactions
			return;
		}

		// The cast assumes every logger handed to this bridge belongs to an OSGi bundle.
		OSGiBundle omLoggerBundle = (OSGiBundle) logger.getBundle();

		// Without a bundle context, Eclipse logging cannot be used.
		if (omLoggerBundle.getBundleContext() == null) {
			return;
		}

		// delegate notification to default behavior
		super.logged(logger, level, msg, t);
	}

	/**
	 * All three conditions must hold: no throwable, INFO level, and a message starting with
	 * "Using" that contains "push transaction"; a null message never matches.
	 */
	private boolean isPushTransactionOpeningMessage(String msg, OMLogger.Level level, Throwable t) {

		boolean isPushTransactionOpeningMessage = true;

		// this is a message without exception details
		isPushTransactionOpeningMessage = (t == null);

		// message is an information-level entry
		isPushTransactionOpeningMessage = isPushTransactionOpeningMessage && (level == OMLogger.Level.INFO);

		// message is about using a push transaction
		isPushTransactionOpeningMessage = isPushTransactionOpeningMessage && (msg != null) && (msg.startsWith("Using")) //$NON-NLS-1$
				&& (msg.contains("push transaction")); //$NON-NLS-1$

		return isPushTransactionOpeningMessage;
	}
}
