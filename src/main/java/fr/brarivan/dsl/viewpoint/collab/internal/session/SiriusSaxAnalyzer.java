package fr.brarivan.dsl.viewpoint.collab.internal.session;

import fr.brarivan.dsl.viewpoint.collab.Messages;

import org.eclipse.sirius.business.internal.session.parser.SiriusSaxParserNormalAbortException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Analyzer that stops parsing as soon as the data we are searching for is
 * found.
 * 
 * <T> the type of result.
 *
 */
public class SiriusSaxAnalyzer<T> extends DefaultHandler {

	/**
	 * Stays null until stop is called, so null also means the searched data was not found.
	 */
	private T result;

	public SiriusSaxAnalyzer() {
	    // default constructor
	}

	/**
	 * Use to stop the parser and assign the result found.
	 * 
	 * @param res
	 *            the result of the parsing
	 * @throws SiriusSaxParserNormalAbortException
	 *             to stop the parser
	 */
	public void stop(final T res) throws SiriusSaxParserNormalAbortException {
		result = res;
		// Throwing is the only way to halt SAX parsing early; SiriusSaxParser.parse catches this
		// exception, so callers just see a normal return.
		throw new SiriusSaxParserNormalAbortException(Messages.SiriusSaxAnalyzer_stopParsingMessage);
	}

	/**
	 * Returns the result of the parsing or <code>null</code> if none.
	 * 
	 * @return the result of the parsing or <code>null</code> if none.
	 */
	public T getResult() {
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A non-null result ends parsing at the first matching element, and later elements are
		// never seen.
		final T res = analyzeStartElement(uri, localName, qName, attributes);
		if (res != null) {
			stop(res);
		}
	}

	/**
	 * This method is meant to be overridden by sub-classes to do the data
	 * analysis and return the data searched or <code>null</code> if not the
	 * case.
	 * 
	 * @param uri
	 *            XML element
	 * @param localName
	 *            XML element
	 * @param qName
	 *            XML element
	 * @param attributes
	 *            attributes
	 * @return the data found or <code>null</code> if not the case.
	 * @throws SAXException
	 * @see org.xml.sax.Attributes
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(String, String,
	 *      String, Attributes)
	 */
	public T analyzeStartElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		// The default returns null for every element, so an analyzer that does not override this
		// reads the whole document and yields null.
		super.startElement(uri, localName, qName, attributes);
		return null;
	}

}
