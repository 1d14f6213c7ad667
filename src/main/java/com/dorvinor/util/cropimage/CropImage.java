/*
 * Lets the user pick part of a picture and saves it. The activity decodes the picture named by its
 * Intent, shows it in CropView, and on the take button writes the chosen part to a new JPEG and
 * returns it. CropView keeps the crop in picture pixels and one matrix from picture to view.
 * Touches are mapped back through the inverse of that matrix and drawing goes forward through it,
 * so the rectangle stays on the same part of the picture at any view size. On re-creation, the
 * orientation saved in the instance state is compared with the current one to detect a turn.
 */
package com.dorvinor.util.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user cut a rectangle out of the picture at the extra "image-path". The crop is saved
 * as a JPEG beside the picture; the result is RESULT_OK with the file's path as the Intent's
 * action and the rectangle (picture pixels) as extra "crop-rect". Cancel gives RESULT_CANCELED;
 * a turn of the screen before saving gives CONFIG.RESULT_ORIENTATION_CHANGED, so that the caller
 * takes its picture again.
 */
public class CropImage extends Activity {
	private static final String ORIENTATION = "orientation";

	private Bitmap mBitmap;
	private String mImagePath;
	private CropView mCropView;
	private int mOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrientation = getResources().getConfiguration().orientation;
		// After a turn, the saved orientation differs from the current one, and the activity ends
		// before it inflates anything. A first start has no saved state and goes on.
		if (savedInstanceState != null && savedInstanceState.getInt(ORIENTATION, mOrientation) != mOrientation) {
			setResult(CONFIG.RESULT_ORIENTATION_CHANGED);
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage);

		mImagePath = getIntent().getStringExtra("image-path");
		// A missing extra, or a file that BitmapFactory can't decode, ends the crop as cancelled.
		mBitmap = mImagePath == null ? null : BitmapFactory.decodeFile(mImagePath);
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCropView = (CropView) findViewById(R.id.image);
		mCropView.setBitmap(mBitmap);

		findViewById(R.id.btn_cancel_clipping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.btn_take_clipping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ORIENTATION, mOrientation);
	}

	private void save() {
		Rect rect = mCropView.getCropRect();
		File source = new File(mImagePath);
		// The crop is written to the picture's own folder, with "crop_" put before the picture's
		// name. FileOutputStream replaces any file already there under that name.
		File file = new File(source.getParentFile(), "crop_" + source.getName());
		try {
			// The rectangle is in picture pixels, which are the coordinates createBitmap takes for
			// its source.
			Bitmap crop = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
			FileOutputStream out = new FileOutputStream(file);
			crop.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The file path travels as the Intent's action, not as data or an extra. The caller reads
		// it back with getAction.
		Intent result = new Intent(file.getAbsolutePath());
		result.putExtra("crop-rect", rect);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The picture fitted into the view with the crop rectangle over it; a drag draws a new
	 * rectangle from where it starts. It starts as the middle half of the picture.
	 */
	public static class CropView extends View {
		private Bitmap mBitmap;
		private Rect mCrop = new Rect();
		private final Matrix mMatrix = new Matrix();
		private float mDownX;
		private float mDownY;
		private final Paint mShade = new Paint();
		private final Paint mFrame = new Paint();

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mShade.setColor(Color.argb(128, 0, 0, 0));
			mFrame.setColor(Color.YELLOW);
			mFrame.setStyle(Paint.Style.STROKE);
			mFrame.setStrokeWidth(3);
		}

		void setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// The crop starts as the middle half of the picture on each axis. Example: a 400x200
			// picture starts with (100, 50, 300, 150).
			mCrop = new Rect(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
			invalidate();
		}

		Rect getCropRect() {
			return new Rect(mCrop);
		}

		void setCropRect(Rect rect) {
			mCrop = new Rect(rect);
			// Clamps the rectangle to the picture, so a drag past an edge stops at the border.
			mCrop.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (mBitmap != null) {
				// CENTER keeps the picture's shape and centres it. Example: a 400x200 picture in a
				// 200x200 view is scaled by 0.5 and drawn from y 50 to 150. The matrix is only set
				// here, so it is the identity until the first size change after setBitmap.
				mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new RectF(0, 0, w, h),
						Matrix.ScaleToFit.CENTER);
			}
		}

		/** a point of the view in picture pixels */
		private float[] toPicture(float x, float y) {
			// Picture pixels are found by running the view point through the inverse of the
			// picture-to-view matrix.
			Matrix inverse = new Matrix();
			mMatrix.invert(inverse);
			float[] point = { x, y };
			inverse.mapPoints(point);
			return point;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] p = toPicture(event.getX(), event.getY());
			// ACTION_DOWN only records the start. Each move and the lift then rebuild the
			// rectangle from that start to the current point, so the drag can go in any direction.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mDownX = p[0];
				mDownY = p[1];
			} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
				Rect rect = new Rect((int) Math.min(mDownX, p[0]), (int) Math.min(mDownY, p[1]),
						(int) Math.max(mDownX, p[0]), (int) Math.max(mDownY, p[1]));
				// A drag with zero width or height, such as a tap, keeps the last crop.
				if (rect.width() > 0 && rect.height() > 0) {
					setCropRect(rect);
				}
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mBitmap == null)
				return;
			canvas.drawBitmap(mBitmap, mMatrix, null);
			RectF crop = new RectF(mCrop);
			mMatrix.mapRect(crop);
			// Four bands shade the view outside the crop: full-width bands above and below it,
			// then left and right bands between its top and bottom.
			canvas.drawRect(0, 0, getWidth(), crop.top, mShade);
			canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), mShade);
			canvas.drawRect(0, crop.top, crop.left, crop.bottom, mShade);
			canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, mShade);
			canvas.drawRect(crop, mFrame);
		}
	}
}
