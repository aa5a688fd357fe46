package util.fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.cyrorix.film.R;

public final class EasyFonts {

	/**
	 * Holds only static methods, so instantiation is blocked.
	 */
	private EasyFonts() {
	}

	 /**
	  * @return a Typeface based off the raw android asset.
	  */
 	public static Typeface fontCustom(Context context) {
 		return FontSourceProcessor.process(R.raw.myriadpro, context);
 	}

}
