package util.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FontSourceProcessor {

	private static final String TAG = FontSourceProcessor.class.getSimpleName();

	private FontSourceProcessor() {
	}

	/**
	 * Copies the raw font resource to the cache folder and makes a Typeface of it; null when it
	 * cannot be copied.
	 */
	public static Typeface process(int resource, Context context) {
		File file = new File(context.getCacheDir(), "font_" + resource);
		try (InputStream in = context.getResources().openRawResource(resource);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot copy font " + resource, e);
			return null;
		}
		return Typeface.createFromFile(file);
	}
}
