/*
 * Gathers the app's fixed strings into static fields that other classes read directly: web-service
 * URLs, storage and JSON key names, screen tags, intent extra and action names, and one-character
 * button codes. The class has no methods. Most service URLs are joined to WEB_MEETHODO at compile
 * time, while a few repeat the same host as a full literal and some are bare relative paths that
 * need a base URL in front. Many URLs end in a slash or a query prefix, so callers append an
 * identifier. PS_CONFIG, MG_CONFIG and WOO_CONFIG are the only fields that are not final, which
 * makes them the class's only shared state that can change.
 */
package net.bridario.core.v1.commons.util;

/**
 * Every member is static, so callers use Consts.NAME and never need an instance. Each static final
 * String set by a constant expression is a compile-time constant. Java copies such values into
 * every class that reads them when that class is compiled, so changing a value here only reaches
 * callers once they are recompiled too.
 */
public class Consts {

	/**
	 * Ends with a slash, so a file name can be appended directly. For example, BASE_URL_BG +
	 * "bg.png" gives ".../resources/android/bg.png".
	 */
	public static final String BASE_URL_BG = "https://www.oldservice.example/resources/android/";
	/**
	 * Has no trailing slash, unlike BASE_URL_BG. Callers must add "/" before a file name, or the
	 * name runs into the "notifications" segment.
	 */
	public static final String BASE_URI_SERVER_IMAGES = "https://www.oldservice.example/img/advrec/id/notifications";
	public static final String BASE_URL_SERVICE = "https://www.appservice.example/";
	/**
	 * Points at a different host from BASE_URL_SERVICE. URLs built on one base do not reach the
	 * other server.
	 */
	public static final String BASE_URL_SERVICE_OLD = "https://www.oldservice.example/";
	/**
	 * URL_LOPD and URL_THANKS hold the same string and use plain http, not https, so both open the
	 * same page.
	 */
	public static final String URL_LOPD = "http://www.oldservice.example/policy/privacy";
	public static final String URL_THANKS = "http://www.oldservice.example/policy/privacy";
	/**
	 * URL_WEB_DEVELOPER_MAIN and URL_WEB_DEVELOPER hold the same string. Editing one of them does
	 * not change the other.
	 */
	public static final String URL_WEB_DEVELOPER_MAIN = "https://www.studio.example/factory.php";
	public static final String URL_WEB_DEVELOPER = "https://www.studio.example/factory.php";
	public static final String GOOGLE_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * These three flags are not final and start as false, so any class can change them at run time
	 * and every reader sees the change. They are boxed Boolean values: if one is ever set to null,
	 * unboxing it in a condition throws NullPointerException. They share the PS, MG and WOO
	 * suffixes of the path groups below.
	 */
	public static Boolean PS_CONFIG = false;
	public static Boolean MG_CONFIG = false;
	public static Boolean WOO_CONFIG = false;

	/**
	 * These survey URLs are written out in full instead of being built from WEB_MEETHODO, so
	 * changing that constant leaves them as they are. Each ends in "idAdvertiser/", so the
	 * advertiser id is appended. For example, WS_GET_SURVEYS + 42 gives
	 * ".../getsurveys/idAdvertiser/42".
	 */
	public static final String WS_GET_POSIBLES_SURVEYS = "https://www.appservice.example/api/surveys/isavailable/idAdvertiser/";
	public static final String WS_GET_SURVEYS = "https://www.appservice.example/api/surveys/getsurveys/idAdvertiser/";
	public static final String WS_GET_SURVEY = "https://www.appservice.example/api/surveys/getsurvey/idAdvertiser/";

	/**
	 * A key name, not a URL. Whatever stores reservation data under it must read it back with
	 * exactly this string.
	 */
	public static final String JSON_INFO_RESERVATIONS = "json_info_reservations";

	/**
	 * Ends in "idadvertiser/" in lower case, while the survey URLs use "idAdvertiser/". Each path
	 * must be kept exactly as written.
	 */
	public static final String WS_GET_ALERTS_MARKETING = "https://www.appservice.example/api/positions/getallalerts/format/json/idadvertiser/";
	/**
	 * Ends with no slash or id segment, so it is used as it stands and any data goes in the
	 * request rather than in the path.
	 */
	public static final String WS_GET_USER_DATA = "https://www.appservice.example/login/logindevice/format/json";
	public static final String WS_UPDATE_USER_INFO = "https://www.appservice.example/login/editUser";
	/**
	 * Ends in "idAdvertiser/", so the advertiser id is appended in the same way as for the survey
	 * URLs.
	 */
	public static final String WS_GET_PRODUCTS_ADVERTISER = "https://www.appservice.example/api/points/getitemstoexchange/idAdvertiser/";

	/**
	 * Used as a storage or JSON key. It is separate from USER_ID_DEVICE ("id_device") and
	 * ID_CONTACT_USER_DEVICE, so the three do not overwrite one another.
	 */
	public static final String ID_USER_DEVICE = "id_user_device";

	/**
	 * APP_LANG and CONTENT_LANG are two separate keys, so the interface language and the content
	 * language can be stored apart.
	 */
	public static final String APP_LANG = "app_lang";
	public static final String CONTENT_LANG = "content_lang";
	public static final String LANGUAGE_LIST = "language_list";
	public static final String LANGUAGE_SELECTED = "language_selected";

	public static final String WEB_MEETHODO = "https://www.appservice.example";
	public static final String URL_CHANGE_TOPIC = WEB_MEETHODO + "/api/sns/changeTopic";
	public static final String URL_LANGUAGE_LIST = WEB_MEETHODO + "/api/language";

	/**
	 * WS_GET_CATEGORIAS, WS_GET_SHIPMENT_POSIBILITIES and WS_GET_DELETED_PRODUCTS end in
	 * "idAdvertiser/" and take an advertiser id. WS_GET_PRODUCTOS_POR_CATEGORIA and
	 * WS_GET_ACTUAL_STOCK end in "id/" and take some other id.
	 */
	public static final String WS_GET_CATEGORIAS = WEB_MEETHODO + "/api/shop/categories/format/json/idAdvertiser/";
	public static final String WS_GET_SHIPMENT_POSIBILITIES = WEB_MEETHODO + "/api/shop/config/format/json/idAdvertiser/";
	/**
	 * The value appended after "id/" completes the path. For example, appending 7 gives
	 * ".../productsbycat/format/json/id/7".
	 */
	public static final String WS_GET_PRODUCTOS_POR_CATEGORIA = WEB_MEETHODO + "/api/shop/productsbycat/format/json/id/";
	public static final String WS_GET_ACTUAL_STOCK = WEB_MEETHODO + "/api/shop/productstockbyid/format/json/id/";
	public static final String WS_GET_DELETED_PRODUCTS = WEB_MEETHODO
			+ "/api/shop/deletedproducts/format/json/idAdvertiser/";
	/**
	 * Has no "format/json" segment and no trailing slash, unlike its neighbours, so nothing is
	 * appended to it.
	 */
	public static final String WS_CHECK_PRODUCTS = WEB_MEETHODO + "/api/shop/check_products";
	/**
	 * Ends with a slash after "json", so if the caller adds nothing the request goes to a path
	 * with a trailing slash.
	 */
	public static final String WS_POST_ORDER = WEB_MEETHODO + "/api/shop/saveOrder/format/json/";

	public static final String WS_POST_COMMENT = WEB_MEETHODO + "/api/addcomment";
	public static final String PREFIJO_IMAGENES = WEB_MEETHODO + "/";
	/**
	 * Uses a separate "console" host, written out in full, so it does not follow changes to
	 * WEB_MEETHODO.
	 */
	public static final String WS_GET_PRODUCTOS_POR_CATEGORIA_PS2 = "https://console.appservice.example/api/prestashop/products";

