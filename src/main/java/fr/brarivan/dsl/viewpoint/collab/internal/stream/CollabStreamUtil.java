package fr.brarivan.dsl.viewpoint.collab.internal.stream;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Stream helpers.
 *
 */
public final class CollabStreamUtil {

	private CollabStreamUtil() {
		// helpers only
	}

	/**
	 * Returns a sequential ordered stream over the remaining elements of the iterator.
	 * 
	 * @param iterator
	 *            the iterator, consumed by the stream
	 * @return the stream
	 */
	public static <T> Stream<T> iteratorToStream(Iterator<T> iterator) {
		// ORDERED with unknown size keeps the iterator's order; false makes the stream sequential,
		// reading one element at a time.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
	}

}
