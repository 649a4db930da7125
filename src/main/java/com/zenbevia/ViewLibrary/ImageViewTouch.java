/*
 * Zooms its image with a pinch. Each scale step multiplies a kept Matrix about the gesture's focus
 * point and applies it as the image matrix, so successive steps compound.
 */
package com.zenbevia.ViewLibrary;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms its image with a pinch, about the point between the fingers.
 */
public class ImageViewTouch extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector detector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector gesture) {
				// The first scale copies the matrix the current scale type produced, so the image
				// does not jump when switching to MATRIX.
				if (getScaleType() != ScaleType.MATRIX) {
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				matrix.postScale(gesture.getScaleFactor(), gesture.getScaleFactor(), gesture.getFocusX(), gesture.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning true keeps the move and up events coming, which the detector needs to track a
		// pinch.
		return true;
	}
}
