/*
 * Runs in the background to pull notification updates from a remote server, store them through a
 * content provider, and post status-bar notifications for them. onStartCommand books the next
 * alarm-driven run, then either syncs at once or waits up to ten minutes for a connectivity
 * broadcast. requestSyncContent starts SyncTask and, when the "has_parent" preference is set,
 * SyncTaskPadre. Each task builds its URL in onPreExecute from stored preferences, downloads and
 * parses JSON in doInBackground, saves or updates each notification, and in onPostExecute either
 * broadcasts the result or posts a notification, then stops the service. The mControlledShutdown
 * flag links the tasks and the timeout to onDestroy, which restarts the service unless that flag
 * was set first.
 */
package net.bridario.core.v1.commons.components;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationBase;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.config.Configuration;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.ui.PasswordActivity;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Clase en segundo plano que se encarga de hacer peticion al servidor remoto para solicitar actualizaciones
 * de la agenda para la agenda sobre esta ubicación. Dependera de la aplicación proporcionar el código
 * de versión de la ultima de actualización de contenidos para indicar al servidor a partir de que versión
 * debe enviar actualizaciones.
 **/
public class ContentSyncService extends Service {
    /**
     * Minutes until a failed personal sync is retried. scheduledContentSync adds this number as
     * Calendar.MINUTE, so a retry booked at 10:00 fires around 11:00.
     */
    public static final int TIME_BETWEEN_PERSONAL_SYNC_REQUEST = 60;
    /**
     * Intervalo programado para la comprobación de actualizaciones de la agenda
     */
    public static final int TIME_BETWEEN_GENERAL_SYNC_REQUEST = 60 * 24;  // 1 dia
    /**
     * Extra de estado para el Intent realizado desde una activdad indicando que es una
     * solicitud de actualización realizada por el usuario.
     */
    public static final String EXTRA_ACTIVITY_REQUEST = "intent.extra.activity_request";
    /**
     * Connectivity action that the IntentFilter in onStartCommand listens for;
     * networkStateListener reads ConnectivityManager.EXTRA_NO_CONNECTIVITY from these broadcasts
     * to tell a lost link from a restored one.
     */
    private final String ACTION_NETWORK_STATE_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Flag que indica si el servicio se ha intentado finalizar de forma controlada.
     */
    boolean mControlledShutdown = false;
    /**
     * Manejador para programar el intento de finalización automatizado del servicio
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Application context, set in onCreate. The tasks, the notification builders and the alarm
     * scheduling all use it, so it is null until onCreate has run.
     */
    private Context mContext;

    /**
     * Set only after networkStateListener is registered in onStartCommand, so onDestroy
     * unregisters only a receiver that really was registered. Unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    private boolean isRegisteredNetworkListener = false;
    /**
     * Default shared preferences, set in onCreate. It supplies "has_parent", "id", "id_parent",
     * both last version codes and the "issue_notification" switch that the tasks read.
     */
    private SharedPreferences mPreferences;
    /**
     * Notifications from the latest SyncTask parse, or null when the parse kept nothing.
     * notifiyNoDate reads its size and CheckExpiredDateAndNotify reads its first element.
     * SyncTaskPadre declares its own field with the same name, so that task never writes this one.
     */
    private List<Notification> mNotificationsDownloaded;
    /**
     * Count from the most recent successful parse. Both SyncTask and SyncTaskPadre write it, and
     * onPostExecute sends it in the result broadcast when the start came from an external request.
     */
    private int mNumberOfNewNotifications;
    /**
     * El servicio se ha iniciado como respuesta a una solicitud remota de actualización
     * Si el valor es false entonces el servicio se ha iniciado automaticamente
     */
    boolean isExternalRequest;

    /**
     * The Intent most recently given to onStartCommand. For a START_STICKY service restarted by
     * the system it can be null, and requestSyncContent then falls back to a general sync.
     */
    private Intent remoteIntent;

    private String parentId = "";
    /**
     * Set to true after SyncTask's onPostExecute has passed the downloaded list through
     * notifiyNoDate. While it stays true, later SyncTask runs in the same service instance skip
     * that loop.
     */
    private boolean isNotiViewed = false;

    /**
     * Downloads an image on the calling thread and decodes it. It returns null when the connection
     * or the read throws IOException, and also when BitmapFactory cannot decode the bytes. The
     * finally block closes the stream and disconnects even when decoding throws. The notification
     * builders call it from the main thread, so they relax the StrictMode thread policy first.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the image_url column of every image row whose id_notification matches, with the newest
     * _id first. It returns null, not an empty list, when the cursor is null or has no rows.
     * Callers test for null to decide whether a gallery Intent can be built.
     */
    private ArrayList<String> getImagesURL(String notificationID)
    {
        String[] projection = new String[]{
                "image_url",
        };

        Cursor mImages = getContentResolver().query(
                NotificationsContract.Images.CONTENT_URI,
                projection,
                "id_notification = ?",
                new String[]{
                        notificationID
                },
                "_id desc"
        );
        Debug.Log("Recuperar las imagenes de la id " + notificationID);
        // The cursor is closed on both paths: right after the read loop when it has rows, and just
        // below when it is empty.
        if (mImages != null && mImages.getCount() > 0) {
            ArrayList<String> listImages = new ArrayList<>();
            while (mImages.moveToNext()) {
                listImages.add(mImages.getString(mImages.getColumnIndex(projection[0])));

            }

            mImages.close();

            return listImages;
        }


        if (mImages != null) {
            mImages.close();
        }

        return null;
    }

    /**
     * Creates a new task object on every call because an AsyncTask instance can execute only once.
     * The personal-sync flag and id come from remoteIntent. The parent task runs only when
     * "has_parent" is true. Both tasks set mControlledShutdown and call stopSelf when they finish.
     */
    private void requestSyncContent() {
        SyncTask syncTask = new SyncTask();

        // With no start Intent, for example after a sticky restart, only a general sync runs.
        if (remoteIntent != null) {
            boolean syncPersonalContent = false;

            // A personal sync needs two extras: the sync_personal_content boolean, and the
            // id_personal_content string, which onPreExecute appends to the personal endpoint
            // path.
            if (remoteIntent.getBooleanExtra("com.bridario.puublix2.extra.sync_personal_content", false)) {
                syncPersonalContent = true;
                syncTask.syncPersonalNotification = true;
                syncTask.versionCodePesonalNotification = remoteIntent.getStringExtra("com.bridario.puublix2.extra.id_personal_content");
            }

            // The boolean passed to execute becomes params[0] in doInBackground. When it is true,
            // the last version code preference is not updated.
            syncTask.execute(syncPersonalContent);
        } else {
            syncTask.execute(false);
        }

        // The parent sync repeats the same extra handling, but it reads and writes its own
        // preference keys (id_parent and last_version_code_parent).
        if (mPreferences.getBoolean("has_parent", false)) {
            SyncTaskPadre syncTaskP = new SyncTaskPadre();

            if (remoteIntent != null) {
                boolean syncPersonalContent = false;

                if (remoteIntent.getBooleanExtra("com.bridario.puublix2.extra.sync_personal_content", false)) {
                    syncPersonalContent = true;
                    syncTaskP.syncPersonalNotification = true;
                    syncTaskP.versionCodePesonalNotification = remoteIntent.getStringExtra("com.bridario.puublix2.extra.id_personal_content");
                }

                syncTaskP.execute(syncPersonalContent);
            } else {
                syncTaskP.execute(false);
            }
        }
    }

