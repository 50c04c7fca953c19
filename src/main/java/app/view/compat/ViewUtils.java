package app.view.compat;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Static helpers that send each view call to one per-API implementation, chosen once when the
 * class loads.
 */
class ViewUtils {
    private static final ViewImpl IMPL;

    /**
     * Lets an animator drive a view's clip bounds through ViewCompat; a null Rect removes the
     * clip.
     */
    static final Property<View, Rect> CLIP_BOUNDS = new Property<View, Rect>(Rect.class, "clipBounds") {
        @Override
        public Rect get(View view) {
            return ViewCompat.getClipBounds(view);
        }

        @Override
        public void set(View view, Rect clipBounds) {
            ViewCompat.setClipBounds(view, clipBounds);
        }
    };

    /**
     * Lets an animator drive the transition alpha through IMPL. Because the value is a boxed
     * Float, setting null fails on unboxing.
     */
    static final Property<View, Float> TRANSLATION_ALPHA = new Property<View, Float>(Float.class, "translationAlpha") {
        @Override
        public Float get(View view) {
            return getTransitionAlpha(view);
        }

        @Override
        public void set(View view, Float alpha) {
            setTransitionAlpha(view, alpha);
        }
    };

    static {
        // API 29 and later use ViewImplApi29; every older level shares ViewImplBase.
        if (Build.VERSION.SDK_INT >= 29) {
            IMPL = new ViewImplApi29();
        } else {
            IMPL = new ViewImplBase();
        }
    }

    static void clearNonTransitionAlpha(View view) {
        IMPL.clearNonTransitionAlpha(view);
    }

    /**
     * Each call returns a new wrapper; nothing is cached per view.
     */
    static ViewOverlayImpl getOverlay(View view) {
        return new ViewOverlayImplBase(view);
    }

    static float getTransitionAlpha(View view) {
        return IMPL.getTransitionAlpha(view);
    }

    static GhostViewImpl getGhostView(View view) {
        return new GhostViewImplBase(view);
    }

    static void removeGhostView(View view) {
        IMPL. removeGhostView(view);
    }

    static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        IMPL.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    static void setTransitionAlpha(View view, float alpha) {
        IMPL.setTransitionAlpha(view, alpha);
    }

    static void setTransitionVisibility(View view, int visibility) {
        IMPL.setTransitionVisibility(view, visibility);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        IMPL.transformMatrixToGlobal(view, matrix);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        IMPL.transformMatrixToLocal(view, matrix);
    }
}
