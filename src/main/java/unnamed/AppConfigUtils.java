/*
 * Static helpers for an Android app whose screens, fonts and behaviour follow a JSON
 * configuration. saveConfig and updateAdvertiserId copy a downloaded JSON document, and some of
 * its fields, into the default shared preferences. getConfiguration parses the stored document
 * once, through populateConfig and populateCategories, into a Configuration that includes a
 * category tree. It caches that result in a static field until reloadConfiguration rebuilds it.
 * The get...Layout and detail-class methods read numeric type fields from the cached
 * configuration, often with a tablet check first, to pick a resource or activity. The other
 * methods are standalone helpers for units, colours, drawables, the keyboard, network state,
 * hashing and time zones, with fonts loaded from assets once and kept in static fields.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.bridario.core.v1.commons.streaming.StreamStation;
import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.m1.ui.DetailFidelizacionNotificationActivity;
import net.bridario.core.v1.m1.ui.DetailNotificationActivity;
import net.bridario.core.v2.asynctask.RegisterDeviceSNS;
import net.bridario.core.v2.config.Configuration;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.demoja5291id4767.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigUtils {

   

    /**
     * Holds the result of loadConfiguration. It stays null until getConfiguration first runs, and
     * reloadConfiguration replaces it with a new object, so a caller holding an older reference
     * keeps seeing the old values.
     */
    private static Configuration configuration = null;
    /**
     * Each Typeface below is created from assets on the first call to its getter and reused after
     * that; it stays null until then.
     */
    private static Typeface toolsFont = null;
    private static Typeface categoriesFont = null;
    private static Typeface scriptFont = null;
    private static Typeface robotoMediumFont = null;
    private static Typeface robotoRegularFont = null;
    private static Typeface robotoLightFont = null;
    private static Typeface robotoBoldFont = null;
    

    /**
     * Indica el layout a usar para la pantalla de eventos (M1, M2, M3, M4 o Tablet)
     */
    public static int getCalendarLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            // Tablets get the fragment layout whatever tipoInterfaz says. loadConfiguration also
            // passes 1 for tipoInterfaz on tablets, so the branches below mainly decide the phone
            // layout.
            return R.layout.calendar_fragment;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_calendar_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_calendar_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_calendar_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_calendar_m4;
        } else {
            // Any value other than 1 to 4, including 0 or a negative number, falls back to the M1
            // layout. Each branch calls getConfiguration again, which after the first load only
            // returns the cached instance.
            return R.layout.activity_calendar_m1;
        }
    }
    
    /**
     * Indica el layout a usar para la pantalla de Alertas (M1, M2, M3, M4 o Tablet)
     */
    public static int getAlertsLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            // The tablet check comes before any configuration lookup, so on tablets the single
            // tablet layout is used for every tipoInterfaz.
            return R.layout.activity_alertas_tablet_m1;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz== 1) {
            return R.layout.activity_alertas_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_alertas_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_alertas_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_alertas_m4;
        } else {
            return R.layout.activity_alertas_m1;
        }
    }
    
    /**
     * Indica el layout a usar para la pantalla de Mi Perfil (M1, M2, M3 o M4)
     */
    public static int getProfileLayout(final Context context) {
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            // This method has no tablet branch. On tablets loadConfiguration passes 1 for
            // tipoInterfaz after projectType has been read, so this method normally resolves to M1
            // there.
            return R.layout.activity_perfil_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_perfil_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_perfil_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_perfil_m4;
        } else {
            return R.layout.activity_perfil_m1;
        }
    }

 

    
    /**
     *  Setea las variables booleanas encargadas de indicar qué tipo de shop usará la app.
     *  
     *  Las variables en cuestion son: PS_CONFIG, MG_CONFIG y WOO_CONFIG; que señalan la
     *  las plataformas Prestashop, Magento y Woocommerce respectivamente.
     */
    public static void applyShopType(final Context context) {
        // Each flag starts false. A shoptype of "meethodo", or any value that matches none of the
        // three literals below, therefore leaves all three flags false.
        Boolean PS_CONFIG = false;
        Boolean MG_CONFIG = false;
        Boolean WOO_CONFIG = false;

        // shoptype must be non-null here, because equals is called on it directly.
        if (!getConfiguration(context).shoptype.equals("meethodo")) {
            if (getConfiguration(context).shoptype.equals("prestashop")) {
                PS_CONFIG = true;
            } else if (getConfiguration(context).shoptype.equals("magento")) {
                MG_CONFIG = true;
            } else if (getConfiguration(context).shoptype.equals("wc")) {
                WOO_CONFIG = true;
            }
        }

        //Seteamos los booleanos
        Consts.PS_CONFIG = PS_CONFIG;
        // All three flags are always written, which clears any flag set by an earlier call. A
        // second call after the shop type changes leaves only the new flag true.
        Consts.MG_CONFIG  = MG_CONFIG;
        Consts.WOO_CONFIG = WOO_CONFIG;
    }

    /**
     * Vibrate
     */
    public static void vibrate(final Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 30 milliseconds. startActivityWithTransition calls this as feedback on each
        // transition.
        v.vibrate(30);
    }

  
    /**
     * Indica el tipo de densidad de la pantalla del dispositivo (mdpi, hdpi, xhdpi)
     */
    public static String getDensityBucket(Context context) {
        // Density is the scale factor relative to 160 dpi. For example, 0.75 and 1.0 give mdpi,
        // 1.5 gives hdpi, and 2.0, 3.0 or 4.0 all give xhdpi.
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 1) {
            return "mdpi";
        } else if (density < 2) {
            return "hdpi";
        } else if (density >= 2 ) {
            return "xhdpi";
        } else {
            // Reached only when density is NaN, since every real value satisfies one of the three
            // comparisons above.
            return "";
        }

    }

    /**
     * Checks if is tablet or phone
     * @return true for tablet, false for phone
     */
    public static boolean isTablet(final Context context) {
        // Masks the size bits out of screenLayout. Both LARGE and XLARGE count as tablet, because
        // XLARGE has the higher constant; SMALL, NORMAL and UNDEFINED count as phone.
        return (context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

  

    public static void registerDevice(Context context) {
        // The context is handed to the task before execute() is called, so the task has it when it
        // runs.
        RegisterDeviceSNS rdsns = new RegisterDeviceSNS();
        rdsns.setmContext(context);
        rdsns.execute();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, and that case is reported
        // as not connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {

            boolean isAvailable = ni.isAvailable();
            // The non-short-circuit & evaluates both sides, and still gives true only when the
            // network is both connected and available.
            boolean isConnected = ni.isConnected() & isAvailable;

            return isConnected;
        }
        return false;
    }

    private static void loadConfiguration(final Context context) {

        // A fresh builder is made for each load. Fields absent from the stored JSON therefore come
        // from the builder's defaults, not from the previous configuration.
        Configuration.Builder builder = new Configuration.Builder();

        populateConfig(context, builder);

        // The tablet override runs after populateConfig, so it wins over the projectType value
        // read from JSON. This is how layout methods without their own tablet branch end up on M1
        // on tablets.
        if (AppConfigUtils.isTablet(context)) {
            builder.tipoInterfaz(1);
        }

        // The static field is assigned only after the builder has been filled and built.
        configuration = builder.build();

    }

    public static float dpToPx(final Context context, float dp) {
        // Uses the density from the display metrics. For example, 7 dp on a density 2.0 screen
        // gives 14.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static int pxToDp(int px, Context context) {
        // The inverse of dpToPx, dividing by densityDpi/160. For example, 300 px at 480 dpi gives
        // 100 dp. The cast truncates, so 301 px at that density is still 100.
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int contrastTextColor(String color) {
        // parseColor accepts #RRGGBB, #AARRGGBB and named colours, and throws
        // IllegalArgumentException for anything else. The alpha byte plays no part in the
        // luminance check.
        int mainColor = Color.parseColor(color);
        // Bright backgrounds get black text. #808080 has a luminance of about 0.22 and returns
        // BLACK, while #606060 has about 0.12 and returns WHITE.
        if (relativeLuminance(mainColor) > 0.18) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    public static int getDepth(Tree.TreeNode<Categoria> node) {
        // Counts parent links up to the root, then subtracts one, so top-level categories (the
        // root's direct children) get depth 0. A grandchild of the root gets 1, and the root
        // itself also gets 0.
        int i = 0;
        while (node.getParent() != null) {
            node = node.getParent();
            i++;
        }
        if (i > 0) {
            return i - 1;
        }
        return i;
    }

  

    public static Typeface getCategoriesFont(final Context context) {
        // The font is created from the asset once and then cached, so later calls ignore the
        // context passed in.
        if (categoriesFont == null) {
            categoriesFont = Typeface.createFromAsset(context.getAssets(), "fonts/bluumi-categories.ttf");
        }
        return categoriesFont;
    }

    public static GradientDrawable createBorderedBackground(final Context context, String mainColor, String border) {
        // Uses a default 1 dp border and a 7 dp corner radius.
        return AppConfigUtils.createBorderedBackground(context, mainColor, border, 1, 7);
    }

    public static GradientDrawable createBorderedBackground(final Context context, String mainColor, String border, float border_size, float radius) {
        // Both sizes are converted to pixels and truncated. For example, 1.5 dp at density 1.5 is
        // 2.25 px and becomes a 2 px stroke.
        int border_size_px = (int) dpToPx(context, border_size);
        int radius_px = (int) dpToPx(context, radius);

        // A colour string that parseColor cannot read throws before any drawable is created.
        int border_color = Color.parseColor(border);
        int background_color = Color.parseColor(mainColor);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(background_color);
        gd.setCornerRadius(radius_px);
        gd.setStroke(border_size_px, border_color);

        return gd;
    }

    public static ShapeDrawable createCircleDrawable(final Context context, String colorCode) {
        int color = Color.parseColor(colorCode);
        // The oval fills whatever bounds the drawable is given, so it is a circle only when those
        // bounds are square.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }

    public static StateListDrawable createStateDrawable(Drawable normal, Drawable activated) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable picks the first state set that matches. Pressed and focused therefore
        // come first, and the empty set, which matches every state, must be added last as the
        // default.
        drawable.addState(new int[]{android.R.attr.state_pressed}, activated);
        drawable.addState(new int[]{android.R.attr.state_focused}, activated);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static String placeholderArgs(int numberOfArguments) {
        // A count of zero or less gives an empty pair of parentheses, and a count of one gives
        // "(?)".
        if (numberOfArguments < 1) {
            return "()";
        }
        if (numberOfArguments == 1) {
            return "(?)";
        }

        // Starts with the first marker and appends ", ?" for each further argument. For example, 3
        // yields "(?, ?, ?)".
        StringBuilder inList = new StringBuilder("(?");
        for (int i = 1; i < numberOfArguments; i++) {
            inList.append(", ?");
        }
        inList.append(")");
        return inList.toString();
    }

    private static double relativeLuminance(int color) {
        int[] channels = toRgbChannels(color);
        // Approximates linear light by raising each 0–1 channel to the power 2.2, then weights
        // red, green and blue by their share of perceived brightness. The weights add up to about
        // 1, so white gives about 1.0 and black gives 0.0.
        double v1 = Math.pow(channels[0] / 255.0, 2.2) * 0.2126;
        double v2 = Math.pow(channels[1] / 255.0, 2.2) * 0.7151;
        double v3 = Math.pow(channels[2] / 255.0, 2.2) * 0.0721;
        return v1 + v2 + v3;
    }

    private static int[] toRgbChannels(int color) {
        int[] channels = new int[3];
        // Shifts and masks each byte out of the packed ARGB int, dropping the alpha byte in bits
        // 24–31. For example, 0xFF336699 gives 0x33, 0x66 and 0x99, that is 51, 102 and 153.
        channels[0] = (color >> 16) & 0xff;
        channels[1] = (color >> 8) & 0xff;
        channels[2] = (color >> 0) & 0xff;

        return channels;
    }

    public static Typeface getToolsFont(final Context context) {
        if (toolsFont == null) {
            toolsFont = Typeface.createFromAsset(context.getAssets(), "fonts/bluumi-tools.ttf");
        }
        return toolsFont;
    }

    public static Typeface getScriptFont(final Context context) {
        if (scriptFont == null) {
            // Uses the same lazy pattern as the other font getters: the asset is read on first
            // use, and the cached Typeface is returned from then on.
            scriptFont = Typeface.createFromAsset(context.getAssets(), "fonts/ThirstyScriptExtraBoldDemo.otf");
        }
        return scriptFont;
    }

    public static Typeface getRobotoMediumFont(final Context context) {
        if (robotoMediumFont == null) {
            robotoMediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }
        return robotoMediumFont;
    }

    public static Typeface getRobotoRegularFont(final Context context) {
        if (robotoRegularFont == null) {
            robotoRegularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        }
        return robotoRegularFont;
    }

    public static Typeface getRobotoLightFont(final Context context) {
        if (robotoLightFont == null) {
            robotoLightFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        }
        return robotoLightFont;
    }

    public static Typeface getRobotoBoldFont(final Context context) {
        if (robotoBoldFont == null) {
            robotoBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        }
        return robotoBoldFont;
    }

    public static StateListDrawable createSelectorDrawable(Drawable normal, Drawable activated) {
        // Builds the same pressed/focused/default selector as createStateDrawable. The catch-all
        // empty state must likewise be added last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, activated);
        drawable.addState(new int[]{android.R.attr.state_focused}, activated);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public static Configuration getConfiguration(final Context context) {
        // Loads lazily on first use. After that, every call returns the same cached object until
        // reloadConfiguration replaces it, so a document stored by saveConfig is not seen before a
        // reload.
        if (configuration == null) {
            AppConfigUtils.loadConfiguration(context);
        }
        return configuration;
    }

    public static void reloadConfiguration(final Context context) {
        // Rebuilds from the stored JSON even when a configuration is already cached. Call it after
        // saveConfig so that getConfiguration reflects the new document.
        AppConfigUtils.loadConfiguration(context);
    }

    private static String readStringAndStore(SharedPreferences.Editor editor,
            JSONObject object, String field, String key) throws JSONException {

        String value = null;

        // A missing field is logged and returns null, and nothing is written. A present field is
        // read with getString, which turns numbers and booleans into text (42 becomes "42"). It is
        // stored under key unless key is null.
        if (object.has(field)) {
            value = object.getString(field);
            if (key != null) {
                editor.putString(key, value);
            }
        } else {
            Log.e("Util", "No se encuentra el campo: " + field);
        }

        return value;
    }

    private static String readString(JSONObject object, String field, boolean showMessages) {
        String text = null;
        // A null object returns null silently, which lets the fallback readers pass a locale
        // section that doesn't exist. Missing fields and unreadable values also give null, and are
        // logged only when showMessages is set.
        if (object != null) {
            if (object.has(field)) {
                try {
                    text = object.getString(field);
                } catch (JSONException ex) {
                    if (showMessages) {
                        Log.w("CFG_JSON", "Error en el campo: " + field);
                    }
                }

            } else {
                if (showMessages) {
                    Log.w("CFG_JSON", "No existe el campo: " + field);
                }
            }
        }

        return text;
    }

    private static String readStringWithFallback(JSONObject locale, JSONObject base, String field) {
        // The locale section is tried first, without logging. Any non-null value found there wins,
        // even an empty string; only a null result falls back to the base section, with logging
        // on.
        String text = readString(locale, field, false);

        if (text == null) {
            text = readString(base, field, true);
        }

        return text;
    }

    private static List<String> readStringList(JSONObject object, String field, boolean showMessages) {
        List<String> list = null;
        if (object != null) {
            if (object.has(field)) {
                try {
                    // The list is created before the array is read. A field that exists but is not
                    // an array therefore returns an empty list rather than null, and
                    // readStringListWithFallback then keeps that empty list instead of trying the
                    // base section.
                    list = new ArrayList<String>();
                    JSONArray array = object.getJSONArray(field);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                } catch (JSONException ex) {
                    if (showMessages) {
                        Log.w("CFG_JSON", "Error en el campo: " + field);
                    }
                }

            } else {
                if (showMessages) {
                    Log.w("CFG_JSON", "No existe el campo: " + field);
                }
            }
        }

        return list;
    }

    private static List<String> readStringListWithFallback(JSONObject locale, JSONObject base, String field) {
        List<String> text;
        // Follows the same locale-then-base order as readStringWithFallback. An empty list from
        // the locale section still counts as found.
        text = readStringList(locale, field, false);

        if (text == null) {
            text = readStringList(base, field, true);
        }

        return text;
    }

    private static Boolean readBoolean(JSONObject object, String field, boolean showMessages) {
        Boolean flag = null;

        try {
            if (object != null) {
                if (object.has(field)) {
                    // The value is first read as text to test for emptiness. An empty string gives
                    // null, so a fallback reader then consults the base section.
                    String value = object.getString(field);
                    // Si el campo no es nulo lo devolvemos
                    if (!TextUtils.isEmpty(value)) {
                        // El campo "enabled" es un booleano true/false; el resto de campos usan 0/1
                        if(field.equals("enabled")){
                            // For "enabled", the value goes through getBoolean, which takes a JSON
                            // boolean or the strings true/false. Any other value throws and ends
                            // up as null through the catch below.
                            if(object.getBoolean(field)==false){
                                flag = false;
                            }
                            else{
                                flag = true;
                            }
                            
                        }
                        else{
                            // Every other field is false only for the exact text "0"; for example
                            // "1", "2" or "yes" all give true.
                            flag = !("0".equals(value));
                        }
                    } else {
                        if (showMessages) {
                            Log.w("CFG_JSON", "Campo vacío: " + field);
                        }
                        flag = null;
                    }
 
                    
                } else {
                    if (showMessages) {
                        Log.w("CFG_JSON", "No existe el campo: " + field);
                    }
                }
            }
        } catch (JSONException ex) {
            if (showMessages) {
                Log.e("CFG_JSON", "Error en el campo: " + field);
            }
        }


        return flag;
    }

    private static Boolean readBooleanWithFallback(JSONObject locale, JSONObject base, String field) {
        // A null from the locale section, whether the field was missing, empty or unreadable,
        // defers to the base section. A false found in the locale section is kept.
        Boolean text = readBoolean(locale, field, false);

        if (text == null) {
            text = readBoolean(base, field, true);
        }

        return text;
    }

    private static Integer readInt(JSONObject object, String field, boolean showMessages) {
        Integer value = null;
        if (object != null) {
            if (object.has(field)) {
                try {
                    // Numbers are read as text and then parsed, so both 5 and "5" in the JSON give
                    // 5. An empty string gives null, and so does text such as "abc" or a number
                    // beyond the int range, which fails parsing.
                    String number = object.getString(field);
                    if (!TextUtils.isEmpty(number)) {
                        value = Integer.parseInt(number);
                    } else {
                        value = null;
                        if (showMessages) {
                            Log.w("CFG_JSON", "Campo vacío: " + field);
                        }
                    }

                } catch (JSONException ex) {
                    if (showMessages) {
                        Log.e("CFG_JSON", "Error en el campo: " + field);
                    }

                } catch (NumberFormatException ex) {
                    if (showMessages) {
                        Log.e("CFG_JSON", "Error parseando a entero: " + field);
                    }
                }

            } else {
                if (showMessages) {
                    Log.w("CFG_JSON", "No existe el campo: " + field);
                }
            }
        }

        return value;
    }

    private static Integer readIntWithFallback(JSONObject locale, JSONObject base, String field) {
        // Tries the locale section silently, then the base section with messages. A 0 in the
        // locale section counts as found and is not replaced.
        Integer value = readInt(locale, field, false);

        if (value == null) {
            value = readInt(base, field, true);
        }

        return value;
    }

    private static Long readLong(JSONObject object, String field, boolean showMessages) {
        Long value = null;
        if (object != null) {
            if (object.has(field)) {
                try {
                    // Works like readInt but parses to long, so values beyond the int range, such
                    // as 5000000000, are accepted.
                    String number = object.getString(field);
                    if (!TextUtils.isEmpty(number)) {
                        value = Long.parseLong(number);
                    } else {
                        value = null;
                        if (showMessages) {
                            Log.w("CFG_JSON", "Campo vacío: " + field);
                        }
                    }

                } catch (JSONException ex) {
                    if (showMessages) {
                        Log.e("CFG_JSON", "Error en el campo: " + field);
                    }

                } catch (NumberFormatException ex) {
                    if (showMessages) {
                        Log.e("CFG_JSON", "Error parseando a long: " + field);
                    }
                }

            } else {
                if (showMessages) {
                    Log.w("CFG_JSON", "No existe el campo: " + field);
                }
            }
        }

        return value;
    }

    public static void toggleKeyboard(final Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly. Because this call
        // toggles, calling it while the keyboard is shown hides it.
        imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

        // Focus is requested after the toggle so that typed input goes to this view.
        view.requestFocus();
    }

    public static void hideKeyboard(final Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to be hidden.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void startActivityWithTransition(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // overridePendingTransition applies only when called straight after startActivity, so
        // these two calls must stay in this order.
        activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        // Vibrates on every transition, using the calling activity as the context.
        AppConfigUtils.vibrate(activity);
    }

    public static void showToast(Context context, int message_id) {

        Toast.makeText(context, message_id, Toast.LENGTH_SHORT).show();

    }

    public static Class<?> getNotificationDetailClass(final Context context) {
        // Tablets always open MainActivityTablet; phones choose by tipoDetalleNotificaciones, not
        // tipoInterfaz. The unqualified DetailNotificationActivity is the imported m1 class, which
        // is also the fallback for values outside 1 to 4.
        if (AppConfigUtils.isTablet(context)) {
            return MainActivityTablet.class;
        } else if (getConfiguration(context).tipoDetalleNotificaciones == 1) {
            return DetailNotificationActivity.class;
        } else if (getConfiguration(context).tipoDetalleNotificaciones == 2) {
            return net.bridario.core.v1.m2.ui.DetailNotificationActivity.class;
        } else if (getConfiguration(context).tipoDetalleNotificaciones == 3) {
            return net.bridario.core.v1.m3.ui.DetailNotificationActivity.class;
        }else if (getConfiguration(context).tipoDetalleNotificaciones == 4) {
            return net.bridario.core.v1.m4.ui.DetailNotificationActivity.class;
        } else {
            return DetailNotificationActivity.class;
        }

    }

    public static Class<?> getFidelizationDetailClass(final Context context) {
        // Makes the same choice as getNotificationDetailClass, also keyed on
        // tipoDetalleNotificaciones, but returns each variant's
        // DetailFidelizacionNotificationActivity. The unqualified name is the imported m1 class,
        // also used as the fallback.
        if (AppConfigUtils.isTablet(context)) {
            return MainActivityTablet.class;
        } else if (getConfiguration(context).tipoDetalleNotificaciones == 1) {
            return DetailFidelizacionNotificationActivity.class;
        } else if (getConfiguration(context).tipoDetalleNotificaciones == 2) {
            return net.bridario.core.v1.m2.ui.DetailFidelizacionNotificationActivity.class;
        } else if (getConfiguration(context).tipoDetalleNotificaciones == 3) {
            return net.bridario.core.v1.m3.ui.DetailFidelizacionNotificationActivity.class;
        } else if (getConfiguration(context).tipoDetalleNotificaciones == 4) {
            return net.bridario.core.v1.m4.ui.DetailFidelizacionNotificationActivity.class;
        } else {
            return DetailFidelizacionNotificationActivity.class;
        }

    }

    /**
     * Indica el layout a usar para la pantalla gallery (M1, M2, M3 o M4)
     */
    public static int getGalleryLayout(final Context context) {
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_gallery_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_gallery_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_gallery_m3;
        } else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_gallery_m4;
        } else {
            // Values outside 1 to 4 default to M1. With no tablet branch, tablets rely on the
            // tipoInterfaz override made in loadConfiguration.
            return R.layout.activity_gallery_m1;
        }
    }

      /**
     * Indica el layout a usar para la pantalla info (M1, M2, M3 o M4)
     */
    public static int getInfoLayout(final Context context) {
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_info_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_info_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_info_m3;
        } else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_info_m4;
        } else {
            return R.layout.activity_info_m1;
        }
    }
    
    /**
     * Indica el layout a usar para la pantalla web (M1, M2, M3, M4 o Tablet)
     */
    public static int getWebLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            // Tablets get the tablet web layout before the configuration is consulted at all.
            return R.layout.activity_web_tablet_m1;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_web_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_web_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_web_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_web_m4;
        } else {
            return R.layout.activity_web_m1;
        }
    }

    /**
     * Indica el layout a usar para la pantalla rss (M1, M2, M3, M4 o Tablet)
     */
    public static int getRssLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            return R.layout.activity_rss_tablet_m1;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_rss_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_rss_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_rss_m3;
        } else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_rss_m4;
        } else {
            return R.layout.activity_rss_m1;
        }
    }

    /**
     * Indica el layout a usar para la pantalla Maps (M1, M2, M3 o M4)
     */
    public static int getMapsLayout(final Context context) {
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_maps_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_maps_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_maps_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_maps_m4;
        } else {
            return R.layout.activity_maps_m1;
        }
    }
    
    /**
     * Indica el layout a usar para la pantalla quality (M1, M2, M3, M4 o Tablet)
     */
    public static int getQualityLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            // As in the other tablet-aware methods, the tablet layout is returned first, and only
            // phones reach the tipoInterfaz branches.
            return R.layout.activity_quality_tablet_m1;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_quality_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_quality_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_quality_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_quality_m4;
        } else {
            return R.layout.activity_quality_m1;
        }
    }

    /**
     * Indica el layout a usar para la pantalla de ListSurvey (M1, M2, M3, M4 o Tablet)
     */
    public static int getListSurveyLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            return R.layout.activity_list_survey_tablet_m1;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_list_survey_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_list_survey_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_list_survey_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_list_survey_m4;
        } else {
            return R.layout.activity_list_survey_m1;
        }
    }
  
     /**
     * Indica el layout a usar para la pantalla de encuesta (M1, M2, M3, M4 o Tablet)
     */
    public static int getSurveyLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            return R.layout.activity_survey_tablet_m1;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_survey_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_survey_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_survey_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_survey_m4;
        } else {
            return R.layout.activity_survey_m1;
        }
    }
    
    /**
     * Indica el layout a usar para la pantalla de Fidelización (M1, M2, M3, M4 o Tablet)
     */
    public static int getFidelizationLayout(final Context context) {
        // Comprobamos que el dispositivo es una tablet
        if (AppConfigUtils.isTablet(context)) {
            // On tablets a fragment layout is returned rather than an activity layout.
            return R.layout.fidelization_tablet_fragment;
        }
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoInterfaz == 1) {
            return R.layout.activity_fidelizacion_m1;
        } else if (getConfiguration(context).tipoInterfaz == 2) {
            return R.layout.activity_fidelizacion_m2;
        } else if (getConfiguration(context).tipoInterfaz == 3) {
            return R.layout.activity_fidelizacion_m3;
        }else if (getConfiguration(context).tipoInterfaz == 4) {
            return R.layout.activity_fidelizacion_m4;
        } else {
            return R.layout.activity_fidelizacion_m1;
        }
    }

    /**
     * Indica el layout a usar para la pantalla Chat (M1)
     */
    public static int getChatLayout(final Context context) {
        // Comprobamos la configuracion
       if (getConfiguration(context).tipoMenuPrincipal == 1) {
            // Both branches return the same layout, so the configured menu type does not change
            // the chat screen.
            return R.layout.activity_chat;
        } else {
            return R.layout.activity_chat;
        }
    }

    /**
     * Indica el layout a usar para la pantalla de Menú Principal (M1,...,Mx)
     */
    public static int getMainMenuLayout(final Context context) {
        // Comprobamos la configuracion
        if (getConfiguration(context).tipoMenuPrincipal == 1) {
            // The main menu is chosen by tipoMenuPrincipal, which has ten variants, rather than by
            // tipoInterfaz, and there is no tablet branch.
            return R.layout.principal_m1;
        } else if (getConfiguration(context).tipoMenuPrincipal == 2) {
            return R.layout.principal_m2;
        } else if (getConfiguration(context).tipoMenuPrincipal == 3) {
            return R.layout.principal_m3;
        } else if (getConfiguration(context).tipoMenuPrincipal == 4) {
            return R.layout.principal_m4;
        } else if (getConfiguration(context).tipoMenuPrincipal == 5) {
            return R.layout.principal_m5;
        } else if (getConfiguration(context).tipoMenuPrincipal == 6) {
            return R.layout.principal_m6;
        } else if (getConfiguration(context).tipoMenuPrincipal == 7) {
            return R.layout.principal_m7;
        } else if (getConfiguration(context).tipoMenuPrincipal == 8) {
            return R.layout.principal_m8;
        } else if (getConfiguration(context).tipoMenuPrincipal == 9) {
            return R.layout.principal_m9;
        } else if (getConfiguration(context).tipoMenuPrincipal == 10) {
            return R.layout.principal_m10;
        }
        // El Menú Principal 1 es el que está configurado por defecto
        return R.layout.principal_m1;
    }

    /**
     * Representa el layout a usar para la lista de notificaciones (M1,...,Mx)
     */
    public static int getNotificationListLayout(final Context context) {

        if (AppConfigUtils.isTablet(context)) {
            // Tablets get the tablet list whatever tipoListaNotificaciones says; phones choose
            // among four list variants, with M1 as the fallback.
            return R.layout.activity_notification_list_m1_tablet;
        } else if (getConfiguration(context).tipoListaNotificaciones == 1) {
            return R.layout.activity_notification_list_m1;
        } else if (getConfiguration(context).tipoListaNotificaciones == 2) {
            return R.layout.activity_notification_list_m2;
        } else if (getConfiguration(context).tipoListaNotificaciones == 3) {
            return R.layout.activity_notification_list_m3;
        }else if (getConfiguration(context).tipoListaNotificaciones == 4) {
            return R.layout.activity_notification_list_m4;
        }

        // La lista M1 es la que está configurada por defecto
        return R.layout.activity_notification_list_m1;
    }

       /**
     * Representa el layout a usar para la lista de imágenes de la galería (M1,...,Mx)
     */
    public static int getGalleryNotificationListLayout(final Context context) {

        if (AppConfigUtils.isTablet(context)) {
            // Uses the same tablet-first rule as getNotificationListLayout, with the gallery's own
            // tablet layout.
            return R.layout.gallery_tablet;
        } else if (getConfiguration(context).tipoListaNotificaciones == 1) {
            return R.layout.activity_gallery_notification_list_m1;
        } else if (getConfiguration(context).tipoListaNotificaciones == 2) {
            return R.layout.activity_gallery_notification_list_m2;
        } else if (getConfiguration(context).tipoListaNotificaciones == 3) {
            return R.layout.activity_gallery_notification_list_m3;
        }else if (getConfiguration(context).tipoListaNotificaciones == 4) {
            return R.layout.activity_gallery_notification_list_m4;
        }

        // La lista M1 es la que está configurada por defecto
        return R.layout.activity_gallery_notification_list_m1;
    }
    
        /**
     * Representa el layout a usar para la lista de eventos del calendario (M1,...,Mx)
     */
    public static int getCalendarNotificationListLayout(final Context context) {

        // Unlike the two list methods above, this one has no tablet check, so tablets also use the
        // configured variant.
        if (getConfiguration(context).tipoListaNotificaciones == 1) {
            return R.layout.activity_calendario_notification_list_m1;
        } else if (getConfiguration(context).tipoListaNotificaciones == 2) {
            return R.layout.activity_calendario_notification_list_m2;
        } else if (getConfiguration(context).tipoListaNotificaciones == 3) {
            return R.layout.activity_calendario_notification_list_m3;
        }else if (getConfiguration(context).tipoListaNotificaciones == 4) {
            return R.layout.activity_calendario_notification_list_m4;
        }

        // La lista M1 es la que está configurada por defecto
        return R.layout.activity_calendario_notification_list_m1;
    }

    /**
     * Representa el layout a usar para el item de notificación (M1,...,Mx)
     */
    public static int getNotificationItemLayout(final Context context) {

        if (AppConfigUtils.isTablet(context)) {
            // Item layouts have their own setting, tipoItemListaNotificaciones, separate from the
            // list layout's setting, so a list and its items can use different variants.
            return R.layout.notification_list_item_m1_tablet;
        } else if (getConfiguration(context).tipoItemListaNotificaciones == 1) {
            return R.layout.notification_list_item_m1;
        } else if (getConfiguration(context).tipoItemListaNotificaciones == 2) {
            return R.layout.notification_list_item_m2;
        } else if (getConfiguration(context).tipoItemListaNotificaciones == 3) {
            return R.layout.notification_list_item_m3;
        }else if (getConfiguration(context).tipoItemListaNotificaciones == 4) {
            return R.layout.notification_list_item_m4;
        }

        // El item M1 es el que está configurado por defecto
        return R.layout.notification_list_item_m1;
    }

  


    private static void populateConfig(final Context context, Configuration.Builder builder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the whole document stored by saveConfig. Before any save, the default "" makes the
        // JSONObject constructor throw, so the builder keeps its defaults apart from the tablet
        // override.
        String json_config = prefs.getString("fullNewJsonConfig", "");

        try {
            JSONObject root = new JSONObject(json_config);
            JSONObject jsonLang = null;

            if (root.has("locale")) {
                JSONObject localeObj = root.getJSONObject("locale");
                // The device language code, for example "es", selects root.locale.es. That object
                // supplies per-language overrides for the info section and for categories keyed by
                // their id.
                String lang = context.getResources().getConfiguration().locale.getLanguage();
                if (lang != null && !TextUtils.isEmpty(lang) && localeObj.has(lang)) {
                    jsonLang = localeObj.getJSONObject(lang);
                }
            }

            if (root.has("config")) {
                // Any JSONException in this try block, such as a "style" entry that is not an
                // object, abandons every later section, including the category tree.
                JSONObject config = root.getJSONObject("config");

                // Scalar settings use the single-object readers with logging on, so a missing or
                // unreadable field passes null to the builder.
                builder.caption(readString(config, "caption", true));

                builder.idAdvertiser(readInt(config, "idAdvertiser", true));
                builder.idApplication(readInt(config, "idApplication", true));

                builder.nombreEmpresa(readString(config, "nameB", true));
                builder.logoEmpresa(readString(config, "logoB", true));
                builder.webEmpresa(readString(config, "webB", true));

                builder.type_bg(readString(config, "bgType", true));
                builder.versionBg(readString(config, "versionBg", true));

                builder.bundleName(readString(config, "bundleName", true));
                builder.marketName(readString(config, "marketName", true));

                builder.ralnevanKey(readString(config, "ralnevanKey", true));
                builder.appIdIos(readString(config, "appIdiOS", true));

                builder.version(readString(config, "version", true));
                builder.registerWizard(readBoolean(config, "registerWizard", true));
                builder.expirationDate(readLong(config, "expirationDate", true));

                // projectType becomes tipoInterfaz, which drives most layout choices;
                // loadConfiguration overrides it on tablets.
                builder.tipoInterfaz(readInt(config, "projectType", true));
                
                builder.idBannerCategory(readInt(config, "idBannerCategory", true));
                builder.showMainBanner(readBoolean(config, "showMainBanner", true));
                
                builder.geoAlerts(readBoolean(config, "geoAlerts", true));
                
                builder.loyalty(readBoolean(config, "loyalty", true));
                builder.shop(readBoolean(config, "shop", true));             
                builder.shoptype(readString(config, "shopType", true));
                
                builder.appLang(readString(config, "app_lang", true));
                builder.contentLang(readString(config, "content_lang", true));
            }

            if (root.has("style")) {
                JSONObject style = root.getJSONObject("style");

                builder.mainColorHEX(readString(style, "mainColorHEX", true));
                builder.hoverColorHEX(readString(style, "hoverColorHEX", true));
                builder.foregroundHEX(readString(style, "foregroundHEX", true));
            }

            if (root.has("info")) {
                JSONObject info = root.getJSONObject("info");

                // A missing locale, or a locale without "info", gives null, which the fallback
                // readers treat as absent, so base values are used.
                JSONObject localeInfo = (jsonLang != null && jsonLang.has("info")) ? jsonLang.getJSONObject("info") : null;

                builder.title(readStringWithFallback(localeInfo, info, "title"));
                builder.description(readStringWithFallback(localeInfo, info, "description"));
                builder.phone(readStringWithFallback(localeInfo, info, "phone"));
                builder.locationLatitude(readStringWithFallback(localeInfo, info, "locationLatitude"));
                builder.locationLongitude(readStringWithFallback(localeInfo, info, "locationLongitude"));
                builder.address(readStringWithFallback(localeInfo, info, "address"));
                builder.email(readStringWithFallback(localeInfo, info, "email"));
                builder.webpage(readStringWithFallback(localeInfo, info, "webpage"));

                builder.facebook(readStringWithFallback(localeInfo, info, "facebook"));
                builder.twitter(readStringWithFallback(localeInfo, info, "twitter"));
                builder.instagram(readStringWithFallback(localeInfo, info, "instagram"));
                builder.linkedin(readStringWithFallback(localeInfo, info, "linkedin"));
            }

            Map<String, Tree.TreeNode<Categoria>> treeNodeMap = new HashMap<String, Tree.TreeNode<Categoria>>();
            // The synthetic root category has id 0 and the title ROOT, and the top-level
            // categories from the JSON become its children.
            Tree<Categoria> mainCategoryTree = new Tree<Categoria>(
                    new Categoria(0, false, "none", "ROOT", "", "", true));
            Tree.TreeNode<Categoria> mainTreeNode = mainCategoryTree.getRoot();
            treeNodeMap.put("0", mainTreeNode);

            // Categorías nuevas
            if (root.has("categoriesNew")) {
                JSONArray categoriesArray = root.getJSONArray("categoriesNew");
                // Builds the tree recursively under the root. The tree goes to the builder even
                // when there is no categoriesNew array, in which case it holds only the root.
                populateCategories(jsonLang, categoriesArray, mainTreeNode, builder);
            }

            builder.categoryTree(mainCategoryTree);


        } catch (JSONException ex) {
            ex.printStackTrace();

        }
    }

    private static void populateCategories(JSONObject jsonLang, JSONArray categories, Tree.TreeNode<Categoria> currentTreeNode, Configuration.Builder builder) {
        // Entries that are not JSON objects are logged and skipped, so one bad entry does not stop
        // the rest of the array.
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < categories.length(); i++) {
            try {
                list.add(categories.getJSONObject(i));
            } catch (JSONException ex) {
                Log.e("CFG_JSON", "Error", ex);
            }
        }
        
        for (JSONObject categoryData : list) {
            String type = "none";
            // The parent id recorded on each category comes from getSuperId on the current node's
            // data; top-level categories take it from the synthetic root.
            int parentId = currentTreeNode.getData().getSuperId();

            JSONObject jsonLangCat = null;
            Integer idCategory = readInt(categoryData, "id", true);
            if (idCategory == null) {
                // A missing or unparseable id becomes 0, which is also the key then looked up in
                // the locale object.
                idCategory = 0;
            }
            // Per-category overrides sit in the locale object under the id as a string, for
            // example locale.es["12"] for category 12.
            if (jsonLang != null && jsonLang.has(String.valueOf(idCategory))) {
                try {
                    jsonLangCat = jsonLang.getJSONObject(String.valueOf(idCategory));
                } catch (JSONException ex) {
                }
            }

            boolean banner = false;
            Boolean bannerParsed = readBooleanWithFallback(jsonLangCat, categoryData, "banner");
            if (bannerParsed != null) {
                banner = bannerParsed;
            }

            String typeAux = readStringWithFallback(jsonLangCat, categoryData, "type");
            if (typeAux != null && !TextUtils.isEmpty(typeAux)) {
                type = typeAux;
            }

            String title = "";
            String titleAux = readStringWithFallback(jsonLangCat, categoryData, "title");
            if (titleAux != null && !TextUtils.isEmpty(titleAux)) {
                title = titleAux;
            }

            String protectedPass = "";
            String protectedAux = readStringWithFallback(jsonLangCat, categoryData, "protected");
            // A missing value or "0" means no password; any other text becomes protectedPass.
            if (protectedAux != null && !"0".equals(protectedAux)) {
                protectedPass = protectedAux;
            }

            String icon = "";
            String iconAux = readStringWithFallback(jsonLangCat, categoryData, "icon");
            if (iconAux != null && !TextUtils.isEmpty(iconAux)) {
                icon = iconAux;
            }

            Boolean enabled = readBooleanWithFallback(jsonLangCat, categoryData, "enabled");
            // Debe estar habilitada por defecto
            if (enabled == null) {
                // Categories are enabled unless the JSON says otherwise, so a missing, empty or
                // unreadable "enabled" value gives true.
                enabled = true;                
            }

            // The Categoria is built before the type-specific branch so that extraData can be
            // filled below. By this point banner, type, title, protectedPass and icon all have
            // non-null defaults.
            Categoria nuevoApp = new Categoria(idCategory, banner, type, title, protectedPass, icon, enabled);
            nuevoApp.setIdParent(String.valueOf(parentId));

            Tree.TreeNode<Categoria> nodeCat = new Tree.TreeNode<Categoria>(nuevoApp);
            // Only "none" categories act as folders: their subcategories are built recursively
            // under nodeCat before nodeCat itself is attached. Unrecognised types get no extraData
            // but are still added.
            if (type.equals("none")) {
                if (categoryData.has("subcategories")) {
                    try {
                        JSONArray categoriesSec = categoryData.getJSONArray("subcategories");
                        populateCategories(jsonLang, categoriesSec, nodeCat, builder);
                    } catch (JSONException ex) {
                        Log.e("CFG_JSON", "Error", ex);
                    }
                }
            } else if (type.equals("static")) {
               
                // Static pages store a title and a description, and a missing or empty value
                // becomes an empty string.
                String staticTitle = readStringWithFallback(jsonLangCat, categoryData, "staticTitle");
                if (staticTitle == null) {
                    staticTitle = "";
                }
                if (TextUtils.isEmpty(staticTitle)) {
                    staticTitle = "";
                }

                String staticDescription = readStringWithFallback(jsonLangCat, categoryData, "staticDescription");
                if (staticDescription == null || TextUtils.isEmpty(staticDescription)) {
                    staticDescription = "";
                }
                nuevoApp.extraData.put("staticTitle", staticTitle);
                nuevoApp.extraData.put("staticDescription", staticDescription);

            } else if (type.equals("web")) {
                // Each URL-based type (web, rss, video and audio) stores "url", and a missing or
                // empty value is stored as "".
                String url = readStringWithFallback(jsonLangCat, categoryData, "url");
                if (url == null || TextUtils.isEmpty(url)) {
                    url = "";
                }

                nuevoApp.extraData.put("url", url);
            } else if (type.equals("rss")) {

                 String url = readStringWithFallback(jsonLangCat, categoryData, "url");
                if (url == null || TextUtils.isEmpty(url)) {
                    url = "";
                }

                nuevoApp.extraData.put("url", url);
 
            } else if (type.equals("map")) {
                // mapId is kept as text, with "" when it is missing or empty.
                String mapId = readStringWithFallback(jsonLangCat, categoryData, "mapId");
                if (mapId == null || TextUtils.isEmpty(mapId)) {
                    mapId = "";
                }
                nuevoApp.extraData.put("mapId", mapId);
 
            } else if (type.equals("gallery")) {
                Integer idCategoria = 0;
                // idCategory is stored in extraData as an Integer, and is 0 when missing or
                // unparseable.
                idCategoria = readIntWithFallback(jsonLangCat, categoryData, "idCategory");
                if (idCategoria == null) {
                    idCategoria = 0;
                }

                nuevoApp.extraData.put("idCategory", idCategoria);
                 
            } else if (type.equals("push")) {
                Integer idCategoria = 0;
                Boolean loyalty = false;
                Boolean comments = false;
                idCategoria = readIntWithFallback(jsonLangCat, categoryData, "idCategory");
                if (idCategoria == null) {
                    idCategoria = 0;
                }

                // loyalty and comments default to false. Through readBooleanWithFallback, any
                // value other than "0" turns them on.
                loyalty = readBooleanWithFallback(jsonLangCat, categoryData, "loyalty");
                if (loyalty == null) {
                    loyalty = false;
                }

                comments = readBooleanWithFallback(jsonLangCat, categoryData, "comments");
                if (comments == null) {
                    comments = false;
                }

                nuevoApp.extraData.put("idCategory", idCategoria);
                nuevoApp.extraData.put("loyalty", loyalty);
                nuevoApp.extraData.put("comments", comments);
                
                  // Only categories that isPasswordProtected does not report are added to the push
                  // category list, by their idCategory as text. Two categories with the same
                  // idCategory each make this call.
                  if (!nuevoApp.isPasswordProtected()) {
                    builder.addToPushIdCategoriesToList(idCategoria.toString());
                 }


            } else if (type.equals("quality")) {
                String qaId = readStringWithFallback(jsonLangCat, categoryData, "qaId");
                if (qaId == null || TextUtils.isEmpty(qaId)) {
                    qaId = "";
                }

                List<String> questions = null;
                // questions comes from a JSON array of strings. When neither the locale nor the
                // base section has it, an empty list is stored.
                questions = readStringListWithFallback(jsonLangCat, categoryData, "questions");
                if (questions == null) {
                    questions = new ArrayList<String>();
                }


                nuevoApp.extraData.put("qaId", qaId);
                nuevoApp.extraData.put("questions", questions);
 
            } else if (type.equals("youtube")) {
              
                String user = readStringWithFallback(jsonLangCat, categoryData, "user");
                if (user == null || TextUtils.isEmpty(user)) {
                    user = "";
                }
                nuevoApp.extraData.put("user", user);


            } else if (type.equals("video")) {
               
                String url = readStringWithFallback(jsonLangCat, categoryData, "url");
                if (url == null || TextUtils.isEmpty(url)) {
                    url = "";
                }
                nuevoApp.extraData.put("url", url);

            }  else if (type.equals("audio")) {
                String url = readStringWithFallback(jsonLangCat, categoryData, "url");
                if (url == null || TextUtils.isEmpty(url)) {
                    url = "";
                }
                nuevoApp.extraData.put("url", url);

                // Each audio category passes its title and URL to onlyOneStreamStation as it is
                // reached while walking the tree.
                builder.onlyOneStreamStation(new StreamStation(nuevoApp.title, url));
            } else if (type.equals("calendar")) {
                Integer idCategoria = 0;
                Boolean loyalty = false;
                Boolean comments = false;


                // Calendar categories read the same three fields as push ones, and join the same
                // push category list when not password protected.
                idCategoria = readIntWithFallback(jsonLangCat, categoryData, "idCategory");
                if (idCategoria == null) {
                    idCategoria = 0;
                }

                loyalty = readBooleanWithFallback(jsonLangCat, categoryData, "loyalty");
                if (loyalty == null) {
                    loyalty = false;
                }

                comments = readBooleanWithFallback(jsonLangCat, categoryData, "comments");
                if (comments == null) {
                    comments = false;
                }
                
                nuevoApp.extraData.put("idCategory", idCategoria);
                nuevoApp.extraData.put("loyalty", loyalty);
                nuevoApp.extraData.put("comments", comments);
              
                 if (!nuevoApp.isPasswordProtected()) {
                    builder.addToPushIdCategoriesToList(idCategoria.toString());
                 }

            }

            // A category is attached only if containsNull reports no null fields. A rejected
            // folder drops its whole subtree, since its children were attached to it rather than
            // to the tree.
            if (!nuevoApp.containsNull()) {
                currentTreeNode.addChild(nodeCat);
            }
        }
    }

    /**
     * MD5 con key secreta, útil para comprobar si hay códigos de validación de usuario correctos
     * @param md5
     */
    public static boolean verifyHash(String md5_pass, String md5) {
        // Appends a fixed suffix to the input, hashes the result with md5 and compares it with the
        // expected value. The comparison is case-sensitive and md5 produces lowercase hex, so an
        // uppercase md5_pass that contains hex letters does not match.
        String checkHash = AppConfigUtils.md5(md5 + "HASH_SALT_PLACEHOLDER");
        if (md5_pass.equals(checkHash)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Devuelve un hash md5 dado un texto plano
     *
     * @param string original string to be hashed
     * @return md5 hashed string
     */
    public static final String md5(final String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input gives the same hash
            // only where that charset is the same.
            digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0–255 before formatting. For
                // example, byte -1 gives "ff" and byte 10 gives "a", which the loop pads to "0a",
                // keeping the result at 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned only when MD5 is unavailable.
        return "";
    }

    /**
     * Convierte una fecha en GMT (yyyy-MM-dd HH:mm:ss) a la zona horaria local
     */
    public static String gmtToLocalDate(String dateString) {
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The input is read as GMT on a 24-hour clock. For example, 10:00:00 GMT on a device set
        // to GMT+2 comes back as 12:00:00 the same day, in the same format.
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = gmtFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable input is returned unchanged, so callers get a string back in either
            // case.
            return dateString;
        }
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting uses the device's default zone at call time, so a change of time zone shows
        // on the next call.
        localFormat.setTimeZone(TimeZone.getDefault());
        return localFormat.format(date);
    }




    /**
     * COpia datos de modo.json a shared prefs.
     * @param context 
     */
    static public  void saveConfig(final Context context, String json_config) {

        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {

            // Nothing is saved unless "update" is "yes". A document without "update" throws, and
            // the exception is caught, so nothing is stored.
            JSONObject root = new JSONObject(json_config);

            if (root.getString("update").equals("yes")) {
                // The full document is kept for populateConfig. The puts below copy a few fields
                // under separate preference names, for example idAdvertiser under "id".
                prefsEditor.putString("fullNewJsonConfig", json_config);

                JSONObject config = root.getJSONObject("config");

                AppConfigUtils.readStringAndStore(prefsEditor, config, "idAdvertiser", "id");

                AppConfigUtils.readStringAndStore(prefsEditor, config, "idApplication", "idApplication");

                AppConfigUtils.readStringAndStore(prefsEditor, config, "version", "version");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "registerWizard", "need_register");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "expirationDate", "exp_date");

                AppConfigUtils.readStringAndStore(prefsEditor, config, "ralnevanKey", "ralnevan");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "appIdIos", "appIdIos");

                String bundleName = AppConfigUtils.readStringAndStore(prefsEditor, config, "bundleName", "bundle");
                prefsEditor.putString("market", "http://play.google.com/store/apps/details?id=net.bridario." + bundleName);

                AppConfigUtils.readStringAndStore(prefsEditor, config, "nameB", "nameB");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "logoB", "logoB");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "webB", "webB");

                AppConfigUtils.readStringAndStore(prefsEditor, config, "bgType", "bgType");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "versionBg", "versionBg");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "versionLogo", "logoVersion");
                AppConfigUtils.readStringAndStore(prefsEditor, config, "showNotificationsCategory", "show_notifications_category");

                // If style or info is missing, the exception skips the remaining puts and
                // is_app_configured. The puts already made, including the full document, are still
                // applied below.
                JSONObject style = root.getJSONObject("style");
                AppConfigUtils.readStringAndStore(prefsEditor, style, "mainColorHEX", "colorMain");

                JSONObject info = root.getJSONObject("info");
                AppConfigUtils.readStringAndStore(prefsEditor, info, "email", "adv_email");

                prefsEditor.putBoolean("is_app_configured", true);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();

        }

        // Applied outside the try, so whatever was put before a failure is kept. getConfiguration
        // still holds the old configuration until reloadConfiguration runs.
        SharedPreferencesCompat.apply(prefsEditor);
    }

