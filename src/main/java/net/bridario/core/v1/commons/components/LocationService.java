/*
 * Runs in the background, watches the device position and posts a notification when it comes
 * within range of a stored geo alert that is still flagged new. onCreate starts a HandlerThread
 * and a repeating alarm that restarts the service, and each start reaches onStart, which registers
 * a fresh MyLocationListener on the network and GPS providers with callbacks on that thread. Each
 * fix reloads alerts from the alerts content provider and compares the distance to each alert's
 * first stored location with its range. A match is marked read and gets a notification whose form
 * depends on the Android version.
 */
package net.bridario.core.v1.commons.components;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.geomarketing.AlertLocation;
import net.bridario.core.v2.ui.DetailAlertActivity;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class LocationService extends Service {

    Intent intent;
    int counter = 0;
    public static final String BROADCAST_ACTION = "Hello Alert!";
    /**
     * 120,000 ms. It serves both as the minimum interval passed to requestLocationUpdates and as
     * the window isBetterLocation uses to call one fix significantly newer or older than another.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    public LocationManager locationManager;
    /**
     * removeUpdates is called with exactly the instance held here, so the locationManager and
     * listener fields must stay paired.
     */
    public MyLocationListener listener;
    /**
     * Its Looper receives every location callback, so onLocationChanged, with its provider queries
     * and image downloads, runs off the main thread. It is started in onCreate and quit in
     * onDestroy.
     */
    private HandlerThread locationThread;
    /**
     * This is the reference fix handed to isBetterLocation; while it is null that method returns
     * true, so every fix is processed.
     */
    public Location previousBestLocation = null;
    /**
     * ObtenerAlertas clears and refills this list at the start of each location callback, so it
     * reflects the provider contents at that fix.
     */
    private ArrayList<Alert> mAlerts = new ArrayList<Alert>();

    /**
     * 1000 * 60 * 20 = 1,200,000 ms, so the alarm repeats every 20 minutes.
     */
    private static final int TWENTY_MINUTES = 1000 * 60 * 20;

    public LocationService() {
    }

    /**
     * Downloads and decodes an image synchronously on the calling thread. It returns null when the
     * URL is malformed, when connecting or reading throws an IOException, or when BitmapFactory
     * cannot decode the stream. Once a connection has been opened, the finally block disconnects
     * it.
     */
    public static Bitmap getBitmapFromURL(String imageUrl) {
        HttpURLConnection connection = null;
        try {

            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();

            return myBitmap;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * Returns the image_url values stored for one alert id, in provider order. It returns null
     * when the query yields no cursor or no rows, and callers test for null and use only element
     * 0. The cursor is closed on both non-null paths.
     */
    private ArrayList<String> getImagesURL(String idAlerta) {
        String[] projection = new String[]{"image_url"};
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(AlertContract.Images.CONTENT_URI, projection, "id_alert = ?", new String[]{idAlerta}, null); // projección -> campos //selección -> filtros //argumentos -> argumentos de filtros //orden ->ordenacion
        Debug.Log("Recuperar las imagenes de la id " + idAlerta);
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                ArrayList<String> urls = new ArrayList<String>();

                while (cursor.moveToNext()) {

                    urls.add(cursor.getString(cursor.getColumnIndex(projection[0])));


                }

                cursor.close();
                return urls;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Null-safe string equality: two null providers count as the same, and a null and a non-null
     * provider count as different.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);
        // HandlerThread.getLooper returns null for a thread that has not been started, so the
        // thread is started here before onStart asks for its Looper.
        locationThread = new HandlerThread("LocationService");
        locationThread.start();
        // Lifts the thread policy of the main thread. Location callbacks, and the image download
        // in onLocationChanged, run on locationThread instead.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        scheduledContentSync(getApplicationContext());

    }

    /**
     * Wraps the runnable in a new plain Thread, starts it and returns the started thread so a
     * caller can join or inspect it. No exception handling is added around the runnable.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {

        final Thread t = new Thread() {

            @Override
            public void run() {

                runnable.run();
            }
        };

        t.start();

        return t;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service's default implementation calls onStart with the same intent and startId, so
        // every startService call, including each alarm firing, ends up re-registering the
        // location listener.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the registered listener each time a start command arrives. onDestroy unregisters
     * the one currently held in the field.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        listener = new MyLocationListener();

        // If the system returns no LocationManager, the new listener is created but never
        // registered.
        if (locationManager != null) {
            int permissionCheckFine = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCheckCoarse = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);

            // Both fine and coarse permission must be granted. With either missing, no updates are
            // requested and the service gets no fixes until a later start finds both granted.
            if (permissionCheckFine == PackageManager.PERMISSION_GRANTED &&
                    permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    // The minimum time is 120,000 ms and the minimum distance is 0 m, so only time
                    // limits updates, and callbacks go to locationThread's Looper. A provider
                    // absent from getAllProviders is skipped, so a device without GPS still gets
                    // network fixes.
                    locationManager.requestLocationUpdates
                            (LocationManager.NETWORK_PROVIDER, TWO_MINUTES, 0, listener, locationThread.getLooper());
                }

                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates
                            (LocationManager.GPS_PROVIDER, TWO_MINUTES, 0, listener, locationThread.getLooper());
                }
            }
        }
    }

    /**
     * Rebuilds mAlerts from every row of the alerts provider, newest insert_date_db first. Any
     * exception, including a null cursor failing on moveToNext, is logged and leaves mAlerts
     * holding the alerts read so far, possibly none. The finally block closes the cursor either
     * way.
     */
    public void ObtenerAlertas() {

        mAlerts.clear();
        String[] projection = new String[]{"_id", "version", "title", "description", "range", "insert_date_db", "is_new"};
        ContentResolver cr = getContentResolver();
        Cursor alertasCursor = null;
        try {
            alertasCursor = cr.query(AlertContract.Alerts.CONTENT_URI, projection, null, null, "insert_date_db desc");
            while (alertasCursor.moveToNext()) {
                Alert newAlert = new Alert();
                newAlert.set_id(alertasCursor.getString(alertasCursor.getColumnIndex("_id")));
                newAlert.setTitle(alertasCursor.getString(alertasCursor.getColumnIndex("title")));
                newAlert.setDescription(alertasCursor.getString(alertasCursor.getColumnIndex("description")));
                newAlert.setRange(alertasCursor.getString(alertasCursor.getColumnIndex("range")));
                newAlert.setDate_insert_bd(alertasCursor.getString(alertasCursor.getColumnIndex("insert_date_db")));
                newAlert.setVersionCode(alertasCursor.getInt(alertasCursor.getColumnIndex("version")));
                // is_new is stored as an integer: any positive value marks the alert new, and 0 or
                // a negative value marks it already shown.
                newAlert.isNew(alertasCursor.getInt(alertasCursor.getColumnIndex("is_new")) > 0);
                mAlerts.add(newAlert);
            }
        } catch (Exception e) {
            Debug.LogError(e);
        } finally {
            if (alertasCursor != null) {
                alertasCursor.close();
            }
        }
    }

    /**
     * Returns the latitude and longitude strings stored for one alert id. It returns an empty list
     * rather than null when the cursor is null or has no rows, so the caller's isEmpty check is
     * enough.
     */
    private List<AlertLocation> loadAlertocations(String idAlerta) {
        List<AlertLocation> alertLocations = new ArrayList<AlertLocation>();
        String[] projection = new String[]{"latitude", "longitude"};
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(AlertContract.Locations.CONTENT_URI, projection, "id_alert = ?", new String[]{idAlerta}, null); // projección -> campos //selección -> filtros //argumentos -> argumentos de filtros //orden ->ordenacion
        if (cursor != null && cursor.getCount() > 0) {
            Debug.Log("Hay localizaciones disponibles");
            while (cursor.moveToNext()) {
                AlertLocation alertLocation = new AlertLocation();
                alertLocation.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                alertLocation.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                alertLocations.add(alertLocation);
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Debug.Log("NO hay localizaciones disponibles");
        }
        return alertLocations;
    }

    /**
     * Ranks fixes first by age, then by accuracy radius, where smaller is better. Any fix more
     * than 120,000 ms newer wins regardless of accuracy, and one more than 120,000 ms older loses.
     * Example: the old fix is 20 m and the new fix comes 10 s later. A 100 m fix from the same
     * provider gives a delta of 80, not over 200, so the result is true. A 250 m fix gives a delta
     * of 230, so the result is false. A 100 m fix from a different provider is also false.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        }
        else if (isSignificantlyOlder)
        {
            return false;
        }

        // The int cast truncates the difference in meters toward zero. A fix 0.7 m worse therefore
        // counts as equally accurate (delta 0) and then wins on isNewer alone.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        }
        else if (isNewer && !isLessAccurate) {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        // Ends the callback thread after the listener has been unregistered.
        locationThread.quit();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service cannot be bound and is driven through start commands.
        return null;
    }

    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            Log.i("**************************************", "Localizacion cambiada!");

            // Alerts are re-read from the provider on every fix, so alerts synced or marked read
            // since the last fix are taken into account.
            ObtenerAlertas();
            if(mAlerts.size()==0){
                return;
            }

            if(isBetterLocation(loc,previousBestLocation)) {
                for (int i = 0; i < mAlerts.size(); i++) {

                    // Only the first stored location of an alert is compared, and alerts with no
                    // location rows are skipped.
                    List<AlertLocation> locations = loadAlertocations(mAlerts.get(i).get_id());
                    if (locations.isEmpty()) {
                        continue;
                    }

                    String strLatBase = locations.get(0).getLatitude();
                    String strLongBase = locations.get(0).getLongitude();

                    Location locationA = new Location("point A");

                    // Stored coordinates are strings, and a value that does not parse as a double
                    // throws NumberFormatException out of the callback.
                    locationA.setLatitude(Double.parseDouble(strLatBase));
                    locationA.setLongitude(Double.parseDouble(strLongBase));

                    Location locationB = new Location("point B");

                    locationB.setLatitude(loc.getLatitude());
                    locationB.setLongitude(loc.getLongitude());

                    // Distance in meters between the alert's point and the new fix.
                    float distance = locationA.distanceTo(locationB);

                    // The range is stored as a string of meters. Example: with range "500", a fix
                    // 320 m away gives 320 < 500, so an alert still flagged new notifies. A fix at
                    // exactly 500 m does not.
                    if (distance < Float.parseFloat(mAlerts.get(i).getRange()) && mAlerts.get(i).isNew()) {
                        //SHOW NOTIFICATION
                        ArrayList<String> listaURL = getImagesURL(mAlerts.get(i).get_id());

                        mAlerts.get(i).setContext(getApplicationContext());
                        mAlerts.get(i).markAsRead(); //Marcamos la localizacion mostrada como leida


                        Notification notification = new Notification();
                        notification.set_id("");
                        // The Notification model passed to DetailAlertActivity gets category 999
                        // and the alert's version code as its creation date. Its version code is
                        // the low 32 bits of the current time in ms.
                        notification.setCategory(999);
                        notification.setCreationDate(mAlerts.get(i).getVersionCode());
                        notification.setDescription(mAlerts.get(i).getDescription());
                        notification.setTitle(mAlerts.get(i).getTitle());
                        notification.setVersionCode((int) System.currentTimeMillis());


                        Intent notificationIntent = new Intent(getApplicationContext(), DetailAlertActivity.class);
                        notificationIntent.putExtra("com.bridario.puublix2.extra.notification", notification);
                        notificationIntent.putExtra("com.bridario.puublix2.extra.alert", (Parcelable) mAlerts.get(i));
                        notificationIntent.putExtra("idalerta", mAlerts.get(i).get_id());
                        notificationIntent.putExtra("com.bridario.puublix2.extra.from_status_bar", true);


                        String statusBarMessage = notification.getTitle();

                        // The request code is the alert id parsed as an int, which gives each
                        // alert its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the
                        // extras when the same alert notifies again. The id must be a decimal
                        // integer, or Integer.valueOf throws.
                        PendingIntent pendingNotificationIntent =
                                PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(mAlerts.get(i).get_id()), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Map query for the alert's first location, geo:0,0?q= followed by the
                        // encoded "lat,long". It is attached only as the action button in the
                        // branch below API level O.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + Uri.encode((strLatBase + "," + strLongBase))));
                        PendingIntent puntRuta = PendingIntent.getActivity(getApplicationContext(),
                                0,
                                intent,
                                0);

                        String notificationMessage = statusBarMessage;

                        NotificationCompat.Builder builder;

                        String channelName = getPackageName();
                        String channelDescription = LocationService.this.getPackageName() + "_alert";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        // The channel id is the package name plus "_4", and the visible channel
                        // name is the bare package name. Its importance is set to IMPORTANCE_HIGH.
                        String CHANNEL_ID = LocationService.this.getPackageName() + "_4";

                        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel mChannel = null;
                            mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                            builder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                            // Configure the notification channel.
                            mChannel.setDescription(channelDescription);
                            // Creating a channel whose id already exists does not add a second
                            // channel, so this can run for every notification.
                            mNotifyManager.createNotificationChannel(mChannel);

                            builder.setContentTitle(mAlerts.get(i).getTitle())
                                    .setSmallIcon(R.drawable.ic_pin_drop_white_24dp)
                                    .setContentText((mAlerts.get(i).getDescription())) // Definimos la descripción
                                    .setChannelId(CHANNEL_ID)
                                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                                    .setAutoCancel(true)
                                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                                    .setContentIntent(pendingNotificationIntent)
                                    .setTicker(notificationMessage);
                            if (listaURL != null) {
                                // Only the first image URL (stored whole) is used. If the download
                                // fails, the large icon is simply not set.
                                Bitmap bitmap = getBitmapFromURL(listaURL.get(0));
                                if (bitmap != null) {
                                    builder.setLargeIcon(bitmap);
                                }
                            }
                            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                            bigStyle.setBigContentTitle(mAlerts.get(i).getTitle());
                            bigStyle.setSummaryText(mAlerts.get(i).getDescription());
                            builder.setStyle(bigStyle);

                            android.app.Notification n = builder.build();
                            // The notification id is the alert id, so a later notification for the
                            // same alert replaces the earlier one instead of stacking.
                            mNotifyManager.notify(Integer.valueOf(mAlerts.get(i).get_id()), n);
                        } else {
                            // Below API level O there are no channels. The title is the app name,
                            // the text is the alert title, the accent color comes from the
                            // configured main color hex, and the map intent is added as an action.
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(getApplicationContext())
                                            .setAutoCancel(false)
                                            .setSmallIcon(R.drawable.ic_pin_drop_white_24dp)
                                            .setContentTitle(getResources().getString(com.caldroid.R.string.app_name))
                                            .setColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX))
                                            .setContentText(statusBarMessage)
                                            .setDefaults(android.app.Notification.DEFAULT_ALL)
                                            .setPriority(android.app.Notification.PRIORITY_LOW)
                                            .addAction(android.R.drawable.ic_menu_mylocation, getApplicationContext().getResources().getString(R.string.llevame),
                                                    puntRuta)
                                            .setContentIntent(pendingNotificationIntent);

                            //SI LA NOTIFICACION TIENE IMAGEN SE MOSTRARA CON UN BIGPICTURESTYLE
                            if (listaURL != null) {

                                // The download runs on the callback thread, and a failed download
                                // passes null to bigPicture.
                                Bitmap bmp = getBitmapFromURL(listaURL.get(0));

                                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                                style.bigPicture(bmp);
                                style.setBigContentTitle(statusBarMessage);
                                style.setSummaryText(notification.getDescription());
                                mBuilder.setStyle(style);
                            } else {
                                // Without images, the expanded text is the title, a blank line and
                                // the description.
                                notificationMessage = notification.getTitle() + "\n\n" + notification.getDescription();

                                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(notificationMessage));
                            }
                            mNotifyManager.notify(Integer.valueOf(mAlerts.get(i).get_id()), mBuilder.build());
                        }
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Registers an RTC_WAKEUP alarm that first fires now and then every TWENTY_MINUTES, each time
     * starting this service. Request code 0 and no flags make the PendingIntent match the one from
     * any earlier call, so each call replaces the existing alarm instead of adding another.
     */
    public void scheduledContentSync(Context context) {
        Intent alarmIntent = new Intent(context, LocationService.class);
        PendingIntent pending = PendingIntent.getService(context, 0, alarmIntent, 0);
        AlarmManager alarm =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                TWENTY_MINUTES, pending);
    }

}
