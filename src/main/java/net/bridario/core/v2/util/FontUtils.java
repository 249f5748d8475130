package net.bridario.core.v2.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Esta clase facilita el manejo de las fuentes tipográficas con los textviews.
 * 
 */

public class FontUtils extends Activity {
	// Fuentes en memoria
	private static Map<String, Typeface> typefaceCache;

	/**
	 * Carga un archivo de fuente ubicado en los assets.
	 * 
	 * @param context
	 * @param assetFontFilename
	 *            nombre de la fuente relativa al directorio fonts de los assets
	 * @return fuente tipografica
	 */
	public static Typeface loadTypeface(Context context,
			final String assetFontFilename) {
		Typeface typeface = null;
		try {
			// The cache is keyed by file name, so both loadTypeface overloads share entries for
			// the same font.
			typeface = getTypefaceCache().get(assetFontFilename);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(),
						"fonts/" + assetFontFilename);
				getTypefaceCache().put(assetFontFilename, typeface);
			}
		} catch (Exception e) {
			// On failure Typeface.DEFAULT is returned but not cached, so every later call for that
			// name retries the asset load.
			Log.e("FONT_UTILS",
					"Error al cargar fuente: " + assetFontFilename, e);
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}

	/**
	 * Carga un archivo de fuente ubicado en los assets.
	 * 
	 * @param context
	 * @param fontFace
	 *            Nombres de las fuentes disponibles.
	 * @return fuente tipografica
	 */
	public static Typeface loadTypeface(Context context, FontFace fontFace) {
		return loadTypeface(context, fontFace.toString());

	}

	/**
	 * Información de las fuentes disponibles
	 * 
	 */
	public enum FontFace {
		/**
		 * Each constant's toString() is the asset file name under "fonts/", which is also its
		 * cache key.
		 */
		ARIAL_ROUNDED_BOLD {
			@Override
			public String toString() {
				return "Arial-Rounded-MT-Bold.ttf";
			}
		},
		CENTURY_GOTHIC_BOLD {
			@Override
			public String toString() {
				return "Century-Gothic-Bold.ttf";
			}
		},
		CENTURY_GOTHIC_REGULAR {
			@Override
			public String toString() {
				return "Century-Gothic-Regular.ttf";
			}
		},
		ROBOTO_LIGHT {
			@Override
			public String toString() {
				return "Roboto-Light.ttf";
			}
		},
		ROBOTO_REGULAR {
			@Override
			public String toString() {
				return "Roboto-Regular.ttf";
			}
		},
		ROBOTO_MEDIUM {
			@Override
			public String toString() {
				return "Roboto-Medium.ttf";
			}
		},
		ODIN_REGULAR {
			@Override
			public String toString() {
				return "Odin-Regular.otf";
			}
		},
		ANOMOLY_REGULAR {
			@Override
			public String toString() {
				return "Anomoly.ttf";
			}
		};
	}

	/**
	 * Obtiene el caché de las fuentes en memoria.
	 * 
	 * @return caché de las fuentes en memoria.
	 */
	private static Map<String, Typeface> getTypefaceCache() {
		// The map is created on first use and kept for the life of the process.
		if (typefaceCache == null)
			typefaceCache = new HashMap<String, Typeface>();
		return typefaceCache;
	}

	/**
	 * Toma una vista e intenta aplicar la fuente Tipográfica específica si es
	 * posible.
	 * 
	 * @param context
	 * @param rootView
	 *            El parámetro de la vista principal.
	 * @param forcedFont
	 *            Fuente a aplicar. Si applyForViewTagFonts es true y el Tag de
	 *            la vista indica una fuente, se usa esa en su lugar para la
	 *            vista y sus subvistas.
	 * @param willLoadSubViews
	 *            true para aplicar la fuente también a las subvistas de la
	 *            vista pasada como argumento.
	 * @param applyForViewTagFonts
	 *            Hay que tener cuidado con el uso del tag de las vistas. Si la
	 *            propiedad tag está asignada con algún string y contiene ".ttf"
	 *            como extensión, será tomado como nombre de la fuente a usarse.
	 *            Esto requiere crear el objeto que genera el Tag para que sea
	 *            accesible mediante un método toString().
	 */
	public static boolean applyTypeface(Context context, View rootView,
			Typeface forcedFont, boolean willLoadSubViews,
			boolean applyForViewTagFonts) {
		Object rawFontFaceTag = rootView.getTag();
		Typeface newFont;

		// Si el Tag de la vista indica una fuente .ttf, se utiliza esta.
		if (applyForViewTagFonts && rawFontFaceTag != null) {
			final String fontFaceAssetFilename = rawFontFaceTag.toString();
			// Only names ending in ".ttf", in any case, are taken from the tag; an ".otf" tag such
			// as the ODIN_REGULAR file falls back to forcedFont and can only be loaded through the
			// enum.
			if (fontFaceAssetFilename.toLowerCase().endsWith(".ttf"))
				newFont = loadTypeface(context, fontFaceAssetFilename);
			else
				newFont = forcedFont;
		} else {
			newFont = forcedFont;
		}

		// A font taken from this view's tag becomes the forced font for all children. A ViewGroup
		// returns true without setting a typeface on itself, whether or not any child changed.
		if (willLoadSubViews) {
			if (rootView instanceof ViewGroup) {
				ViewGroup root = (ViewGroup) rootView;
				for (int i = 0; i < root.getChildCount(); i++)
					applyTypeface(context, root.getChildAt(i), newFont,
							willLoadSubViews, applyForViewTagFonts);
				return true;
			}
		}

		// A "keep-font" tag leaves this view's typeface untouched, while its children still
		// receive newFont.
		if (rootView instanceof TextView
				&& !"keep-font".equals(rawFontFaceTag)) {
			((TextView) rootView).setTypeface(newFont);
			return true;
		}

		if (rootView instanceof Button && !"keep-font".equals(rawFontFaceTag)) {
			((Button) rootView).setTypeface(newFont);
			return true;
		}

		return false;
	}

	/**
	 * Toma una vista e intenta aplicar la fuente Tipográfica específica si es
	 * posible.
	 * 
	 * @param context
	 *            El contexto Android.
	 * @param rootView
	 *            El parámetro de la vista principal
	 * @param staticFont
	 *            Fuente a aplicar; se carga desde los assets.
	 * @param willLoadSubViews
	 *            true para aplicar la fuente también a las subvistas de la
	 *            vista pasada como argumento.
	 * @param applyForViewTagFonts
	 *            Se debe de tener cuidado con el TAG de las vistas. Si la
	 *            propiedad tag está asignada con algún string y con la
	 *            extensión final ".ttf", serán útiles como nombre de la fuente
	 *            a usar. Esto requiere crear el objeto que genera el Tag para
	 *            que sea accesible mediante el método toString().
	 */
	public static boolean applyTypeface(Context context, View rootView,
			FontFace staticFont, boolean willLoadSubViews,
			boolean applyForViewTagFonts) {
		// The enum font is always loaded first, even when tags end up overriding it for every
		// view.
		return applyTypeface(context, rootView,
				loadTypeface(context, staticFont), willLoadSubViews,
				applyForViewTagFonts);
	}

}
