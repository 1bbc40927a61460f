// Stand-in for the simple-crop-image library's activity (eu.janmuller.android.simplecropimage.CropImage).
// Reads extras image-path, aspectX and aspectY (0 = free: the whole image), shows the image and a
// "Guardar" button (android.R.id.button1). Saving crops the largest centred rectangle of ratio
// aspectX:aspectY, writes it as JPEG to a new file beside image-path (cropped_<time>.jpg; image-path
// itself is left alone) and finishes RESULT_OK with extras croppedPhotoFlag and savedFilePath.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
	private static final int MAX_SIDE = 2048;
	private String imagePath;
	private int aspectX, aspectY;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			imagePath = extras.getString("image-path");
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
		}
		bitmap = imagePath == null ? null : decode(imagePath);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(this);
		image.setImageBitmap(bitmap);
		image.setAdjustViewBounds(true);
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button save = new Button(this);
		save.setId(android.R.id.button1);
		save.setText("Guardar");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		layout.addView(save);
		setContentView(layout);
	}

	/** Decodes the image, subsampled so that its longer side stays within MAX_SIDE. */
	private static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private void save() {
		if (bitmap == null) {
			finish();
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				width = Math.max(1, Math.round((float) height * aspectX / aspectY));
			} else {
				height = Math.max(1, Math.round((float) width * aspectY / aspectX));
			}
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
		File out = new File(new File(imagePath).getParentFile(), "cropped_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream stream = new FileOutputStream(out);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Log.e("CropImage", "No se pudo guardar el recorte", e);
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra("croppedPhotoFlag", true);
		result.putExtra("savedFilePath", out.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}
}