	/**
	 * Both marketing URLs end in "id/", so the advertiser id is appended.
	 */
	public static final String WS_GET_POSITIONS_MARKETING = WEB_MEETHODO + "/api/positions/getpositiondatabyadv/id/";
	public static final String WS_GET_GROUPS_MARKETING = WEB_MEETHODO + "/api/positions/getlistofgroupsbyadv/id/";

	/**
	 * Ends with a slash, so the notification identifier is appended.
	 */
	public static final String WS_GET_COMMENTS = WEB_MEETHODO + "/api/getcommentsofnotification/";

	/**
	 * Registration, SNS end-point creation and password change paths all have no trailing slash,
	 * so they are used as they stand.
	 */
	public static final String WS_REGISTER = WEB_MEETHODO + "/login/regdevice";

	public static final String WS_REGISTER_DEVICE_SNS = WEB_MEETHODO + "/api/sns/createEndPoint";

	public static final String WS_REMEMBER_PASSWORD = WEB_MEETHODO + "/login/changepassword";

	/**
	 * The user identifier is appended after "user/". The same holds for the chat users, send, ban,
	 * unban and profile URLs.
	 */
	public static final String WS_GET_CHAT_MESSAGES = 	WEB_MEETHODO + "/api/chat/messages/user/";
	/**
	 * Ends with a query prefix, so the user value becomes a query parameter. A value that is not
	 * plain digits or letters has to be URL-encoded before it is appended.
	 */
	public static final String WS_GET_UNREAD_MESSAGES = WEB_MEETHODO + "/api/chat/unread?user=";
	public static final String WS_GET_CHAT_USERS = 	WEB_MEETHODO + "/api/chat/users/user/";

	public static final String WS_SEND_CHAT_MESSAGES = WEB_MEETHODO + "/api/chat/message/user/";
	/**
	 * The ban and unban URLs differ only in their last action segment, so swapping one constant
	 * for the other reverses the action.
	 */
	public static final String WS_GET_BAN_USER = WEB_MEETHODO + "/api/chat/ban/user/";
	public static final String WS_GET_UNBAN_USER = WEB_MEETHODO + "/api/chat/unban/user/";
	public static final String WS_GET_CONTACT_PROFILE = WEB_MEETHODO + "/api/chat/profile/user/";

	/**
	 * These country paths and every shop path in the three groups below have no host and no
	 * leading slash. They only work after a base that ends in "/", such as BASE_URL_SERVICE, is
	 * put in front of them.
	 */
	public static final String WS_GET_COUNTRIES_PS = "api/shopps/countries";
	public static final String WS_GET_COUNTRIES_MG = "api/shopmag/countries";
	public static final String WS_GET_COUNTRIES_WOO = "api/shopwc/countries";
	// Prestashop
	public static final String WS_GET_ACTUAL_STOCK_PS = "api/shopps/product_stock";
	public static final String WS_GET_SHIPPING_PS = "api/shopps/carriers";
	public static final String WS_GET_PRODUCTOS_POR_CATEGORIA_PS = "api/shopps/category_products/";
	public static final String WS_GET_SHIPMENT_POSIBILITIES_PS = "api/shopps/config";
	public static final String WS_GET_DELETED_PRODUCTS_PS = "api/shopps/deleted_products";
	public static final String WS_GET_CATEGORIAS_PS = "api/shopps/categories";
	/**
	 * Both the "_PS" order path and the absolute WS_POST_ORDER exist. Which one a caller gets
	 * depends on which constant it names, not on any lookup here.
	 */
	public static final String WS_POST_ORDER_PS = "api/shopps/send";
	public static final String WS_GET_PRODUCTOS_POR_ATTRS_PS = "api/shopps/productbyattributes/";
	public static final String WS_GET_TAXES_PS = "api/shopps/taxes";

	// Woocommerce
	public static final String WS_GET_ACTUAL_STOCK_WOO = "api/shopwc/product_stock";
	public static final String WS_GET_SHIPPING_WOO = "api/shopwc/carriers";
	/**
	 * Carries the suffix "_WC", while its neighbours use "_WOO". Searches by suffix have to allow
	 * for both.
	 */
	public static final String WS_GET_PRODUCTOS_POR_CATEGORIA_WC = "api/shopwc/category_products/";
	public static final String WS_GET_SHIPMENT_POSIBILITIES_WOO = "api/shopwc/config";
	public static final String WS_GET_DELETED_PRODUCTS_WOO = "api/shopwc/deleted_products";
	public static final String WS_GET_CATEGORIAS_WOO = "api/shopwc/categories";
	public static final String WS_POST_ORDER_WOO = "api/shopwc/send";
	public static final String WS_GET_PRODUCTOS_POR_ATTRS_WOO = "api/shopwc/productbyattributes/";

	// Magento
	public static final String WS_GET_ACTUAL_STOCK_MG = "api/shopmag/product_stock";
	public static final String WS_GET_SHIPPING_MG = "api/shopmag/carriers";
	public static final String WS_GET_PRODUCTOS_POR_CATEGORIA_MG = "api/shopmag/category_products/";
	public static final String WS_GET_SHIPMENT_POSIBILITIES_MG = "api/shopmag/config";
	public static final String WS_GET_DELETED_PRODUCTS_MG = "api/shopmag/deleted_products";
	public static final String WS_GET_CATEGORIAS_MG = "api/shopmag/categories";
	public static final String WS_POST_ORDER_MG = "api/shopmag/send";
	public static final String WS_GET_PRODUCTOS_POR_ATTRS_MG = "api/shopmag/productbyattributes/";
	public static final String WS_GET_TAXES_MG = "api/shopmag/taxes";

	// Logger
	public static final String WS_ANALYTICS = WEB_MEETHODO + "/api/analytics/appLog/format/json";

	/**
	 * The four booking URLs have no trailing slash, so each is used as it stands.
	 */
	public static final String WS_GET_RESERVATIONS_ADMIN = WEB_MEETHODO + "/api/booking/getReservations";
	public static final String WS_GET_BOOKING = WEB_MEETHODO + "/api/booking/index";
	public static final String WS_CREATE_RESERVATION = WEB_MEETHODO + "/api/booking/createReservation";
	public static final String WS_CHANGE_STATUS = WEB_MEETHODO + "/api/booking/changeStatus";
	/**
	 * Holds the same value as OLD_WS_GET_API_KEY. WS_GET_API_KEY differs only by an extra "/api"
	 * segment, so swapping them sends the request to a different path.
	 */
	public static final String WS_GET_API_KEY_FIDELIZACION = WEB_MEETHODO + "/login/getapikey";
	public static final String WS_GET_API_KEY = WEB_MEETHODO + "/api/login/getapikey";
	public static final String STATIC_X_API_KEY = "YOUR_X_API_KEY";
	/**
	 * Holds the text "X-API-KEY" itself, which callers pass as a name; it is not a key value.
	 */
	public static final String X_API_KEY = "X-API-KEY";

	// MKT
	public static final String WS_SHARE_NOTIFICATION = WEB_MEETHODO + "/api/points/sharenotification/format/json";
	public static final String WS_CANJE_PRODUCT = WEB_MEETHODO + "/api/points/purchaseitem/format/json";
	public static final String WS_SEND_QUALITY_EMAIL = WEB_MEETHODO + "/api/mailing/sendmail/format/json";
	public static final String WS_SEND_SURVEY_EMAIL = WEB_MEETHODO + "/api/surveys/saveresult/format/json";
	/**
	 * Has no trailing slash, so no user id is appended to the path.
	 */
	public static final String WS_POST_OPT_OUT = WEB_MEETHODO + "/api/users/deleteUser";

	/**
	 * Ends in "adv/", so the advertiser id is appended.
	 */
	public static final String WS_URL_UPDATED_JSON = WEB_MEETHODO + "/api/appchanges/adv/";
	/**
	 * Written out on the older host instead of being built from BASE_URL_SERVICE_OLD. Ends with a
	 * slash, so an identifier is appended.
	 */
	public static final String WS_URL_USER_REGISTERED = "https://www.oldservice.example/api/userstatus/";

