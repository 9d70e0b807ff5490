/*
 * Holds two final references with value equality: pairs are equal when both values match by
 * Objects.equals, and hashCode combines both, so null values work.
 */
package com.raltetor.svassist.core.utils;

import java.util.Objects;

/**
 * Pair of two values.
 */
public class Pair<F, S> {

	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The instanceof check ignores type arguments, so pairs with different generic types but
		// equal values compare equal.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
