/*
 * Shows an administrator the bookings of one category in five collapsible status groups (pending,
 * accepted, rejected, cancelled, expired), and lets the administrator accept or reject a booking.
 * onCreate parses the JSON passed in the launching intent with fillBookings into five lists, and
 * the load*Bookings methods turn each list into rows and a count. Tapping a row opens
 * showDialogUserInfo, whose buttons run UpdateReservations; on HTTP 200 it moves the booking
 * between lists and rebuilds the two affected groups. A broadcast with the update action runs
 * GetReservations, which clears everything and rebuilds all groups from the server's answer. Both
 * tasks share the activity's lists, containers, opcionDevuelta and progress fields, and every
 * rebuild clears a container before loading it, because loading only appends.
 */
package net.bridario.core.v2.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.booking.model.InfoReservation;
import net.bridario.core.v2.booking.model.UserBooking;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * The activity is its own click listener for the back header and the five group headers; row and
 * dialog buttons use their own anonymous listeners.
 */
public class AdminBookingActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The activity itself, used as the Context everywhere, including inside the inner tasks and
     * the receiver, which reach it through the enclosing instance.
     */
    private Context mContext = this;
    /**
     * Category id from the intent extra, with 0 when the extra is absent; onCreate uses it only to
     * look up the category title for the screen heading.
     */
    private int catId;
    private RelativeLayout mHeadBar;
    /**
     * Each status group has a header layout that takes clicks, paired with a "Poblados" container
     * that holds one inflated row per booking and is toggled between GONE and VISIBLE.
     */
    private LinearLayout mLayoutPendientes;
    private LinearLayout mLayoutPendientesPoblados;
    private LinearLayout mLayoutAceptadas;
    private LinearLayout mLayoutAceptadasPoblados;
    private LinearLayout mLayoutRechazadas;
    private LinearLayout mLayoutRechazadasPoblados;
    private LinearLayout mLayoutAnuladas;
    private LinearLayout mLayoutAnuladasPoblados;
    private LinearLayout mLayoutCaducadas;
    private LinearLayout mLayoutCaducadasPoblados;
    /**
     * Each count label shows the size of its list and is refreshed every time the matching
     * load*Bookings method runs.
     */
    private TextView mTextCountPendientes;
    private TextView mTextCountAceptadas;
    private TextView mTextCountRechazadas;
    private TextView mTextCountAnuladas;
    private TextView mTextCountCaducadas;
    /**
     * The five lists are the model behind the screen. fillBookings appends to them,
     * UpdateReservations moves bookings between them with remove(Object), which depends on
     * UserBooking.equals, and GetReservations.cleanAll empties them before a refill.
     */
    private ArrayList<UserBooking> mBookingPendientes = new ArrayList<>();
    private ArrayList<UserBooking> mBookingAceptadas = new ArrayList<>();
    private ArrayList<UserBooking> mBookingRechazadas = new ArrayList<>();
    private ArrayList<UserBooking> mBookingAnuladas = new ArrayList<>();
    private ArrayList<UserBooking> mBookingCaducadas = new ArrayList<>();
    /**
     * Read from preferences under "X-API-KEY" and sent as the X-API-KEY header on every request of
     * both tasks.
     */
    private String x_api_key = "";
    private UserBooking userInteraction;
    private String udid = "";
    /**
     * Read from preferences under "id_device". It is sent as the idUser form field in both
     * requests, and it is parsed to an int to serve as the id of the notification that is
     * cancelled.
     */
    private String idUserDevice="";
    /**
     * Built in onCreate before setupWidgets runs, because setupWidgets copies it into the title
     * view once and never reads it again.
     */
    private String titulo = "";
    /**
     * Raw JSON from the intent extra "json_info_reservations"; it is parsed only once, in
     * onCreate, and later data comes from GetReservations results instead.
     */
    private String jsonBookings = "";
    /**
     * Outcome of the latest request from either task: 0 means no answer yet, 1 means HTTP 200, and
     * 2 means any other status or a network error. It is written in doInBackground and read in onPostExecute on the
     * UI thread.
     */
    private int opcionDevuelta = 0;
    /**
     * Created lazily in onResume, so a single receiver instance is reused across resumes and is
     * the object that onDestroy unregisters.
     */
    private BookingUpdateReceiver mBookingUpdateReceiver;
    /**
     * The view with id logoEmpresa; onClick compares against this reference, and a tap closes the
     * activity.
     */
    private View mHeadBarView;
    private ImageView mImagenLogo;
    /**
     * Default shared preferences; onCreate assigns it before setupWidgets, which reads the header
     * image from it.
     */
    private SharedPreferences preferences;
    /**
     * Root view handed to FontUtils.applyTypeface so the chosen font face is applied throughout
     * the layout.
     */
    private ViewGroup mLayoutParent;
    private TextView mTitleView;

    /**
     * Finishes with a custom close animation. Both the back key and the header tap go through
     * here, so both exits use the same transition.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    /**
     * Appends bookings parsed from a JSON object holding five arrays to the matching lists; it
     * never clears the lists, so a caller that reloads must clear them first. Every entry needs
     * status, date, date_txt, idUser, id and username, and the expired entries also need
     * oldStatus.
     */
    private void fillBookings(String json) {
        try {

            // All five arrays are fetched before any loop runs, so a missing key throws here and
            // leaves all five lists unchanged.
            JSONObject jobj = new JSONObject(json);

            JSONArray mArrayPendientes = jobj.getJSONArray("pending");
            JSONArray mArrayAceptadas = jobj.getJSONArray("accepted");
            JSONArray mArrayRechazadas = jobj.getJSONArray("rejected");
            JSONArray mArrayAnuladas = jobj.getJSONArray("cancelled");
            JSONArray mArrayCaducadas = jobj.getJSONArray("expired");

            // A JSONException raised inside any loop stops parsing right away: entries added
            // before it remain, and all later entries and groups are skipped.
            for (int i = 0; i < mArrayPendientes.length(); i++) {
                JSONObject jsonData = mArrayPendientes.getJSONObject(i);
                String codeStatus = jsonData.getString("status");
                String dateUnix = jsonData.getString("date");
                String dateText = jsonData.getString("date_txt");

                String dateToShow = "";
                String hourToShow = "";
                // date_txt is split on single spaces, and part 0 becomes the shown date while part
                // 1 becomes the shown time. For example, "X 10:30" yields date "X" and time
                // "10:30", and any further parts are ignored.
                String[] dateParts = dateText.split(" ");
                dateToShow = dateParts[0];
                hourToShow = dateParts[1];

                UserBooking mUserBooking = new UserBooking();
                // status and date arrive as strings and are converted here: status to the integer
                // code that showDialogUserInfo switches on, and date to a long Unix value.
                mUserBooking.setCodeStatus(Integer.valueOf(codeStatus));
                mUserBooking.setDateUnix(Long.parseLong(dateUnix));
                mUserBooking.setDate(dateToShow);
                mUserBooking.setTime(hourToShow);
                mUserBooking.setIdUser(jsonData.getString("idUser"));
                mUserBooking.setId(jsonData.getString("id"));
                mUserBooking.setUserBooking(jsonData.getString("username"));

                ArrayList<InfoReservation> mInfo = new ArrayList<>();

                // optJSONArray returns null when "fields" is absent or is not an array, so such a
                // booking gets an empty info list and its dialog shows no extra fields.
                JSONArray mReservationArray = jsonData.optJSONArray("fields");
                if (mReservationArray != null) {
                    for (int y = 0; y < mReservationArray.length(); y++) {
                        JSONObject jsonObjet = mReservationArray.getJSONObject(y);
                        InfoReservation mkFieldRes = new InfoReservation();
                        // Each field becomes an InfoReservation whose key is the label and whose
                        // value is the value; showDialogUserInfo later skips any value equal to
                        // the string "false".
                        String campo = jsonObjet.getString("label");
                        String dato = jsonObjet.getString("value");
                        mkFieldRes.setKey(campo);
                        mkFieldRes.setValue(dato);
                        mInfo.add(mkFieldRes);
                    }
                }

                mUserBooking.setmInfoReservation(mInfo);

                // Bookings are appended in array order, which is also the order of the rows on
                // screen.
                mBookingPendientes.add(mUserBooking);
            }

            // Same per-entry parsing as the pending loop, feeding the accepted list.
            for (int i = 0; i < mArrayAceptadas.length(); i++) {
                JSONObject jsonData = mArrayAceptadas.getJSONObject(i);
                String codeStatus = jsonData.getString("status");
                String dateUnix = jsonData.getString("date");
                String dateText = jsonData.getString("date_txt");

                String dateToShow = "";
                String hourToShow = "";
                String[] dateParts = dateText.split(" ");
                dateToShow = dateParts[0];
                hourToShow = dateParts[1];

                UserBooking mUserBooking = new UserBooking();
                mUserBooking.setCodeStatus(Integer.valueOf(codeStatus));
                mUserBooking.setDateUnix(Long.parseLong(dateUnix));
                mUserBooking.setDate(dateToShow);
                mUserBooking.setTime(hourToShow);
                mUserBooking.setIdUser(jsonData.getString("idUser"));
                mUserBooking.setId(jsonData.getString("id"));
                mUserBooking.setUserBooking(jsonData.getString("username"));

                ArrayList<InfoReservation> mInfo = new ArrayList<>();

                JSONArray mReservationArray = jsonData.optJSONArray("fields");
                if (mReservationArray != null) {
                    for (int y = 0; y < mReservationArray.length(); y++) {
                        JSONObject jsonObjet = mReservationArray.getJSONObject(y);
                        InfoReservation mkFieldRes = new InfoReservation();
                        String campo = jsonObjet.getString("label");
                        String dato = jsonObjet.getString("value");
                        mkFieldRes.setKey(campo);
                        mkFieldRes.setValue(dato);
                        mInfo.add(mkFieldRes);
                    }
                }

                mUserBooking.setmInfoReservation(mInfo);

                mBookingAceptadas.add(mUserBooking);
            }

            // Same per-entry parsing, feeding the rejected list.
            for (int i = 0; i < mArrayRechazadas.length(); i++) {
                JSONObject jsonData = mArrayRechazadas.getJSONObject(i);
                String codeStatus = jsonData.getString("status");
                String dateUnix = jsonData.getString("date");
                String dateText = jsonData.getString("date_txt");

                String dateToShow = "";
                String hourToShow = "";
                String[] dateParts = dateText.split(" ");
                dateToShow = dateParts[0];
                hourToShow = dateParts[1];

                UserBooking mUserBooking = new UserBooking();
                mUserBooking.setCodeStatus(Integer.valueOf(codeStatus));
                mUserBooking.setDateUnix(Long.parseLong(dateUnix));
                mUserBooking.setDate(dateToShow);
                mUserBooking.setTime(hourToShow);
                mUserBooking.setIdUser(jsonData.getString("idUser"));
                mUserBooking.setId(jsonData.getString("id"));
                mUserBooking.setUserBooking(jsonData.getString("username"));

                ArrayList<InfoReservation> mInfo = new ArrayList<>();

                JSONArray mReservationArray = jsonData.optJSONArray("fields");
                if (mReservationArray != null) {
                    for (int y = 0; y < mReservationArray.length(); y++) {
                        JSONObject jsonObjet = mReservationArray.getJSONObject(y);
                        InfoReservation mkFieldRes = new InfoReservation();
                        String campo = jsonObjet.getString("label");
                        String dato = jsonObjet.getString("value");
                        mkFieldRes.setKey(campo);
                        mkFieldRes.setValue(dato);
                        mInfo.add(mkFieldRes);
                    }
                }

                mUserBooking.setmInfoReservation(mInfo);

                mBookingRechazadas.add(mUserBooking);
            }

            // Same per-entry parsing, feeding the cancelled list.
            for (int i = 0; i < mArrayAnuladas.length(); i++) {
                JSONObject jsonData = mArrayAnuladas.getJSONObject(i);
                String codeStatus = jsonData.getString("status");
                String dateUnix = jsonData.getString("date");
                String dateText = jsonData.getString("date_txt");

                String dateToShow = "";
                String hourToShow = "";
                String[] dateParts = dateText.split(" ");
                dateToShow = dateParts[0];
                hourToShow = dateParts[1];

                UserBooking mUserBooking = new UserBooking();
                mUserBooking.setCodeStatus(Integer.valueOf(codeStatus));
                mUserBooking.setDateUnix(Long.parseLong(dateUnix));
                mUserBooking.setDate(dateToShow);
                mUserBooking.setTime(hourToShow);
                mUserBooking.setIdUser(jsonData.getString("idUser"));
                mUserBooking.setId(jsonData.getString("id"));
                mUserBooking.setUserBooking(jsonData.getString("username"));

                ArrayList<InfoReservation> mInfo = new ArrayList<>();

                JSONArray mReservationArray = jsonData.optJSONArray("fields");
                if (mReservationArray != null) {
                    for (int y = 0; y < mReservationArray.length(); y++) {
                        JSONObject jsonObjet = mReservationArray.getJSONObject(y);
                        InfoReservation mkFieldRes = new InfoReservation();
                        String campo = jsonObjet.getString("label");
                        String dato = jsonObjet.getString("value");
                        mkFieldRes.setKey(campo);
                        mkFieldRes.setValue(dato);
                        mInfo.add(mkFieldRes);
                    }
                }

                mUserBooking.setmInfoReservation(mInfo);

                mBookingAnuladas.add(mUserBooking);
            }

            // Expired entries are parsed the same way, plus oldStatus, which the dialog uses to
            // colour and label the state the booking had before it expired.
            for (int i = 0; i < mArrayCaducadas.length(); i++) {
                JSONObject jsonData = mArrayCaducadas.getJSONObject(i);
                String codeStatus = jsonData.getString("status");
                String oldcodeStatus = jsonData.getString("oldStatus");
                String dateUnix = jsonData.getString("date");
                String dateText = jsonData.getString("date_txt");

                String dateToShow = "";
                String hourToShow = "";
                String[] dateParts = dateText.split(" ");
                dateToShow = dateParts[0];
                hourToShow = dateParts[1];

                UserBooking mUserBooking = new UserBooking();
                mUserBooking.setCodeStatus(Integer.valueOf(codeStatus));
                mUserBooking.setOldCodeStatus(Integer.valueOf(oldcodeStatus));
                mUserBooking.setDateUnix(Long.parseLong(dateUnix));
                mUserBooking.setDate(dateToShow);
                mUserBooking.setTime(hourToShow);
                mUserBooking.setIdUser(jsonData.getString("idUser"));
                mUserBooking.setId(jsonData.getString("id"));
                mUserBooking.setUserBooking(jsonData.getString("username"));

                ArrayList<InfoReservation> mInfo = new ArrayList<>();

                JSONArray mReservationArray = jsonData.optJSONArray("fields");
                if (mReservationArray != null) {
                    for (int y = 0; y < mReservationArray.length(); y++) {
                        JSONObject jsonObjet = mReservationArray.getJSONObject(y);
                        InfoReservation mkFieldRes = new InfoReservation();
                        String campo = jsonObjet.getString("label");
                        String dato = jsonObjet.getString("value");
                        mkFieldRes.setKey(campo);
                        mkFieldRes.setValue(dato);
                        mInfo.add(mkFieldRes);
                    }
                }

                mUserBooking.setmInfoReservation(mInfo);

                mBookingCaducadas.add(mUserBooking);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the count and then appends one row per accepted booking. It does not remove existing
     * rows, so callers clear mLayoutAceptadasPoblados before calling again or the rows would
     * appear twice.
     */
    private void loadAceptadasBookings() {
        mTextCountAceptadas.setText(String.valueOf(mBookingAceptadas.size()));

        for (int i = 0; i < mBookingAceptadas.size(); i++) {
            UserBooking mUserBookingToday = mBookingAceptadas.get(i);

            RelativeLayout mBookingItem = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.list_item_booking_user_admin, null);

            View mSeparator = mBookingItem.findViewById(R.id.separator);

            // The first row's separator is INVISIBLE rather than GONE, so it keeps its space but
            // divider lines appear only between rows. With 3 bookings, rows 1 and 2 show a divider
            // above them.
            if (i == 0) {
                mSeparator.setVisibility(View.INVISIBLE);
            } else {
                mSeparator.setVisibility(View.VISIBLE);
            }

            TextView mActionBooking = (TextView) mBookingItem.findViewById(R.id.action);
            // The booking is stored as the view's tag so that the click handler gets the exact
            // object back; that same object is later moved between lists by UpdateReservations.
            mActionBooking.setTag(mUserBookingToday);
            mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
            mActionBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserBooking mUserToInteract = (UserBooking) v.getTag();

                    showDialogUserInfo(mUserToInteract);

                }
            });

            TextView mTextUser = (TextView) mBookingItem.findViewById(R.id.user);
            mTextUser.setText(mUserBookingToday.getUserBooking());

            TextView mTextDate = (TextView) mBookingItem.findViewById(R.id.date);
            mTextDate.setText(mUserBookingToday.getDate());

            TextView mTextTime = (TextView) mBookingItem.findViewById(R.id.time);
            mTextTime.setText(mUserBookingToday.getTime());

            // Rows are appended in list order, so after a move the moved booking appears last in
            // its new group.
            mLayoutAceptadasPoblados.addView(mBookingItem);
        }
    }

    /**
     * Same row building as loadAceptadasBookings, for the cancelled list; a caller must clear
     * mLayoutAnuladasPoblados first.
     */
    private void loadAnuladasBookings() {
        mTextCountAnuladas.setText(String.valueOf(mBookingAnuladas.size()));

        for (int i = 0; i < mBookingAnuladas.size(); i++) {
            UserBooking mUserBookingToday = mBookingAnuladas.get(i);

            RelativeLayout mBookingItem = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.list_item_booking_user_admin, null);

            View mSeparator = mBookingItem.findViewById(R.id.separator);

            if (i == 0) {
                mSeparator.setVisibility(View.INVISIBLE);
            } else {
                mSeparator.setVisibility(View.VISIBLE);
            }

            TextView mActionBooking = (TextView) mBookingItem.findViewById(R.id.action);
            mActionBooking.setTag(mUserBookingToday);
            mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
            mActionBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserBooking mUserToInteract = (UserBooking) v.getTag();

                    showDialogUserInfo(mUserToInteract);

                }
            });

            TextView mTextUser = (TextView) mBookingItem.findViewById(R.id.user);
            mTextUser.setText(mUserBookingToday.getUserBooking());

            TextView mTextDate = (TextView) mBookingItem.findViewById(R.id.date);
            mTextDate.setText(mUserBookingToday.getDate());

            TextView mTextTime = (TextView) mBookingItem.findViewById(R.id.time);
            mTextTime.setText(mUserBookingToday.getTime());

            mLayoutAnuladasPoblados.addView(mBookingItem);
        }
    }

    /**
     * Same row building, for the expired list; a caller must clear mLayoutCaducadasPoblados first.
     */
    private void loadCaducadasBookings() {
        mTextCountCaducadas.setText(String.valueOf(mBookingCaducadas.size()));

        for (int i = 0; i < mBookingCaducadas.size(); i++) {
            UserBooking mUserBookingToday = mBookingCaducadas.get(i);

            RelativeLayout mBookingItem = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.list_item_booking_user_admin, null);

            View mSeparator = mBookingItem.findViewById(R.id.separator);

            if (i == 0) {
                mSeparator.setVisibility(View.INVISIBLE);
            } else {
                mSeparator.setVisibility(View.VISIBLE);
            }

            TextView mActionBooking = (TextView) mBookingItem.findViewById(R.id.action);
            mActionBooking.setTag(mUserBookingToday);
            mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
            mActionBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserBooking mUserToInteract = (UserBooking) v.getTag();

                    showDialogUserInfo(mUserToInteract);

                }
            });

            TextView mTextUser = (TextView) mBookingItem.findViewById(R.id.user);
            mTextUser.setText(mUserBookingToday.getUserBooking());

            TextView mTextDate = (TextView) mBookingItem.findViewById(R.id.date);
            mTextDate.setText(mUserBookingToday.getDate());

            TextView mTextTime = (TextView) mBookingItem.findViewById(R.id.time);
            mTextTime.setText(mUserBookingToday.getTime());

            mLayoutCaducadasPoblados.addView(mBookingItem);
        }
    }

    /**
     * Same row building, for the pending list; a caller must clear mLayoutPendientesPoblados
     * first.
     */
    private void loadPendientesBookings() {
        mTextCountPendientes.setText(String.valueOf(mBookingPendientes.size()));

        for (int i = 0; i < mBookingPendientes.size(); i++) {
            UserBooking mUserBookingToday = mBookingPendientes.get(i);

            RelativeLayout mBookingItem = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.list_item_booking_user_admin, null);

            View mSeparator = mBookingItem.findViewById(R.id.separator);

            if (i == 0) {
                mSeparator.setVisibility(View.INVISIBLE);
            } else {
                mSeparator.setVisibility(View.VISIBLE);
            }

            TextView mActionBooking = (TextView) mBookingItem.findViewById(R.id.action);
            mActionBooking.setTag(mUserBookingToday);

            mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
            mActionBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserBooking mUserToInteract = (UserBooking) v.getTag();

                    showDialogUserInfo(mUserToInteract);

                }
            });

            TextView mTextUser = (TextView) mBookingItem.findViewById(R.id.user);
            mTextUser.setText(mUserBookingToday.getUserBooking());

            TextView mTextDate = (TextView) mBookingItem.findViewById(R.id.date);
            mTextDate.setText(mUserBookingToday.getDate());

            TextView mTextTime = (TextView) mBookingItem.findViewById(R.id.time);
            mTextTime.setText(mUserBookingToday.getTime());

            mLayoutPendientesPoblados.addView(mBookingItem);
        }
    }

    /**
     * Same row building, for the rejected list; a caller must clear mLayoutRechazadasPoblados
     * first.
     */
    private void loadRechazadasBookings() {
        mTextCountRechazadas.setText(String.valueOf(mBookingRechazadas.size()));

        for (int i = 0; i < mBookingRechazadas.size(); i++) {
            UserBooking mUserBookingToday = mBookingRechazadas.get(i);

            RelativeLayout mBookingItem = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.list_item_booking_user_admin, null);

            View mSeparator = mBookingItem.findViewById(R.id.separator);

            if (i == 0) {
                mSeparator.setVisibility(View.INVISIBLE);
            } else {
                mSeparator.setVisibility(View.VISIBLE);
            }

            TextView mActionBooking = (TextView) mBookingItem.findViewById(R.id.action);
            mActionBooking.setTag(mUserBookingToday);
            mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
            mActionBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserBooking mUserToInteract = (UserBooking) v.getTag();

                    showDialogUserInfo(mUserToInteract);

                }
            });

            TextView mTextUser = (TextView) mBookingItem.findViewById(R.id.user);
            mTextUser.setText(mUserBookingToday.getUserBooking());

            TextView mTextDate = (TextView) mBookingItem.findViewById(R.id.date);
            mTextDate.setText(mUserBookingToday.getDate());

            TextView mTextTime = (TextView) mBookingItem.findViewById(R.id.time);
            mTextTime.setText(mUserBookingToday.getTime());

            mLayoutRechazadasPoblados.addView(mBookingItem);
        }
    }

    /**
     * Binds the views and styles the header. It reads preferences and titulo, so onCreate must set
     * both before calling it, and it must run before the load*Bookings calls, which write into the
     * views bound here.
     */
    private void setupWidgets() {

        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);

        mImagenLogo = (ImageView) findViewById(R.id.logoHeader);

        // The header logo is stored in preferences as a Base64 string under "ic_header"; it is
        // decoded to bytes and then to a Bitmap.
        byte[] headerB64 = Base64.decode(preferences.getString("ic_header", ""), Base64.DEFAULT);
        Bitmap headerBitmap = BitmapFactory.decodeByteArray(headerB64, 0, headerB64.length);

        mImagenLogo.setImageBitmap(headerBitmap);

        mTitleView = (TextView)findViewById(R.id.titleScreen);
        mTitleView.setText(titulo);
        // The title colour and the head bar colour come from hex strings in the app configuration,
        // parsed with Color.parseColor, which accepts #RRGGBB or #AARRGGBB.
        mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));

        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);

        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        mLayoutPendientes = (LinearLayout) findViewById(R.id.layoutPendientes);
        mLayoutPendientes.setOnClickListener(this);

        mLayoutPendientesPoblados = (LinearLayout)findViewById(R.id.poblarPendientes);
        // Every row container starts GONE, so each group opens collapsed with only its header and
        // count visible.
        mLayoutPendientesPoblados.setVisibility(View.GONE);

        mTextCountPendientes = (TextView)findViewById(R.id.pendientesCount);

        mLayoutAceptadas = (LinearLayout) findViewById(R.id.layoutAceptadas);
        mLayoutAceptadas.setOnClickListener(this);

        mLayoutAceptadasPoblados = (LinearLayout)findViewById(R.id.poblarAceptadas);
        mLayoutAceptadasPoblados.setVisibility(View.GONE);

        mTextCountAceptadas = (TextView)findViewById(R.id.aceptadasCount);

        mLayoutRechazadas = (LinearLayout) findViewById(R.id.layoutRechazadas);
        mLayoutRechazadas.setOnClickListener(this);

        mLayoutRechazadasPoblados = (LinearLayout)findViewById(R.id.poblarRechazadas);
        mLayoutRechazadasPoblados.setVisibility(View.GONE);

        mTextCountRechazadas = (TextView)findViewById(R.id.rechazadasCount);

        mLayoutAnuladas = (LinearLayout) findViewById(R.id.layoutAnuladas);
        mLayoutAnuladas.setOnClickListener(this);

        mLayoutAnuladasPoblados = (LinearLayout)findViewById(R.id.poblarAnuladas);
        mLayoutAnuladasPoblados.setVisibility(View.GONE);

        mTextCountAnuladas = (TextView)findViewById(R.id.anuladasCount);

        mLayoutCaducadas = (LinearLayout) findViewById(R.id.layoutCaducadas);
        mLayoutCaducadas.setOnClickListener(this);

        mLayoutCaducadasPoblados = (LinearLayout)findViewById(R.id.poblarCaducadas);
        mLayoutCaducadasPoblados.setVisibility(View.GONE);

        mTextCountCaducadas = (TextView)findViewById(R.id.caducadasCount);
    }

    /**
     * Routed through closeActivity so the back key plays the same close animation as the header
     * tap.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Identifies the tapped view by reference. The header closes the screen, and each group header
     * toggles its row container and swaps its background between the collapsed drawable and the
     * *_not_bottom_rounded_layout drawable used while the group is expanded.
     */
    @Override
    public void onClick(View v) {
        if (v == mHeadBarView) {
            closeActivity();
        } else if (v == mLayoutPendientes) {
            // An empty group is never expanded, so tapping a header with a count of 0 does
            // nothing.
            if (mBookingPendientes.size() == 0) {
                return;
            }

            if (mLayoutPendientesPoblados.getVisibility() == View.VISIBLE) {
                mLayoutPendientesPoblados.setVisibility(View.GONE);

                mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_layout));
            } else {
                mLayoutPendientesPoblados.setVisibility(View.VISIBLE);

                mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_not_bottom_rounded_layout));
            }
        } else if (v == mLayoutAceptadas) {
            if (mBookingAceptadas.size() == 0) {
                return;
            }

            if (mLayoutAceptadasPoblados.getVisibility() == View.VISIBLE) {
                mLayoutAceptadasPoblados.setVisibility(View.GONE);

                mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_layout));
            } else {
                mLayoutAceptadasPoblados.setVisibility(View.VISIBLE);

                mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_not_bottom_rounded_layout));
            }
        } else if (v == mLayoutRechazadas) {
            if (mBookingRechazadas.size() == 0) {
                return;
            }

            if (mLayoutRechazadasPoblados.getVisibility() == View.VISIBLE) {
                mLayoutRechazadasPoblados.setVisibility(View.GONE);

                mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_layout));
            } else {
                mLayoutRechazadasPoblados.setVisibility(View.VISIBLE);

                mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_not_bottom_rounded_layout));
            }
        } else if (v == mLayoutAnuladas) {
            if (mBookingAnuladas.size() == 0) {
                return;
            }

            if (mLayoutAnuladasPoblados.getVisibility() == View.VISIBLE) {
                mLayoutAnuladasPoblados.setVisibility(View.GONE);

                mLayoutAnuladas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_anuladas_layout));
            } else {
                mLayoutAnuladasPoblados.setVisibility(View.VISIBLE);

                mLayoutAnuladas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_anuladas_not_bottom_rounded_layout));
            }
        } else if (v == mLayoutCaducadas) {
            if (mBookingCaducadas.size() == 0) {
                return;
            }

            if (mLayoutCaducadasPoblados.getVisibility() == View.VISIBLE) {
                mLayoutCaducadasPoblados.setVisibility(View.GONE);

                mLayoutCaducadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_caducadas_layout));
            } else {
                mLayoutCaducadasPoblados.setVisibility(View.VISIBLE);

                mLayoutCaducadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_caducadas_not_bottom_rounded_layout));
            }
        }
    }

    /**
     * Order matters here: the preferences, the extras and titulo come first, then setupWidgets,
     * then fonts, and then parsing and row building, which need the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_admin_m1);

        // Status-bar colouring uses setStatusBarColor, which exists from API 21 (Lollipop), hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float hsv[] = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            // The status bar is the configured main colour with its HSV brightness scaled by 0.8.
            // For example, a colour with value 1.0 is drawn at 0.8 and one at 0.5 at 0.4, while
            // hue and saturation are kept.
            hsv[2] *= 0.8f;
            int colorStatusBar = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(colorStatusBar);
        }

        preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        udid = preferences.getString("udid", "");
        idUserDevice = preferences.getString("id_device", "");

        jsonBookings = getIntent().getStringExtra("json_info_reservations");

        // When no udid is stored, one is taken from Utils.getUDID instead.
        if (udid.equals("")) {
            udid = Utils.getUDID(this.getApplicationContext());
        }

        x_api_key = preferences.getString("X-API-KEY", "");
        catId = getIntent().getIntExtra("com.bridario.puublix2.extra.category_id", 0);
        // The heading is the "reservas_administracion" string, a space, and the title of the
        // category whose id came in the intent.
        titulo = getApplicationContext().getResources().getString(R.string.reservas_administracion) + " "
                + AppConfigUtils.getConfiguration(this.getApplicationContext()).categoryMapById.get(catId).title;

        setupWidgets();

        // The configured interface type picks the font: 1, 2, 4, 7 and 9 get Roboto Regular, 3
        // gets Roboto Light, and any other value leaves the layout's own fonts.
        int tipoInterfaz = AppConfigUtils.getConfiguration(mContext).tipoInterfaz;
        switch (tipoInterfaz){
            case 1:
            case 2:
            case 4:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR,true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT,true, false);
                break;
            case 7:
            case 9:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR,true, false);
                break;
        }

        // First parse the intent JSON into the lists, then build rows and counts for each group;
        // the containers are still empty, so no clearing is needed on this first load.
        fillBookings(jsonBookings);
        loadPendientesBookings();
        loadAceptadasBookings();
        loadRechazadasBookings();
        loadAnuladasBookings();
        loadCaducadasBookings();

        // Cancels the notification whose id is idUserDevice parsed as an int, so opening this
        // screen removes that pending alert.
        final NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Integer.valueOf(idUserDevice));

    }

    /**
     * Unregisters the single receiver instance that onResume registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBookingUpdateReceiver);
    }

    /**
     * Listens for the update action only while the activity is created; each broadcast triggers a
     * silent refetch through GetReservations.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mBookingUpdateReceiver == null)
            mBookingUpdateReceiver = new BookingUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bridario.puublix2.action.remote_update_booking");
        registerReceiver(mBookingUpdateReceiver, intentFilter);
    }

    /**
     * Refetches all bookings for the advertiser and user, and on HTTP 200 replaces every list and
     * every group on screen with the result.
     */
    public class GetReservations extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;

        /**
         * Fill and load only append, so both the five lists and the five row containers must be
         * emptied before a refill. Expanded or collapsed visibility is left as it is.
         */
        private void cleanAll() {
            mBookingPendientes.clear();
            mBookingAceptadas.clear();
            mBookingRechazadas.clear();
            mBookingAnuladas.clear();
            mBookingCaducadas.clear();

            mLayoutAceptadasPoblados.removeAllViews();
            mLayoutAnuladasPoblados.removeAllViews();
            mLayoutPendientesPoblados.removeAllViews();
            mLayoutCaducadasPoblados.removeAllViews();
            mLayoutRechazadasPoblados.removeAllViews();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(params[0]);
            httpPost.addHeader("X-API-KEY", x_api_key);

            HttpResponse response;
            String responsedata = "";

            try {

                // The initial capacity of 2 matches the two form fields added below.
                List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
                parametros.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
                parametros.add(new BasicNameValuePair("idUser", idUserDevice));

                httpPost.setEntity(new UrlEncodedFormEntity(parametros, HTTP.UTF_8));

                response = httpClient.execute(httpPost);
                responsedata = EntityUtils.toString(response.getEntity());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;

                }

            } catch (IOException e) {
                opcionDevuelta = 2;
            }

            // Returns the empty string when the request failed with an IOException, and in that
            // case opcionDevuelta is 2.
            return responsedata;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The progress dialog is dismissed only when this task created one in onPreExecute.
            if (isShowProgressDialog())
                progress.dismiss();

            if (result != null) {

                switch (opcionDevuelta) {
                    case 1:

                        cleanAll();

                        fillBookings(result);

                        loadPendientesBookings();
                        loadAceptadasBookings();
                        loadRechazadasBookings();
                        loadAnuladasBookings();
                        loadCaducadasBookings();
                        break;
                    case 2:
                    default:

                        break;
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.check_reservations));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }
        }

        /**
         * Must be called before execute, because onPreExecute reads the flag once when the task
         * starts.
         */
        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Reacts to the update broadcast by cancelling the user's notification and, if a network is
     * available, starting a GetReservations without a progress dialog; otherwise it shows a
     * no-connection toast.
     */
    public class BookingUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, so only the update action registered in onResume
            // triggers a refresh.
            if (intent.getAction().equals("com.bridario.puublix2.action.remote_update_booking")) {

                final NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(Integer.valueOf(idUserDevice));

                if (Utils.networkAvailable(mContext)) {
                    try {
                        // A new task is created on each broadcast, because an AsyncTask can be
                        // executed only once; any exception from starting it is swallowed.
                        GetReservations mGetReservations = new GetReservations();
                        mGetReservations.setShowProgressDialog(false);
                        mGetReservations.execute("https://www.reservas-server.example/api/booking/getReservations");
                    } catch (Exception e) {

                    }
                } else {
                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts a status change for one booking and, on success, moves that booking between the local
     * lists. The caller sets the dialog, idBooking, newStatus ("1" accepts, "2" rejects), the
     * booking object and the progress flag before execute.
     */
    public class UpdateReservations extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        /**
         * The booking-info dialog that opened this task; it is dismissed once the server answers
         * with either outcome 1 or 2.
         */
        private Dialog dialog;
        private String idBooking = "";
        private String newStatus = "";
        private UserBooking userBookingToUpdate;

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(params[0]);
            httpPost.addHeader("X-API-KEY", x_api_key);

            HttpResponse response;
            String responsedata = "";

            try {

                List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
                parametros.add(new BasicNameValuePair("idUser", idUserDevice));
                parametros.add(new BasicNameValuePair("idBooking", getIdBooking()));
                parametros.add(new BasicNameValuePair("status", getNewStatus()));

                httpPost.setEntity(new UrlEncodedFormEntity(parametros, HTTP.UTF_8));

                response = httpClient.execute(httpPost);
                responsedata = EntityUtils.toString(response.getEntity());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;

                }

            } catch (IOException e) {
                opcionDevuelta = 2;
            }

            return responsedata;
        }

        public String getIdBooking() {
            return idBooking;
        }

        public String getNewStatus() {
            return newStatus;
        }

        public UserBooking getUserBookingToUpdate() {
            return userBookingToUpdate;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress.dismiss();

            if (result != null) {

                switch (opcionDevuelta) {
                    case 1:

                        // On accept, a pending booking (code 0) moves to accepted with old status
                        // 0, and a rejected booking (code 2) moves to accepted. A booking with any
                        // other code changes no list, and only the toast is shown.
                        if (getNewStatus().equals("1")) {
                            // Accept

                            if (userBookingToUpdate.getCodeStatus() == 0) {
                                // Is pending
                                userBookingToUpdate.setCodeStatus(1);
                                userBookingToUpdate.setOldCodeStatus(0);

                                // The booking is moved in the model first, and then both affected
                                // containers are cleared and reloaded from the lists. For example,
                                // 3 pending and 1 accepted become 2 and 2, and the counts update
                                // to match.
                                mBookingPendientes.remove(userBookingToUpdate);
                                mBookingAceptadas.add(userBookingToUpdate);

                                mLayoutPendientesPoblados.removeAllViews();
                                mLayoutAceptadasPoblados.removeAllViews();

                                loadPendientesBookings();
                                loadAceptadasBookings();

                                // Once a group becomes empty, its header gets the collapsed
                                // drawable back, because onClick ignores taps on an empty group
                                // and could never restore it.
                                if (mBookingPendientes.size() == 0) {
                                    mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_layout));
                                }

                                if (mBookingAceptadas.size() == 0) {
                                    mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_layout));
                                }

                            } else if (userBookingToUpdate.getCodeStatus() == 2) {

                                // Is rejectadas
                                userBookingToUpdate.setCodeStatus(1);

                                // Same move as above, from rejected to accepted; the booking
                                // object keeps its other fields.
                                mBookingRechazadas.remove(userBookingToUpdate);
                                mBookingAceptadas.add(userBookingToUpdate);

                                mLayoutRechazadasPoblados.removeAllViews();
                                mLayoutAceptadasPoblados.removeAllViews();

                                loadRechazadasBookings();
                                loadAceptadasBookings();

                                if (mBookingRechazadas.size() == 0) {
                                    mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_layout));
                                }

                                if (mBookingAceptadas.size() == 0) {
                                    mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_layout));
                                }
                            }

                            // The success toast is shown for every accept answered with 200,
                            // whichever branch ran.
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.reservas_aceptada), Toast.LENGTH_SHORT).show();

                        } else if (getNewStatus().equals("2")) {
                            // Reject

                            if (userBookingToUpdate.getCodeStatus() == 0) {
                                // Is pending
                                userBookingToUpdate.setCodeStatus(2);

                                // On reject, a pending booking (code 0) moves to rejected, and an
                                // accepted booking (code 1) moves to rejected; other codes change
                                // nothing locally.
                                mBookingPendientes.remove(userBookingToUpdate);
                                mBookingRechazadas.add(userBookingToUpdate);

                                mLayoutPendientesPoblados.removeAllViews();
                                mLayoutRechazadasPoblados.removeAllViews();

                                loadPendientesBookings();
                                loadRechazadasBookings();

                                if (mBookingPendientes.size() == 0) {
                                    mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_layout));
                                }

                                if (mBookingRechazadas.size() == 0) {
                                    mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_layout));
                                }

                            } else if (userBookingToUpdate.getCodeStatus() == 1) {

                                // Is aceptadas
                                userBookingToUpdate.setCodeStatus(2);

                                // Accepted to rejected: the booking is removed from the accepted
                                // list by equality and appended to the end of the rejected list.
                                mBookingAceptadas.remove(userBookingToUpdate);
                                mBookingRechazadas.add(userBookingToUpdate);

                                mLayoutRechazadasPoblados.removeAllViews();
                                mLayoutAceptadasPoblados.removeAllViews();

                                loadRechazadasBookings();
                                loadAceptadasBookings();

                                if (mBookingRechazadas.size() == 0) {
                                    mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_layout));
                                }

                                if (mBookingAceptadas.size() == 0) {
                                    mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_layout));
                                }
                            }

                            Toast.makeText(mContext, mContext.getResources().getString(R.string.reservas_rechazada), Toast.LENGTH_SHORT).show();
                        }

                        // The info dialog closes only after the server has answered, so the user
                        // sees the result on the refreshed lists.
                        dialog.dismiss();

                        break;
                    case 2:

                        // A non-200 status or a network error shows a generic toast and closes the
                        // dialog, with the lists unchanged.
                        Toast.makeText(mContext, "Error!", Toast.LENGTH_SHORT).show();

                        dialog.dismiss();

                        break;
                    // opcionDevuelta is still 0 only if no request of either task has finished
                    // yet. In that case neither dialog is closed.
                    default:

                        break;
                }
            }

        }

        /**
         * The progress dialog created here replaces whatever the activity's progress field held
         * before, including one from a GetReservations run.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.update_reservations));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }
        }

        /**
         * The dialog reference lets onPostExecute close the same dialog whose button started this
         * task.
         */
        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public void setIdBooking(String idBooking) {
            this.idBooking = idBooking;
        }

        public void setNewStatus(String newStatus) {
            this.newStatus = newStatus;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        public void setUserBookingToUpdate(UserBooking userBookingToUpdate) {
            this.userBookingToUpdate = userBookingToUpdate;
        }
    }

    /**
     * Shared progress dialog for both tasks; each onPreExecute that shows a dialog overwrites it,
     * and each onPostExecute dismisses whatever it currently refers to.
     */
    ProgressDialog progress;

    /**
     * Builds a full-screen dialog for one booking: its user, date, time and status, its extra
     * fields, and accept and reject buttons that each start an UpdateReservations. The buttons are
     * hidden according to the status code.
     */
    public void showDialogUserInfo(final UserBooking userToInteract) {
        final Dialog dialog = new Dialog(this);

        // 1. Remover título en un Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 2. Hacer transparente las esquinas del Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 3. Establecer el recurso de diseño del cuadro de diálogo
        dialog.setContentView(R.layout.dialog_booking_info);

        // 4. Podemos cancelar el cuadro de dialogo
        dialog.setCancelable(true);
        // Ties the dialog to this activity as its owner.
        dialog.setOwnerActivity(this);

        // 5. Mostrar nuestro Dialog personalizado.
        dialog.show();

        // 6. Cambiar el tamaño del diálogo después de que se muestra cambiando
        // los parámetros de diseño.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The size is changed after show(), by copying the current window attributes, setting both
        // dimensions to MATCH_PARENT, and writing them back, so that the dialog fills the screen.
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        // The exit button only closes the dialog; its listener is set at the end of this method.
        final Button mSalir = (Button) dialog.findViewById(R.id.btnSalir);

        final Button mCancelarBooking = (Button) dialog.findViewById(R.id.btnRechazar);
        mCancelarBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reject sends status "2". A fresh task is built on each tap, because an AsyncTask
                // runs once; it receives this dialog so that it can close it after the answer.
                UpdateReservations mUpdateReservations = new UpdateReservations();
                mUpdateReservations.setDialog(dialog);
                mUpdateReservations.setNewStatus("2");
                mUpdateReservations.setIdBooking(userToInteract.getId());
                mUpdateReservations.setUserBookingToUpdate(userToInteract);
                mUpdateReservations.setShowProgressDialog(true);
                mUpdateReservations.execute("https://www.reservas-server.example/api/booking/changeStatus");
            }
        });

        final Button mAceptarBooking = (Button) dialog.findViewById(R.id.btnAceptar);
        mAceptarBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Accept sends status "1", with the same setup as the reject button.
                UpdateReservations mUpdateReservations = new UpdateReservations();
                mUpdateReservations.setDialog(dialog);
                mUpdateReservations.setNewStatus("1");
                mUpdateReservations.setIdBooking(userToInteract.getId());
                mUpdateReservations.setUserBookingToUpdate(userToInteract);
                mUpdateReservations.setShowProgressDialog(true);
                mUpdateReservations.execute("https://www.reservas-server.example/api/booking/changeStatus");
            }
        });

        // User and time use Roboto Medium, and the date uses Roboto Light.
        final TextView mUserIn = (TextView) dialog.findViewById(R.id.user_in);
        mUserIn.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        mUserIn.setText(userToInteract.getUserBooking());

        final TextView mDateIn = (TextView) dialog.findViewById(R.id.date_in);
        mDateIn.setTypeface(AppConfigUtils.getRobotoLightFont(mContext));
        mDateIn.setText(userToInteract.getDate());

        final TextView mTimeIn = (TextView) dialog.findViewById(R.id.time_in);
        mTimeIn.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        mTimeIn.setText(userToInteract.getTime());

        final TextView mStatusIn = (TextView) dialog.findViewById(R.id.status);

        final ImageView mStatusBall = (ImageView) dialog.findViewById(R.id.status_ball);

        // The status code picks the dot colour, the label and the buttons: 0 shows both buttons, 1
        // hides accept, 2 hides reject, and 3 and 4 hide both. Any other code sets no label and
        // keeps both buttons visible.
        switch (userToInteract.getCodeStatus()) {
            case 0:
                // pendiente
                mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
                mStatusIn.setText(mContext.getResources().getString(R.string.pendiente));
                break;
            case 1:
                // aceptada
                mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
                mStatusIn.setText(mContext.getResources().getString(R.string.aceptada));
                mAceptarBooking.setVisibility(View.GONE);
                break;
            case 2:
                // rechazada
                mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));
                mStatusIn.setText(mContext.getResources().getString(R.string.rechazada));
                mCancelarBooking.setVisibility(View.GONE);
                break;
            case 3:
                // anulada
                mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));
                mStatusIn.setText(mContext.getResources().getString(R.string.anulada));
                mAceptarBooking.setVisibility(View.GONE);
                mCancelarBooking.setVisibility(View.GONE);
                break;
            case 4:
                // caducada
                switch (userToInteract.getOldCodeStatus()) {
                    case 0:
                        // pendiente
                        mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
                        mStatusIn.setText(mContext.getResources().getString(R.string.pendiente));

                        break;
                    case 1:
                        // aceptada
                        mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
                        mStatusIn.setText(mContext.getResources().getString(R.string.aceptada));

                        break;
                    case 2:
                        // rechazada
                        mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));
                        mStatusIn.setText(mContext.getResources().getString(R.string.rechazada));

                        break;
                    case 3:
                        // anulada
                        mStatusBall.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));
                        mStatusIn.setText(mContext.getResources().getString(R.string.anulada));

                        break;
                }

                // Expired bookings can never be accepted or rejected from this dialog, whatever
                // their previous status.
                mAceptarBooking.setVisibility(View.GONE);
                mCancelarBooking.setVisibility(View.GONE);
                break;
        }

        // Container for the booking's extra fields, filled below in list order.
        LinearLayout mLayoutInformacion = (LinearLayout) dialog.findViewById(R.id.layoutInfo);

        // Each shown field adds four views: the label, a 2 dp spacer, the value and an 8 dp
        // spacer. For example, 3 fields with one value equal to "false" add 2 × 4 = 8 views.
        for (int i = 0; i < userToInteract.getmInfoReservation().size(); i++) {

            String key = userToInteract.getmInfoReservation().get(i).getKey();
            String value = userToInteract.getmInfoReservation().get(i).getValue();

            // Fields whose value is exactly the string "false" are left out completely, label
            // included.
            if (value.equals("false")) {
                continue;
            }

            TextView mTitleText = new TextView(getApplicationContext());
            mTitleText.setText(key);
            mTitleText.setTextSize(12);
            mTitleText.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
            mTitleText.setTextColor(mContext.getResources().getColor(R.color.reservas_gray));

            mLayoutInformacion.addView(mTitleText);

            // The spacer's height is 2 dp converted to pixels by AppConfigUtils.dpToPx; it
            // separates the label from its value.
            View sep0 = new View(this.mContext);
            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(mContext, 2));
            sep0.setLayoutParams(params0);

            mLayoutInformacion.addView(sep0);

            TextView mValueText = new TextView(getApplicationContext());
            mValueText.setText(value);
            mValueText.setTextSize(12);
            mValueText.setTypeface(AppConfigUtils.getRobotoRegularFont(mContext));
            mValueText.setTextColor(mContext.getResources().getColor(R.color.reservas_black));

            mLayoutInformacion.addView(mValueText);

            // The larger 8 dp spacer separates one field from the next.
            View sep1 = new View(this.mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(mContext, 8));
            sep1.setLayoutParams(params);

            mLayoutInformacion.addView(sep1);
        }

        // 7. Cerrar el Dialog al pulsar el botón de salir.
        mSalir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the dialog without sending any status change.
                dialog.dismiss();
            }
        });

    }

}
