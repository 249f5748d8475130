/*
 * Shows one notification's detail screen and holds the static helpers that the tablet's detail
 * fragments reuse. onCreate takes the parcel from the intent and cancels its status-bar entry when
 * opened from there. It then colours the head bar from the app configuration and calls
 * showNotification, which reads the date, cover, images, videos and places from the notifications
 * provider, binds the views, wires the buttons, marks the notification read and reports the
 * opening. Share results return through onActivityResult into onShareResult, which tells Twitter's
 * confirmed share apart by REQUEST_TWITTER and passes every other request code to the Facebook
 * button's SDK object.
 */
package net.bridario.core.v1.m1.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.customcontrols.FacebookTextView;
import net.bridario.core.v1.commons.model.FacebookWallPost;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationBase;
import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.ui.LocationsListDialog;
import net.bridario.core.v2.analytics.OpenPushTask;
import net.bridario.core.v2.analytics.SharePushTask;
import net.bridario.core.v2.asynctask.ShareNotificationTask;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.tablet.ImageGalleryTabletActivity;
import net.bridario.core.v2.tablet.LocationsListTabletDialogActivity;
import net.bridario.core.v2.twitter.TwitterShareActivity;
import net.bridario.core.v2.ui.ComentariosFragment;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * A notification's detail (list detail type 1): its cover, title, date and text; its images in the
 * gallery, its places and its video; sharing on Facebook and Twitter, and the comments when its
 * category allows them. The notification comes as the "com.bridario.puublix2.extra.notification"
 * extra; what the parcel does not carry (dates, images, videos, places) is read from the
 * notifications provider. The other detail types differ only in their layout (getLayout).
 * The tablet's detail fragments show the same through {@link #showNotification}.
 */
public class DetailNotificationActivity extends FragmentActivity {

    /**
     * Key of the parcelable extra; the Twitter button reuses it to hand the same notification to
     * TwitterShareActivity.
     */
    public static final String EXTRA_NOTIFICATION = "com.bridario.puublix2.extra.notification";
    /** Request code of TwitterShareActivity; Facebook's sign-in answers with 1. */
    public static final int REQUEST_TWITTER = 2;

    /**
     * Set once in onCreate and read again in onActivityResult, so it holds the bound notification
     * for the whole life of the screen.
     */
    private NotificationBase mNotification;

