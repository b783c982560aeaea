package com.bridavik.ui.widgets.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed with two fingers and moved with one. It shows the picture
 * with the scale type it was given; the first gesture takes over the current placement in a
 * matrix. A new image or a new size of the view returns to the given scale type.
 */
public class GestureImageView extends ImageView {

	private static final float DEFAULT_MAX_SCALE = 4.0f;

	private Matrix mMatrix;
	private float[] mValues;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	/**
	 * Scale type set by the owner; MATRIX stands in for it only while gestures move the picture.
	 */
	private ScaleType mScaleType;
	/**
	 * True while the picture is placed by mMatrix. Has no initializer on purpose: ImageView's
	 * constructor already calls the overridden setters below.
	 */
	private boolean mMatrixMode;
	/**
	 * Largest scale, as screen pixels per picture pixel, that zooming may reach.
	 */
	private float mMaxScale;
	/**
	 * Scale the picture had when gestures took over; zooming never goes below the smaller of this
	 * and the scale that fits the whole picture into the view.
	 */
	private float mStartScale;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mMatrix = new Matrix();
		mValues = new float[9];
		mMaxScale = DEFAULT_MAX_SCALE;
		mScaleType = getScaleType();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	/**
	 * Sets the largest scale zooming may reach, in screen pixels per picture pixel; 1 keeps the
	 * picture from being enlarged beyond its own size.
	 */
	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		mScaleType = scaleType;
		mMatrixMode = false;
		super.setScaleType(scaleType);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		resetZoom();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		resetZoom();
		super.setImageResource(resId);
	}

	@Override
	public void setImageURI(Uri uri) {
		resetZoom();
		super.setImageURI(uri);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		// While the picture is being zoomed or is larger than the view, a scrolling parent must not
		// take the gesture away.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(mScaleDetector.isInProgress() || (mMatrixMode && canPan()));
		}
		return true;
	}

	/**
	 * Back to the owner's scale type, dropping any zoom.
	 */
	private void resetZoom() {
		if (mMatrixMode) {
			mMatrixMode = false;
			super.setScaleType(mScaleType);
		}
	}

	/**
	 * Takes the picture's current placement over into mMatrix and shows it through that from now
	 * on.
	 */
	private void startMatrixMode() {
		if (mMatrixMode) {
			return;
		}
		if (mScaleType == ScaleType.FIT_XY) {
			// FIT_XY stretches the drawable instead of using a matrix; the closest matrix placement
			// is the whole picture centred.
			Drawable drawable = getDrawable();
			float scale = getFitScale();
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((getContentWidth() - drawable.getIntrinsicWidth() * scale) / 2,
					(getContentHeight() - drawable.getIntrinsicHeight() * scale) / 2);
		} else {
			mMatrix.set(getImageMatrix());
		}
		mStartScale = getCurrentScale();
		mMatrixMode = true;
		super.setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
	}

	private float getCurrentScale() {
		mMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private float getFitScale() {
		Drawable drawable = getDrawable();
		return Math.min(getContentWidth() / (float) drawable.getIntrinsicWidth(),
				getContentHeight() / (float) drawable.getIntrinsicHeight());
	}

	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private RectF getPictureRect() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	private boolean canPan() {
		RectF rect = getPictureRect();
		return rect.width() > getContentWidth() || rect.height() > getContentHeight();
	}

	/**
	 * Centres the picture on each axis where it is smaller than the view, and elsewhere keeps its
	 * edges from moving inside the view.
	 */
	private void fixTranslation() {
		RectF rect = getPictureRect();
		float width = getContentWidth();
		float height = getContentHeight();
		float dx = 0;
		float dy = 0;

		if (rect.width() <= width) {
			dx = (width - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < width) {
			dx = width - rect.right;
		}

		if (rect.height() <= height) {
			dy = (height - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < height) {
			dy = height - rect.bottom;
		}

		mMatrix.postTranslate(dx, dy);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			startMatrixMode();
			float current = getCurrentScale();
			float minScale = Math.min(getFitScale(), mStartScale);
			float maxScale = Math.max(mMaxScale, minScale);
			float target = current * detector.getScaleFactor();
			if (target < minScale) {
				target = minScale;
			} else if (target > maxScale) {
				target = maxScale;
			}
			float factor = target / current;
			// The matrix works in the content area, which starts inside the padding.
			mMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
			fixTranslation();
			setImageMatrix(mMatrix);
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mScaleDetector.isInProgress()) {
				return false;
			}
			startMatrixMode();
			mMatrix.postTranslate(-distanceX, -distanceY);
			fixTranslation();
			setImageMatrix(mMatrix);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return performClick();
		}

		@Override
		public void onLongPress(MotionEvent e) {
			performLongClick();
		}
	}
}
