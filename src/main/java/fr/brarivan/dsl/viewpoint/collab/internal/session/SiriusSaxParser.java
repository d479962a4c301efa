package fr.brarivan.dsl.viewpoint.collab.internal.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.sirius.business.internal.session.parser.SiriusSaxParserNormalAbortException;
import org.eclipse.sirius.tools.api.SiriusPlugin;
import org.xml.sax.SAXException;

/**
 * A simple SAX parser running a {@link SiriusSaxAnalyzer} on XML content.
 *
 */
public class SiriusSaxParser {

	/**
	 * Lazily created once and shared by all instances; creation is unsynchronized, so concurrent
	 * first calls may each build a factory.
	 */
	private static SAXParserFactory factory;

	private SAXParser parser;

	/**
	 * Default constructor.
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public SiriusSaxParser() throws ParserConfigurationException, SAXException {
		if (factory == null) {
			SAXParserFactory newFactory = SAXParserFactory.newInstance();
			// External entities and DTDs are never resolved.
			newFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Parameter entities are disabled as well, so DTD declarations cannot pull in external
			// content.
			newFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature key belongs to Xerces-based parsers; another implementation may reject
			// it with an exception from the constructor.
			newFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory = newFactory;
		}
		// Each instance gets its own parser because SAXParser instances are not thread-safe.
		this.parser = factory.newSAXParser();
	}

	/**
	 * Parse an InputStream.
	 * 
	 * @param is
	 *            the InputStream to parse
	 * @param analyzer
	 *            the analyzer to use
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse(final InputStream is, final SiriusSaxAnalyzer<?> analyzer) throws SAXException, IOException {
		try {
			// The early-stop exception from SiriusSaxAnalyzer.stop is swallowed, so a stopped
			// parse returns normally with the result already set on the analyzer.
			parser.parse(is, analyzer);
		} catch (final SiriusSaxParserNormalAbortException e) {
			// Nothing to do
			
		}
	}

	/**
	 * Parses a file.
	 * 
	 * @param file
	 *            the file to parse
	 * @param analyzer
	 *            the analyzer to use
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse(final IFile file, final SiriusSaxAnalyzer<?> analyzer) throws SAXException, IOException {
		InputStream inputStream = null;
		try {
			// Reads the file's raw file-system location directly, bypassing the workspace; this
			// fails if the file has no local location.
			inputStream = new FileInputStream(new File(file.getRawLocation().toOSString()));
			parse(inputStream, analyzer);
		} finally {
			if (inputStream != null) {
				try {
					// A failed close is only logged, so it never hides an exception thrown by
					// parsing.
					inputStream.close();
				} catch (final IOException e) {
					SiriusPlugin.getDefault().error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Little helper to analyze an IFile.
	 * 
	 * @param file
	 *            the file to analyze
	 * @param analyzer
	 *            the analyzer to use
	 * @return the anaylze result
	 */
	public static <T> T analyze(final IFile file, final SiriusSaxAnalyzer<T> analyzer) {
		// Parse and configuration errors are logged rather than rethrown.
		try {
			final SiriusSaxParser parser = new SiriusSaxParser();
			parser.parse(file, analyzer);
		} catch (final SAXException e) {
			SiriusPlugin.getDefault().error(e.getMessage(), e);
		} catch (final IOException e) {
			SiriusPlugin.getDefault().error(e.getMessage(), e);
		} catch (final ParserConfigurationException e) {
			SiriusPlugin.getDefault().error(e.getMessage(), e);
		}
		
		// If parsing fails or finds nothing, this returns whatever the analyzer held, normally
		// null.
		return analyzer.getResult();
	}

}
