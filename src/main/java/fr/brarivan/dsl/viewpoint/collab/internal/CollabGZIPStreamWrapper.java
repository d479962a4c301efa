package fr.brarivan.dsl.viewpoint.collab.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.net4j.util.io.GZIPStreamWrapper;

/**
 * See {@link GZIPStreamWrapper}.
 * 
 * 
 */
public class CollabGZIPStreamWrapper extends GZIPStreamWrapper {

	/**
	 * An integer system property specifying the GZIP buffer size when wrapping streams.
	 */
	public static final String BUFFER_SIZE_PROPERTY = "fr.brarivan.dsl.viewpoint.collab.stream.gzip.bufferSize"; //$NON-NLS-1$

	/** Default buffer size. */
	public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

	/**
	 * An integer system property specifying the GZIP compression level.
	 */
	public static final String COMPRESSION_LEVEL_PROPERTY = "fr.brarivan.dsl.viewpoint.collab.stream.gzip.compressionLevel"; //$NON-NLS-1$

	/** Default compression level. */
	public static final int DEFAULT_COMPRESSION_LEVEL = Deflater.BEST_SPEED;

	/**
	 * Sets a custom buffer size for GZIP input streams.
	 */
	@Override
	public GZIPInputStream wrapInputStream(InputStream in) throws IOException {
		// The property is read on every call. A missing or non-integer value gives the default of
		// 64 * 1024 = 65536 bytes.
		int bufferSize = Integer.getInteger(BUFFER_SIZE_PROPERTY, DEFAULT_BUFFER_SIZE);
		GZIPInputStream stream;
		// A stream that is already gzip-wrapped is returned as is, so it is never wrapped twice
		// and the buffer size does not apply to it.
		if (in instanceof GZIPInputStream) {
			stream = (GZIPInputStream)in;
		} else {
			stream = new GZIPInputStream(in, bufferSize);
		}

		return stream;
	}

	/**
	 * Sets a custom buffer size and compression level for GZIP output streams.
	 */
	@Override
	public GZIPOutputStream wrapOutputStream(OutputStream out) throws IOException {
		GZIPOutputStream stream = null;

		int bufferSize = Integer.getInteger(BUFFER_SIZE_PROPERTY, DEFAULT_BUFFER_SIZE);
		final int compressionLevel = Integer.getInteger(COMPRESSION_LEVEL_PROPERTY, DEFAULT_COMPRESSION_LEVEL);

		if (out instanceof GZIPOutputStream) {
			stream = (GZIPOutputStream)out;
		} else {
			// GZIPOutputStream takes no level argument, so the initializer sets the inherited
			// Deflater def. This happens after the superclass constructor has written the header,
			// so the level applies to the data.
			stream = new GZIPOutputStream(out, bufferSize) {
				{
					def.setLevel(compressionLevel);
				}
			};
		}

		return stream;
	}
}