	// Consts USER
	public static final String USER_XID = "xid";
	public static final String USER_ID_DEVICE = "id_device";
	public static final String USER_UDID = "udid";
	public static final String VIA_PUSH = "viaPush";
	public static final String USER_ID_ADVERTISER = "idRegistro";
	public static final String USER_PASSWORD = "password";
	public static final String USER_NAME = "usuarioRegistro";
	public static final String USER_MAIL = "emailRegistro";
	public static final String USER_PHONE = "telefonoRegistro";
	public static final String USER_CP = "cpRegistro";
	/**
	 * USERNAME ("userName") and USER_NAME ("usuarioRegistro") are different keys. Using one where
	 * the other is expected reads an empty or missing value.
	 */
	public static final String USERNAME = "userName";
	public static final String USER_SURNAME = "apellidoRegistro";
	public static final String USER_TYPE_CHAT = "tipoUsuario";

	/**
	 * The shipping keys mix lower-case field names with upper-case "SHIP_" names. Each has to
	 * match its counterpart exactly, including case and spelling.
	 */
	public static final String SHIPPING_ADDRESS = "direcion";
	public static final String SHIPPING_ZONE = "zone";
	public static final String SHIPPING_COUNTRY = "pais";
	public static final String SHIPPING_CITY = "ciudad";
	/**
	 * SHIPPING_CP ("cp") and SHIPPING_ZIP ("zip") are separate keys, so a value stored under one
	 * is not found under the other.
	 */
	public static final String SHIPPING_CP = "cp";
	public static final String SHIPPING_DNI = "dni";
	public static final String SHIPPING_PHONE = "telefono";
	public static final String SHIPPING_POLICY = "SHIP_POLICY";
	public static final String SHIPPING_PRIVACY = "SHIP_PRIVACY";
	public static final String SHIPPING_REGISTER = "NEED_REGISTER";
	public static final String SHIPPING_PAYPAL = "SHIP_PAYPAL";
	public static final String SHIPPING_ZIP = "zip";
	public static final String SHIPPING_COIN = "SHIP_COIN";
	public static final String SHIPPING_ISO = "SHIP_ISO";
	public static final String SHIPPING_METHOD = "SHIP_METHOD";
	public static final String SHIPPING_PRICE = "SHIP_PRICE";
	public static final String SHIPPING_RATIO = "SHIP_RATIO";
	public static final String SHIPPING_SALES = "SHIP_SALES";

	/**
	 * A plain key string. A map that holds it reads and writes under "isAdmin".
	 */
	public static final String IS_ADMIN = "isAdmin";

	// Const Prefs
	public static final String TOKEN_FIREBASE = "token_firebase";
	/**
	 * The constant's name is spelled differently from its stored value. Readers must use the
	 * constant and not retype the name.
	 */
	public static final String PREF_IS_FIRTS_INSTALL_ANALYTICS = "is_first_install_analytics";
	public static final String PREF_ARN_REGISTRATION_SNS = "pref_registration_arn";
	public static final String PREF_ID_REGISTRATION_SNS = "pref_registration_id";
	public static final String TOPIC_ARN = "topic_arn";
	public static final String PREF_NOTIFICATION_LIST_FIRST_RUN = "notification_list_first_run";
	public static final String PREF_IS_FIRTS_APP_RUN = "is_first_app_run";
	/**
	 * Three separate version-code keys, so a stored version code is tracked for the app, for
	 * alerts and for the parent independently.
	 */
	public static final String PREF_LAST_VERSION_CODE = "last_version_code";
	public static final String PREF_LAST_VERSION_CODE_ALERT = "last_version_code_alert";
	public static final String PREF_LAST_VERSION_CODE_PARENT = "last_version_code_parent";
	public static final String PREF_SETTINGS_FIRST_RUN = "preferences_first_run";
	public static final String PREF_MAIN_MENU_FIRST_RUN = "main_menu_first_run";
	public static final String PREF_INFO_FIRST_RUN = "info_first_run";
	public static final String PREF_USER_FACEBOOK_LOGIN = "user_logged_fb";
	public static final String PREF_ADVERTISER_CONFIGURED = "is_app_configured";
	public static final String PREF_DESCRIPTION_TEXT_SIZE_INDEX = "description_text_size";
	public static final String PREF_ISSUE_NOTIFICATION = "issue_notification";
	public static final String PREF_ISSUE_SOUND = "issue_sound";
	public static final String PREF_ISSUE_VIBRATION = "issue_vibration";
	/**
	 * Stores a count in seconds under "saved_seconds". What the count measures is up to the code
	 * that writes it.
	 */
	public static final String SAVED_SECONDS = "saved_seconds";
	public static final String PREF_HAS_PARENT = "has_parent";
	public static final String PREF_ID_PARENT = "id_parent";

	/**
	 * The stored key "show_notifications_category" differs from the constant name
	 * PREF_SHOW_NOTIFICATIONS.
	 */
	public static final String PREF_SHOW_NOTIFICATIONS = "show_notifications_category";

	/**
	 * Stored as "date_last_sent". It does not use the "pref_" pattern, but it is a storage key
	 * like the others in this group.
	 */
	public static final String DATE_FOR_QUALITY_LAST_SENT = "date_last_sent";
	public static final String PREF_USER_REGISTERED = "is_user_registered";
	public static final String PREF_USER_LOGGED = "is_user_logged";
	public static final String PREF_REGISTRATION_FIELDS_CONFIGURED = "registration_fields_set";
	/**
	 * PREF_TICKET_SAVED and PREF_LOGO_APP both store under "ticket_" values, so the stored names
	 * do not match the constant names.
	 */
	public static final String PREF_TICKET_SAVED = "ticket_cheking";
	public static final String PREF_LOGO_APP = "ticket_logo";
	// END Const Prefs

	// FRAGMENTS
	public static final String CONTACT_LIST_FRAGMENT = "contactListFragment";
	public static final String LAST_CONVERSATION_FRAGMENT = "lastConversationsFragment";
	public static final String PROFILE_FRAGMENT = "profileFragment";
	// END FRAGMENTS

	// SharedPrefs Keys

	public static final String ADV_ID = "id";
	public static final String VERSION_BG = "versionBg";
	public static final String ADV_COLOR1 = "colorMain";
	/**
	 * Stores the app name under the key "bundle".
	 */
	public static final String ADV_APPNAME = "bundle";
	public static final String ADV_RALNEVAN = "ralnevan";
	public static final String NOMBRE_EMPRESA = "nameB";
	public static final String WEB_EMPRESA = "webB";
	public static final String LOGO_EMPRESA = "logoB";
	/**
	 * BG_BASE64 and VERSION_OLD_BG are separate keys, so an image and its version can be stored
	 * and checked apart.
	 */
	public static final String BG_BASE64 = "bgBase64";
	public static final String VERSION_OLD_BG = "bgOldVersion";

	public static final String TYPE_BG = "bgType";
	public static final String BG_SPLASH = "bg_splash";
	public static final String LOGO_AUX = "logo_aux";
	public static final String LOGO_OLD_VERSION = "logoOldVersion";
	/**
	 * LOGO_IC_LAUNCHER, LOGO_IC_HEADER and LOGO_AUX are three separate keys, so each logo slot is
	 * stored on its own.
	 */
	public static final String LOGO_IC_LAUNCHER = "ic_launcher";
	public static final String LOGO_VERSION = "logoVersion";
	public static final String LOGO_IC_HEADER = "ic_header";
	public static final String ADV_URL_MARKET = "market";
	public static final String ADV_EXPIRATION_DATE = "exp_date";
	public static final String ADV_APP_ID_IOS = "appIdIos";
	/**
	 * Stored under the generic key "version", so it shares that key with any other "version" field
	 * in the same map.
	 */
	public static final String ADV_VERSION_JSON = "version";
	public static final String ADV_EMAIL = "adv_email";
	public static final String ADV_REGISTER = "need_register";
	public static final String APPLICATION_ID = "idApplication";
	public static final String URL_ICON_FLAG = "url_icon_flag";
	/**
	 * NUMROOMS is a data key, while ROOMFRAGMENT is a fragment tag like those in the FRAGMENTS
	 * group.
	 */
	public static final String NUMROOMS = "numRooms";
	public static final String ROOMFRAGMENT = "roomFragment";
	//CHAT
	public static final String JSON_CHAT_CONTACT_LIST = "jsonChatContactList";
	public static final String JSON_CHAT_INFO_PROFILE = "jsonInfoChatProfile";
	public static final String ID_CONTACT_USER_DEVICE = "contactIdUserDevice";
	//END CHAT


