package app.coroutines;

import a2.b_2;

import h2.p_2;

import kotlinx.coroutines.internal.f_2;

import x1.k_2;
import x1.l_2;
import x1.q_2;

import z1.d_2;

public final class CoroutineBridge {
    /**
     * Default-argument entry point. Bit 4 of mask drops onCancellation, so a caller omitting it
     * passes null on.
     */
    public static void startCancellableDefault(p_2 block, Object arg, 
       d_2 continuation, h2.l_2 onCancellation, int mask, Object obj) {
        // A set bit with value 4 means onCancellation was left out
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

       startCancellable(block, arg, continuation, onCancellation);
    }

    /**
     * Resumes continuation with t as a failure, then rethrows t so the caller also sees it.
     */
    private static final void resumeWithError(d_2<?> continuation, Throwable t) {
        try {
            k_2.a_2 companion = k_2.d;
            continuation.g(k_2.a(l_2.a(t)));
 
            throw t;
        }catch(Throwable throwable) {
            throw throwUnchecked(throwable);
        }

    }

    /**
     * If resuming throws, the throwable goes to other as a failure, not to continuation.
     */
    public static final void resumeCancellable(d_2<? super q_2> continuation, d_2<?> other) {
        try {
            d_2 _continuation = b_2.b(continuation );
            k_2.a_2 companion = k_2.d;
            f_2.c(_continuation, k_2.a(q_2.a), null, 2, null);
        }catch(Throwable throwable) {
            resumeWithError(other, throwable);
        }

    }

    /**
     * Starts block with object and continuation. A throw during start resumes continuation with
     * that error and is then rethrown.
     */
    public static final <R, T> void startCancellable(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R object,
        d_2<? super T> continuation, h2.l_2<? super Throwable, q_2> onCancellation) {
        try {
            d_2 _continuation = b_2.b(b_2.a(block, object, continuation));
            k_2.a_2 companion = k_2.d;
 
            f_2.b(_continuation, k_2.a(q_2.a), onCancellation);
        }catch(Throwable throwable) {
            resumeWithError(continuation, throwable);
        }

    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
