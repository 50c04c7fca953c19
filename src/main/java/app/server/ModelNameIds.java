/*
 * Holder of int constants, each equal to the generated R string id of one model display name, with
 * a private constructor so it is never instantiated.
 */
package app.server;

import com.starmicronics.starwebprntpaid.R;

/**
 * String resource ids of the printer model display names, the values of the model list.
 */
public final class ModelNameIds {
    /**
     * Each value is a resource id, not text; resolving it to a name needs a Context or Resources.
     */
    public static final int mc_label3_display_name = R.string.mc_label3_display_name;
    public static final int mc_print2_display_name = R.string.mc_print2_display_name;
    public static final int mc_print3_display_name = R.string.mc_print3_display_name;
    public static final int mpop_display_name = R.string.mpop_display_name;
    public static final int tsp100iv_display_name = R.string.tsp100iv_display_name;
    public static final int tsp650ii_display_name = R.string.tsp650ii_display_name;
    public static final int tsp700ii_display_name = R.string.tsp700ii_display_name;
    public static final int tsp800ii_display_name = R.string.tsp800ii_display_name;
    public static final int fvp10_display_name = R.string.fvp10_display_name;
    public static final int sml200_display_name = R.string.sml200_display_name;
    public static final int sml300_display_name = R.string.sml300_display_name;
    /**
     * Several models have two ids, one per suffix, so each such model gives two entries in the
     * model list.
     */
    public static final int sms210i_starprnt_display_name = R.string.sms210i_starprnt_display_name;
    public static final int sms210i_escpos_display_name = R.string.sms210i_escpos_display_name;
    public static final int sms220i_starprnt_display_name = R.string.sms220i_starprnt_display_name;
    public static final int sms220i_escpos_display_name = R.string.sms220i_escpos_display_name;
    public static final int sms230i_starprnt_display_name = R.string.sms230i_starprnt_display_name;
    public static final int sms230i_escpos_display_name = R.string.sms230i_escpos_display_name;
    public static final int smt300i_starprnt_display_name = R.string.smt300i_starprnt_display_name;
    public static final int smt300i_escpos_display_name = R.string.smt300i_escpos_display_name;
    public static final int smt400i_starprnt_display_name = R.string.smt400i_starprnt_display_name;
    public static final int smt400i_escpos_display_name = R.string.smt400i_escpos_display_name;

    /**
     * Private and empty, so no instance can be made from outside.
     */
    private ModelNameIds() {
    }
}