	public static final String WS_REQUEST_ID_PARENT = "https://www.appservice.example/api/getparent/";
	// NUEVO JSON

	public static final String WS_REQUEST_PERSONAL_UPDATE = WEB_MEETHODO + "/api/personalnotification/index/";
	public static final String WS_REQUEST_GENERAL_UPDATE = WEB_MEETHODO + "/api/notification/index/";
	/**
	 * Ends in "/id" with no slash, so callers must add "/" first. For example, URL_APP_ICON + "/"
	 * + 7 gives ".../api/logo/index/id/7".
	 */
	public static final String URL_APP_ICON = WEB_MEETHODO + "/api/logo/index/id";
	/**
	 * A storage key, not a URL, despite sitting among the URLs.
	 */
	public static final String USER_REGION = "user_region";

	/**
	 * Same string as WS_GET_API_KEY_FIDELIZACION, so both constants point to one path.
	 */
	public static final String OLD_WS_GET_API_KEY = WEB_MEETHODO + "/login/getapikey";
	/**
	 * A single long literal kept as a compile-time constant. It is copied into each class that
	 * reads it whenever that class is compiled.
	 */
	public static final String MEETHODO = "iVBORw0KGgoAAAANSUhEUgAAAKAAAAA6CAYAAAA3MlIIAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAADslJREFUeNrsXQmUFcUV7UEIIBhcGAUhLriBghNjAAUXkoNxQaMiokYUiUJA5SRG0ZhEQ+LBaFyCG4lilKhEQAGjiAtuaDQiKIgCaogZEAUcVtlBIfcyt848i+7+f+YPM3+Seue8qf7V1dVVr1+9pepVTcG2bduiAAFqCuoEEgSoSajLPwUFBYESSQTqdMWeSPbzsjcBP//qzftW/4/2uQuSV4AL0McDEsq8iuRE4Nko82Rl3kPtWzewWEb4MXBUHP3wEaYiHYAP8GEgUw4SMEBW8BFwjK4bA7sIXwcjHgEm/CKQKDDgzoQPwWSDjQraBck/gMcA+wBvNff2QnIwcI2e26r8+kgaAjcjb73yaId/G7gBeZuU9y0kuwK3IG+dqZd1su4S5C81+a78JuFRUp/LdL8ekray+ecif0OMSm0mU+OTSqhstr8NcDHqXui1aSvyvjRl62oAE1YFJ6SSAKJ+jeQl/TzYER04EpeUhm8B55ARkHeqyp0CXAl83lR1pvL+ZPJ+q7ybVW8r4DRc/kv1LsHvh/WRCT9R+Yc0KGYAT9WzrH8R8F3llyLvMsMQBcDbadMCpym9ogKkOAf4mdrFvo5Xu76rNi2XHe1ggPKnBS84d2itdInSe4GX8kMAbwAWA1sCn8RHOFKGPRn3aEkCZ2PalNBe6fMoR4n5HLCD0t/LHLhIjGrhArWJzDYXz34f6XggGWAY8HZ98wdwz73jYuDVHFPA4cD7NVCyhfNkmrDuVcDubCMG6NuU/tKytm9nK30kqOCKQXN8tLN0zRH+Q43+LcDHcG9fpD+lc8IPiA/wsSTMBo36Qci7CL/fxPXxwCNxPQvpaarzAPxuhzLv45qMsxlIT7Mn8BBJ025U5yg3EdezpPpvNG0k4xc57xzlJiChqXAL8q5X3hoxMZ+dDuyvZ8k0Q1TmDWPvZoJf4bk79dw/xfD9cP0bpH8F/lF0KpYkPFHPjQ4SsGJACTRROBb4M+AKSh18gLlIj9XHnumYTzBW6XFKpyjtKPtxb+BkJwWpbpE2pSqVndhZ93h9I+7TDu2hvJb43cC8q8SbGjrOlBusZ9tas0HMTnjcPLe0AnSxNuPTGpBkNPbjUQ3Irnh3Y0nCOurbf4IErBjMBN7tpmBkV71pDPrdlPresPuYezi1CvyDmO87yrtGapcfaL4pRyg0arl9TLsapLR5d6W9Yu7RXm1ieGBxFdjFW1BnKS6pDRrj93z8pp3cVZLeaZBHgxdccVgIghan3F+pdF8v3/0uVTpDkrOj7K55qHee1GU/4Okq94L33J0od3WCF5rUJr5nH6o9PPtazHN1NZgKxKxrcppSgUMj6RfJhIikhsmA5wJPVv4490xQwVUHb0j90LYrMvl9lE6VlNgq7/kw4BHACbr/pBjhQknR95T/uvM2Ue+u5mM3AO6ToU1TjaNhGYUquQ7awgHwgbLPNUUOrEC/jzDXp0kir5XHHslkWSs7kPeewXtXBglY9dMyy/BRaYxfB3wR109IxXYDrpMx7uA588EnKn1JXiQl0Quob5uxIQcB29G7Rb0vaB6Nniql2vkpzRqiaZ5L8VwLec/7iVEukaNxD71izmOiTAcNgrMq0HXaljQnlonJCA9SHYsu6zg1g8ve1vsNEjB7oMpYLSbKBPT8aOjXk3fZTSq3Cz7Ev025KaqT6vcdZz8heUL5kw1jb5YKmyDDfqCk6jLDvK6Na71BMVvPzhTD/lwq/iUj+UaKUb/SlMpJ8uY5ofxlSl/XyuygQ3S0GJpTRn+hZ+yVfcSYKZPtjQIuCIdghKoF2VZUj+utuqmCehuo3pV2dSHLZ/eQ5PzCrbh49+vLI1/ipFcF6qb331ztWhdz/0pJ2hG476Z9tgcjBAYMsDMHIpf3iuT1cmqpAxhwumXAoIID7Ey4QfYumW+UZb5vOCGaoKwuoIi/Pw9HK1VDs8AzOUMxvm+JrukkcZ6UqzgPx9Jd6e+qsYGcXrg/DwnXX+oiQG7wKrBETtDYqHwlKBaCCg5Qs5onRjr9IqEs1w4f1DXnde5NKMf1x5t0fZ+mFnz3Pd/hjAztnARsFJUts51fC7/7GHnThB9Ucd2zcmHAVRCbrybYSKvMz0Up5XY3P+cnlctz4GL5qhR78StdbqyN/UP7N7rrmm5/UMEBosCAAQIDBggQGDBAYMAAAarVIcoTr4xBjAzc5KL0YredsBL1cEAxBIoL7wxhL1E0SXX0gd4/925wYZ5bIhdXsh5uu2wu4VCaQz2WFvR6OXOxtpJ1sU/7R9o+CvzUbSuttQyorXt9hUXePe6x4A6tEdlEZqA8Cc0QIM7J2S2AGxU/d0dcRHAV9eNkvfsEq1GQz+Wnu4APuX3BKXXUFR24eamdd68kKttuOTQbBkqhxde4x115t1agb4ci4Wam7mI+B1sUan9rrtM4dWqI+TipzUnve6P45a/Do7Lwnekoe0CGukhofuzLPYITGL7EfRZTUe5BbdD2n+eWSUYj2yjg0S5f9ScBgzu52N4lhpaMFGag5yuoozCl/dy2yT21w3zmE7D/nNifw11zGWjRI4UWlGKMDZwS7XjWTVxd3B7AeMJLPOYjkI6nqG/DJSFrhwRUiA5HYkuTzSiJebpmqHpHXZM5efRFe4y0JTF1cUP2aJNFCcERuVzMx1WZFrrHzdiMebvYq+bMmGaeZq7TZvZtHBvbz03hnKRmhPBRyqdkfAptPV4h8Lb9u4khWpvs2UJKTZ420N4w+2vc6+sFt7q6yBBjzUDYJFqQbgzl54pH05h2Rwl0HWGyqG5fFl0bacC5uvqLufvVFhV8t2E+bs07X5uYLQEYGv5YVBYBzLJc0jvHK1PoEYnlL7crGFJtDIa8Qx+G+3InVPY0pwTgRp5LUefjXvt4MsHforIQ+2P0ofzlyyGG+Wj3XoR6nvPq6axBtr/qKo7K9hXbMoxEHmWY70Vgb9T1uSnDYNTbovJ9wEnMt7dH1+37fFHXCu93Fs8SFl9kfd3lHkmr1UwGslRfK4ZVV195iMo7yQZvITuUlUWGJbe2BC8l798RokDHGoIRfB3lh0onGfyikz+0Azd6uczn979bFR2ZIaDvh4tGhupwf0fZ/jMp3q42YmbuV3fjjOnGjigmdDMSNDTLfOpnrXAAbKt06CvoSvtvJ6W+VQXz7G5NtLRIYJf1gYb8EQrsdCJxINwdM+q12O9Ip3M9c0ZDP17ovLggs7mWAy+p0Txa9ZbXujy09aEo7I9E+NS+kAm/FQ/29r3SrXW1/WzKPtWSj0L5NA46OwVOcFc3xIXcm9gkGHmOLDS9aYMdL0pKt/K2bk2MKCVYm9lUd5G0B7k3bO/Z6RVIk96hrF/mldRf1Zm8nCjsr25jtaNE9o/PYt3WVvU33vcylxPy0AL7tlIO1jz4Gzbhbo4vTNXP+unOVv5YgPaBu6KBh+keb+kOSUrIf1oZedcLMXza1LUfqHea6VCUyOZagpamOuPsyi/yFzv7d1zJyxQii/IsV0uTOvzLOf6SozTyHaV5jMDWnf+LqdWdIAPJ1y/UAeWyiivb8rv5tXljibj8WLXi8n2EXMVimELE/rYJKp5aOCp8kywIoUWro/rdWxcLuCk9PIsy69L6FNeMmDS+xpKjbRKedafa2pkRt3NUe2Dht70USbYmkILN7BzOrNaqycOsmXkNSkDI+8YcJwk3V7CpkL3uyLt2eRJSB/WS4ou02h2SAk7Pw8YcHMukiNGCjWpDAN4Nt1Wc85MQSUG0oa8ZkB0kLviJ6eMwCZSm3uKIek1X5cwujeKATkCL5OKKnUMJwM5n2F9jNpLA2s2+LTYEsMMlYWNGhDZmimNvGfzWgJaZtvFt1d0tt1qU8Z6e/4JA6Vm1D8TtyM/0/tqGJYneLHZOC0+A3K1gxPVDTlfin4uyqFdyzRbwQOM6mWxFt/S+yb5Ow3DxW2uRADp3T6SxSNFCR6x/7tthvdSwvCsYh7uMzRPGNAup7XLonwbc/1ZSl1FGWhRkEHlf2KEU+ssbMY2xkZdmtcMKCnGk5e4wtADHWiTYfrkQpM10yvyrrnONAt/laQl12cPyxMGtO0/G/1tnkILOhn2EMD3vCJ2TnWgmCwJLjdTLXFg6TwgQx/6mCmhDyqjYaqVAdFAiuhJ+smIiqdBrENiCN5C5VxExzs6O9kCJag7wqwnnhkSF5WBPJ70NNhkjcoH7lNwxfPGjpqkfvvtbyZauGgdzl++7BUbbdQyw8MesGcJOmkF5Jbbu738Rl5dxZYBcf+qOIZWwMKwXOlaEzYgnYquMpg5ET0bnWEUx/tiKErFC4xxuzluJPJcZjzHxfVrlfXrqOwQx/GyRfgBGNVil4gYE/hElp7dqmqgBRliupyQ7wE/Qvs5UzAnKo+GucA4KaRPfz/Ilmu1eI4S0h19S6fsTOTR4Vsk6f8j4KExbWCkTnd3tjTSWfjNpcuBus8zD3sj7yk5eu5sQktXrjINrxUMqONoe2pKpqHskd4pUy094w61MUxXGJWfQnqY8uKADN4jZelstrGfxqKN/B9oy3cyLT7EexivOFFM0sj0ZYfiUVngw+SEukbrxNTbpNkKU+g6R8zNcjztnwEiI839a6R9LjR2ZVGKKXF6hvXnvLEBHbEmyfAeJ8LGEZv32qLsUyn1fA2kimUgZlLcHldX+P80OsgESILBRuodn/LxqpoWr4gWxdE3lwsjI/VIg6NQdlSGuiitjpHKjrPH5suWJDOdI7XNw4RGevXwPzn1kvR9P+F1NCEYed3J/temnSkB7TrjiiogPD238zT3x/i/ZqZjb1fkP1GiLNXueEVa0yNm3NwGeYczszGOGX2joE5GsDBI9M8pxa/XHGQ2S2i3ReVr4BsS3k27rg/eT7XXUbTYRYPnbT8cKkM/qC3OkOd/uEwR9n+B+zdaAkZ7t412PNXf1sUjPMaIru0kpdeLrrOqYlpr+wGV9Tpf6Yz5qai0S45TLWdF5UfHXqV4vFoDWQRIBKgiCP+uNVkyB6gmCPuCAwQGDBAYMECAwIABAgMGCFCtsH0aJkCAIAED/F/CfwUYAH6HUNBX75jXAAAAAElFTkSuQmCC";

