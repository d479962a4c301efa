/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session.parser;

import org.xml.sax.SAXException;

public class SiriusSaxParserNormalAbortException extends SAXException {
	private static final long serialVersionUID = 1L;

	public SiriusSaxParserNormalAbortException(String message) {
		super(message);
	}
}
