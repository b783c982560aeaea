/*
 * Decodes the image from the intent once, capped at MAX_IMAGE_SIZE and turned upright, and keeps
 * it as an unchanging source. Each edit changes only mRotation or mBlackAndWhite and renders the
 * preview again from that source, so edits never compound. The two values survive recreation
 * through the saved state. Saving renders the same way on an AsyncTask, writes a JPEG to temporary
 * storage and then finishes with the result intent.
 */
package com.bridavik.photoeditor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.activity.PluginTakePhoto;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ThemeHelper;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.io.File;

/**
 * Lets the user turn the image given as intent data by quarter turns and make it black and white.
 * The result always carries the input Uri as data and "bitmap-changed"; when something changed,
 * the rendered JPEG copy comes as the EXTRA_OUTPUT_URI file Uri. Leaving without saving returns
 * RESULT_CANCELED with the same unchanged data, so the caller can attach the image as it was.
 */
public class EditImageActivity extends BridavikBaseActivity implements View.OnClickListener {

	private static final String TAG = "EditImageActivity";

	public static final String EXTRA_BITMAP_CHANGED = "bitmap-changed";
	public static final String EXTRA_OUTPUT_URI = "EXTRA_OUTPUT_URI";

	/**
	 * Longest side the image is decoded at, for the preview and the saved copy.
	 */
	private static final int MAX_IMAGE_SIZE = 2048;

	private Uri mInputUri;
	/**
	 * Never recycled here, because render may return it as it is and the save task reads it.
	 */
	private Bitmap mSourceBitmap;
	/**
	 * Either mSourceBitmap itself or a bitmap owned by this activity; only the latter may be
	 * recycled.
	 */
	private Bitmap mPreviewBitmap;
	/**
	 * Degrees clockwise, one of 0, 90, 180 or 270.
	 */
	private int mRotation = 0;
	private boolean mBlackAndWhite = false;
	/**
	 * True from the start of a save until its result arrives.
	 */
	private boolean mSaving = false;

