/*
 * Animates a view's layout width from its width at construction to a target width. Each frame sets
 * the layout params width to the interpolated value and requests a new layout.
 */
package org.cylerix.dk.redfeed.shared;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that resizes a view's width from its current width to a target width.
 */
public class ViewResizeAnimation extends Animation {
    private View view;
    private  int startWidth;
    private int targetWidth;

    public ViewResizeAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
        // Read at construction, so a view not yet laid out reports 0 and the animation grows from
        // 0.
        startWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With start 200, target 600 and time 0.25, the width is 200 + 100 = 300; the int cast
        // truncates toward zero.
        int newWidth = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        view.getLayoutParams().width = newWidth;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Reports that the animation changes the view's bounds.
        return true;
    }
}