	/**
	 * Standard HTTP status codes. Only 404 is named as the error code, so a check against
	 * RESPONSE_ERROR does not catch other failure codes such as 500.
	 */
	public static final int RESPONSE_ERROR = 404;
	public static final int RESPONSE_OK = 200;

	// Actions
	public static final String EXTRA_USER_NAME = "com.bridario.puublix2.extra.user_name";

	public static final String EXTRA_NOTIFICATION_ID = "com.bridario.puublix2.extra.notification_id";
	public static final String EXTRA_QUALITY_ACTIVITY_TITULO = "com.bridario.puublix2.extra.quality_activity_titulo";
	public static final String EXTRA_FIDELIZACION_ACTIVITY_TITULO = "com.bridario.puublix2.extra.fidelizacion_activity_titulo";
	/**
	 * The extra's name says it carries a resource id rather than the title text. Its value is
	 * whatever the sender puts under this key.
	 */
	public static final String EXTRA_TITLE_SCREEN_RES_ID = "com.bridario.puublix2.extra.title_screen_res_id";


	public static final String EXTRA_MAPS_ACTIVITY_TITULO = "com.bridario.puublix2.extra.map_activity_titulo";
	public static final String EXTRA_RSS_ACTIVITY_TITULO = "com.bridario.puublix2.extra.rss_activity_titulo";
	public static final String EXTRA_RSS_ACTIVITY_URL = "com.bridario.puublix2.extra.rss_activity_url";
	public static final String EXTRA_YOUTUBE_ACTIVITY_USER = "com.bridario.puublix2.extra.youtube_activity_user";
	public static final String EXTRA_USER_PHONE_NUMBER = "com.bridario.puublix2.extra.user_phone";

	public static final String EXTRA_USER_DESCRIPTION = "com.bridario.puublix2.extra.description";

	/**
	 * Its prefix reads "puublix.extra2" rather than the "puublix2.extra" used by the other extras.
	 * Sender and receiver must both use this constant rather than build the string by hand.
	 */
	public static final String EXTRA_CALENDAR_DATE = "com.bridario.puublix.extra2.calendar_date";

