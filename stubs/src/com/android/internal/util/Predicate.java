/*
 * Stand-in for the platform interface Fresco 0.8.1 links against; SDK 35 no longer has it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
