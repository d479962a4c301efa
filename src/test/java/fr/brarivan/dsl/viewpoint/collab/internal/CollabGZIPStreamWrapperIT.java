/*
 * Checks that a session opened while the gzip system property is set uses CollabGZIPStreamWrapper,
 * and pins down that wrapper's output. The data is written through the wrapper and every write to
 * the sink is recorded. The largest write, the exact bytes against reference gzip streams built at
 * two levels, and a round trip through the input side are then asserted.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.cdo.internal.net4j.CDONet4jSessionImpl;
import org.eclipse.net4j.util.io.IStreamWrapper;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;

/** J01 (GZIP): the test run starts with -Dfr.brarivan.dsl.viewpoint.collab.stream.gzip=true (pom.xml). */
public class CollabGZIPStreamWrapperIT {

	@Test
	public void newSessionsCompressTheirStreams() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CollabGZIPStreamWrapperIT");
		fixture.share(new CDOImporter(), "Share");
		IStreamWrapper wrapper = ((CDONet4jSessionImpl) fixture.manager().getCurrentCDOSession()).getStreamWrapper();
		assertTrue(wrapper instanceof CollabGZIPStreamWrapper, String.valueOf(wrapper));

		// output: buffers of 64 KiB (the chunks it writes), BEST_SPEED (same bytes as a reference stream at that level)
		byte[] data = new byte[200_000];
		new Random(1).nextBytes(data);
		for (int i = 0; i < data.length; i += 2) {
			data[i] = 'a';
		}
		List<Integer> chunks = new ArrayList<>();
		// Records the length of each write to the sink; the largest must be 65536, the wrapper's
		// buffer size.
		ByteArrayOutputStream compressed = new ByteArrayOutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				chunks.add(len);
				super.write(b, off, len);
			}
		};
		try (OutputStream out = wrapper.wrapOutputStream(compressed)) {
			out.write(data);
		}
		assertEquals(65536, chunks.stream().mapToInt(Integer::intValue).max().getAsInt());
		// The output equals a reference stream made at BEST_SPEED with the same buffer, and it
		// differs from one made at the default level, so the level is checked and not just the
		// format.
		assertArrayEquals(gzip(data, Deflater.BEST_SPEED), compressed.toByteArray());
		assertFalse(java.util.Arrays.equals(gzip(data, Deflater.DEFAULT_COMPRESSION), compressed.toByteArray()));
		// The cast asserts that the input side is a GZIPInputStream; reading everything back must
		// give the original bytes.
		try (GZIPInputStream in = (GZIPInputStream) wrapper.wrapInputStream(new ByteArrayInputStream(compressed.toByteArray()))) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	/**
	 * GZIPOutputStream has no constructor argument for the level, so the instance initializer sets
	 * it on the protected deflater before any data is written.
	 */
	private static byte[] gzip(byte[] data, int level) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes, 65536) {
			{
				def.setLevel(level);
			}
		}) {
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
