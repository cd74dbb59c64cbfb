package com.lanlenex.enterprise;

/**
 * Tests one value of type T and returns true when it matches.
 */
public interface Predicate<T> {
	public boolean apply(T obj);
}
