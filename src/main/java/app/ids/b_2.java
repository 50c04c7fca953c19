package app.ids;

import i2.e_2;

import p2.l0_2;
import p2.q1_2;

public abstract class b_2 extends q1_2 implements l0_2 {
    private b_2() {
    }

    public b_2(e_2 marker) {
        this();
    }
}