    /**
     * Builds and posts one notification. The notification _id, parsed as an integer, is both the
     * PendingIntent request code and the notify id. As a result each notification keeps its own
     * PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when the same id is posted again.
     * Integer.valueOf throws NumberFormatException if _id is not numeric.
     */
    public void createStatusBarNotification(Notification notification, Intent notificationDetailIntent, int widgetMaxItemList)
    {
        String remoteMessage = notification.getDescription();

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(notification.get_id()), notificationDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        String url = "";

        // The cover image is a relative path appended to the server base. An empty url means no
        // remote image is fetched.
        if (notification.getCoverImage() != null) {
            url = "https://www.content-server.example/" + notification.getCoverImage();
        }

        CharSequence contentTitle = getPackageName();// The user-visible name of the channel.
        String CHANNEL_ID = getPackageName()+"_3";// The id of the channel.
        String description = getPackageName()+"_notification";// The user-visible description of the channel.
        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required. The channel id comes from the package name, so all
        // notifications share one channel. Creating a channel whose id already exists does not
        // make a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, contentTitle, importance);
            android.support.v4.app.NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,mChannel.getId());
            mChannel.setDescription(description);

            notificationManager.createNotificationChannel(mChannel);

            notificationBuilder.setContentTitle(notification.getTitle())
                    .setSmallIcon(R.drawable.ic_inbox_white_24dp)
                    .setContentText(notification.getDescription())
                    .setChannelId(CHANNEL_ID)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setBadgeIconType(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setTicker(remoteMessage);

            android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(notification.getTitle());
            bigTextStyle.setSummaryText(notification.getDescription());
            notificationBuilder.setStyle(bigTextStyle);

            // The image is downloaded synchronously and used as the large icon. If the download
            // fails, getBitmapFromURL returns null and no large icon is shown.
            if(!url.equals("")){
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                notificationBuilder.setLargeIcon(getBitmapFromURL(url));
            }

            android.app.Notification notificationCompat = notificationBuilder.build();
            // Issue the notification
            notificationManager.notify(Integer.valueOf(notification.get_id()), notificationCompat);

            // Also makes this a foreground service, using the notification just posted under the
            // fixed id 1. Each new notification replaces the foreground one.
            startForeground(1, notificationCompat);
        }else {
            // Before Android O the builder takes no channel. The style chosen below depends on
            // whether a cover image exists.
            android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setSmallIcon(R.drawable.ic_inbox_white_24dp);

            // Title, text, color, priority and the tap action are set only when silent_scheduled
            // is null or "0". Otherwise the builder keeps only the small icon and the style set
            // below.
            if (notification.getSilentScheduled() == null || notification.getSilentScheduled().equals("0")) {
                notificationBuilder
                        .setAutoCancel(false)
                        .setSmallIcon(R.drawable.ic_inbox_white_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX))
                        .setContentTitle(mContext.getResources().getString(R.string.app_name))
                        .setContentText(remoteMessage)
                        .setChannelId(notification.get_id())
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);
            }

            // Lets the current thread do network I/O so getBitmapFromURL can run. The relaxed
            // policy stays in force for this thread after this method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // With a cover image the notification uses BigPictureStyle. Without one it uses
            // BigTextStyle, with the title, a blank line and the description, for example
            // "Sale\n\nToday only".
            if (!url.equals("")) {

                Bitmap bitmapUrl = getBitmapFromURL(url);

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmapUrl);
                bigPictureStyle.setBigContentTitle(notification.getTitle());
                bigPictureStyle.setSummaryText(notification.getDescription());

                notificationBuilder.setStyle(bigPictureStyle);
            } else {
                String bigNotificationText = notification.getTitle() + "\n\n" + notification.getDescription();
                android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(bigNotificationText);
                notificationBuilder.setStyle(bigTextStyle);
            }
            android.app.Notification notificationCompat = notificationBuilder.build();

            // Issue the notification
            notificationManager.notify(Integer.valueOf(notification.get_id()), notificationCompat);
        }
    }

    /**
     * Handles one downloaded notification. For NEW_NOTIFICATIONS it maps the notification's
     * category to a configured Categoria, picks the activity to open, and posts a notification if
     * the gates below allow it. For INFO_NOT_AVAILABLE it books a personal retry only when the
     * sync was personal. NO_UPDATES does nothing.
     */
    public void notifiyNoDate(SyncResult syncResult, boolean syncPersonalNotification, Notification noti)
    {
        if (syncResult == SyncResult.NEW_NOTIFICATIONS) {

            Intent detailIntent = null;
            boolean isNormalCategory = true;

            int categoryPushID = noti.getCategory();

            Configuration config = AppConfigUtils.getConfiguration(mContext);

            // Translates the category number carried by the notification into the key of
            // categoryMapById. For example, if push category 7 maps to 42, the Categoria is looked
            // up under 42. An unmapped category gives null.
            Integer serverIdInt = config.categoryIdMapFormPushId.get(categoryPushID);

            int catID = -1;

            if (serverIdInt != null)
            {
                catID = serverIdInt;

                Categoria cat = config.categoryMapById.get(catID);

                Categoria parentCat = null;
                if (cat != null) {
                    // The parent id is stored as a string. Integer.valueOf throws
                    // NumberFormatException if it is not numeric.
                    int parend = Integer.valueOf(cat.getIdParent());

                    parentCat = config.categoryMapById.get(parend);
                }

                // Las categorias cuyo padre esta protegido no generan notificacion
                if (parentCat != null && parentCat.getProtectedStr() != null && !parentCat.getProtectedStr().equals("")) {
                    // Children of a protected parent get no status-bar notification, even when a
                    // detail Intent is built for them below.
                    isNormalCategory = false;
                }

                if (cat != null) {
                    boolean isPassw = cat.isPasswordProtected();

                    // The checks run in a fixed order: a password-protected category always opens
                    // PasswordActivity, then gallery categories, then loyalty or plain detail
                    // screens.
                    if (isPassw) {
                        detailIntent = new Intent(mContext, PasswordActivity.class);
                        detailIntent.putExtra("com.bridario.puublix2.extra.category_id", catID);
                    } else if (cat.type.equals("gallery")) {


                        // Gallery notifications open on their locally stored images, starting with
                        // the first. If the provider has none, detailIntent stays null and no
                        // notification is posted.
                        ArrayList<String> allImages = getImagesURL(noti.get_id());
                        if (allImages != null) {
                            detailIntent = new Intent(mContext, ImageGalleryActivity.class);
                            detailIntent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", allImages);
                            detailIntent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
                            detailIntent.putExtra("Id_Notification_Por_Push", noti.get_id());
                        }
                    } else {
                        // Reads the "loyalty" flag from the category's extra data. If the key is
                        // missing, the cast to boolean throws NullPointerException while unboxing.
                        boolean isLoyalty = (boolean) cat.extraData.get("loyalty");

                        if (isLoyalty) {
                            detailIntent = new Intent(mContext, AppConfigUtils.getFidelizationDetailClass(mContext));
                        } else {
                            detailIntent = new Intent(mContext, AppConfigUtils.getNotificationDetailClass(mContext));
                        }

                        detailIntent.putExtra("com.bridario.puublix2.extra.notification", noti);
                        detailIntent.putExtra("com.bridario.puublix2.extra.from_status_bar", true);
                        detailIntent.putExtra("loyalty_notification", isLoyalty);
                    }
                }

            } else {
                // A category with no mapping still counts as normal, but detailIntent stays null,
                // so the check below posts nothing for it.
                isNormalCategory = true;
            }

            // A notification is posted only if all of these hold: the "issue_notification"
            // preference is on (it defaults to true), the category is not the banner category, the
            // parent is not protected, and a detail Intent exists.
            if ( mPreferences.getBoolean("issue_notification", true)
                    && noti.getCategory() != AppConfigUtils.getConfiguration(mContext).idBannerCategory && isNormalCategory)
            {

                if (detailIntent != null)
                    createStatusBarNotification(noti,detailIntent, mNotificationsDownloaded.size());

            }


        } else if (syncResult == SyncResult.INFO_NOT_AVAILABLE) {

            if (syncPersonalNotification) {
                // Books a personal sync for TIME_BETWEEN_PERSONAL_SYNC_REQUEST minutes from now.
                // The alarm Intent copies the personal id from remoteIntent.
                scheduledContentSync(mContext, TIME_BETWEEN_PERSONAL_SYNC_REQUEST, true);
            }

        }
    }


    /**
     * Sets mContext and mPreferences, which onStartCommand, the receiver and the tasks all depend
     * on.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Debug.Log("Iniciando servicio de sincronizacion ContentSyncService...");

        mContext = getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Cleans up in order: unregisters the network receiver, cancels the pending ten-minute
     * timeout, then starts the service again unless a task or the timeout marked this stop as
     * controlled.
     */
    @Override
    public void onDestroy() {

        if (isRegisteredNetworkListener) {
            unregisterReceiver(networkStateListener);
            networkStateListener = null;
        }

        mTimerHandler.removeCallbacks(destroyAfterWait);

        try {
            // On newer Android versions startService throws IllegalStateException while the app is
            // in the background. That exception is swallowed, so no restart happens in that case.
            if (!mControlledShutdown)
                startService(new Intent(this, ContentSyncService.class));
        } catch (IllegalStateException e) {
        }

        Debug.Log("Finalizada ejecucion de ContextSyncService");
        super.onDestroy();
    }

    /**
     * Receptor que escucha cuando se se establece una conexión a la red para hacer la solicitud de actuaización
     * del contenido al servidor
     */
    private BroadcastReceiver networkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Debug.Log("(networkListener) Se ha perdido la conexion de red");
            } else {
                Debug.Log("(networkListener) Se ha establecido la conexion de red");
                requestSyncContent();
            }

        }
    };

    /**
     * Keeps the start Intent, reads the external-request flag, books the next general sync, then
     * syncs now or waits for the network. With a null Intent, getBooleanExtra throws, and the
     * catch treats the start as automatic.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        remoteIntent = intent;

        try {
            isExternalRequest = intent.getBooleanExtra(EXTRA_ACTIVITY_REQUEST, false);
        } catch (Exception e) {
            isExternalRequest = false;
        }

        // Passing 0 books the general sync TIME_BETWEEN_GENERAL_SYNC_REQUEST minutes (1440, one
        // day) from now. Because the same PendingIntent is reused, each start pushes the existing
        // alarm forward instead of adding another.
        scheduledContentSync(mContext, 0, false);

        // Chequear si hay conexion de red
        if (isExternalRequest || Utils.networkAvailable(mContext)) {
            requestSyncContent();
        } else {
            IntentFilter networkFilter = new IntentFilter(ACTION_NETWORK_STATE_CHANGE);
            registerReceiver(networkStateListener, networkFilter);
            isRegisteredNetworkListener = true;

            // Establecemos un tiempo de espera de 10 minutos y luego finalizamos el servicio
            mTimerHandler.postDelayed(destroyAfterWait, 10 * 60 * 1000);
        }

        // START_STICKY lets the system recreate the service after it is killed, possibly calling
        // this method again with a null Intent.
        return START_STICKY;
    }

    /**
     * Sets the controlled-shutdown flag before stopSelf so that onDestroy does not start the
     * service again.
     */
    private Runnable destroyAfterWait = new Runnable() {
        @Override
        public void run() {
            mControlledShutdown = true;
            stopSelf();
        }
    };

    /**
     * Establecer la proxima sincronizacion
     */
    public void scheduledContentSync(Context context, int nextSync, boolean personalSync) {

        Debug.Log("Programando proxima sincronizacion " + (personalSync ? "personal..." : "general..."));

        Intent intentService = new Intent(context, ContentSyncService.class);
        if (personalSync) {
            intentService.putExtra("com.bridario.puublix2.extra.sync_personal_content", true);
            intentService.putExtra("com.bridario.puublix2.extra.id_personal_content", remoteIntent.getStringExtra("com.bridario.puublix2.extra.id_personal_content"));
        }

        Calendar calendar = Calendar.getInstance();

        // Programar la sincronizacion
        if (nextSync == 0) {
            // A nextSync of 0 means the one-day general interval. Any other value is used as
            // minutes.
            calendar.add(Calendar.MINUTE, TIME_BETWEEN_GENERAL_SYNC_REQUEST);
        } else {
            calendar.add(Calendar.MINUTE, nextSync);
        }

        PendingIntent pendingIntent = PendingIntent.getService(context, personalSync ? 1 : 0, intentService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the given wall-clock time. From API 19 on, set() may
        // deliver the alarm somewhat later than requested.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        Debug.Log("Fecha de proxima sincronizacion: "
                + Debug.TimeUtil.formatTimeString(calendar.getTimeInMillis(), Debug.TimeUtil.SHORT_FULL_DATE_FORMAT));
    }

    /**
     * Result of one sync run. doInBackground produces it and onPostExecute uses it to choose
     * between broadcasting, notifying or booking a retry.
     */
    public enum SyncResult {
        NEW_NOTIFICATIONS, // Hay nuevas notificaciones
        NO_UPDATES, // No hay nuevas notificaciones
        INFO_NOT_AVAILABLE // Informacion no disponible
    }


    /**
     * Tarea que lanza la solicitud al servidor
     **/
    class SyncTaskPadre extends AsyncTask<Boolean, Void, SyncResult> {
        /**
         * Built in onPreExecute on the main thread before doInBackground reads it.
         * requestUpdateToServer fails with a NullPointerException if the task is run any other
         * way.
         */
        StringBuilder uriSyncService;
        // Lista propia de esta tarea, no compartida con SyncTask
        private List<Notification> mNotificationsDownloaded;
        /**
         * requestSyncContent sets both public fields before execute, since onPreExecute reads them
         * to choose the endpoint.
         */
        public boolean syncPersonalNotification = false;
        public String versionCodePesonalNotification;

        private SyncTaskPadre() {
        }

        /**
         * Leer de un fluido el contenido y devolverlo como una cadena
         **/
        private String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                Debug.LogError(e);
                sb = null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Debug.LogError(e);
                }
            }

            return sb != null ? sb.toString() : null;
        }

        /**
         * Same flow as the service's createStatusBarNotification, called here from onPostExecute
         * on the main thread. On Android O and above it builds with mContext instead of the
         * service.
         */
        private void createStatusBarNotification(Notification noti, Intent detailIntent, int size) {
            String remoteMessage = noti.getDescription();

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(noti.get_id()), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            String url = "";

            if (noti.getCoverImage() != null) {
                url = "https://www.content-server.example/" + noti.getCoverImage();
            }

            CharSequence contentTitle = getPackageName();// The user-visible name of the channel.
            String CHANNEL_ID = getPackageName()+"_3";// The id of the channel.
            String description = getPackageName()+"_notification";// The user-visible description of the channel.
            final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, contentTitle, importance);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext,mChannel.getId());
                mChannel.setDescription(description);

                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder.setContentTitle(noti.getTitle())
                        .setSmallIcon(R.drawable.ic_inbox_white_24dp)
                        .setContentText(noti.getDescription())
                        .setChannelId(CHANNEL_ID)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setBadgeIconType(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setTicker(remoteMessage);

                android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(noti.getTitle());
                bigTextStyle.setSummaryText(noti.getDescription());
                notificationBuilder.setStyle(bigTextStyle);

                if(!url.equals("")){
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    notificationBuilder.setLargeIcon(getBitmapFromURL(url));
                }

                android.app.Notification notificationCompat = notificationBuilder.build();
                // Issue the notification
                notificationManager.notify(Integer.valueOf(noti.get_id()), notificationCompat);

                // Makes the service a foreground service under the fixed id 1, replacing any
                // earlier foreground notification.
                startForeground(1, notificationCompat);
            }else {
                android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext());
                notificationBuilder.setSmallIcon(R.drawable.ic_inbox_white_24dp);

                // As in the service method, silent notifications keep only the small icon and the
                // style.
                if (noti.getSilentScheduled() == null || noti.getSilentScheduled().equals("0")) {
                    notificationBuilder
                            .setAutoCancel(false)
                            .setSmallIcon(R.drawable.ic_inbox_white_24dp)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                            .setColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX))
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(remoteMessage)
                            .setChannelId(noti.get_id())
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);
                }

                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                if (!url.equals("")) {

                    Bitmap bitmapUrl = getBitmapFromURL(url);

                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(bitmapUrl);
                    bigPictureStyle.setBigContentTitle(noti.getTitle());
                    bigPictureStyle.setSummaryText(noti.getDescription());

                    notificationBuilder.setStyle(bigPictureStyle);
                } else {
                    String bigNotificationText = noti.getTitle() + "\n\n" + noti.getDescription();
                    android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(bigNotificationText);
                    notificationBuilder.setStyle(bigTextStyle);
                }
                android.app.Notification notificationCompat = notificationBuilder.build();

                // Issue the notification
                notificationManager.notify(Integer.valueOf(noti.get_id()), notificationCompat);
            }
        }

        /**
         * Deletes every stored notification whose end_date, in milliseconds, is earlier than now.
         * For example, with the clock at 5000 ms a row ending at 4000 is removed and one ending at
         * 6000 is kept. Rows are deleted one at a time through their id URI. Any exception is
         * logged, and the cursor is closed in finally.
         */
        private void deleteExpiredNotifications() {
            String[] projection = new String[]{
                    "_id",
                    "end_date"
            };

            String selection = "end_date < ?";
            String[] selectionArgs = new String[]{
                    String.valueOf(System.currentTimeMillis())
            };

            Cursor cur = null;
            try {
                cur = getContentResolver().query(
                        NotificationsContract.Notifications.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );

                if (cur != null) {

                    if (cur.getCount() > 0)
                        Debug.Log("Eliminar notificaciones caducadas...");

                    while (cur.moveToNext()) {
                        long idNotification = cur.getLong(cur.getColumnIndex("_id"));

                        Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, idNotification);

                        int rows = getContentResolver().delete(uri, null, null);
                        if (rows > 0) {
                            Debug.Log("Eliminada la notificacion con id " + idNotification);
                        }
                    }
                }
            } catch (Exception e) {
                Debug.Log("Se ha producido una excepcion intentando eliminar las notificaciones caducadas");
                Debug.LogError(e);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        /**
         * Realiza una peticion con HttpClient enviando como parametro el ultimo <code>VERSION_CODE<code> registrado.
         * El servidor evaluara esta propiedad y enviara una lista de notificaciones nuevos registrados con un
         * <code>VERSION_CODE<code> superior al enviado.
         *
         * @return HttpResponse para el analisis
         **/
        private HttpResponse requestUpdateToServer() {
            Utils.disableConnectionReuseIfNecessary();

            HttpGet httpGet = new HttpGet(uriSyncService.toString());

            // Definir tiempo apertura del socket
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpResponse response = null;

            try {
                response = httpClient.execute(httpGet);
            } catch (Exception e) {
                httpGet.abort();
                Debug.LogError(e);
            }

            return response;
        }

        /**
         * Actualizar ultimo codigo de versiçon registrado por los contenidos de la agenda
         *
         * @param versionCode
         **/
        private void updateLastVersionCode(int versionCode) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("last_version_code_parent", String.valueOf(versionCode));

            SharedPreferencesCompat.apply(editor);

            Debug.Log("Nuevo last_version_code registrado: " + versionCode);
        }

        @Override
        protected SyncResult doInBackground(Boolean... params) {
            boolean syncPersonalContent = params[0];

            SyncResult result = SyncResult.INFO_NOT_AVAILABLE;

            HttpResponse response = requestUpdateToServer();

            if (response != null) {
                int status = response.getStatusLine().getStatusCode();

                switch (status) {
                    case HttpStatus.SC_NO_CONTENT: // 204
                    case HttpStatus.SC_NOT_FOUND:
                        Debug.Log("No hay nuevas notificaciones disponibles");
                        deleteExpiredNotifications();
                        return SyncResult.NO_UPDATES;
                    case HttpStatus.SC_GONE:
                    case HttpStatus.SC_OK:  // 200
                        Debug.Log("Hay nuevas notificaciones disponibles");
                        // Obtener cuerpo de la respuesta
                        HttpEntity httpEntity = response.getEntity();
                        // A response with no entity leaves the result as INFO_NOT_AVAILABLE.
                        if (httpEntity != null) {
                            try {
                                InputStream is = httpEntity.getContent();
                                String datos = convertStreamToString(is);

                                if (datos != null) {
                                    // Obtener listado de notificaciones
                                    mNotificationsDownloaded = getNotificationsFromJson(datos);

                                    // Guardar las notificaciones obtenidas
                                    if (mNotificationsDownloaded != null) {
                                        // Writes the service-level count, which onPostExecute
                                        // sends to external requesters.
                                        mNumberOfNewNotifications = mNotificationsDownloaded.size();

                                        Debug.Log("Descargadas " + mNumberOfNewNotifications + " notificaciones");

                                        Intent intent = null;
                                        // last_id starts at -1 and ends as the highest version
                                        // code. For items with versions 5, 9 and 7 it ends at 9.
                                        // The parser never returns an empty list, so at least one
                                        // item sets it.
                                        int last_id = -1;

                                        // Guardar todos los elementos
                                        for (Notification noti : mNotificationsDownloaded) {
                                            // Obtener el VERSION_CODE mas elevado para guardarlo como ultimo.
                                            if (noti.getVersionCode() > last_id) {
                                                last_id = noti.getVersionCode();
                                            }

                                            noti.setContext(mContext);

                                            // alreadyExist decides between update and save. The
                                            // broadcast Intent is created only for the first item.
                                            // If that item already existed, the action is the
                                            // update action and carries that notification. If it
                                            // was new, the action is the add action with no extra.
                                            // Later items do not change the Intent.
                                            if (noti.alreadyExist()) {

                                                noti.update();
                                                if (intent == null) {
                                                    intent = new Intent("com.bridario.puublix2.action.remote_update_notification");
                                                    intent.putExtra("com.bridario.puublix2.extra.notification", noti);

                                                    Debug.Log("Instanciado Intent de actualizacion");
                                                }
                                            } else {
                                                noti.save();
                                                if (intent == null) {
                                                    intent = new Intent("com.bridario.puublix2.action.remote_add_notification");
                                                }
                                                Debug.Log("Instanciado Intent de agregacion");
                                            }
                                        }

                                        // intent is never null here, because the loop ran over a
                                        // non-empty list.
                                        sendBroadcast(intent);

                                        // Guardar el ultimo codigo de version, solo si no se trata de contenidos personales
                                        if (!syncPersonalContent) {
                                            updateLastVersionCode(last_id);
                                        }

                                        result = SyncResult.NEW_NOTIFICATIONS;
                                    } else {
                                        result = SyncResult.NO_UPDATES;
                                    }

                                } // Si se carga null, entonces la información no se encuentra disponible

                            } catch (Exception e) {
                                Debug.LogError(e);
                            } finally {
                                try {
                                    // Consumes the entity even after a failure so the connection
                                    // is released.
                                    httpEntity.consumeContent();
                                } catch (IOException e) {
                                    Debug.LogError(e);
                                }
                            }

                        }

                        break;
                    case HttpStatus.SC_LOCKED:
                        result = SyncResult.INFO_NOT_AVAILABLE;
                        break;
                }
            }
            deleteExpiredNotifications();
            return result;
        }

        /**
         * Obtener lista de notificaciones recibidas desde servidor
         *
         * @param data
         * @return
         */
        public List<Notification> getNotificationsFromJson(String data) {

            List<Notification> notifications = new ArrayList<>();

            // Holds the scaled milliseconds for a moment before they are cast back to long.
            double deley = 0;

            // El servidor devuelve "id", hay que sustituirlo por "_id" para poder obtenerlo con Gson
            data = data.replace("\"id\":", "\"_id\":");

            try {
                // Obtener json array de notificaciones desde objecto JSON principal
                JSONObject json = new JSONObject(data);
                JSONArray jsonArray = json.getJSONArray("notifications");
                Gson gson = new Gson();

                for (int i = 0; i < jsonArray.length(); i++) {
                    Notification notification = gson.fromJson(jsonArray.getString(i), Notification.class);

                    // Las fechas de la DB se guardan en milisegundos para poderlas comparar respecto al tiempo en milisegundos
                    // que devuelve System.currentTimeMillis()
                    deley = (notification.getStartDate() ) * (1000L);

                    notification.setStartDate((long) deley);

                    // The end date is cast to Long, treated as seconds, and scaled like the start
                    // date. That scaled value decides whether the item is kept below.
                    deley = (Long) notification.getEndDate(NotificationBase.DATE_FORMAT.MILISECONDS) * (1000L);

                    notification.setEndDate((long) deley);

                    if ((long) deley > System.currentTimeMillis())
                        notifications.add(notification);
                }

                if (notifications.size() == 0)
                    return null;

            } catch (JSONException e) {
                Debug.LogError(e);
                return null;
            }

            return notifications;
        }

        /**
         * For an external request it broadcasts the result, and the count when there is news. For
         * an automatic run with news it notifies only about the first downloaded item. Unlike
         * notifiyNoDate, it has no protected-parent check and adds no loyalty extra. A failed
         * personal sync books a retry. Every path then stops the service.
         */
        @Override
        protected void onPostExecute(SyncResult syncResult) {

            if (isExternalRequest) { // La actividad ha sido iniciada por una solicitud externa
                final String ACTION_SYNC_RESULT = "com.bridario.puublix2.action.ACTION_SYNC_RESULT";

                Intent intent = new Intent(ACTION_SYNC_RESULT);
                Bundle extras = new Bundle();
                // The SyncResult enum is put into the Bundle as a Serializable.
                extras.putSerializable("com.bridario.puublix2.extra.sync_service_result", syncResult);

                if (syncResult == SyncResult.NEW_NOTIFICATIONS) {
                    extras.putInt("com.bridario.puublix2.extra.num_notifications", mNumberOfNewNotifications);
                }

                intent.putExtras(extras);

                sendBroadcast(intent);
            } else if (syncResult == SyncResult.NEW_NOTIFICATIONS) { // La actividad ha sido programado automaticamente

                Intent detailIntent = null;

                // get(0) is only reached for NEW_NOTIFICATIONS, which doInBackground returns only
                // for a non-null, non-empty list.
                Notification noti = mNotificationsDownloaded.get(0);
                int categoryPushID = noti.getCategory();

                Configuration config = AppConfigUtils.getConfiguration(mContext);

                Integer serverIdInt = config.categoryIdMapFormPushId.get(categoryPushID);

                if (serverIdInt != null) {
                    Categoria cat = config.categoryMapById.get(serverIdInt);

                    if (cat != null) {
                        if (cat.isPasswordProtected()) {
                            detailIntent = new Intent(mContext, PasswordActivity.class);
                            detailIntent.putExtra("com.bridario.puublix2.extra.category_id", serverIdInt);
                        } else if (cat.type.equals("gallery")) {
                            ArrayList<String> allImages = getImagesURL(noti.get_id());
                            if (allImages != null) {
                                detailIntent = new Intent(mContext, ImageGalleryActivity.class);
                                detailIntent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", allImages);
                                detailIntent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
                                detailIntent.putExtra("Id_Notification_Por_Push", noti.get_id());
                            }
                        } else {
                            // Casts the "loyalty" value to Boolean and unboxes it, so a missing
                            // key throws NullPointerException.
                            if ((Boolean) cat.extraData.get("loyalty")) {
                                detailIntent = new Intent(mContext, AppConfigUtils.getFidelizationDetailClass(mContext));
                            } else {
                                detailIntent = new Intent(mContext, AppConfigUtils.getNotificationDetailClass(mContext));
                            }

                            detailIntent.putExtra("com.bridario.puublix2.extra.notification", noti);
                            detailIntent.putExtra("com.bridario.puublix2.extra.from_status_bar", true);
                        }
                    }
                }

                if (mPreferences.getBoolean("issue_notification", true)
                        && mNotificationsDownloaded.get(0).getCategory() != AppConfigUtils.getConfiguration(mContext).idBannerCategory
                        && detailIntent != null) {
                    createStatusBarNotification(noti, detailIntent, mNotificationsDownloaded.size());
                }
            } else if (syncResult == SyncResult.INFO_NOT_AVAILABLE && syncPersonalNotification) {
                // Books a retry only for a personal sync whose data was not available.
                scheduledContentSync(mContext, TIME_BETWEEN_PERSONAL_SYNC_REQUEST, true);
            }

            // Marks the stop as intended before stopSelf, so onDestroy does not start the service
            // again.
            mControlledShutdown = true;

            stopSelf();
        }

        /**
         * Builds the request URL before doInBackground runs. A personal sync appends the personal
         * id. A general sync appends the parent id, a slash, and the last parent version, which
         * defaults to "0". For example, parent "12" at version 40 gives a path ending in 12/40.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (syncPersonalNotification) {

                uriSyncService = new StringBuilder();

                uriSyncService.append("https://www.content-server.example/api/personalnotification/index/");
                uriSyncService.append(versionCodePesonalNotification);

            } else {
                // This local variable hides the service field of the same name, so the service
                // field is never written here.
                String parentId = mPreferences.getString("id_parent", "");

                uriSyncService = new StringBuilder();

                uriSyncService.append("https://www.content-server.example/api/notification/index/");
                uriSyncService.append(parentId).append('/');

                uriSyncService.append(mPreferences.getString("last_version_code_parent", "0"));
            }

            Debug.Log("URL de servicio : " + uriSyncService.toString());
        }
    }


    /**
     * Tarea que lanza la solicitud al servidor
     **/
    class SyncTask extends AsyncTask<Boolean, Void, SyncResult> {
        public boolean syncPersonalNotification = false;
        public String versionCodePesonalNotification;
        StringBuilder uriSyncService;

        private SyncTask() {
        }

        /**
         * Leer de un fluido el contenido y devolverlo como una cadena
         **/
        private String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                Debug.LogError(e);
                sb = null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Debug.LogError(e);
                }
            }

            return sb != null ? sb.toString() : null;
        }

        /**
         * Deletes stored notifications whose millisecond end_date is before the current time, one
         * id URI at a time. Exceptions are logged, and the cursor is closed in finally.
         */
        private void deleteExpiredNotifications() {
            String[] projection = new String[]{
                    "_id",
                    "end_date"
            };

            String selection = "end_date < ?";
            String[] selectionArgs = new String[]{
                    String.valueOf(System.currentTimeMillis())
            };

            Cursor cur = null;
            try {
                cur = getContentResolver().query(
                        NotificationsContract.Notifications.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );

                if (cur != null) {

                    if (cur.getCount() > 0)
                        Debug.Log("Eliminar notificaciones caducadas...");

                    while (cur.moveToNext()) {
                        long idNotification = cur.getLong(cur.getColumnIndex("_id"));

                        Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, idNotification);

                        int rows = getContentResolver().delete(uri, null, null);
                        if (rows > 0) {
                            Debug.Log("Eliminada la notificacion con id " + idNotification);
                        }
                    }
                }
            } catch (Exception e) {
                Debug.Log("Se ha producido una excepcion intentando eliminar las notificaciones caducadas");
                Debug.LogError(e);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        /**
         * Realiza una peticion con HttpClient enviando como parametro el ultimo <code>VERSION_CODE<code> registrado.
         * El servidor evaluara esta propiedad y enviara una lista de notificaciones nuevos registrados con un
         * <code>VERSION_CODE<code> superior al enviado.
         *
         * @return HttpResponse para el analisis
         **/
        private HttpResponse requestUpdateToServer() {
            Utils.disableConnectionReuseIfNecessary();

            HttpGet httpGet = new HttpGet(uriSyncService.toString());

            // Definir tiempo apertura del socket
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpResponse response = null;

            try {
                response = httpClient.execute(httpGet);
            } catch (Exception e) {
                httpGet.abort();
                Debug.LogError(e);
            }

            return response;
        }

        /**
         * Actualizar ultimo codigo de versiçon registrado por los contenidos de la agenda
         *
         * @param versionCode
         **/
        private void updateLastVersionCode(int versionCode) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("last_version_code", String.valueOf(versionCode));

            SharedPreferencesCompat.apply(editor);

            Debug.Log("Nuevo last_version_code registrado: " + versionCode);
        }

        /**
         * Uses the same status mapping as SyncTaskPadre: 204 and 404 give NO_UPDATES, 200 and 410
         * parse the body, anything else gives INFO_NOT_AVAILABLE. Expired rows are purged on every
         * path.
         */
        @Override
        protected SyncResult doInBackground(Boolean... params) {
            boolean syncPersonalContent = params[0];

            SyncResult result = SyncResult.INFO_NOT_AVAILABLE;

            HttpResponse response = requestUpdateToServer();

            if (response != null) {
                int status = response.getStatusLine().getStatusCode();

                switch (status) {
                    case HttpStatus.SC_NO_CONTENT: // 204
                    case HttpStatus.SC_NOT_FOUND:
                        Debug.Log("No hay nuevas notificaciones disponibles");
                        deleteExpiredNotifications();
                        return SyncResult.NO_UPDATES;
                    case HttpStatus.SC_GONE:
                    case HttpStatus.SC_OK:  // 200
                        Debug.Log("Hay nuevas notificaciones disponibles");
                        // Obtener cuerpo de la respuesta
                        HttpEntity httpEntity = response.getEntity();
                        if (httpEntity != null) {
                            try {
                                InputStream is = httpEntity.getContent();
                                String datos = convertStreamToString(is);

                                if (datos != null) {
                                    // Obtener listado de notificaciones
                                    mNotificationsDownloaded = getNotificationsFromJson(datos);

                                    // Guardar las notificaciones obtenidas
                                    if (mNotificationsDownloaded != null) {
                                        mNumberOfNewNotifications = mNotificationsDownloaded.size();

                                        Debug.Log("Descargadas " + mNumberOfNewNotifications + " notificaciones");

                                        Intent intent = null;
                                        int last_id = -1;

                                        // Guardar todos los elementos
                                        for (Notification noti : mNotificationsDownloaded) {
                                            // Obtener el VERSION_CODE mas elevado para guardarlo como ultimo.
                                            if (noti.getVersionCode() > last_id) {
                                                last_id = noti.getVersionCode();
                                            }

                                            noti.setContext(mContext);
                                            // As in the parent task, only the first item decides
                                            // whether the broadcast carries the update action with
                                            // that notification or the add action with no extra.
                                            if (noti.alreadyExist()) {

                                                noti.update();
                                                if (intent == null) {
                                                    intent = new Intent("com.bridario.puublix2.action.remote_update_notification");
                                                    intent.putExtra("com.bridario.puublix2.extra.notification", noti);

                                                    Debug.Log("Instanciado Intent de actualizacion");
                                                }
                                            } else {
                                                noti.save();
                                                if (intent == null) {
                                                    intent = new Intent("com.bridario.puublix2.action.remote_add_notification");
                                                }
                                                Debug.Log("Instanciado Intent de agregacion");
                                            }
                                        }

                                        sendBroadcast(intent);

                                        // Guardar el ultimo codigo de version, solo si no se trata de contenidos personales
                                        if (!syncPersonalContent) {
                                            updateLastVersionCode(last_id);
                                        }

                                        result = SyncResult.NEW_NOTIFICATIONS;
                                    } else {
                                        result = SyncResult.NO_UPDATES;
                                    }

                                } // Si se carga null, entonces la información no se encuentra disponible

                            } catch (Exception e) {
                                Debug.LogError(e);
                            } finally {
                                try {
                                    httpEntity.consumeContent();
                                } catch (IOException e) {
                                    Debug.LogError(e);
                                }
                            }

                        }

                        break;
                    case HttpStatus.SC_LOCKED:
                        result = SyncResult.INFO_NOT_AVAILABLE;
                        break;
                }
            }
            deleteExpiredNotifications();
            return result;
        }

        /**
         * Obtener lista de notificaciones recibidas desde servidor
         *
         * @param data
         * @return
         */
        public List<Notification> getNotificationsFromJson(String data) {

            // Same conversion as the parent task: "id" is renamed to "_id", seconds become
            // milliseconds, items that have already ended are dropped, and an empty result returns
            // null.
            List<Notification> notifications = new ArrayList<Notification>();

            double deley = 0;

            // El servidor devuelve "id", hay que sustituirlo por "_id" para poder obtenerlo con Gson
            data = data.replace("\"id\":", "\"_id\":");

            try {
                // Obtener json array de notificaciones desde objecto JSON principal
                JSONObject json = new JSONObject(data);
                JSONArray jsonArray = json.getJSONArray("notifications");
                Gson gson = new Gson();

                for (int i = 0; i < jsonArray.length(); i++) {
                    Notification notification = gson.fromJson(jsonArray.getString(i), Notification.class);

                    // Las fechas de la DB se guardan en milisegundos para poderlas comparar respecto al tiempo en milisegundos
                    // que devuelve System.currentTimeMillis()
                    deley = (notification.getStartDate() ) * (1000L);

                    notification.setStartDate((long) deley);

                    deley = (Long) notification.getEndDate(NotificationBase.DATE_FORMAT.MILISECONDS) * (1000L);

                    notification.setEndDate((long) deley);

                    if ((long) deley > System.currentTimeMillis())
                        notifications.add(notification);
                }

                if (notifications.size() == 0)
                    return null;

            } catch (JSONException e) {
                Debug.LogError(e);
                return null;
            }

            return notifications;
        }

        /**
         * For an external request it broadcasts the result. For an automatic run it passes every
         * downloaded item through notifiyNoDate, which checks the SyncResult itself, at most once
         * per service instance. When the list is null, or was already handled, it books a personal
         * retry only if a personal sync found no data. It then stops the service.
         */
        @Override
        protected void onPostExecute(SyncResult syncResult) {
            if (isExternalRequest) { // La actividad ha sido iniciada por una solicitud externa
                final String ACTION_SYNC_RESULT = "com.bridario.puublix2.action.ACTION_SYNC_RESULT";

                Intent intent = new Intent(ACTION_SYNC_RESULT);
                Bundle extras = new Bundle();
                extras.putSerializable("com.bridario.puublix2.extra.sync_service_result", syncResult);

                if (syncResult == SyncResult.NEW_NOTIFICATIONS) {
                    extras.putInt("com.bridario.puublix2.extra.num_notifications", mNumberOfNewNotifications);
                }

                intent.putExtras(extras);

                sendBroadcast(intent);
            } else { // La actividad ha sido programado automaticamente

                // If an exception occurs after the list was stored, the result is
                // INFO_NOT_AVAILABLE with a non-null list. notifiyNoDate then books the personal
                // retry once per item, and each booking replaces the previous alarm.
                if (!isNotiViewed && mNotificationsDownloaded != null) {
                    for (Notification notification : mNotificationsDownloaded) {
                        if (notification != null) {
                            notifiyNoDate(syncResult, syncPersonalNotification, notification);
                        }
                    }
                    isNotiViewed = true;
                } else if (syncResult == SyncResult.INFO_NOT_AVAILABLE && syncPersonalNotification) {
                    scheduledContentSync(mContext, TIME_BETWEEN_PERSONAL_SYNC_REQUEST, true);
                }
            }

            // Marks the stop as intended so onDestroy does not start the service again.
            mControlledShutdown = true;

            stopSelf();
        }

        /**
         * Builds the URL: a personal sync appends its id, and a general sync appends the "id"
         * preference, a slash, and "last_version_code", which defaults to "0". For example, id "5"
         * at version 9 gives a path ending in 5/9.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (syncPersonalNotification) {

                uriSyncService = new StringBuilder();

                uriSyncService.append("https://www.content-server.example/api/personalnotification/index/");
                uriSyncService.append(versionCodePesonalNotification);

            } else {
                // An empty "id" preference gives a path with an empty segment before the version.
                String id = mPreferences.getString("id", "");

                uriSyncService = new StringBuilder();

                uriSyncService.append("https://www.content-server.example/api/notification/index/");
                uriSyncService.append(id).append('/');

                uriSyncService.append(mPreferences.getString("last_version_code", "0"));
            }

            Debug.Log("URL de servicio : " + uriSyncService.toString());
        }
    }

    /**
     * Checks off the main thread whether the app has expired, then acts on the result it was
     * constructed with. If the app has not expired and there are new items, it notifies about the
     * first item of the service-level list. If a personal sync found no data, it books a retry. An
     * expired app only logs.
     */
    class CheckExpiredDateAndNotify extends AsyncTask<String, String, Boolean> {
        final SyncResult syncResult;
        final boolean syncPersonalNotification;

        public CheckExpiredDateAndNotify(SyncResult syncResult, boolean syncPersonalNotification) {
            this.syncResult = syncResult;
            this.syncPersonalNotification = syncPersonalNotification;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The expiry check runs in doInBackground, off the main thread, and its result is
            // passed to onPostExecute.
            Boolean isDateExpired = Utils.isAppExpired(mContext);

            return isDateExpired;
        }

        @Override
        protected void onPostExecute(Boolean dateExpirated) {
            if(dateExpirated){
                Log.d("UTIL", "Notificación capturada por aplicación caducada");
            }
            else
            {
                if (syncResult == SyncResult.NEW_NOTIFICATIONS) {

                    Intent detailIntent = null;

                    // Relies on the service-level list holding at least one item. Construct this
                    // task with NEW_NOTIFICATIONS only after SyncTask has stored a non-empty list.
                    int categoryPushID = mNotificationsDownloaded.get(0).getCategory();

                    Configuration config = AppConfigUtils.getConfiguration(mContext);

                    Integer serverIdInt = config.categoryIdMapFormPushId.get(categoryPushID);

                    int catID = -1;

                    if(serverIdInt != null)
                    {
                        catID = serverIdInt;


                        Categoria cat = config.categoryMapById.get(catID);


                        if (cat != null) {
                            boolean isPassw = cat.isPasswordProtected();

                            // The order is the same as in notifiyNoDate: password protection
                            // first, then gallery, then loyalty or plain detail.
                            if (isPassw) {
                                detailIntent = new Intent(mContext, PasswordActivity.class);
                                detailIntent.putExtra("com.bridario.puublix2.extra.category_id", catID);

                            } else if (cat.type.equals("gallery")) {

                                // If no images are stored for the notification, detailIntent stays
                                // null, so the check below posts nothing.
                                ArrayList<String> allImages = getImagesURL(mNotificationsDownloaded.get(0).get_id());
                                if (allImages != null) {
                                    detailIntent = new Intent(mContext, ImageGalleryActivity.class);
                                    detailIntent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", allImages);
                                    detailIntent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
                                    detailIntent.putExtra("Id_Notification_Por_Push",mNotificationsDownloaded.get(0).get_id());
                                }
                            } else {
                                // A missing "loyalty" value throws NullPointerException when it is
                                // unboxed to boolean.
                                boolean isLoyalty = (boolean) cat.extraData.get("loyalty");

                                if (isLoyalty) {
                                    detailIntent = new Intent(mContext, AppConfigUtils.getFidelizationDetailClass(mContext));
                                } else {
                                    detailIntent = new Intent(mContext, AppConfigUtils.getNotificationDetailClass(mContext));
                                }

                                detailIntent.putExtra("com.bridario.puublix2.extra.notification", mNotificationsDownloaded.get(0));
                                detailIntent.putExtra("com.bridario.puublix2.extra.from_status_bar", true);
                                detailIntent.putExtra("loyalty_notification", isLoyalty);

                            }
                        }
                    }

                    // Applies only the preference and banner-category gates. There is no
                    // protected-parent check here.
                    if(mPreferences.getBoolean("issue_notification", true) && mNotificationsDownloaded.get(0).getCategory() != AppConfigUtils.getConfiguration(mContext).idBannerCategory)
                    {
                        if (detailIntent != null)
                            createStatusBarNotification(mNotificationsDownloaded.get(0), detailIntent, mNotificationsDownloaded.size());
                    }

                }
                else if (syncResult == SyncResult.INFO_NOT_AVAILABLE) {
                    // A personal sync with no data is retried after
                    // TIME_BETWEEN_PERSONAL_SYNC_REQUEST minutes.
                    if (syncPersonalNotification) {
                        scheduledContentSync(mContext, TIME_BETWEEN_PERSONAL_SYNC_REQUEST, true);
                    }
                }
            }
        }


    }
}
