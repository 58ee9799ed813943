package id.acip.aios.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view's layout params from its current size to the given one, growing it when expand
 * is true and shrinking it otherwise.
 */
public class ExpandCollapseViewAnimation extends Animation {
    private final View view;
    private final int startWidth, startHeight, width, height;

    public ExpandCollapseViewAnimation(View view, int width, int height, boolean expand) {
        this.view = view;
        this.startWidth = view.getWidth();
        this.startHeight = view.getHeight();
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = startWidth + (int) ((width - startWidth) * interpolatedTime);
        params.height = startHeight + (int) ((height - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
