package callbacks;

import x1.q_2;

import z1.d_2;

public interface Callback {
    void accept(Object obj);
    /**
     * Values arrive either through accept or, together with a continuation, through process.
     */
    Object process(Object obj, d_2<? super q_2> continuation);
}