	private ImageView mImageView;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_edit_image);
		// No up button: every way out has to go through finishUnchanged or save.
		ThemeHelper.ActionBarStyling(app, this, R.string.edit_image_title, getSupportActionBar(), false);

		mImageView = (ImageView) findViewById(R.id.edit_image_view);
		mProgress = (ProgressBar) findViewById(R.id.edit_progress);
		ImageButton cancel = (ImageButton) findViewById(R.id.edit_cancel);
		ImageButton rotateLeft = (ImageButton) findViewById(R.id.edit_rotate_left);
		ImageButton rotateRight = (ImageButton) findViewById(R.id.edit_rotate_right);
		ToggleButton blackAndWhite = (ToggleButton) findViewById(R.id.edit_black_white);
		ImageButton save = (ImageButton) findViewById(R.id.edit_save);

		BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
		findViewById(R.id.bottom_controls_holder).setBackgroundDrawable(ThemeHelper.getBottomBarDrawable(app.getPrefs().getThemeName(), this));
		ThemeHelper.applyIcon(cancel, theme.getTrashDrawable());
		ThemeHelper.applyIcon(rotateLeft, theme.getRotateLeftDrawable());
		ThemeHelper.applyIcon(rotateRight, theme.getRotateRightDrawable());
		ThemeHelper.applyIcon(save, theme.getSaveDrawable());

		cancel.setOnClickListener(this);
		rotateLeft.setOnClickListener(this);
		rotateRight.setOnClickListener(this);
		blackAndWhite.setOnClickListener(this);
		save.setOnClickListener(this);

		if (savedInstanceState != null) {
			// Only the edit choices are restored. The image itself is decoded again from the
			// intent on each creation.
			mRotation = savedInstanceState.getInt("rotation", 0);
			mBlackAndWhite = savedInstanceState.getBoolean("black_white", false);
		}
		blackAndWhite.setChecked(mBlackAndWhite);

		mInputUri = getIntent().getData();
		if (mInputUri != null) {
			mSourceBitmap = decodeImage(mInputUri);
		}
		if (mSourceBitmap == null) {
			Toast.makeText(this, "Can't process an image", Toast.LENGTH_SHORT).show();
			// The result still carries the input Uri, so the caller can go on with the image even
			// though it could not be shown here.
			finishUnchanged();
			return;
		}
		showPreview();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("rotation", mRotation);
		outState.putBoolean("black_white", mBlackAndWhite);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is detached before recycling, so it never draws a recycled bitmap.
		mImageView.setImageDrawable(null);
		// The saving task still renders from the source, so it is left to the garbage collector.
		if (mPreviewBitmap != null && mPreviewBitmap != mSourceBitmap) {
			mPreviewBitmap.recycle();
		}
	}

	@Override
	public void onBackPressed() {
		finishUnchanged();
	}

	@Override
	public void onClick(View v) {
		// Every button is ignored while a save runs, so the saved copy matches the edits that were
		// shown.
		if (mSaving) {
			return;
		}
		switch (v.getId()) {
			case R.id.edit_cancel:
				finishUnchanged();
				break;
			case R.id.edit_rotate_left:
				// Adding 270 turns a quarter left without going negative: 0 gives 270, and 90
				// gives 0.
				mRotation = (mRotation + 270) % 360;
				showPreview();
				break;
			case R.id.edit_rotate_right:
				// Repeated right turns go 0, 90, 180, 270 and back to 0.
				mRotation = (mRotation + 90) % 360;
				showPreview();
				break;
			case R.id.edit_black_white:
				// The toggle has already flipped its checked state when the click arrives, so that
				// state is taken as it is.
				mBlackAndWhite = ((ToggleButton) v).isChecked();
				showPreview();
				break;
			case R.id.edit_save:
				save();
				break;
		}
	}

	private boolean isChanged() {
		// Four turns in one direction bring mRotation back to 0, which counts as unchanged.
		return mRotation != 0 || mBlackAndWhite;
	}

	private void showPreview() {
		Bitmap old = mPreviewBitmap;
		mPreviewBitmap = render(mSourceBitmap, mRotation, mBlackAndWhite);
		mImageView.setImageBitmap(mPreviewBitmap);
		// The old preview is recycled only when it is neither the source nor the new preview, and
		// only after the view shows the new one.
		if (old != null && old != mSourceBitmap && old != mPreviewBitmap) {
			old.recycle();
		}
	}

	/**
	 * Returns the source itself when nothing is to be done, otherwise a new bitmap; the source is
	 * never recycled.
	 */
	private static Bitmap render(Bitmap source, int rotation, boolean blackAndWhite) {
		Bitmap result = source;
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// Filtering smooths the rotated pixels. A quarter turn swaps width and height, so
			// 800x600 becomes 600x800.
			result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		if (blackAndWhite) {
			// Drawn through a zero-saturation colour matrix onto a fresh ARGB_8888 bitmap. The
			// rotated intermediate is recycled unless it is the source.
			Bitmap gray = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			new Canvas(gray).drawBitmap(result, 0, 0, paint);
			if (result != source) {
				result.recycle();
			}
			result = gray;
		}
		return result;
	}

	/**
	 * Decodes the image scaled down to MAX_IMAGE_SIZE and turned upright by its stored
	 * orientation; null when it cannot be read.
	 */
	private Bitmap decodeImage(Uri uri) {
		ParcelFileDescriptor pfd = null;
		try {
			pfd = getContentResolver().openFileDescriptor(uri, "r");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With a sample size of 4, every fourth pixel is kept in each direction, so a
			// 4000x3000 image decodes at 1000x750.
			opts.inSampleSize = ImagePreviewHelper.getSampleSize(pfd, MAX_IMAGE_SIZE);
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
			if (bitmap != null) {
				// getOrientation gives degrees, or 0 when the orientation is unknown.
				bitmap = ImagePreviewHelper.correctOrientation(bitmap, getOrientation(uri));
			}
			return bitmap;
		} catch (Exception e) {
			UCLogger.e(TAG, "Can't decode " + uri, e);
			return null;
		} finally {
			if (pfd != null) {
				try {
					pfd.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Degrees from the media store for content Uris, or from the EXIF data for files; 0 when
	 * neither knows.
	 */
	private int getOrientation(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				// A missing tag reads as ORIENTATION_NORMAL before it is turned into degrees.
				return (int) PluginTakePhoto.exifOrientationToDegrees(
						exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			} catch (Exception e) {
				return 0;
			}
		}
		Cursor cursor = null;
		try {
			// Only the ORIENTATION column is asked for. A provider that answers without it gives
			// index -1, and 0 is returned.
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				if (column >= 0) {
					return cursor.getInt(column);
				}
			}
		} catch (Exception e) {
			// providers outside the media store don't know the column
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	private Intent buildResult(boolean changed) {
		Intent data = new Intent();
		// Every result, whether cancelled or not, carries the input Uri.
		data.setData(mInputUri);
		data.putExtra(EXTRA_BITMAP_CHANGED, changed);
		return data;
	}

	private void finishUnchanged() {
		setResult(RESULT_CANCELED, buildResult(false));
		finish();
	}

	/**
	 * Renders and writes the copy off the main thread. Saving without a change returns the input
	 * as it is.
	 */
	private void save() {
		if (!isChanged()) {
			setResult(RESULT_OK, buildResult(false));
			finish();
			return;
		}
		mSaving = true;
		mProgress.setVisibility(View.VISIBLE);
		// Copied into finals, so the background render uses the choices made at the moment Save
		// was pressed.
		final Bitmap source = mSourceBitmap;
		final int rotation = mRotation;
		final boolean blackAndWhite = mBlackAndWhite;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Bitmap rendered = render(source, rotation, blackAndWhite);
				// The current time in the name gives each save its own file.
				String path = ImagePreviewHelper.saveBitmapInTemporaryStorage(rendered,
						"edited_" + System.currentTimeMillis(), Bitmap.CompressFormat.JPEG, EditImageActivity.this);
				// Only a bitmap made by render is recycled; the source stays in use by the
				// activity.
				if (rendered != source) {
					rendered.recycle();
				}
				return path;
			}

			@Override
			protected void onPostExecute(String path) {
				super.onPostExecute(path);
				mSaving = false;
				mProgress.setVisibility(View.GONE);
				if (path == null) {
					// On a failed write the activity stays open with the edits intact, so Save can
					// be pressed again.
					CrashAvoidanceHelper.showToast(EditImageActivity.this, R.string.alert_sdcard_access_failed);
					return;
				}
				Intent data = buildResult(true);
				// The written path goes back as a file Uri, while the input Uri stays as the data.
				data.putExtra(EXTRA_OUTPUT_URI, Uri.fromFile(new File(path)));
				setResult(RESULT_OK, data);
				finish();
			}
		}.execute();
	}
}
