package app.coroutines;

import a2.b_2;

import b2.g_2;

import h2.p_2;

import kotlinx.coroutines.internal.b0_2;
import kotlinx.coroutines.internal.w_2;

import p2.o1_2;
import p2.t_2;

import x1.k_2;
import x1.l_2;

import z1.d_2;

public final class UndispatchedStarter {
    /**
     * Calls block directly on the current thread, then resumes continuation with its value or its
     * thrown error.
     */
    public static final <R, T> void startUndispatched(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R object,
        d_2<? super T> continuation) {

        d_2 _continuation = g_2.a(continuation);
        Object result;
        try {
            z1.g_2 context = continuation.c();
            Object oldState = b0_2.c(context, (Object)null);


            try {

                result = ((p_2) i2.p_2.a(block, 2)).f(object, _continuation); 
            } finally {


                // Restored in finally so the saved state is put back even when block throws.
                b0_2.a(context, oldState);
            }

        }catch(Throwable t) {
 
            k_2.a_2 companion = k_2.d;
            result = l_2.a(t);
            _continuation.g(k_2.a(result));
            return;
        }

        // With the b_2.c() marker, continuation is not resumed here.
        if(result == b_2.c())
            return;

        _continuation.g(k_2.a(result));
 
    }

    /**
     * Runs block against scope on the current thread and returns the result or b_2.c().
     */
    public static final <T, R> Object runUndispatched(w_2<? super T> scope, R object,
        p_2<? super R, ? super d_2<? super T>, ? extends Object> block) {
        Object obj;
        try {
            try {
                obj = ((p_2) i2.p_2.a(block, 2)).f(object, scope);
            } catch(Throwable t) {
                // A throw from block is wrapped in t_2 so it passes through scope.Z like any other
                // result.
                obj = new t_2(t, false, 2, null);
            }


            if(obj == b_2.c())
                return b_2.c();

            obj = scope.Z(obj);
            if(obj == o1_2.b) {
                return b_2.c();
            }

            if(obj instanceof t_2) {
 
                // A t_2 result is unwrapped and its throwable rethrown to the caller.
                throw ((t_2)obj).a;
            }return o1_2.h(obj);
        }catch(Throwable throwable) {
            throw throwUnchecked(throwable);
        }



    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
