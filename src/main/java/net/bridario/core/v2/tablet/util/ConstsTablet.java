/*
 * Holds values shared by the tablet screens: integer category identifiers, string tags naming
 * fragments, and a few non-final static fields that act as process-wide mutable state. There are
 * no methods. Callers read the final constants, and read or write the non-final fields directly.
 * Those fields are the menu type, list item type, context, last fragment tag and the calendar
 * category and id, so each write is seen by every reader.
 */
package net.bridario.core.v2.tablet.util;

import android.content.Context;

import net.bridario.core.v2.model.Categoria;

public class ConstsTablet {

	// Tipo de menú para tablet
	public static int TIPO_MENU_TABLET = 1;
	
	// Tipo de vista para el item_lista_notificaciones
	public static int TIPO_ITEM_LISTA_NOTIFICACIONES_TABLET = 1;

	// Tablet fragments
	public static final String ID_MAIN_FRAGMENT = "main_fragment";
	public static final String ID_WEB_FRAGMENT = "web_fragment";
	public static final String ID_GALLERY_FRAGMENT = "gallery_fragment";
	public static final String ID_VIDEOS_FRAGMENT = "videos_fragment";
	public static final String ID_TEXT_STATIC_FRAGMENT = "text_static_fragment";
	/**
	 * Holds the same tag string as ID_PUSH_NOTIFICATIONS_FRAGMENT, so code comparing tags treats
	 * both constants as one fragment.
	 */
	public static final String ID_DETAIL_NOTIFICATIONS_FRAGMENT = "push_notificaciones_fragment";


	/**
	 * The category ids in this class cover 90001 to 90011 with no repeats, so each id selects
	 * exactly one category when used as a switch or lookup key.
	 */
	public static final int ID_CATEGORY_REGISTRO = 90007;

	public static final String ID_REGISTRO_NORMAL_FRAGMENT_FROM_FACEBOOK = "registro_normal_fragment_from_facebook";

	/**
	 * Non-final and not initialized here, so it stays null until some caller assigns it; all
	 * readers share that single reference.
	 */
	public static Context context;

	public static final int ID_CATEGORY_DETAIL = 90008;
	public static final String ID_DETAILS_ALERTS_FRAGMENT = "detail_geopromos_fragment";
	public static final int ID_CATEGORY_ULTIMASNOTIFICACIONES = 90001;
	public static final String ID_ULTIMAS_NOTIFICACIONES_FRAGMENT = "last_notificaciones_fragment";
	/**
	 * Non-final, so its value can be replaced at runtime and every reader sees the latest write.
	 */
	public static String ID_LAST_FRAGMENT = "";
	public static final String ID_PUSH_NOTIFICATIONS_FRAGMENT = "push_notificaciones_fragment";

	public static final int ID_CATEGORY_CONTACT = 90004;
	public static final int ID_CATEGORY_DETAIL_FIDELIZATION = 90009;
	public static final int ID_CATEGORY_CHAT = 90011;
	public static final String ID_CHAT_MAIN_FRAGMENT = "chat_main_fragment";
	public static final String ID_CHAT_CONTACT_LIST_FRAGMENT = "chat_list_contact_fragment";
	public static final String ID_CHAT_LAST_CONVERSATIONS_FRAGMENT = "chat_last_conversations_fragment";
	public static final String ID_CHAT_PROFILE_FRAGMENT = "chat_profile_fragment";
	public static final String ID_CALENDAR_FRAGMENT = "calendar_fragment";

    // Fragmentos para el Drawer
    public static final String ID_ALERTS_FRAGMENT = "geopromos_fragment";
    
	// Login
	public static final int ID_CATEGORY_LOGIN = 90006;
	public static final int ID_CATEGORY_SHOP = 90003;
	public static final int ID_CATEGORY_GEOALERTS = 90002;
	public static final String IS_LOYALTY_NOTIFICATION = "loyalty_notification";
	
	public static final int ID_CATEGORY_SURVEY = 90010;     // Encuestas
	public static final String ID_SURVEY_FRAGMENT = "survey_fragment";
	public static final String ID_LIST_SURVEY_FRAGMENT = "list_surveys_fragment";
	
	// Mi Cuenta
	public static final int ID_CATEGORY_MI_PERFIL = 90005;
	public static final String ID_LOYALTY_FRAGMENT = "loyalty_fragment";
	public static final String ID_PERFIL_FRAGMENT = "perfil_normal_fragment";
	public static final String ID_REGISTRO_NORMAL_FRAGMENT = "registro_normal_fragment";
	public static final String ID_LOGIN_NORMAL_FRAGMENT = "login_normal_fragment";
	
	// Reservas
	public static final String ID_BOOKING_USER_FRAGMENT = "booking_user_fragment";
	public static final String ID_BOOKING_ADMIN_FRAGMENT = "booking_admin_fragment";
	
	// Encuesta de Satisfacción
	public static final String ID_CUESTIONARIO_CALIDAD_FRAGMENT = "cuestionario_calidad_fragment";
	
	public static final String ID_RSS_FRAGMENT = "rss_fragment";
	public static final String ID_MAP_FRAGMENT = "map_fragment";
	
//	---------------------------------
	
	// Variables relativas al Calendario
	public static Categoria CalendarCategory;
	/**
	 * CalendarCategory and CalendarCatId are assigned independently; nothing here keeps the id in
	 * step with the category.
	 */
	public static int CalendarCatId;

}
