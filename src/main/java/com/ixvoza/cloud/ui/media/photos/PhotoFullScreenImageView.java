/*
 * Shows one bitmap full screen with pinch zoom and panning, drawing it through its own matrix
 * rather than the ImageView scale type. Zoom and pan build up in supportMatrix, which is joined
 * after baseMatrix into combinedMatrix and copied into displayMatrix for onDraw. After each
 * change, setImageInScreenCenter either centres the image or closes any gap at its edges. Touches
 * go to a ScaleGestureDetector and a GestureDetector, and animations are posted runnables that
 * share this view's fields.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ixvoza.cloud.utils.AppLogger;

public class PhotoFullScreenImageView extends ImageView {
	private Bitmap bitmap;
	/**
	 * fitScale fits the whole bitmap in the view, minScale equals it and maxScale is three times
	 * it. All stay 0 until a bitmap is set on a laid-out view.
	 */
	float fitScale;
	float minScale;
	float maxScale;
	private Paint paint;
	private double lastDrawTime;
	private Runnable redrawRunnable;
	private GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;
	Runnable pendingRunnable;
	/**
	 * Combined as baseMatrix then supportMatrix. matrixValues[0], read from supportMatrix, serves
	 * as the current scale.
	 */
	Matrix baseMatrix = new Matrix();
	Matrix supportMatrix = new Matrix();
	float[] matrixValues = new float[9];
	Matrix combinedMatrix = new Matrix();
	private Matrix displayMatrix = new Matrix();
	/**
	 * When set, the next ACTION_UP outside a pinch animates the image back into place.
	 */
	boolean needsCentering;
	PhotosViewCallback touchListener;

	public PhotoFullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PhotoFullScreenImageView(Context context) {
		super(context);
		initialize(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Setting the bitmap again after layout recomputes fitScale for the new size and drops any
		// zoom.
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}

	@Override
	public ScaleType getScaleType() {
		// Always CENTER_INSIDE; where the image is drawn comes from displayMatrix in onDraw.
		return ScaleType.CENTER_INSIDE;
	}

	public void setPhotosViewSingleTouchedListener(PhotosViewCallback photoFullScreenFragment) {
		this.touchListener = photoFullScreenFragment;
	}

	private void initialize(Context context) {
		paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		redrawRunnable = new InvalidateRunnable(this);

		scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
		gestureDetector = new GestureDetector(context, new GestureListener(this));
	}

	public void setImageOnDrawMatrixBy(Matrix matrix) {
		// Only a differing matrix is copied, so an unchanged position causes no redraw.
		if ((matrix != null) && (!(displayMatrix.equals(matrix)))) {
			displayMatrix.set(matrix);
			invalidate();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		baseMatrix.reset();
		supportMatrix.reset();
		combinedMatrix.reset();

		if (this.bitmap != null) {
			// A 2160x1440 bitmap in a 1080x1920 view gives min(0.5, 1.333) = 0.5, so maxScale is
			// 1.5. A view not yet laid out gives 0, and onLayout sets it again.
			fitScale = Math.min((float) getWidth() / (float) this.bitmap.getWidth(),
					(float) getHeight() / (float) this.bitmap.getHeight());
			minScale = fitScale;
			maxScale = minScale * 3.0F;
			setImageOnDrawMatrixBy(combinedMatrix);
			zoomTo(fitScale, getWidth() / 2.0F, getHeight() / 2.0F);
		}
	}

	private void setImageInScreenCenter(boolean isAnimation) {
		if (bitmap != null) {
			combinedMatrix.set(baseMatrix);
			combinedMatrix.postConcat(supportMatrix);
			RectF rect = new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight());
			combinedMatrix.mapRect(rect);
			float deltaX;
			// On each axis a smaller image is centred and a larger one has its leading or trailing
			// gap closed; width 800 at left 50 in a 1080 view gives deltaX = 140 - 50 = 90.
			if (rect.width() < getWidth()) {
				deltaX = (getWidth() - rect.width()) / 2.0F - rect.left;
			} else if (rect.left > 0.0F) {
				deltaX = -rect.left;
			} else if (rect.right < getWidth()) {
				deltaX = getWidth() - rect.right;
			} else {
				deltaX = 0.0F;
			}
			float deltaY;
			if (rect.height() < getHeight()) {
				deltaY = (getHeight() - rect.height()) / 2.0F - rect.top;
			} else if (rect.top > 0.0F) {
				deltaY = -rect.top;
			} else if (rect.bottom < getHeight()) {
				deltaY = getHeight() - rect.bottom;
			} else {
				deltaY = 0.0F;
			}
			if (isAnimation) {
				animateTranslate(deltaX, deltaY, 300.0F);
			} else {
				supportMatrix.postTranslate(deltaX, deltaY);
				combinedMatrix.set(baseMatrix);
				combinedMatrix.postConcat(supportMatrix);
				setImageOnDrawMatrixBy(combinedMatrix);
			}
			// rect is measured before this correction. The loading view hides during a pinch, or
			// when a zoomed image overflows both side edges.
			if (this.touchListener != null) {
				supportMatrix.getValues(matrixValues);
				if (scaleDetector.isInProgress()
						|| ((rect.left < 0.0F) && (rect.right > this.getWidth()) && (matrixValues[0] > minScale))) {
					touchListener.setLoadingVisible(false);
				} else {
					touchListener.setLoadingVisible(true);
				}
			}
		}
	}
	
	final void zoomTo(float scale, float centerX, float centerY)
	  {
	    supportMatrix.getValues(matrixValues);
	    // Scaling is relative, so the target is divided by the current scale; going from 0.5 to
	    // 1.5 posts a factor of 3.
	    float deltaScale = scale / matrixValues[0];
	    supportMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
	    setImageInScreenCenter(false);
	  }

	final void animateZoomTo(float finalScale, float x, float y, float millisToScale) {
		supportMatrix.getValues(matrixValues);
		// deltaScale is a step per millisecond; 1.0 to 2.5 over 300 ms gives 0.005.
		float deltaScale = (finalScale - matrixValues[0]) / millisToScale;
		float initialScale = matrixValues[0];
		long startTime = System.currentTimeMillis();
		post(new FlingRunnable(this, millisToScale, startTime, initialScale, deltaScale, x, y));
	}

	public void zoomToFit() {
		if ((bitmap != null) && (fitScale > 0)) {
			animateZoomTo(fitScale, getWidth() / 2.0F, getHeight() / 2.0F, 300.0F);
		}
	}

	private void animateTranslate(float xDistance, float yDistance, float millisToScale) {
		long startTime = System.currentTimeMillis();
		post(new PanRunnable(this, millisToScale, startTime, xDistance, yDistance));
		post(pendingRunnable);
	}

	  // Frames drawn in quick succession skip the filtering paint; a filtered redraw is scheduled afterwards
	  @Override
	  protected void onDraw(Canvas canvas) {
	    if ((bitmap == null) || (bitmap.isRecycled())) {
	      return;
	    }
	    // The gap is 300 ms. Removing before reposting keeps a single pending redrawRunnable,
	    // pushed back by each quick frame.
	    if (System.currentTimeMillis() - lastDrawTime > 300.0D) {
	      canvas.drawBitmap(bitmap, displayMatrix, paint);
	      lastDrawTime = System.currentTimeMillis();
	    } else {
	      canvas.drawBitmap(bitmap, displayMatrix, null);
	      removeCallbacks(redrawRunnable);
	      postDelayed(redrawRunnable, 300L);
	    }
	  }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		// fitScale stays 0 until a bitmap is fitted to a laid-out view, so earlier touches aren't
		// consumed.
		if (fitScale != 0.0F) {
			try {
				scaleDetector.onTouchEvent(event);
				// A gesture the detector consumes returns before recentering is checked.
				if (!scaleDetector.isInProgress()) {
					if (gestureDetector.onTouchEvent(event)) {
						return true;
					}
					if ((event.getAction() == MotionEvent.ACTION_UP) && (needsCentering)) {
						needsCentering = false;
						setImageInScreenCenter(true);
					}
				}
				result = true;
			} catch (Exception e) {
				AppLogger.error(e);
				result = true;
			}
		}
		return result;
	}


	// Cubic ease-out
	final float easeOut(float time, float start, float change, float duration)
	  {
	    // progress runs from -1 to 0 as time goes from 0 to duration, so the result moves from
	    // start to start + change. At half time -0.125 + 1 gives 87.5% of change.
	    float progress = time / duration - 1.0F;
	    return (progress * (progress * progress) + 1.0F) * change + start;
	  }
}
