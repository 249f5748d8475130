/*
 * Shows one category's bookings for the current device user on a tablet. It lets the user cancel a
 * booking, and request a new one through a form built from field descriptions the server sends.
 * onResume registers a broadcast receiver, reads the device id and API key from default shared
 * preferences, clears the lists and starts GetBooking. GetBooking fills the header, the two
 * attachment rows, mFieldsList and mBookings; loadMyBookings then draws one row per booking. The
 * reserve button opens a dialog that populateBookingFields fills; submitting validates with
 * checkValuesEditText, serialises mArrayToSend with Gson and posts it through CreateReservations.
 * The three AsyncTasks share opcionDevuelta and progress, written in doInBackground or
 * onPreExecute and read in onPostExecute.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.booking.model.BookingField;
import net.bridario.core.v2.booking.model.BookingFieldToSend;
import net.bridario.core.v2.booking.model.InfoReservation;
import net.bridario.core.v2.booking.model.UserBooking;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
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
 * Acts as the click listener for the header logo view and the reserve button, but onClick only
 * reacts to the reserve button. The nested receiver and tasks read and write this fragment's
 * fields directly, so their results land in the shared lists and views.
 */
public class UserBookingTabletFragment extends Fragment implements View.OnClickListener {
    /**
     * Process-wide Universal Image Loader instance; setupImageWorker initialises it before
     * GetBooking uses it to show the booking header image.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in setupImageWorker. It shows default_img for an empty URI or a failed load, caches in
     * memory and on disk, and decodes as RGB_565.
     */
    DisplayImageOptions options;
    private SharedPreferences preferences;
    private ImageView imageView;
    /**
     * Reassigned to the host activity in onCreateView and again in onResume. The tasks, receiver
     * and dialogs read resources, fonts, toasts and system services through it.
     */
    private Context mContext = getActivity();
    /**
     * Created once in onResume on first need and reused afterwards. Registered in every onResume
     * that runs while the fragment is added, and unregistered in onPause.
     */
    private BookingUpdateReceiver mBookingUpdateReceiver;
    private TextView mDescriptionBooking;
    private ImageView mImageBooking;
    private TextView mTitleBooking;
    private ViewGroup mLayoutParent;
    private TextView mTextTitleBooking;
    private TextView mTextDescription;
    private LinearLayout mLayoutFile1;
    private TextView mTextFile1;
    private TextView mTextFileIcon1;
    private LinearLayout mLayoutFile2;
    private TextView mTextFile2;
    private TextView mTextFileIcon2;
    private Button btnReservas;
    /**
     * Filled by GetBooking from the "reservations" array, drawn by loadMyBookings in list order,
     * and emptied by cleanAll and at the start of a successful GetBooking parse.
     */
    private ArrayList<UserBooking> mBookings = new ArrayList<>();
    private LinearLayout mLayoutBookings;
    /**
     * Field descriptions from the server's "fields" array. GetBooking appends to it without
     * clearing, so cleanAll must run before each reload or the form would show every field twice.
     */
    private ArrayList<BookingField> mFieldsList = new ArrayList<>();
    /**
     * Read from the "X-API-KEY" preference in onResume and sent as the X-API-KEY header by all
     * three tasks; it stays empty until the first onResume.
     */
    private String x_api_key = "";
    private String udid = "";
    /**
     * Read from the "id_device" preference in onResume. It is sent as idUser in every request and
     * also used as a notification id, so it must be an integer string when not empty.
     */
    private String idUserDevice = "";
    private String hayEncuestas = "";
    private String idEncuesta = "";
    /**
     * Category id from the fragment arguments, defaulting to 0 when absent; onCreateView uses it
     * to look up the screen title.
     */
    private int catId;
    private String titulo = "";
    /**
     * The "id" of the last successful bookings response. CreateReservations sends it as idConfig,
     * so it is empty if a reservation is sent before any load has succeeded.
     */
    private String idConfig = "";
    /**
     * Set to 1 on HTTP 200 and to 2 on any other status or a failed request by whichever AsyncTask
     * ran last; a failed bookings load sets 3. It is not reset before a request, and its start
     * value 0 matches no case in any onPostExecute switch.
     */
    private int opcionDevuelta = 0;//variable para tratar los resultados del AsyncTask
    /**
     * Maps a field name to its entered text. A combobox choice writes it keyed by the EditText
     * hint, which populateBookingFields sets to the field name, and checkValuesEditText writes it
     * for each accepted field.
     */
    private HashMap<String, String> mPostValues = new HashMap<>();
    /**
     * Points at the field container of the most recently opened new-booking dialog.
     * populateBookingFields fills it with alternating white spacer Views and EditTexts, and
     * checkValuesEditText reads it back.
     */
    private LinearLayout mLayoutFields;
    /**
     * Name/value pairs for the next reservation. The submit button clears it, checkValuesEditText
     * appends one entry per accepted field, and Gson turns it into the JSON array that
     * CreateReservations sends.
     */
    ArrayList<BookingFieldToSend> mArrayToSend = new ArrayList<>();
    boolean bugTimeSetKitKat = false;
    /**
     * Created with the current time in onCreateView. It seeds the initial values of every date and
     * time picker, and gives the minimum date for fixed datetimepicker fields.
     */
    GregorianCalendar myCalendar;
    /**
     * Shared by all three tasks; each one that shows a dialog replaces this reference with its
     * own, and the same reference is dismissed in onPostExecute.
     */
    ProgressDialog progress;
    private DrawerArrowDrawable drawerArrowDrawable;
    private TextView mTitleView;
    private View mHeadBarView;
    private ImageView mImagenLogo;
    private RelativeLayout mHeadBar;
    /**
     * Copies a picked date into myCalendar; the month is zero-based, as DatePicker supplies it,
     * which matches GregorianCalendar.MONTH.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
            myCalendar.set(GregorianCalendar.YEAR, y);
            myCalendar.set(GregorianCalendar.MONTH, m);
            myCalendar.set(GregorianCalendar.DAY_OF_MONTH, d);
        }
    };


    /**
     * Resets both data lists and the drawn rows before a reload. GetBooking only appends fields
     * and loadMyBookings only appends rows, so skipping this would duplicate both.
     */
    private void cleanAll() {
        mBookings.clear();
        mFieldsList.clear();
        mLayoutBookings.removeAllViews();
    }

