package net.bridario.core.v2.tablet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import net.bridario.demoja5291id4767.R;

/**
 * Tablet-only helpers. Layout and orientation are fixed rather than derived from the device.
 */
public class UtilTablet { 
	
	/**
	 * The context is ignored, so every caller gets the same layout.
	 */
	public static int getMainActivityLayoutResId(Context context) {
		return R.layout.main_activity_tablet_1;
	}


	/**
	 * Devuelve siempre la orientación horizontal
	 *
	 * @return Constante android.content.res.Configuration.ORIENTATION_LANDSCAPE
	 */
	public static int getOrientacionPantalla(Context context) {
		// The context is ignored here as well.
		return Configuration.ORIENTATION_LANDSCAPE;
	}
	
	
	/**
	 * Muestra el logotipo guardado en las sharedPrefs
	 *
	 * @param pref Objeto sharedPrefs
	 * @param resultado Imagenview donde se mostrará el resultado
	 */
	public static void setLogoBridarioFromCache(SharedPreferences pref, ImageView resultado) {
		
		// Pasar el logotipo leido de las sharedPrefs a byte[]
		byte[] byteArrayDecoded = Base64.decode(pref.getString("logo_aux", ""), Base64.DEFAULT);
		
		// Ponemos dicho array de bytes en el thumbnail
		resultado.setImageBitmap(BitmapFactory.decodeByteArray(byteArrayDecoded, 0, byteArrayDecoded.length));
		
	}

}