	public static final String EXTRA_NUM_NOTIFICATIONS = "com.bridario.puublix2.extra.num_notifications";

	public static final String EXTRA_WEB_ACTIVITY_URL = "com.bridario.puublix2.extra.web_activity_url";
	public static final String EXTRA_WEB_ACTIVITY_TITULO = "com.bridario.puublix2.extra.web_activity_titulo";
	public static final String EXTRA_WEB_ACTIVITY_STATIC_ID = "com.bridario.puublix2.extra.web_activity_static_id";
	public static final String EXTRA_WEB_ACTIVITY_STATIC_DATA = "com.bridario.puublix2.extra.web_activity_static_data";
	public static final String EXTRA_MAPS_ACTIVITY_MAP_ID = "com.bridario.puublix2.extra.map_activity_map_id";
	/**
	 * Names the extra for a group of image paths. The sender and the receiver must agree on the
	 * type of collection stored under it.
	 */
	public static final String EXTRA_IMAGES_PATHS = "com.bridario.puublix2.extra.images_paths";

	public static final String EXTRA_CATEGORY_ID = "com.bridario.puublix2.extra.category_id";
	public static final String EXTRA_POS_IMAGE_SELECTED = "com.bridario.puublix2.extra.pos_image_selected";

	public static final String EXTRA_CALLER = null;

	public static final String EXTRA_ALERT = "com.bridario.puublix2.extra.alert";
	public static final String EXTRA_NOTIFICATION = "com.bridario.puublix2.extra.notification";
	public static final String EXTRA_ID_PERSONAL_CONTENT = "com.bridario.puublix2.extra.id_personal_content";
	public static final String EXTRA_SYNC_PERSONAL_CONTENT = "com.bridario.puublix2.extra.sync_personal_content";
	public static final String EXTRA_STATUSBAR_NOTIFICATION_ID = null;
	public static final String EXTRA_FROM_STATUS_BAR = "com.bridario.puublix2.extra.from_status_bar";

	/**
	 * Receivers that filter on this action string only get broadcasts sent with exactly this
	 * value.
	 */
	public static final String ACTION_SYNC_RESULT = "com.bridario.puublix2.action.ACTION_SYNC_RESULT";
	public static final String EXTRA_SYNC_SERVICE_RESULT = "com.bridario.puublix2.extra.sync_service_result";

	/**
	 * A key that the sender sets to ask for a sync. What it does depends on the code that reads
	 * it.
	 */
	public static final String EXTRA_FORCE_SYNC = "com.bridario.puublix2.extra.force_sync";

	public static final String EXTRA_HAS_COMMENTS = "com.bridario.puublix2.extra.has_comments";

	public static final String EXTRA_NOTIFICATION_FILTER = "com.bridario.puublix2.extra.notification_filter";
	public static final String EXTRA_NOTIFICATION_COVER_IMAGE_NAME = "com.bridario.puublix2.extra.notification_cover_image";
	public static final String EXTRA_NOTIFICATION_TITLE = "com.bridario.puublix2.extra.notification_title";
	public static final String EXTRA_NOTIFICATION_DESCRIPTION = "com.bridario.puublix2.extra.notification_description";
	public static final String EXTRA_NOTIFICATION_LOCATIONS = "com.bridario.puublix2.extra.notification_locations";

	/**
	 * The add, update and delete actions each have their own string, so one receiver can tell them
	 * apart by the action alone.
	 */
	public static final String ACTION_REMOTE_ADD_NOTIFICATION = "com.bridario.puublix2.action.remote_add_notification";
	public static final String ACTION_REMOTE_UPDATE_NOTIFICATION = "com.bridario.puublix2.action.remote_update_notification";
	public static final String ACTION_REMOTE_DELETE_NOTIFICATION = "com.bridario.puublix2.action.remote_delete_notification";

	public static final String ACTION_REMOTE_UPDATE_BOOKING = "com.bridario.puublix2.action.remote_update_booking";
	/**
	 * Unlike the other actions, this value has no package prefix. It only matches senders that use
	 * the bare "UpdateChatList".
	 */
	public static final String ACTION_UPDATE_INTENT = "UpdateChatList";

	// Tools
	public static final String BluumiToolsButtonTypeMenu1 = "A";
	public static final String BluumiToolsButtonTypeMenu2 = "B";
	public static final String BluumiToolsButtonTypeMenu3 = "C";
	public static final String BluumiToolsButtonTypeCross = "D";
	public static final String BluumiToolsButtonTypePlus = "E";
	public static final String BluumiToolsButtonTypeLeftArrow = "F";
	public static final String BluumiToolsButtonTypeRightArrow = "G";
	public static final String BluumiToolsButtonTypeDownArrow = "H";
	public static final String BluumiToolsButtonTypeUpArrow = "I";
	public static final String BluumiToolsButtonTypeSearch = "J";
	public static final String BluumiToolsButtonTypeRefresh = "K";
	public static final String BluumiToolsButtonTypeDoubleRefresh = "L";

	/**
	 * Each category code is one Java char, so length() returns 1. Each of the twelve tools codes A
	 * through L also appears here as a category code, so comparing a value against both groups
	 * cannot tell which group it came from.
	 */
	public static final String BluumiCategoriesButtonTypeConos = "8";
	public static final String BluumiCategoriesButtonTypeFastFood = "\u00b3";
	public static final String BluumiCategoriesButtonTypeColumnaGriega = "\u00d2"; // 210
	public static final String BluumiCategoriesButtonTypeBolaMundo = "\u00f6"; // 246
	public static final String BluumiCategoriesButtonTypeLibroAbierto = "^";
	public static final String BluumiCategoriesButtonTypeRegalo = "\u00f8"; // 248
	public static final String BluumiCategoriesButtonTypeTazaCafe = "r";
	public static final String BluumiCategoriesButtonTypePluma = "\u00fe"; // 254
	public static final String BluumiCategoriesButtonTypeCoctail = ".";
	public static final String BluumiCategoriesButtonTypeCopaVino = "\u00fa"; // 250
	public static final String BluumiCategoriesButtonTypeFoco = "\u00fb"; // 251
	public static final String BluumiCategoriesButtonTypeBombilla2 = "\u00fd"; // 253
	public static final String BluumiCategoriesButtonTypeSillaDentista = "h";
	public static final String BluumiCategoriesButtonTypemedalla = "e";
	public static final String BluumiCategoriesButtonTypemosquetero = "\u00ee"; // 238
	public static final String BluumiCategoriesButtonTypeCalendario = "Y";
	public static final String BluumiCategoriesButtonTypePercha = "1";
	public static final String BluumiCategoriesButtonTypeLibro = "7";
	public static final String BluumiCategoriesButtonTypeCarita = "\u02c9";
	public static final String BluumiCategoriesButtonTypePuzzle = "6";
	public static final String BluumiCategoriesButtonTypeMicro2 = "\u00f7"; // 247
	public static final String BluumiCategoriesButtonTypePintaLabios = "5";
	public static final String BluumiCategoriesButtonTypeBolso = "3";
	public static final String BluumiCategoriesButtonTypeTacon = "2";
	public static final String BluumiCategoriesButtonTypeAvion = "9";
	public static final String BluumiCategoriesButtonTypeBolaDiscoteca = "0";
	/**
	 * Barco, Mapa, Escudo and Impresora all hold the same single space. A lookup by value returns
	 * the same match for all four.
	 */
	public static final String BluumiCategoriesButtonTypeBarco = " ";
	public static final String BluumiCategoriesButtonTypeMapa = " ";
	public static final String BluumiCategoriesButtonTypeEscudo = " ";
	public static final String BluumiCategoriesButtonTypeImpresora = " ";
	public static final String BluumiCategoriesButtonTypeCorona = "\u00b9";
	public static final String BluumiCategoriesButtonTypePareja = "\u00aa";
	public static final String BluumiCategoriesButtonTypeBus = "\u00be"; // 190
	public static final String BluumiCategoriesButtonTypeMoto = "$";
	public static final String BluumiCategoriesButtonTypeJarraCerveza = "\u00ef"; // 239
	public static final String BluumiCategoriesButtonTypeMontanias = "\u00ce"; // 206
	public static final String BluumiCategoriesButtonTypeFurgo = "\u00fc"; // 252
	public static final String BluumiCategoriesButtonTypeBombilla = "G";
	public static final String BluumiCategoriesButtonTypeArbol = "=";
	public static final String BluumiCategoriesButtonTypeCasaAbierta = "D";
	public static final String BluumiCategoriesButtonTypeAvionHotel = "<";