    /** The layout of this detail type; it holds the views that showNotification binds. */
    protected int getLayout() {
        // Subclasses return their own layout; it must contain every id that onCreate and
        // showNotification look up, or findViewById returns null and binding throws.
        return R.layout.activity_detail_notification_m1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        mNotification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
        // Without the parcel there is nothing to show, so the screen closes straight away.
        if (mNotification == null) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("com.bridario.puublix2.extra.from_status_bar", false)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The status-bar id is the notification's _id parsed as an int; a non-numeric id
            // throws NumberFormatException here.
            manager.cancel(Integer.valueOf(mNotification.get_id()));
        }
        View headBar = findViewById(R.id.headBar);
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; a malformed configured
        // value throws IllegalArgumentException.
        headBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));
        TextView title = (TextView) findViewById(R.id.titleScreen);
        title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
        Categoria category = categoryOf(this, mNotification);
        // When the configuration maps no category to the notification, the app's name becomes the
        // title.
        title.setText(category != null ? category.title : getString(R.string.app_name));
        findViewById(R.id.logoEmpresa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A null fragment selects the phone path: buttons start from this activity and open the
        // phone gallery and places screens.
        showNotification(this, getWindow().getDecorView(), mNotification, null);
        // Only on a fresh start: after recreation the fragment manager restores the comments
        // fragment itself, and adding it again would show it twice.
        if (savedInstanceState == null && hasComments(category)) {
            ComentariosFragment comments = new ComentariosFragment();
            Bundle args = new Bundle();
            args.putString("idNotification", mNotification.get_id());
            comments.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.commentsContainer, comments).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands over the bound notification and the Facebook button so onShareResult can handle
        // either kind of answer.
        onShareResult(this, (FacebookTextView) findViewById(R.id.btnFacebook), mNotification, requestCode, resultCode, data);
    }

    /** The category that a notification's idCategory stands for in the configuration, or null. */
    public static Categoria categoryOf(Context context, NotificationBase n) {
        // Two lookups: the notification's category maps to a configuration id, which then maps to
        // the Categoria; if either map lacks the key, the result is null.
        Integer id = AppConfigUtils.getConfiguration(context).categoryIdMapFormPushId.get(n.getCategory());
        return id == null ? null : AppConfigUtils.getConfiguration(context).categoryMapById.get(id);
    }

    public static boolean hasComments(Categoria category) {
        // Boolean.TRUE.equals makes a missing key, a null value or a non-Boolean value all count
        // as no comments.
        return category != null && Boolean.TRUE.equals(category.extraData.get("comments"));
    }

    /**
     * Fills a detail view (root) with the notification, marks it read and reports its opening.
     * Buttons start their screens from the fragment when one is given (tablet), else from the
     * activity; the tablet opens the tablet's gallery and places.
     */
    public static void showNotification(final Activity activity, View root, final NotificationBase n, final Fragment fragment) {
        // The presence of a fragment is the only thing that marks the tablet path.
        final boolean tablet = fragment != null;
        // Reads the one provider row of this notification by appending its _id to the content URI;
        // Long.parseLong throws on a non-numeric id.
        Cursor c = activity.getContentResolver().query(
                ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(n.get_id())),
                new String[]{"start_date", "cover_image"}, null, null, null);
        // Zero stands for no date and leaves the date text empty; a null cover hides the cover
        // view.
        long startDate = 0;
        String cover = null;
        if (c != null) {
            if (c.moveToFirst()) {
                startDate = c.getLong(0);
                cover = c.getString(1);
            }
            c.close();
        }
        // Each list follows the provider rows' _id order and is empty when nothing matches; they
        // are final so the click listeners below can capture them.
        final ArrayList<String> images = strings(activity, NotificationsContract.Images.CONTENT_URI, "image_url", n.get_id());
        final ArrayList<String> videos = strings(activity, NotificationsContract.Videos.CONTENT_URI, "url_video", n.get_id());
        final ArrayList<NotificationLocation> locations = locations(activity, n.get_id());

        ((TextView) root.findViewById(R.id.title)).setText(n.getTitle());
        ((TextView) root.findViewById(R.id.description)).setText(n.getDescription());
        ((TextView) root.findViewById(R.id.textDate)).setText(startDate == 0 ? ""
                : DateFormat.getDateInstance(DateFormat.LONG).format(new Date(startDate)));

        // Without a cover the view is hidden here, and show() below sets the same visibility and
        // attaches the gallery click.
        ImageView coverView = (ImageView) root.findViewById(R.id.imgCoverNotification);
        if (cover != null) {
            ImageLoader loader = ImageLoader.getInstance();
            // The loader must be initialised before displayImage; the default configuration is
            // built from the activity.
            loader.init(ImageLoaderConfiguration.createDefault(activity));
            loader.displayImage(cover, coverView, new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_img).showImageOnFail(R.drawable.default_img)
                    .cacheInMemory(true).cacheOnDisk(true).build());
        } else {
            coverView.setVisibility(View.GONE);
        }
        // The cover opens the gallery at position 0 of the images read above, not at the cover URL
        // itself.
        show(coverView, cover != null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, tablet ? ImageGalleryTabletActivity.class : ImageGalleryActivity.class);
                i.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", images);
                i.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
                activity.startActivity(i);
            }
        });
        // Hidden when the notification has no stored places; otherwise the whole list goes to the
        // places screen.
        show(root.findViewById(R.id.btnLocations), !locations.isEmpty(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, tablet ? LocationsListTabletDialogActivity.class : LocationsListDialog.class);
                i.putParcelableArrayListExtra("com.bridario.puublix2.extra.notification_locations", locations);
                activity.startActivity(i);
            }
        });
        // Hidden when there is no video; only the first one in the list is played.
        show(root.findViewById(R.id.btnVideo), !videos.isEmpty(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String video = videos.get(0);
                // YoutubeDialog, by name: it builds only with the YouTube player's stand-in.
                Intent i = new Intent().setClassName(activity, "net.bridario.core.v2.ui.YoutubeDialog");
                // The id is the "v" query parameter when there is one, otherwise the last path
                // segment; for example, a URL ending in watch?v=abc and one ending in /abc both
                // give abc.
                i.putExtra("idVideo", Uri.parse(video).getQueryParameter("v") != null ? Uri.parse(video).getQueryParameter("v") : Uri.parse(video).getLastPathSegment());
                activity.startActivity(i);
            }
        });
        show(root.findViewById(R.id.btnTwitter), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, TwitterShareActivity.class);
                i.putExtra(EXTRA_NOTIFICATION, n);
                // Starting from the fragment sends the result to the fragment's onActivityResult
                // instead of the activity's.
                if (fragment != null) {
                    fragment.startActivityForResult(i, REQUEST_TWITTER);
                } else {
                    activity.startActivityForResult(i, REQUEST_TWITTER);
                }
            }
        });
        final FacebookTextView facebook = (FacebookTextView) root.findViewById(R.id.btnFacebook);
        // The Facebook button must be set up before the click checks its session.
        facebook.init(activity, 1);
        // A final copy of cover for the listener: cover is reassigned above, so the anonymous
        // class cannot capture it directly.
        final String coverUrl = cover;
        show(facebook, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookWallPost post = new FacebookWallPost(n.getTitle(), null, n.getDescription(), coverUrl, null);
                String version = String.valueOf(n.getVersionCode());
                // With a valid session the post goes out at once; otherwise sign-in comes first,
                // and its answer returns through onActivityResult.
                if (facebook.isSessionValid()) {
                    facebook.publishOnWall(post, version, n.get_id(), activity);
                } else {
                    facebook.LogInAndPublish(post, version, n.get_id(), activity);
                }
            }
        });

        // A bare Notification holding only the id and a context is built just to mark the stored
        // notification read.
        Notification read = new Notification();
        read.set_id(n.get_id());
        read.setContext(activity);
        read.markAsRead();
        // Reports the opening in the background; this runs on every showNotification call,
        // including each time the activity is recreated.
        OpenPushTask open = new OpenPushTask();
        open.setmContext(activity);
        open.setIdNotification(n.get_id());
        open.execute();
    }

    /**
     * Facebook's sign-in answer goes to its SDK; a confirmed TwitterShareActivity opens the tweet
     * and reports the share (points and analytics).
     */
    public static void onShareResult(Activity activity, FacebookTextView facebook, NotificationBase n, int requestCode, int resultCode, Intent data) {
        // Only REQUEST_TWITTER is treated as Twitter's answer; a cancelled result does nothing.
        if (requestCode == REQUEST_TWITTER) {
            if (resultCode == Activity.RESULT_OK) {
                // Opens the tweet intent with the title as its text; the share is reported right
                // after the user's confirmation, whether or not the tweet is later sent.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet")
                        .buildUpon().appendQueryParameter("text", n.getTitle()).build()));
                ShareNotificationTask share = new ShareNotificationTask();
                share.setmContext(activity);
                share.setIdVersionCode(String.valueOf(n.getVersionCode()));
                share.setRedSocial("TW");
                share.execute();
                SharePushTask push = new SharePushTask();
                push.setmContext(activity);
                push.setRedSocial("TW");
                push.setIdNotification(n.get_id());
                push.execute();
            }
        } else if (facebook != null && facebook.getFacebookIntance() != null) {
            facebook.getFacebookIntance().authorizeCallback(requestCode, resultCode, data);
        }
    }

    private static void show(View v, boolean visible, View.OnClickListener listener) {
        // Sets both the visibility and the listener, so even a hidden view keeps its click
        // listener.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
        v.setOnClickListener(listener);
    }

    /**
     * Collects one column from every row of the notification, in _id order; returns an empty list
     * when there are no rows or the cursor is null.
     */
    private static ArrayList<String> strings(Context context, Uri uri, String column, String idNotification) {
        ArrayList<String> out = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, "id_notification = ?", new String[]{idNotification}, "_id");
        if (c != null) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
            c.close();
        }
        return out;
    }

    /**
     * Builds one NotificationLocation per row; the order of the projection fixes the indices 0 to
     * 5 read below.
     */
    private static ArrayList<NotificationLocation> locations(Context context, String idNotification) {
        ArrayList<NotificationLocation> out = new ArrayList<NotificationLocation>();
        Cursor c = context.getContentResolver().query(NotificationsContract.Locations.CONTENT_URI,
                new String[]{"country", "city", "address", "alias", "latitude", "longitude"},
                "id_notification = ?", new String[]{idNotification}, "_id");
        if (c != null) {
            while (c.moveToNext()) {
                NotificationLocation l = new NotificationLocation();
                l.setCountry(c.getString(0));
                l.setCity(c.getString(1));
                l.setAddress(c.getString(2));
                l.setAlias(c.getString(3));
                l.setLatitude(c.getString(4));
                l.setLongitude(c.getString(5));
                out.add(l);
            }
            c.close();
        }
        return out;
    }
}