/**
 * Actualiza el campo idAdvertiser (la identificación de la app)
 */

public  static void updateAdvertiserId(final Context context, String json_config) {

        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            JSONObject root = new JSONObject(json_config);

            if (root.getString("update").equals("yes")) {
                JSONObject config = root.getJSONObject("config");
                
                
               // Passing null as the key reads idAdvertiser without storing it, so only the
               // comparison below decides whether "id" changes.
               String idAdvertiser = AppConfigUtils.readStringAndStore(prefsEditor, config, "idAdvertiser", null);
               
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                
                Integer idAdvertiserNew = idAdvertiser != null ? Integer.parseInt(idAdvertiser) : null;
               
                if (idAdvertiserNew != null) {
                    // Only positive ids are considered, and "id" is replaced only by a larger one:
                    // with "40" stored, 55 replaces it and 30 does not. With no stored id the
                    // current value counts as 0, so any positive id is saved.
                    if (idAdvertiserNew > 0) {

                      Integer currentId = 0;

                      if(prefs.contains("id")){
                       currentId = Integer.parseInt(prefs.getString("id",""));
                      }

                       // Si el identificador que viene de modo.json es mayor nos quedamos con él
                        if(idAdvertiserNew > currentId){
                            prefsEditor.putString("id", String.valueOf(idAdvertiserNew));
                        }
                    }
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();

        }

        // The editor is applied even when nothing was put, which leaves the stored preferences
        // unchanged.
        SharedPreferencesCompat.apply(prefsEditor);
    }

}