	public static final String BluumiCategoriesButtonTypeCarrito = "\u2013";// 150
	public static final String BluumiCategoriesButtonTypeAl = "\u00ac";
	public static final String BluumiCategoriesButtonTypeTijeras = "\u2018"; // 145
	public static final String BluumiCategoriesButtonTypePizza = "\u00af"; // 175
	public static final String BluumiCategoriesButtonTypeRecicla = "\u0131";
	public static final String BluumiCategoriesButtonTypeFacebook = "\u02d8";
	public static final String BluumiCategoriesButtonTypeFacebook2 = "\u203a";
	public static final String BluumiCategoriesButtonTypeCompartir = "\u2039";
	public static final String BluumiCategoriesButtonTypeImpresora2 = "\u2019";// 146
	public static final String BluumiCategoriesButtonTypeTwitter = "\u02d9";
	public static final String BluumiCategoriesButtonTypeCarStar = "!";
	public static final String BluumiCategoriesButtonTypeMovilExclamacion = "n";
	public static final String BluumiCategoriesButtonTypePeriodicoDoblado = "X";
	public static final String BluumiCategoriesButtonTypeSticker1 = "O";
	public static final String BluumiCategoriesButtonTypeSticker2 = "P";
	public static final String BluumiCategoriesButtonTypeForSale = "A";
	public static final String BluumiCategoriesButtonTypeForRent = "B";
	public static final String BluumiCategoriesButtonTypeCasaPercent = "C";
	public static final String BluumiCategoriesButtonTypeMovil = "m";
	public static final String BluumiCategoriesButtonTypeLuna = "c";
	public static final String BluumiCategoriesButtonTypeOrla = "d";
	public static final String BluumiCategoriesButtonTypeTirita = "g";
	public static final String BluumiCategoriesButtonTypeEsquema = "f";
	public static final String BluumiCategoriesButtonTypeSillaDentista2 = "\u00b8";
	public static final String BluumiCategoriesButtonTypeMechero = "a";
	public static final String BluumiCategoriesButtonTypeAnillos = "b";
	public static final String BluumiCategoriesButtonTypeMesaCuenco = "x";
	public static final String BluumiCategoriesButtonTypeMesaCopas = "y";
	public static final String BluumiCategoriesButtonTypeRouter = "o";
	public static final String BluumiCategoriesButtonTypeSobremesa = "l";
	public static final String BluumiCategoriesButtonTypeSilvato = "s";
	public static final String BluumiCategoriesButtonTypeClaqueta = "_";
	public static final String BluumiCategoriesButtonTypeNewText = "V";
	public static final String BluumiCategoriesButtonTypeCruzSalud = "\u00c1"; // 193
	public static final String BluumiCategoriesButtonTypeCirculoCuestion = "S";
	/**
	 * The escaped quote makes this a one-character string holding a double-quote mark.
	 */
	public static final String BluumiCategoriesButtonTypeCarPercent = "\"";// 34
	public static final String BluumiCategoriesButtonTypePorcentajeSimbol = "U";
	public static final String BluumiCategoriesButtonTypePortaPapeles = "Z";
	public static final String BluumiCategoriesButtonTypeSticker3 = "T";
	public static final String BluumiCategoriesButtonTypeSticker4 = "W";

