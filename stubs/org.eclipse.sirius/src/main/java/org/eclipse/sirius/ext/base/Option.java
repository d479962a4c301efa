/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ext.base;

import java.util.NoSuchElementException;

public final class Option<T> {
	private final T value;

	private Option(T value) {
		this.value = value;
	}

	public static <T> Option<T> newSome(T value) {
		if (value == null) {
			throw new IllegalArgumentException("null");
		}
		return new Option<T>(value);
	}

	public static <T> Option<T> newNone() {
		return new Option<T>(null);
	}

	public static <T> Option<T> of(T valueOrNull) {
		return new Option<T>(valueOrNull);
	}

	public boolean some() {
		return value != null;
	}

	public T get() {
		if (value == null) {
			throw new NoSuchElementException();
		}
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "None" : "Some(" + value + ")";
	}
}