    /**
     * Inflates one row per booking and appends it to mLayoutBookings without removing earlier
     * rows. Every caller clears the layout first, either through cleanAll or removeAllViews.
     */
    private void loadMyBookings() {
        for (int i = 0; i < mBookings.size(); i++) {

            final UserBooking mStatusToAdd = mBookings.get(i);
            RelativeLayout item = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_booking_status_user_tablet, null);

            // The row's tag carries its booking, so the click listener can read it back and open
            // the detail dialog without capturing the loop variable.
            item.setTag(mStatusToAdd);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserBooking userBooking = (UserBooking) v.getTag();
                    showDialogUserInfo(userBooking);
                }
            });

            // Per-row cancel control. Only statuses 0 and 1 set it visible; any other status
            // leaves the visibility the row layout declares.
            final TextView anularYa = (TextView) item.findViewById(R.id.action);
            anularYa.setTypeface(AppConfigUtils.getToolsFont(mContext));

            anularYa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is built on every tap because an AsyncTask instance can run only
                    // once. Status "3" is the same code the switch below shows as cancelled, and
                    // the code UpdateReservations sets locally on success.
                    UpdateReservations updateReservations = new UpdateReservations();
                    updateReservations.setNewStatus("3");
                    updateReservations.setIdBooking(mStatusToAdd.getId());
                    updateReservations.setUserBookingToUpdate(mStatusToAdd);
                    updateReservations.setShowProgressDialog(true);

                    updateReservations.execute("https://www.booking-api.example/api/booking/changeStatus");
                }
            });


            TextView status = (TextView) item.findViewById(R.id.status);
            TextView date = (TextView) item.findViewById(R.id.date);
            date.setText(mStatusToAdd.getDate());

            TextView time = (TextView) item.findViewById(android.support.v4.R.id.time);
            time.setText(mStatusToAdd.getTime());

            ImageView ball = (ImageView) item.findViewById(R.id.status_ball);
            // Maps status codes 0 to 4 to a ball colour and an upper-case label, and code 4 also
            // recolours the date and time. Any other code gets the pending colour and keeps the
            // layout's own status text.
            switch (mStatusToAdd.getCodeStatus()) {
                case 0:
                    ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
                    anularYa.setVisibility(View.VISIBLE);
                    status.setText(mContext.getResources().getString(R.string.pendiente).toUpperCase());
                    break;
                case 1:
                    ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
                    anularYa.setVisibility(View.VISIBLE);
                    status.setText(mContext.getResources().getString(R.string.aceptada).toUpperCase());
                    break;
                case 2:
                    ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));

                    status.setText(mContext.getResources().getString(R.string.rechazada).toUpperCase());
                    break;
                case 3:
                    ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));

                    status.setText(mContext.getResources().getString(R.string.anulada).toUpperCase());
                    break;
                case 4:
                    ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_caducada));
                    date.setTextColor(mContext.getResources().getColor(R.color.reservas_status_caducada));
                    time.setTextColor(mContext.getResources().getColor(R.color.reservas_status_caducada));

                    status.setText(mContext.getResources().getString(R.string.caducada).toUpperCase());
                    break;
                default:
                    ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
                    break;

            }

            //añadimos el nuevo estado
            mLayoutBookings.addView(item);

        }

    }

    /**
     * For each field description, adds a white spacer of 30 converted units, then an EditText
     * whose input mode and click behaviour depend on the field type. Each EditText's hint is the
     * field name and its tag is the BookingField, which checkValuesEditText needs later.
     */
    private void populateBookingFields() {
        for (int i = 0; i < mFieldsList.size(); i++) {

            View view = new View(mContext);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) Utils.convertPixelsToDp(30, mContext));
            view.setLayoutParams(lp);
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            mLayoutFields.addView(view);

            final BookingField field = mFieldsList.get(i);
            final EditText mEditFielf = (EditText) getActivity().getLayoutInflater().inflate(R.layout.edittext_textbox_booking, null);
            // checkValuesEditText casts this tag back to BookingField to learn the required flag
            // and the name to send.
            mEditFielf.setTag(field);

            mEditFielf.setHint(field.getName());


            switch (field.getType()) {
                case "textbox":
                    mEditFielf.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case "textarea":
                    mEditFielf.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    mEditFielf.setGravity(Gravity.TOP | Gravity.LEFT);
                    mEditFielf.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) AppConfigUtils.dpToPx(mContext, 100)));
                    mEditFielf.setPadding(25, 25, 25, 25);
                    break;
                case "combobox":
                    // TYPE_NULL keeps the soft keyboard away, so the value can only come from the
                    // choice dialog below.
                    mEditFielf.setInputType(InputType.TYPE_NULL);
                    mEditFielf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Copies the field's "params" options into the array the single-choice
                            // dialog needs; the list comes from the optional "params" array of the
                            // field description.
                            final CharSequence[] items = new CharSequence[field.getmParams().size()];
                            for (int item = 0; item < items.length; item++) {
                                items[item] = field.getmParams().get(item);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                            // The dialog opens with the first option checked. For params
                            // ["A","B"], picking B gives position 1, so the field shows "B" and
                            // mPostValues maps the field name to "B".
                            builder.setSingleChoiceItems(items, 0, null).setPositiveButton(R.string.reservas_aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                    mEditFielf.setText(items[selectedPosition]);
                                    mPostValues.put(mEditFielf.getHint().toString(), String.valueOf(items[selectedPosition]));

                                }
                            }).show();

                        }
                    });

                    break;
                case "datepicker":
                    // The picked date goes into the field as text, with no typing possible.
                    mEditFielf.setInputType(InputType.TYPE_NULL);
                    mEditFielf.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);

                    mEditFielf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                                    // Day and one-based month are zero-padded. For example, day 5
                                    // with month index 0 gives "05/01", and the year is then
                                    // appended after a slash.
                                    String fechaaa = String.format("%02d/%02d", d, m + 1);
                                    mEditFielf.setText(fechaaa + "/" + y);
                                }
                            }, myCalendar.get(GregorianCalendar.YEAR), myCalendar.get(GregorianCalendar.MONTH), myCalendar
                                    .get(GregorianCalendar.DAY_OF_MONTH)).show();
                        }
                    });
                    break;
                case "timepicker":
                    // Time-only field, filled from a 24-hour TimePickerDialog.
                    mEditFielf.setInputType(InputType.TYPE_NULL);
                    mEditFielf.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_access_time_black_24dp, 0);

                    mEditFielf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new TimePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int h, int m) {
                                    // Hour and minute are zero-padded. For example, h=9 and m=5
                                    // give "09:05"; the last constructor argument true selects the
                                    // 24-hour picker.
                                    String horaaaa = String.format("%02d:%02d", h, m);

                                    mEditFielf.setText(horaaaa);
                                }
                            }, myCalendar.get(GregorianCalendar.HOUR_OF_DAY), myCalendar.get(GregorianCalendar.MINUTE), true).show();
                        }
                    });
                    break;
                case "datetimepicker":


                    // Date-then-time field: picking a date writes it and then opens a time picker,
                    // whose result is appended to the same text.
                    mEditFielf.setInputType(InputType.TYPE_NULL);
                    mEditFielf.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);

                    mEditFielf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                                // Guards against onDateSet running more than once for the same
                                // dialog, so only the first call writes the date and opens the
                                // time picker.
                                boolean mFirst = true;
                                @Override
                                public void onDateSet(DatePicker datePicker, int y, int m, int d) {

                                    if (mFirst) {
                                        mFirst = false;
                                        String fechaaa = String.format("%02d/%02d", d, m + 1);
                                        mEditFielf.setText(fechaaa + "/" + y);

                                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                                            @Override
                                            public void onTimeSet(TimePicker view, int h, int m) {
                                                // With a four-digit year the date text is 10
                                                // characters, and appending " HH:mm" makes 16. Once
                                                // the time has been added, a repeated onTimeSet does
                                                // not append a second time.
                                                if (mEditFielf.getText().toString().length() < 16) {
                                                    String horaaaa = String.format("%02d:%02d", h, m);
                                                    String editText = mEditFielf.getText().toString();
                                                    mEditFielf.setText(editText + " " + horaaaa);

                                                }
                                            }
                                        }, myCalendar.get(GregorianCalendar.HOUR_OF_DAY), myCalendar.get(GregorianCalendar.MINUTE), true);

                                        // On API 21 and later, the time dialog's negative button
                                        // clears the whole field, so a cancelled time does not
                                        // leave a date without a time.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            timePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.reservas_cancelar), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                        mEditFielf.setText("");
                                                    }
                                                }
                                            });
                                        }

                                        // Not cancellable, so back or an outside tap cannot close
                                        // it; the user must pick a time or press the negative
                                        // button.
                                        timePickerDialog.setCancelable(false);
                                        timePickerDialog.show();
                                    }
                                }
                            }, myCalendar.get(
                                    GregorianCalendar.YEAR), myCalendar.get(GregorianCalendar.MONTH),
                                    myCalendar.get(GregorianCalendar.DAY_OF_MONTH));
                            // For a fixed field, days before myCalendar's instant cannot be
                            // chosen, so only that moment or later dates can be picked.
                            if (field.isFixed()) {
                                mDatePicker.getDatePicker().setMinDate(myCalendar.getTime().getTime());
                            }
                            // On API 21 and later, the date dialog's negative button also clears
                            // the field.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mDatePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.reservas_cancelar), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            mEditFielf.setText("");
                                        }
                                    }
                                });
                            }
                            mDatePicker.setCancelable(false);
                            mDatePicker.show();
                        }
                    });
                    break;
                // The white spacer for this field is already in the layout, so an unknown type
                // leaves only that gap.
                default:
                    // Tipo desconocido: el campo no se añade a la vista
                    continue;
            }

            //Añado el campo especial creado en la vista
            mLayoutFields.addView(mEditFielf);
        }
    }

    /**
     * Runs only while the fragment is attached and has an activity. In portrait it installs an
     * animated arrow tinted with the configured foreground colour, ties it to the drawer's slide,
     * and makes it toggle the drawer. In other orientations it hides the indicator. A
     * NullPointerException from the drawer lookup is swallowed, which leaves the arrow without a
     * listener.
     */
    private void setHeadBar() {
        if (isAdded()) {
            if (((MainActivityTablet) getActivity()) != null) {
                // Only portrait orientation gets the animated drawer arrow; any other value hides
                // the indicator.
                if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                    drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                    drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                    imageView.setImageDrawable(drawerArrowDrawable);
                    try {
                        ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                            private float offset;
                            private boolean flipped;

                            @Override
                            public void onDrawerSlide(View drawerView, float slideOffset) {
                                this.offset = slideOffset;
                                // Voltea la flecha cuando el drawer esta casi abierto o casi cerrado
                                // Between the two thresholds, flipped keeps its last value, so the
                                // arrow does not toggle partway through a slide.
                                if (slideOffset >= 0.995) {
                                    flipped = true;
                                    drawerArrowDrawable.setFlip(flipped);
                                } else if (slideOffset <= 0.005) {
                                    flipped = false;
                                    drawerArrowDrawable.setFlip(flipped);
                                }

                                // DrawerLayout reports slideOffset from 0 when closed to 1 when
                                // open, and the arrow's shape follows it on every slide event.
                                drawerArrowDrawable.setParameter(offset);
                            }
                        });

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the start drawer if any part of it is on screen, and
                                // opens it otherwise.
                                if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
                                    ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                                } else {
                                    ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                                }
                            }
                        });

                    } catch (NullPointerException e) {
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Initialises the shared image loader with the default configuration for this activity and
     * builds the display options used for the header image. It runs on every onCreateView, before
     * any load.
     */
    private void setupImageWorker() {
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // UIL Options
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()).build();
    }

    /**
     * Binds views and applies configured colours and fonts. It needs titulo and mContext set
     * first; mTitleBooking and mTextTitleBooking, like the two description fields, are bound to
     * the same view ids.
     */
    private void setupWidgets(View v) {
        mLayoutParent = (ViewGroup) v.findViewById(R.id.rootNode);
        mTitleView = ((TextView) v.findViewById(R.id.titleScreen));
        mTitleView.setText(titulo);
        mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mHeadBarView = v.findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);
        mHeadBar = (RelativeLayout) v.findViewById(R.id.headBar);
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse, so
        // the configured colours must be valid hex colour strings.
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        mImageBooking = (ImageView) v.findViewById(R.id.imageBooking);
        mTitleBooking = (TextView) v.findViewById(R.id.titleBooking);
        mDescriptionBooking = (TextView) v.findViewById(R.id.descriptionBooking);
        mLayoutFile1 = (LinearLayout) v.findViewById(R.id.layoutFile1);
        mLayoutFile2 = (LinearLayout) v.findViewById(R.id.layoutFile2);

        mTextTitleBooking = (TextView) v.findViewById(R.id.titleBooking);

        mTextDescription = (TextView) v.findViewById(R.id.descriptionBooking);

        mTextFile1 = (TextView) v.findViewById(R.id.txtFile1);
        mTextFile2 = (TextView) v.findViewById(R.id.txtFile2);

        mTextFileIcon1 = (TextView) v.findViewById(R.id.txtIcon1);
        mTextFileIcon1.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mTextFileIcon2 = (TextView) v.findViewById(R.id.txtIcon2);
        mTextFileIcon2.setTypeface(AppConfigUtils.getCategoriesFont(mContext));

        // Button selector built from two bordered backgrounds: the first with the main colour and
        // the second with the hover colour, both bordered with the foreground colour.
        StateListDrawable selectorColores = AppConfigUtils
                .createStateDrawable(AppConfigUtils
                                .createBorderedBackground(getActivity(),
                                        AppConfigUtils.getConfiguration(getActivity()).mainColorHEX,
                                        AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
                        AppConfigUtils.createBorderedBackground(getActivity(),
                                AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX,
                                AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        btnReservas = (Button) v.findViewById(R.id.btnReservar);
        btnReservas.setOnClickListener(this);
        btnReservas.setBackgroundDrawable(selectorColores);
        btnReservas.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        mLayoutBookings = (LinearLayout) v.findViewById(R.id.layoutBookings);

        // Drawer indicator that setHeadBar configures; it must be bound here because onResume
        // calls setHeadBar after onCreateView.
        imageView = (ImageView) v.findViewById(R.id.drawer_indicator);

    }

    /**
     * Walks every child of mLayoutFields. The spacer Views fail the EditText cast and the outer
     * catch skips them, so only EditTexts count. Accepted values keep their untrimmed text. A
     * blank required field makes the result false and turns its hint red, but the loop still
     * records the other fields, so mArrayToSend can hold a partial set. For example, a blank
     * required "Name" with "hi" in an optional "Notes" returns false with only Notes recorded.
     */
    public boolean checkValuesEditText() {
        boolean result = true;
        for (int i = 0; i < mLayoutFields.getChildCount(); i++) {
            try {
                EditText field = (EditText) mLayoutFields.getChildAt(i);
                BookingField fieldRequired = (BookingField) field.getTag();
                String fieldTxt = field.getText().toString().trim();
                // An optional field is sent only when it holds non-blank text after trimming; an
                // empty one is skipped without error.
                if (!fieldRequired.isRequired()) {
                    if (!fieldTxt.equals("")) {
                        fieldRequired.setValue(field.getText().toString());
                        mPostValues.put(fieldRequired.getName(), field.getText().toString());
                        mArrayToSend.add(new BookingFieldToSend(fieldRequired.getName(), field.getText().toString()));
                    }
                } else {
                    if (fieldTxt.equals("")) {

                        result = false;

                        try {
                            // getResources throws IllegalStateException once the fragment is
                            // detached; the catch keeps validation running in that case.
                            field.setHintTextColor(getResources().getColor(R.color.redHint));
                        } catch (Exception e) {
                        }

                    } else {
                        fieldRequired.setValue(field.getText().toString());
                        mPostValues.put(fieldRequired.getName(), field.getText().toString());
                        mArrayToSend.add(new BookingFieldToSend(fieldRequired.getName(), field.getText().toString()));
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // The header logo also routes here but matches nothing, so a tap on it does nothing in
        // this method.
        if (v == btnReservas) {
            showNewBooking();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: the calendar and image loader come first, then the category id and
        // its title, then mContext, because setupWidgets reads titulo and mContext.
        View rootView = inflater.inflate(R.layout.activity_booking_user_tablet_m1, container, false);

        myCalendar = new GregorianCalendar();
        setupImageWorker();

        catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);

        // The category id must exist in categoryMapById. Its title becomes the header text here
        // and the activity title in onResume.
        titulo = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).title;

        mContext = getActivity();
        setupWidgets(rootView);

        return rootView;
    }

    /**
     * After the view is destroyed, looks up this fragment by its own tag and removes it in a new
     * transaction; any exception, such as a detached activity, is swallowed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (getFragmentManager().findFragmentByTag(this.getTag()) != null) {
                Fragment fragmento = getFragmentManager().findFragmentByTag(this.getTag());
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(fragmento);
                ft.commit();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // depends on onResume having registered it while the fragment was added.
        super.onPause();
        //Desengancho el broadcast, usuario fuera del activity
        getActivity().unregisterReceiver(mBookingUpdateReceiver);
    }

    /**
     * While added, it registers the update receiver, loads ids and the API key, sets up the header
     * bar, records this fragment's id, and clears and reloads the bookings. After that it applies
     * the interface font and clears any notification posted under the device id.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            mContext = getActivity();
            if (mBookingUpdateReceiver == null)
                mBookingUpdateReceiver = new BookingUpdateReceiver();
            IntentFilter filter = new IntentFilter();
            // This action string must match the one BookingUpdateReceiver checks, or remote
            // updates will not reach it.
            filter.addAction("com.bridario.puublix2.action.remote_update_booking");
            getActivity().registerReceiver(mBookingUpdateReceiver, filter);

            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The udid preference falls back to Utils.getUDID when empty; id_device stays empty if
            // never stored, which also skips the notification cancel below.
            udid = preferences.getString("udid", "");
            idUserDevice = preferences.getString("id_device", "");
            if (udid.equals("")) {
                udid = Utils.getUDID(getActivity());
            }

            x_api_key = preferences.getString("X-API-KEY", "");
            setHeadBar();
            // Records this fragment's "id_fragment" argument in the shared tablet constants.
            ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");

            ((MainActivityTablet) getActivity()).setTitleScreen(titulo);

            // Clears before reloading because GetBooking appends fields and loadMyBookings appends
            // rows.
            cleanAll();

            // When offline, only a toast is shown, and the list stays empty after cleanAll.
            if (Utils.networkAvailable(mContext)) {
                try {
                    GetBooking getBooking = new GetBooking();
                    getBooking.setShowProgressDialog(true);
                    getBooking.execute("https://www.booking-api.example/api/booking/index");
                } catch (Exception e) {
                }

            } else {
                Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
            }
        }

        // Interface types 1, 2, 4, 7 and 9 apply Roboto Regular and type 3 applies Roboto Light to
        // the whole layout tree; any other type keeps the layout fonts.
        switch (AppConfigUtils.getConfiguration(getActivity()).tipoInterfaz) {
            case 1:
                FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 2:
                FontUtils.applyTypeface(getActivity(), mLayoutParent,
                        FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 4:
                FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 7:
            case 9:
                FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            default:
                break;
        }

        // Clears the notification whose id equals the device id, once the bookings screen is
        // visible.
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A stored id_device must hold an integer string; Integer.valueOf throws
        // NumberFormatException on a non-numeric value.
        if (!idUserDevice.equals(""))
            notificationManager.cancel(Integer.valueOf(idUserDevice));
    }

    /**
     * Opens a full-screen detail dialog for one booking with the user, date, time, status and the
     * answered form fields. The accept and reject buttons in the shared layout are hidden.
     */
    public void showDialogUserInfo(UserBooking userBooking) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_booking_info);
        dialog.setCancelable(true);
        dialog.setOwnerActivity(getActivity());
        dialog.show();

        // The size is applied after show(), overriding the window's default size with full width
        // and full height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        TextView title = (TextView) dialog.findViewById(R.id.user_in);
        title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        title.setText(userBooking.getUserBooking());

        TextView date = (TextView) dialog.findViewById(R.id.date_in);
        date.setTypeface(AppConfigUtils.getRobotoLightFont(mContext));
        date.setText(userBooking.getDate());

        TextView time = (TextView) dialog.findViewById(R.id.time_in);
        time.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        time.setText(userBooking.getTime());


        TextView status = (TextView) dialog.findViewById(R.id.status);

        ImageView ball = (ImageView) dialog.findViewById(R.id.status_ball);
        // Same status-to-colour mapping as the rows, but with labels not upper-cased; an unknown
        // code leaves the ball and text as the layout sets them.
        switch (userBooking.getCodeStatus()) {
            case 0:
                ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
                status.setText(mContext.getResources().getString(R.string.pendiente));
                break;
            case 1:
                ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
                status.setText(mContext.getResources().getString(R.string.aceptada));
                break;
            case 2:
                ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));

                status.setText(mContext.getResources().getString(R.string.rechazada));
                break;
            case 3:
                ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));

                status.setText(mContext.getResources().getString(R.string.anulada));
                break;
            case 4:
                ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_caducada));
                status.setText(mContext.getResources().getString(R.string.caducada));
                break;
            default:
                break;
        }

        LinearLayout layoutInfo = (LinearLayout) dialog.findViewById(R.id.layoutInfo);
        //añadiendo por separado en pantalla las opciones que devolvio el servicio
        for (int i = 0; i < userBooking.getmInfoReservation().size(); i++) {
            String value1 = userBooking.getmInfoReservation().get(i).getKey();
            String value2 = userBooking.getmInfoReservation().get(i).getValue();
            // Entries whose value is the string "false" are left out. Each kept entry adds four
            // views: label, a 2-unit separator, value and an 8-unit separator. Three entries with
            // one "false" therefore add eight views.
            if (!value2.equals("false")) {
                //Complete field label
                TextView label = new TextView(getActivity());
                label.setText(value1);
                label.setTextSize(12);
                label.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
                label.setTextColor(mContext.getResources().getColor(R.color.reservas_gray));
                layoutInfo.addView(label);

                //Linea de separacion de info
                View separador = new View(mContext);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) AppConfigUtils.dpToPx(mContext, 2));
                separador.setLayoutParams(lp2);
                layoutInfo.addView(separador);

                //texto con la info que contesto el formulario
                TextView textView = new TextView(getActivity());
                textView.setText(value2);
                textView.setTextSize(12);
                textView.setTypeface(AppConfigUtils.getRobotoRegularFont(mContext));
                textView.setTextColor(mContext.getResources().getColor(R.color.reservas_black));
                layoutInfo.addView(textView);

                //otro separador con mas espacio entre los contactos
                View separador2 = new View(mContext);
                LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) AppConfigUtils.dpToPx(mContext, 8));
                separador2.setLayoutParams(lp3);
                layoutInfo.addView(separador2);

            }

        }

        Button salir = (Button) dialog.findViewById(R.id.btnSalir);
        salir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //Botones ocultos en el dialog
        Button rechazar = (Button) dialog.findViewById(R.id.btnRechazar);
        // The user view has no accept or reject actions, so both buttons are hidden.
        rechazar.setVisibility(View.GONE);
        Button aceptar = (Button) dialog.findViewById(R.id.btnAceptar);
        aceptar.setVisibility(View.GONE);

    }

    /**
     * Opens the full-screen new-booking dialog, points mLayoutFields at its field container, wires
     * the cancel and submit buttons, styles submit, and builds the form from mFieldsList last.
     * With an empty mFieldsList, for example before any load, the form has no fields.
     */
    public void showNewBooking() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_do_booking);
        dialog.setCancelable(true);
        dialog.setOwnerActivity(getActivity());
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        TextView title = (TextView) dialog.findViewById(android.support.v4.R.id.title);
        title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        mLayoutFields = (LinearLayout) dialog.findViewById(R.id.layoutFields);
        mLayoutFields.removeAllViews();

        Button cancelar = (Button) dialog.findViewById(R.id.btnCancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button solicitar = (Button) dialog.findViewById(R.id.btnSolicitar);

        solicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkValuesEditText appends, so without this clear a retry after failed
                // validation would send the same fields twice.
                mArrayToSend.clear();
                if (checkValuesEditText()) {
                    //formateamos toda la info del array
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    // Gson serialises the list of BookingFieldToSend into a JSON array, which is
                    // sent as the "reservation" form value.
                    JsonElement jTree = gson.toJsonTree(mArrayToSend);
                    JsonArray jArray = jTree.getAsJsonArray();

                    if (Utils.networkAvailable(mContext)) {
                        try {
                            CreateReservations mCreateReservations = new CreateReservations();
                            mCreateReservations.setShowProgressDialog(true);
                            // The task gets the dialog so it can close it only on success; on an
                            // error the form stays open with the user's input.
                            mCreateReservations.setDialog(dialog);
                            mCreateReservations.setJsonFields(jArray.toString());
                            mCreateReservations.execute("https://www.booking-api.example/api/booking/createReservation");
                        } catch (Exception e) {
                        }
                    } else {
                        Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.parametros2),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        StateListDrawable selectorColores = AppConfigUtils
                .createStateDrawable(AppConfigUtils
                                .createBorderedBackground(getActivity(),
                                        AppConfigUtils.getConfiguration(getActivity()).mainColorHEX,
                                        AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
                        AppConfigUtils.createBorderedBackground(getActivity(),
                                AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX,
                                AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        solicitar.setBackgroundDrawable(selectorColores);
        solicitar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        //Poblamos el Layout con la informacion que tenemos en BookingFields
        populateBookingFields();
    }

    /**
     * When the remote-update action arrives, it clears the notification under the device id,
     * empties the lists and reloads without a progress dialog. A non-numeric id_device makes
     * Integer.valueOf throw here too.
     */
    public class BookingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.bridario.puublix2.action.remote_update_booking")) {
                NotificationManager notificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (!idUserDevice.equals(""))
                    notificationManager.cancel(Integer.valueOf(idUserDevice));
                cleanAll();
                if (Utils.networkAvailable(mContext)) {
                    try {
                        GetBooking getBooking = new GetBooking();
                        getBooking.setShowProgressDialog(false);
                        getBooking.execute("https://www.booking-api.example/api/booking/index");
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts a new reservation: a form with idUser, idConfig and the reservation JSON, plus the API
     * key header. It sets opcionDevuelta to 1 on HTTP 200, and to 2 on any other status or an
     * IOException; on success it reloads the bookings.
     */
    public class CreateReservations extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private String jsonFields = "";
        private Dialog dialog;

        public Dialog getDialog() {
            return dialog;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public String getJsonFields() {
            return jsonFields;
        }

        public void setJsonFields(String jsonFields) {
            this.jsonFields = jsonFields;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... params) {
            String urlServer = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlServer);
            httpPost.addHeader("X-API-KEY", x_api_key);
            HttpResponse httpResponse;
            String httpResult = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idUser", idUserDevice));
                nameValuePairs.add(new BasicNameValuePair("idConfig", idConfig));
                nameValuePairs.add(new BasicNameValuePair("reservation", getJsonFields()));

                // The form pairs are sent URL-encoded in UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                httpResponse = httpClient.execute(httpPost);
                // The body is read before the status check, so a non-200 reply still returns its
                // text; on an IOException an empty string is returned.
                httpResult = EntityUtils.toString(httpResponse.getEntity());
                int code = httpResponse.getStatusLine().getStatusCode();
                if (code == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }
            } catch (IOException e) {
                opcionDevuelta = 2;
            }
            return httpResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only showProgressDialog creates a new progress dialog; showNewBooking sets it to
            // true.
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.create_reservations));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progress.dismiss();
            if (s != null) {
                switch (opcionDevuelta) {
                    case 1:
                        // On success the form closes, a confirmation toast shows, and the lists
                        // are cleared and reloaded without a progress dialog so the new booking
                        // appears.
                        getDialog().dismiss();
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.reservas_solicitada), Toast.LENGTH_SHORT).show();
                        try {
                            cleanAll();
                            GetBooking getBooking = new GetBooking();
                            getBooking.setShowProgressDialog(false);
                            getBooking.execute("https://www.booking-api.example/api/booking/index");
                        } catch (Exception e) {
                        }
                        break;
                    case 2:
                        // Any non-200 reply or failed request leaves the form open behind a
                        // generic error toast.
                        Toast.makeText(mContext, "Error!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Posts a status change for one booking, sending idUser, idBooking and the new status with the
     * API key header. It sets opcionDevuelta to 1 on HTTP 200 and to 2 otherwise; on success it
     * marks the booking cancelled locally without a reload.
     */
    public class UpdateReservations extends AsyncTask<String, String, String> {

        private UserBooking userBookingToUpdate;
        private boolean showProgressDialog = false;
        private String idBooking = "";
        private String newStatus = "";

        public UserBooking getUserBookingToUpdate() {
            return userBookingToUpdate;
        }

        public void setUserBookingToUpdate(UserBooking userBookingToUpdate) {
            this.userBookingToUpdate = userBookingToUpdate;
        }

        public String getIdBooking() {
            return idBooking;
        }

        public void setIdBooking(String idBooking) {
            this.idBooking = idBooking;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        public String getNewStatus() {
            return newStatus;
        }

        public void setNewStatus(String newStatus) {
            this.newStatus = newStatus;
        }

        @Override
        protected String doInBackground(String... params) {
            String urlServer = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlServer);
            httpPost.addHeader("X-API-KEY", x_api_key);
            HttpResponse httpResponse;
            String httpResult = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idUser", idUserDevice));
                nameValuePairs.add(new BasicNameValuePair("idBooking", getIdBooking()));
                nameValuePairs.add(new BasicNameValuePair("status", getNewStatus()));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                httpResponse = httpClient.execute(httpPost);
                httpResult = EntityUtils.toString(httpResponse.getEntity());
                int code = httpResponse.getStatusLine().getStatusCode();
                if (code == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }
            } catch (IOException e) {
                opcionDevuelta = 2;
            }
            return httpResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The row's cancel action sets showProgressDialog to true before executing.
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.update_reservations));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progress.dismiss();
            if (s != null) {
                switch (opcionDevuelta) {
                    case 1:
                        // The booking is removed and re-added, so it moves to the end of the list;
                        // its old code is kept and its code becomes 3 before the rows are redrawn.
                        // For [A,B,C] with A cancelled, the list becomes [B,C,A] with A shown as
                        // cancelled.
                        mBookings.remove(userBookingToUpdate);
                        userBookingToUpdate.setOldCodeStatus(userBookingToUpdate.getCodeStatus());
                        userBookingToUpdate.setCodeStatus(3);
                        mBookings.add(userBookingToUpdate);
                        mLayoutBookings.removeAllViews();
                        loadMyBookings();
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.reservas_anulada), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(mContext, "Error!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Loads the booking configuration and the user's bookings, posting idAdvertiser from the app
     * configuration and idUser with the API key header. It sets opcionDevuelta to 1 on HTTP 200, 2
     * on another status and 3 on an IOException.
     */
    public class GetBooking extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(String... params) {
            String urlServer = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlServer);
            httpPost.addHeader("X-API-KEY", x_api_key);
            HttpResponse httpResponse;
            String httpResult = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser",
                        String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
                nameValuePairs.add(new BasicNameValuePair("idUser", idUserDevice));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                httpResponse = httpClient.execute(httpPost);
                httpResult = EntityUtils.toString(httpResponse.getEntity());
                int code = httpResponse.getStatusLine().getStatusCode();
                if (code == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }
            } catch (IOException e) {
                opcionDevuelta = 3;
            }
            return httpResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.check_reservations));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog is dismissed only when this task showed it, because silent
            // reloads leave progress pointing at an older dialog.
            if (isShowProgressDialog())
                progress.dismiss();
            if (s != null) {
                switch (opcionDevuelta) {
                    case 1:
                        // Bookings are cleared again before parsing, but mFieldsList is not, so
                        // callers run cleanAll first.
                        mBookings.clear();
                        try {
                            JSONObject jReservation = new JSONObject(s);

                            // getString throws JSONException for a missing key, which jumps to the
                            // catch and skips the rest of the parse; loadMyBookings still draws
                            // whatever was added before that.
                            idConfig = jReservation.getString("id");

                            String title = jReservation.getString("title");
                            mTitleBooking.setText(title);

                            String desc = jReservation.getString("desc");
                            mDescriptionBooking.setText(desc);


                            String header = jReservation.getString("header");
                            // The string "false" marks a missing header image and hides the view;
                            // any other value is loaded as an image URI with the shared options.
                            if (!header.equals("false")) {
                                mImageBooking.setVisibility(View.VISIBLE);
                                imageLoader.displayImage(header, mImageBooking, options, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String imageUri, View view) {

                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                            }

                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                            }
                                        }, new ImageLoadingProgressListener() {
                                            @Override
                                            public void onProgressUpdate(String imageUri, View view, int current, int total) {

                                            }
                                        }
                                );
                            } else {
                                mImageBooking.setVisibility(View.GONE);
                            }

                            // A missing "opt1" hides the first attachment row. A "url" of "false"
                            // shows the label but sets no icon text and no click action.
                            JSONObject opt1 = jReservation.optJSONObject("opt1");
                            if (opt1 != null) {
                                mLayoutFile1.setVisibility(View.VISIBLE);

                                String name = opt1.getString("label");
                                mTextFile1.setText(name);

                                String url = opt1.getString("url");

                                if (!url.equals("false")) {
                                    // The extension is the text after the last dot; for "a/b.pdf"
                                    // it is "pdf". A URL with no dot gives lastIndexOf -1, so the
                                    // whole URL is compared and the default case applies. Images
                                    // get one icon text and every other group gets the other.
                                    switch (url.substring(url.lastIndexOf(".") + 1, url.length())) {
                                        case "doc":
                                        case "docx":
                                            mTextFileIcon1.setText("„");
                                            break;
                                        case "xls":
                                        case "xlsx":
                                            mTextFileIcon1.setText("„");
                                            break;
                                        case "jpg":
                                        case "jpeg":
                                        case "gif":
                                        case "png":
                                            mTextFileIcon1.setText("\\");
                                            break;
                                        case "pdf":
                                            mTextFileIcon1.setText("„");
                                            break;
                                        default:
                                            mTextFileIcon1.setText("„");
                                            break;
                                    }

                                    //le añado a una etiqueta la info de la url a abrir del intent
                                    mLayoutFile1.setTag(url);
                                    mLayoutFile1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String urls = (String) v.getTag();
                                            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls));
                                            startActivity(mIntent);
                                        }
                                    });
                                }

                            } else {
                                mLayoutFile1.setVisibility(View.GONE);
                            }

                            // The second attachment follows the same rules as the first: hidden
                            // when absent, no action when its url is "false".
                            JSONObject opt2 = jReservation.optJSONObject("opt2");
                            if (opt2 != null) {
                                mLayoutFile2.setVisibility(View.VISIBLE);

                                String name = opt2.getString("label");
                                mTextFile2.setText(name);

                                String url = opt2.getString("url");
                                if (!url.equals("false")) {
                                    // Same extension grouping as the first attachment, spelled out
                                    // case by case.
                                    switch (url.substring(url.lastIndexOf(".") + 1, url.length())) {
                                        case "doc":
                                            mTextFileIcon2.setText("„");
                                            break;
                                        case "docx":
                                            mTextFileIcon2.setText("„");
                                            break;
                                        case "xls":
                                            mTextFileIcon2.setText("„");
                                            break;
                                        case "xlsx":
                                            mTextFileIcon2.setText("„");
                                            break;
                                        case "jpg":
                                            mTextFileIcon2.setText("\\");
                                            break;
                                        case "jpeg":
                                            mTextFileIcon2.setText("\\");
                                            break;
                                        case "gif":
                                            mTextFileIcon2.setText("\\");
                                            break;
                                        case "png":
                                            mTextFileIcon2.setText("\\");
                                            break;
                                        case "pdf":
                                            mTextFileIcon2.setText("„");
                                            break;
                                        default:
                                            mTextFileIcon2.setText("„");
                                            break;
                                    }

                                    //le añado a una etiqueta la info de la url a abrir del intent
                                    mLayoutFile2.setTag(url);
                                    mLayoutFile2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String urls = (String) v.getTag();
                                            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls));
                                            startActivity(mIntent);
                                        }
                                    });
                                }


                            } else {
                                mLayoutFile2.setVisibility(View.GONE);
                            }

                            // Each field entry needs label, type and required; "fixed" defaults to
                            // false and "params" is optional. The entries are appended to
                            // mFieldsList for the next form.
                            JSONArray jArray = jReservation.getJSONArray("fields");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObj = jArray.getJSONObject(i);
                                BookingField bookingField = new BookingField();
                                bookingField.setName(jObj.getString("label"));
                                bookingField.setType(jObj.getString("type"));
                                bookingField.setRequired(jObj.getBoolean("required"));
                                bookingField.setFixed(jObj.optBoolean("fixed"));
                                JSONArray jParams = jObj.optJSONArray("params");
                                // Only fields whose entry has a "params" array get an option list,
                                // which the combobox dialog reads.
                                if (jParams != null) {
                                    ArrayList<String> mParams = new ArrayList<>();
                                    for (int j = 0; j < jParams.length(); j++) {
                                        mParams.add(jParams.getString(j));
                                    }
                                    bookingField.setmParams(mParams);
                                }

                                mFieldsList.add(bookingField);
                            }

                            // Each reservation needs date_txt, status, date, id and fields. status
                            // and date are strings that are parsed to an int and a long.
                            JSONArray jArray2 = jReservation.getJSONArray("reservations");
                            for (int i = 0; i < jArray2.length(); i++) {
                                JSONObject jObj = jArray2.getJSONObject(i);
                                UserBooking userBooking = new UserBooking();
                                String date = jObj.getString("date_txt");
                                // date_txt must contain a space. The part before the first space
                                // becomes the date, and the part after it the time; for "X Y" the
                                // date is "X" and the time is "Y".
                                String[] split = date.split(" ");
                                // The user name shown in the detail dialog comes from the
                                // "usuarioRegistro" preference rather than from the response.
                                userBooking.setUserBooking(preferences.getString("usuarioRegistro", ""));
                                userBooking.setCodeStatus(Integer.valueOf(jObj.getString("status")));
                                userBooking.setDateUnix(Long.parseLong(jObj.getString("date")));
                                userBooking.setDate(split[0]);
                                userBooking.setTime(split[1]);
                                userBooking.setIdUser(preferences.getString("id_device", ""));
                                userBooking.setId(jObj.getString("id"));

                                ArrayList<InfoReservation> mInfoReservationArray = new ArrayList<>();
                                // Each reservation carries its answered fields as label/value
                                // pairs; showDialogUserInfo later skips values of "false".
                                JSONArray mJSONArrayFields = jObj.getJSONArray("fields");
                                for (int j = 0; j < mJSONArrayFields.length(); j++) {
                                    JSONObject jObjField = mJSONArrayFields.getJSONObject(j);
                                    InfoReservation infoReservation = new InfoReservation();
                                    String key = jObjField.getString("label");
                                    String value = jObjField.getString("value");
                                    infoReservation.setKey(key);
                                    infoReservation.setValue(value);
                                    mInfoReservationArray.add(infoReservation);
                                }
                                userBooking.setmInfoReservation(mInfoReservationArray);
                                mBookings.add(userBooking);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Rendering runs after the try, so the rows parsed before any
                        // JSONException are still drawn.
                        loadMyBookings();
                        break;
                    case 2:
                        // A non-200 reply leaves the cleared screen empty without a message.
                        break;
                    // The request itself failed, so the user is told.
                    case 3:
                        Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
