/*
 * Callback contract: take an object directly, or through a Kotlin continuation.
 */
package callbacks;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface Callback {
    void accept(Object obj);
    Object process(Object obj, Continuation<? super Unit> continuation);
}
