/*
 * Lists the supported printer models and maps a localized display string back to its enum
 * constant. fromDisplayName resolves each model's display-name string resource through the given
 * Context, builds a lookup from those strings to constants, and returns the entry for the passed
 * string. Because the strings are read from resources at call time, the result depends on the
 * Context's current configuration, such as its locale.
 */
package printer.model;

import android.content.Context;

import java.util.HashMap;

import app.server.ModelNameIds;

public enum PrinterModel {
    // @formatter:off
    MC_LABEL3,
    MPOP,
    MC_PRINT2,
    MC_PRINT3,
    TSP100IV,
    TSP650II,
    TSP700II,
    TSP800II,
    FVP10,
    SML200,
    SML300,
    SMS210I_STARPRNT,
    SMS210I_ESCPOS,
    SMS220I_STARPRNT,
    SMS220I_ESCPOS,
    SMS230I_STARPRNT,
    SMS230I_ESCPOS,
    SMT300I_STARPRNT,
    SMT300I_ESCPOS,
    SMT400I_STARPRNT,
    SMT400I_ESCPOS;
    // @formatter:on

    public static PrinterModel fromDisplayName(String displayName, Context context) {
        // The table is rebuilt on every call, with one getString per model. The double-brace form
        // creates an anonymous HashMap subclass whose initializer reads the captured context. If
        // two resources yield the same text, the later put wins, so the order of these lines
        // matters.
        HashMap<String, PrinterModel> map = new HashMap<String, PrinterModel>() {{
            put(context.getString(ModelNameIds.mc_label3_display_name), MC_LABEL3);
            put(context.getString(ModelNameIds.mc_print2_display_name), MC_PRINT2);
            put(context.getString(ModelNameIds.mc_print3_display_name), MC_PRINT3);
            put(context.getString(ModelNameIds.mpop_display_name), MPOP);

            put(context.getString(ModelNameIds.tsp100iv_display_name), TSP100IV);
            put(context.getString(ModelNameIds.tsp650ii_display_name), TSP650II);
            put(context.getString(ModelNameIds.tsp700ii_display_name), TSP700II);
            put(context.getString(ModelNameIds.tsp800ii_display_name), TSP800II);

            put(context.getString(ModelNameIds.fvp10_display_name), FVP10);

            put(context.getString(ModelNameIds.sml200_display_name), SML200);
            put(context.getString(ModelNameIds.sml300_display_name), SML300);

            put(context.getString(ModelNameIds.sms210i_starprnt_display_name), SMS210I_STARPRNT);
            put(context.getString(ModelNameIds.sms210i_escpos_display_name), SMS210I_ESCPOS);
            put(context.getString(ModelNameIds.sms220i_starprnt_display_name), SMS220I_STARPRNT);
            put(context.getString(ModelNameIds.sms220i_escpos_display_name), SMS220I_ESCPOS);
            put(context.getString(ModelNameIds.sms230i_starprnt_display_name), SMS230I_STARPRNT);
            put(context.getString(ModelNameIds.sms230i_escpos_display_name), SMS230I_ESCPOS);

            put(context.getString(ModelNameIds.smt300i_starprnt_display_name), SMT300I_STARPRNT);
            put(context.getString(ModelNameIds.smt300i_escpos_display_name), SMT300I_ESCPOS);
            put(context.getString(ModelNameIds.smt400i_starprnt_display_name), SMT400I_STARPRNT);
            put(context.getString(ModelNameIds.smt400i_escpos_display_name), SMT400I_ESCPOS);
        }};
        // Matching is exact and case-sensitive, and any text without an entry yields null, so
        // callers must handle a missing model.
        return map.get(displayName);
    }
}
