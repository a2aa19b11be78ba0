// Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 1.3.0
// links against and SDK 35 no longer has. Own code written from that one use.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
