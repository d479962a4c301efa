/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ext.emf.tx;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.util.ValidateEditSupport;

/** Forwards every call to a delegate (none: edits are valid). */
public class DelegatingValidateEditSupport implements ValidateEditSupport {
	private ValidateEditSupport delegate;

	public DelegatingValidateEditSupport(ValidateEditSupport delegate) {
		this.delegate = delegate;
	}

	public ValidateEditSupport getDelegate() {
		return delegate;
	}

	public IStatus validateEdit(Transaction transaction, Object context) {
		return delegate != null ? delegate.validateEdit(transaction, context) : Status.OK_STATUS;
	}

	public void finalizeForCommit() {
		if (delegate != null) {
			delegate.finalizeForCommit();
		}
	}

	public void finalizeForRollback() {
		if (delegate != null) {
			delegate.finalizeForRollback();
		}
	}

	public void dispose() {
		if (delegate instanceof DelegatingValidateEditSupport) {
			((DelegatingValidateEditSupport) delegate).dispose();
		}
		delegate = null;
	}
}
