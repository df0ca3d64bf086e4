/*
 * Shows the drawable with FIT_CENTER and switches to MATRIX only on the first pinch above 1x,
 * copying the fitted image matrix so the zoom continues from what is on screen. Zoom and pan then
 * share one matrix, and each change goes through moveBy to clamp the image to the view; a pinch
 * back to 1x restores FIT_CENTER, where canScrollHorizontally returns false.
 */
package tr.bm.android.imageslidergallery.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView shown fitted to its size that zooms with two fingers (up to MAX_ZOOM times) and
 * pans with one finger while zoomed. The pager only takes a swipe once the image is at its edge.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return getDrawable() != null;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the running product, e.g. zoom 3.5 times factor 1.5 gives 5.25, held at
				// 4.
				float next = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
				if (next == 1f) {
					fit();
					return true;
				}
				if (getScaleType() != ScaleType.MATRIX) {
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				// Scales by the ratio to the old zoom about the focus point, so the spot under the
				// fingers stays put.
				matrix.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY());
				zoom = next;
				// A zero move still runs the clamping that closes gaps the scale opened.
				moveBy(0, 0);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	private void fit() {
		zoom = 1f;
		setScaleType(ScaleType.FIT_CENTER);
	}

	/** The image's bounds on screen. */
	private RectF imageRect() {
		RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/** Moves the zoomed image, keeping it centred when smaller than the view, else without gaps at its edges. */
	private void moveBy(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		RectF rect = imageRect();
		matrix.postTranslate(inside(rect.left, rect.right, getWidth()), inside(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float inside(float start, float end, int size) {
		if (end - start <= size) {
			// Centres a small image: start 10, end 50, size 100 gives 20, so it spans 30 to 70.
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		// A larger image closes a gap at its start first, else one at its end, else stays.
		return end < size ? size - end : 0;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getScaleType() != ScaleType.MATRIX) {
			return false;
		}
		RectF rect = imageRect();
		return direction < 0 ? rect.left < 0 : rect.right > getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int index = 0;
		// When the first of two fingers lifts, the remaining one is index 1 in this event, so
		// tracking it avoids a jump on the next move.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) {
			index = 1;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
				&& getScaleType() == ScaleType.MATRIX) {
			moveBy(event.getX() - lastX, event.getY() - lastY);
		}
		lastX = event.getX(index);
		lastY = event.getY(index);
		return true;
	}
}