	/**
	 * LibroConMarcador uses "J", the same value as BluumiToolsButtonTypeSearch.
	 */
	public static final String BluumiCategoriesButtonTypeLibroConMarcador = "J";
	public static final String BluumiCategoriesButtonTypeCepillo = "\u00f4"; // 244
	public static final String BluumiCategoriesButtonTypeCondesadorDeFlujo = "\u00db"; // 219
	public static final String BluumiCategoriesButtonTypeCoche = "\u00a7"; // 167
	public static final String BluumiCategoriesButtonTypeEntrada = "\u02c7";
	public static final String BluumiCategoriesButtonTypeEstados = "\u00c6"; // 198
	public static final String BluumiCategoriesButtonTypeAfro = "4";
	public static final String BluumiCategoriesButtonTypeCenefa = "\u201d"; // 148
	public static final String BluumiCategoriesButtonTypeCarpa = "z";
	public static final String BluumiCategoriesButtonTypeUcha = "`";
	public static final String BluumiCategoriesButtonTypePerro = "\u00c0"; // 192
	public static final String BluumiCategoriesButtonTypeCamara = "\u00c9"; // 201
	public static final String BluumiCategoriesButtonTypePrismaticos = "\u00dc"; // 220
	public static final String BluumiCategoriesButtonTypeLabadora = "\u00e3"; // 227
	public static final String BluumiCategoriesButtonTypeGrifo = "\u00eb"; // 235
	public static final String BluumiCategoriesButtonTypeCazadora = "\u00bb"; // 187
	public static final String BluumiCategoriesButtonTypeCascosGaming = "\u02db";
	public static final String BluumiCategoriesButtonTypeHamburguesa = "\u00b1"; // 177
	public static final String BluumiCategoriesButtonTypeBocadilloDialogo = "[";
	public static final String BluumiCategoriesButtonTypeMuro = "v";
	public static final String BluumiCategoriesButtonTypePeine = "\u00ba"; // 186
	public static final String BluumiCategoriesButtonTypePanteon = "\u00ff"; // 255
	public static final String BluumiCategoriesButtonTypeLibrosApilados = "?";
	public static final String BluumiCategoriesButtonTypeRepartidor = "\u00cf"; // 207
	public static final String BluumiCategoriesButtonTypeMagdalenaBocadillo = "\u00d0"; // 208
	public static final String BluumiCategoriesButtonTypePatatas = "\u00b2"; // 178
	/**
	 * Uses "~", which is not used by any other category code.
	 */
	public static final String BluumiCategoriesButtonTypeAvatarNinio = "~";
	public static final String BluumiCategoriesButtonTypeDonut = "\u00b0";// 176
	public static final String BluumiCategoriesButtonTypeEngranaje = "R";
	public static final String BluumiCategoriesButtonTypeMandoConsola = "\u00e8";// 232
	public static final String BluumiCategoriesButtonTypeSombrilla = "\u00e6";// 230
	public static final String BluumiCategoriesButtonTypeEngranajes = "\u00df";// 223
	public static final String BluumiCategoriesButtonTypeTeatro = ")";
	public static final String BluumiCategoriesButtonTypeHotel = ";";
	public static final String BluumiCategoriesButtonTypeRueda = "'";// 39
	public static final String BluumiCategoriesButtonTypeDocumento1 = "L";
	public static final String BluumiCategoriesButtonTypeDocumento3 = "N";
	public static final String BluumiCategoriesButtonTypeDocumento2 = "M";
	/**
	 * DocGeneral and CambioMarchas2 use typographic quote code points, which differ from the plain
	 * quote used by CarPercent and the apostrophe used by Rueda.
	 */
	public static final String BluumiCategoriesButtonTypeDocGeneral = "\u201e";// 132
	public static final String BluumiCategoriesButtonTypeCambioMarchas2 = "\u201c";// 147
	public static final String BluumiCategoriesButtonTypeColumnas = "*"; // 42
	public static final String BluumiCategoriesButtonTypeMonedasDolar = "%";// 37
	public static final String BluumiCategoriesButtonTypeMicro = "\u00c8"; // 200
	public static final String BluumiCategoriesButtonTypeLlaveInglesa = "#";// 35
	public static final String BluumiCategoriesButtonTypeAsterisco = "\u00a6";// 166
	public static final String BluumiCategoriesButtonTypeAvatarHombre = "\u00a1";// 161
	public static final String BluumiCategoriesButtonTypeAvatarMujer = "\u00a2";// 162
	public static final String BluumiCategoriesButtonTypeAvatarNinia = "\u00a3";// 163
	public static final String BluumiCategoriesButtonTypeAvatarBebe = "\u00a4";// 164
	public static final String BluumiCategoriesButtonTypeBolsaCompra = "\u00a5";// 165
	public static final String BluumiCategoriesButtonTypeTodoTerreno = "\u00a9";// 169
	public static final String BluumiCategoriesButtonTypeDeportivo = "\u00a8";// 168
	public static final String BluumiCategoriesButtonTypeTicket = "\u00b4"; // 180
	public static final String BluumiCategoriesButtonTypeFlexion = "\u00b6"; // 182
	public static final String BluumiCategoriesButtonTypeBombonas = "\u00cc";// 204
	public static final String BluumiCategoriesButtonTypeMujerCulturista = "\u00ca";// 202
	public static final String BluumiCategoriesButtonTypeNaranja = "E";
	public static final String BluumiCategoriesButtonTypeBotashielo = "\u00cd";// 205
	public static final String BluumiCategoriesButtonTypeTrioCasas = "\u00c4";// 196
	public static final String BluumiCategoriesButtonTypeHombreCulturista = "\u00cb";// 203
	public static final String BluumiCategoriesButtonTypeValla = "\u00c5";// 197
	public static final String BluumiCategoriesButtonTypeElefante = "\u00ed";// 237
	/**
	 * A single vertical bar. Any code that splits text on "|" would also split on this value.
	 */
	public static final String BluumiCategoriesButtonTypeTerminal = "|"; // 124
	public static final String BluumiCategoriesButtonTypeReloj = "H";
	public static final String BluumiCategoriesButtonTypeTelefono = "\u02dd";
	public static final String BluumiCategoriesButtonTypeInfo = "\u02dc";
	public static final String BluumiCategoriesButtonTypeRaquetaPadel = "t";
	public static final String BluumiCategoriesButtonTypePortaFolios = "I";
	public static final String BluumiCategoriesButtonTypeTermometro = ">";
	public static final String BluumiCategoriesButtonTypeSilla = "w";
	public static final String BluumiCategoriesButtonTypeTrofeo = "u";
	public static final String BluumiCategoriesButtonTypeGoal = "\u2021";// 135
	public static final String BluumiCategoriesButtonTypeDiente = "i";
	public static final String BluumiCategoriesButtonTypeGraficaBarras = "j";
	public static final String BluumiCategoriesButtonTypeSpray = "F";
	public static final String BluumiCategoriesButtonTypePapelera = "\u2022"; // 149
	public static final String BluumiCategoriesButtonTypeLataPintura1 = "\u00d8"; // 216
	public static final String BluumiCategoriesButtonTypeLataPintura2 = "\u00d9"; // 217
	public static final String BluumiCategoriesButtonTypeLataPintura3 = "\u00da";// 218
	public static final String BluumiCategoriesButtonTypeAzulejo1 = "\u00d5"; // 213
	public static final String BluumiCategoriesButtonTypeAzulejo2 = "\u00d6";// 214
	public static final String BluumiCategoriesButtonTypeAzulejo3 = "\u00d7";// 215
	public static final String BluumiCategoriesButtonTypeEscopeta = "\u00de";// 222
	public static final String BluumiCategoriesButtonTypeGiraldillo = "\u00dd";// 221
	public static final String BluumiCategoriesButtonTypeTablasMadera = "\u00d4";// 212
	public static final String BluumiCategoriesButtonTypeRodillo = "\u00d3"; // 211
	public static final String BluumiCategoriesButtonTypeRadioDeMesa = "\u00d1"; // 209
	public static final String BluumiCategoriesButtonTypeNenufar = "\u00c2";// 194
	public static final String BluumiCategoriesButtonTypeNublado = "\u00e1"; // 225
	public static final String BluumiCategoriesButtonTypeTarta = "\u00f9"; // 249
	public static final String BluumiCategoriesButtonTypeDucha = "\u00ec"; // 236
	public static final String BluumiCategoriesButtonTypeGrupoPeople = "Q";
	public static final String BluumiCategoriesButtonTypeNotaMusical = "\u2014"; // 151
	public static final String BluumiCategoriesButtonTypeOllaExpress = "\u00f0"; // 240
	public static final String BluumiCategoriesButtonTypePortatil = "k";
	public static final String BluumiCategoriesButtonTypeTaladro = "\u00c3"; // 195
	public static final String BluumiCategoriesButtonTypeCulo = "p";
	public static final String BluumiCategoriesButtonTypeZapatos = "\u00f2";// 242
	public static final String BluumiCategoriesButtonTypeGuitarra = "/";
	public static final String BluumiCategoriesButtonTypeLampara = "\u00bc";// 188
	/**
	 * A fraction-slash code point, which differs from the plain "/" used by Guitarra.
	 */
	public static final String BluumiCategoriesButtonTypeEstrella = "\u2044";
	public static final String BluumiCategoriesButtonTypeSalida = "\u02da";
	public static final String BluumiCategoriesButtonTypeVisa = "\u00ea";// 234
	public static final String BluumiCategoriesButtonTypeMazoJuez = "K";
	public static final String BluumiCategoriesButtonTypePlatoCubierto = "+";
	public static final String BluumiCategoriesButtonTypePlatoCubierto2 = ",";
	public static final String BluumiCategoriesButtonTypeMotoEstrellas = "\u00e0";// 224
	public static final String BluumiCategoriesButtonTypeBotasMontania = "\u00f3"; // 243
	public static final String BluumiCategoriesButtonTypeFe = "\u00ae"; // 174
	public static final String BluumiCategoriesButtonTypeCambioMarchas = "\u00c7";// 199
	public static final String BluumiCategoriesButtonTypeLlama = "\u02c6";
	public static final String BluumiCategoriesButtonTypeLoteria = "\u00ab";// 171
	public static final String BluumiCategoriesButtonTypeGeoPoints = "]";
	public static final String BluumiCategoriesButtonTypeDobleMoto = "(";
	public static final String BluumiCategoriesButtonTypeCronometro = "\u00b7"; // 183
	public static final String BluumiCategoriesButtonTypeCascoHipica = "\u00bf"; // 191
	public static final String BluumiCategoriesButtonTypeMail = "\u201a"; // 130
	public static final String BluumiCategoriesButtonTypeClip = "\u20a3";
	public static final String BluumiCategoriesButtonTypeAvatarBigote = "\u00e5";
	public static final String BluumiCategoriesButtonTypeCaballoAjedrez = "q";
	public static final String BluumiCategoriesButtonTypeCama = "\u00e4";
	public static final String BluumiCategoriesButtonTypeCampana = "\u2026";
	public static final String BluumiCategoriesButtonTypeCascoMoto = "&";
	public static final String BluumiCategoriesButtonTypeCirco = "\u00bd";
	/**
	 * The escaped backslash makes this a one-character string holding a single backslash.
	 */
	public static final String BluumiCategoriesButtonTypeFoto = "\\";
	public static final String BluumiCategoriesButtonTypeHorno = "\u00e2";
	public static final String BluumiCategoriesButtonTypePOI = "\u2020";
	public static final String BluumiCategoriesButtonTypePuente = "\u00f1";
	/**
	 * The last category code. A new code should be given a value that no other category code uses,
	 * or lookups by value become ambiguous.
	 */
	public static final String BluumiCategoriesButtonTypeTarjetaDentista = "\u00e9";

	// END Tools

}
