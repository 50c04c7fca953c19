package q0;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import b1.c_2;

import com.google.android.material.internal.m_2;
import com.google.android.material.internal.o_2;

import app.ids.b_2;
import app.ids.j_2;
import app.ids.k_2;

public class a_2 extends g_2 {
    private static final int DEF_STYLE_RES = j_2.m;
    private static final int[][] ENABLED_CHECKED_STATES = {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;
    private boolean centerIfNoTextEnabled;

    public a_2(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, b_2.c);
    }

    public a_2(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(g1.a_2.c(context, attributeSet, defStyleAttr, DEF_STYLE_RES), attributeSet, defStyleAttr);
        Context themedContext = getContext();
        TypedArray attributes = m_2.h(themedContext, attributeSet, k_2.U2, defStyleAttr, DEF_STYLE_RES);
        if (attributes.hasValue(k_2.V2)) {
            CompoundButtonCompat.setButtonTintList(this, c_2.a(themedContext, attributes, k_2.V2));
        }
        this.useMaterialThemeColors = attributes.getBoolean(k_2.X2, false);
        this.centerIfNoTextEnabled = attributes.getBoolean(k_2.W2, true);
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialThemeColorsTintList == null) {
            int[][] states = ENABLED_CHECKED_STATES;
            int[] colors = new int[states.length];
            int checkedColor = t0.a_2.d(this, b_2.f);
            int baseColor = t0.a_2.d(this, b_2.k);
            int overlayColor = t0.a_2.d(this, b_2.h);
            colors[0] = t0.a_2.h(baseColor, checkedColor, 1.0f);
            colors[1] = t0.a_2.h(baseColor, overlayColor, 0.54f);
            colors[2] = t0.a_2.h(baseColor, overlayColor, 0.38f);
            colors[3] = t0.a_2.h(baseColor, overlayColor, 0.38f);
            this.materialThemeColorsTintList = new ColorStateList(states, colors);
        }

        return this.materialThemeColorsTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable buttonDrawable;
        // Without text, the button is shifted to the horizontal centre of the view.
        if (this.centerIfNoTextEnabled && TextUtils.isEmpty(getText()) && (buttonDrawable = CompoundButtonCompat.getButtonDrawable(this)) != null) {
            int width = ((getWidth() - buttonDrawable.getIntrinsicWidth()) / 2) * (o_2.e(this) ? -1 : 1);
            int save = canvas.save();
            canvas.translate((float) width, 0.0f);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
            if (getBackground() != null) {
                Rect bounds = buttonDrawable.getBounds();
                DrawableCompat.setHotspotBounds(getBackground(), bounds.left + width, bounds.top, bounds.right + width, bounds.bottom);
                return;
            }
            return;
        }
        super.onDraw(canvas);
    }

    public void setCenterIfNoTextEnabled(boolean centerIfNoTextEnabled) {
        this.centerIfNoTextEnabled = centerIfNoTextEnabled;
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
