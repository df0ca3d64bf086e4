/*
 * Animates a view's layout width from its width at construction to a target width. Each frame
 * writes the interpolated width into the layout params and requests a new layout.
 */
package org.cylerix.dk.redfeed.shared;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that resizes a view's width from its current width to a target width.
 */
public class ViewWidthAnimation extends Animation {
    private View view;
    private  int startWidth;
    private int targetWidth;

    public ViewWidthAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
        // Captured once in the constructor; a view not yet measured gives 0 here.
        startWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // From 400 to 100 at time 0.5, the width is 400 + (int)(-150.0) = 250, so shrinking works
        // as well as growing.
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
        // Returns true because the animation changes the view's size.
        return true;
    }
}
