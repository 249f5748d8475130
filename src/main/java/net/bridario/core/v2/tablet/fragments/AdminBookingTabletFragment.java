/*
 * Shows a tablet admin screen that lists one category's reservations in five collapsible sections:
 * pending, accepted, rejected, cancelled and expired. The JSON passed in the fragment arguments is
 * parsed by fillBookings into five lists, and the five load methods turn each list into inflated
 * rows under its section header, along with a count. Tapping a row opens a detail dialog whose
 * accept and reject buttons start UpdateReservations; on HTTP 200 that task moves the booking
 * between lists and redraws the two sections involved. A broadcast received while the fragment is
 * resumed starts GetReservations, which re-fetches and rebuilds every list. Both tasks report
 * through the shared opcionDevuelta and progress fields.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Also acts as the click listener for the five section headers; setupWidgets registers them, and
 * onClick tells them apart by reference.
 */
public class AdminBookingTabletFragment extends Fragment implements View.OnClickListener {

	private ViewGroup mLayoutParent;
	/**
	 * Clickable section headers, one per status. Tapping one expands or collapses the matching
	 * rows container below it.
	 */
	private LinearLayout mLayoutPendientes,
						 mLayoutAceptadas,
						 mLayoutRechazadas,
						 mLayoutAnuladas,
			             mLayoutCaducadas;

	/**
	 * Row containers, one per status, that the load methods fill with inflated rows. They start
	 * GONE, and onClick toggles them. Load methods only append, so each container must be emptied
	 * with removeAllViews before it is reloaded, or rows repeat.
	 */
	private LinearLayout mLayoutPendientesPoblados,
			             mLayoutAceptadasPoblados,
			             mLayoutRechazadasPoblados,
			             mLayoutAnuladasPoblados,
			             mLayoutCaducadasPoblados;

	/**
	 * Count labels beside each header. Each load method sets its label to the list size before
	 * adding rows, e.g. "3" for three pending bookings.
	 */
	private TextView mTextCountPendientes,
			mTextCountAceptadas,
			mTextCountRechazadas,
			mTextCountAnuladas,
			mTextCountCaducadas;

	/**
	 * Progress dialog shared by both AsyncTasks. It is created in onPreExecute only when that
	 * task's showProgressDialog is true, and dismissed in onPostExecute.
	 */
	ProgressDialog progress;

	/**
	 * Context used for resources, toasts and dialogs throughout the class. onResume assigns
	 * getActivity() to it again on every resume.
	 */
	private Context mContext = getActivity();

	private TextView mTitleView;

	/**
	 * In-memory bookings by status, filled by fillBookings and moved between lists by
	 * UpdateReservations. The rows on screen are rebuilt from these lists, so the lists are the
	 * source of truth for what is shown.
	 */
	private ArrayList<UserBooking> mBookingPendientes = new ArrayList<>(),
			                       mBookingAceptadas = new ArrayList<>(),
								   mBookingRechazadas = new ArrayList<>(),
								   mBookingAnuladas = new ArrayList<>(),
								   mBookingCaducadas = new ArrayList<>();

	/**
	 * Created lazily in onResume and reused, then registered on every resume and unregistered on
	 * every pause, so the fragment reacts to remote updates only while resumed.
	 */
	private BookingUpdateReceiver mBookingUpdateReceiver;

	private SharedPreferences preferences;

	/**
	 * Read from default SharedPreferences in onResume and sent as the X-API-KEY header by both
	 * tasks.
	 */
	private String x_api_key = "";
	private String udid = "";
	/**
	 * Stored "id_device" preference. Both tasks send it as the idUser form field, and it also
	 * serves as the notification id to cancel.
	 */
	private String idUserDevice = "";
	private String titulo = "";
	/**
	 * Initial bookings JSON taken from the "json_info_reservations" argument. onResume parses it
	 * once.
	 */
	private String jsonBookings = "";
	/**
	 * Becomes true after the argument JSON has been parsed, so later resumes keep lists that
	 * UpdateReservations or GetReservations may have changed.
	 */
	private boolean mBookingsLoaded = false;

	private UserBooking userInteraction;

	//LOGO
	private View mHeadBarView;
	private ImageView mImagenLogo;

	//HEAD
	private RelativeLayout mHeadBar;

	/**
	 * Animated hamburger/arrow icon shown only in portrait. The drawer listener created in
	 * setHeadBar drives its flip and progress.
	 */
	private DrawerArrowDrawable drawerArrowDrawable;
	private ImageView imageView;

	/**
	 * Category id from the arguments, used to look up the category title for the screen title.
	 */
	private int catId;

	/**
	 * Outcome of the last GetReservations or UpdateReservations request. It is 0 before any
	 * request, 1 after an HTTP 200, and 2 after any other status code or a failed request.
	 */
	private int opcionDevuelta=0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		View root;

		// The layout is inflated here but the lists are not drawn until onResume, after
		// onCreateView has bound the views through setupWidgets.
		root = inflater.inflate(R.layout.activity_booking_admin_tablet_m1, container, false);

		// The arguments Bundle must exist, since getArguments() is dereferenced here and again in
		// onResume for "id_fragment".
		jsonBookings = getArguments().getString("json_info_reservations");

		// Defaults to 0 when the extra is missing. The id must be a key of categoryMapById,
		// otherwise get returns null and reading .title throws a NullPointerException.
		catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);

		// The title is the localized admin label, a space, and the category title. It is shown in
		// the header here and passed to the activity in onResume.
		titulo = getActivity().getResources().getString(R.string.reservas_administracion)
				+" "+
				AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).title;

		// Runs after titulo is set, because setupWidgets writes titulo into the title view.
		setupWidgets(root);

		return root;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Removes this fragment from the manager by its tag once its view is destroyed. Any
		// exception, for example when the activity is gone, is swallowed so teardown continues.
		try{
			if (getFragmentManager().findFragmentByTag(getTag()) != null) {
				Fragment fragment = getFragmentManager().findFragmentByTag(getTag());
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(fragment);
				fragmentTransaction.commit();
			}
		}catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, so broadcasts are not delivered to a paused
		// fragment.
		getActivity().unregisterReceiver(mBookingUpdateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Guards against a resume after detaching, where getActivity() and the arguments could not
		// be used.
		if (!isAdded()) {
			return;
		}

		// Refreshes the shared context from the current activity before the receiver, dialogs and
		// tasks use it.
		mContext = getActivity();

		if (mBookingUpdateReceiver == null) {
			mBookingUpdateReceiver = new BookingUpdateReceiver();
		}

		// Only the remote booking update action is accepted, and onReceive checks the same string
		// again.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bridario.puublix2.action.remote_update_booking");
		getActivity().registerReceiver(mBookingUpdateReceiver, filter);

		//Obtenemos el X-API-KEY y UDID del device
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		udid = preferences.getString("udid", "");
		idUserDevice = preferences.getString("id_device", "");

		// With no stored udid, one is computed by Utils.getUDID. The value is only kept in this
		// field and is not written back to preferences.
		if (udid.equals("")) {
			udid = Utils.getUDID(getActivity());
		}
		x_api_key = preferences.getString("X-API-KEY", "");

		// Font depends on the configured interface type: 3 applies Roboto Light; 1, 2, 4, 7 and 9
		// apply Roboto Regular; any other value leaves the fonts as inflated.
		switch (AppConfigUtils.getConfiguration(getActivity()).tipoInterfaz) {
			case 3:
				FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
				break;
			case 1:
			case 2:
			case 4:
				FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
				break;
			case 7:
			case 9:
				FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
				break;
		}

		// Rebuilt on each resume because the screen orientation may have changed since the last
		// one.
		setHeadBar();

		// Records which fragment is on screen in a static field, using the "id_fragment" argument.
		ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
		((MainActivityTablet) getActivity()).setTitleScreen(titulo);

		// The JSON in the arguments fills the lists only on the first resume. Later resumes
		// clear the rows and redraw the current lists, since the load methods only append.
		if (!mBookingsLoaded) {
			cleanAll();
			fillBookings(jsonBookings);
			mBookingsLoaded = true;
		} else {
			mLayoutAceptadasPoblados.removeAllViews();
			mLayoutAnuladasPoblados.removeAllViews();
			mLayoutPendientesPoblados.removeAllViews();
			mLayoutCaducadasPoblados.removeAllViews();
			mLayoutRechazadasPoblados.removeAllViews();
		}
		loadPendientesBookings();
		loadAceptadasBookings();
		loadRechazadasBookings();
		loadAnuladasBookings();
		loadCaducadasBookings();

		//Borramos de las notificaciones las reservas pendientes si las hay
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is idUserDevice parsed as an int, so a stored "id_device" must be
		// a decimal integer. Integer.valueOf throws NumberFormatException on anything else.
		if (!idUserDevice.equals(""))
			notificationManager.cancel(Integer.valueOf(idUserDevice));

	}

	/**
	 * Empties both the five data lists and the five row containers, so fillBookings followed by
	 * the load methods starts from nothing rather than appending to old entries.
	 */
	private void cleanAll() {
		//Borramos todos los datos que hubiera ya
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


	//Funcion para rellenar nuestras ArrayList con las reservas
	private void fillBookings(String reservations) {
		// Parses the server JSON into the five lists, appending to them. Callers run cleanAll
		// first. The JSON must be an object with all five arrays "pending", "accepted",
		// "rejected", "cancelled" and "expired", since getJSONArray throws when a key is missing.
		try {
			// All five arrays are fetched before any loop runs, so a missing key aborts parsing
			// before a single booking is added. A JSONException in a later booking keeps the ones
			// added before it and drops the rest.
			JSONObject jsonObject = new JSONObject(reservations);

			//Array de Pendientes
			JSONArray jsonArrayPendientes = jsonObject.getJSONArray("pending");

			//Array de Aceptadas
			JSONArray jsonArrayAceptadas = jsonObject.getJSONArray("accepted");

			//Array de Rechazadas
			JSONArray jsonArrayRechazadas = jsonObject.getJSONArray("rejected");

			//Array de Anuladas
			JSONArray jsonArrayAnuladas = jsonObject.getJSONArray("cancelled");

			//Array de Caducadas
			JSONArray jsonArrayCaducadas = jsonObject.getJSONArray("expired");


			// Each booking object needs "date_txt", "status", "date", "idUser", "id" and
			// "username". "fields" is optional and yields an empty list when absent.
			for (int i = 0; i < jsonArrayPendientes.length(); i++) {

				//Sacamos el objeto JSON del jsonArray
				JSONObject jsonObjectPending = jsonArrayPendientes.getJSONObject(i);
				//Cogemos fecha y hora de la cadena json
				String fechaHoraReserva = jsonObjectPending.getString("date_txt");
				//Partimos la cadena en fecha y hora
				String[] fechaHora = fechaHoraReserva.split(" ");


				UserBooking bookings = new UserBooking();
				// "status" and "date" arrive as strings and are parsed to int and long. A
				// non-numeric value throws NumberFormatException, which the JSONException handler
				// below does not catch.
				bookings.setCodeStatus(Integer.valueOf(jsonObjectPending.getString("status")));
				bookings.setDateUnix(Long.parseLong(jsonObjectPending.getString("date")));
				// "date_txt" is split on spaces: the text before the first space becomes the date
				// and the next token the time. Text with no space leaves fechaHora with one
				// element, and index 1 then throws ArrayIndexOutOfBoundsException.
				bookings.setDate(fechaHora[0]);
				bookings.setTime(fechaHora[1]);
				bookings.setIdUser(jsonObjectPending.getString("idUser"));
				bookings.setId(jsonObjectPending.getString("id"));
				bookings.setUserBooking(jsonObjectPending.getString("username"));

				//Usuarios y fields
				ArrayList<InfoReservation> listValues = new ArrayList<>();

				// Each field object must have "label" and "value"; they become the key/value pairs
				// listed in the detail dialog.
				JSONArray userArray = jsonObjectPending.optJSONArray("fields");
				if (userArray != null) {
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject joUsers = userArray.getJSONObject(j);

						InfoReservation values = new InfoReservation();
						String mKey = joUsers.getString("label");
						String mValue = joUsers.getString("value");

						values.setKey(mKey);
						values.setValue(mValue);

						listValues.add(values);
					}
				}

				// The list is attached even when empty, so showDialogUserInfo can iterate it
				// without a null check.
				bookings.setmInfoReservation(listValues);

				mBookingPendientes.add(bookings);
			}

			// Same parsing as the pending loop, filling the accepted list.
			for (int i = 0; i < jsonArrayAceptadas.length(); i++) {

				//Sacamos el objeto JSON del jsonArray
				JSONObject jsonObjectAccepted = jsonArrayAceptadas.getJSONObject(i);
				//Cogemos fecha y hora de la cadena json
				String fechaHoraReserva = jsonObjectAccepted.getString("date_txt");
				//Partimos la cadena en fecha y hora
				String[] fechaHora = fechaHoraReserva.split(" ");

				UserBooking bookings = new UserBooking();
				bookings.setCodeStatus(Integer.valueOf(jsonObjectAccepted.getString("status")));
				bookings.setDateUnix(Long.parseLong(jsonObjectAccepted.getString("date")));
				bookings.setDate(fechaHora[0]);
				bookings.setTime(fechaHora[1]);
				bookings.setIdUser(jsonObjectAccepted.getString("idUser"));
				bookings.setId(jsonObjectAccepted.getString("id"));
				bookings.setUserBooking(jsonObjectAccepted.getString("username"));

				//Usuarios y fields
				ArrayList<InfoReservation> listValues = new ArrayList<>();

				JSONArray userArray = jsonObjectAccepted.optJSONArray("fields");
				if (userArray != null) {
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject joUsers = userArray.getJSONObject(j);

						InfoReservation values = new InfoReservation();
						String mKey = joUsers.getString("label");
						String mValue = joUsers.getString("value");

						values.setKey(mKey);
						values.setValue(mValue);

						listValues.add(values);
					}
				}

				bookings.setmInfoReservation(listValues);

				mBookingAceptadas.add(bookings);
			}


			// Same parsing as the pending loop, filling the rejected list.
			for (int i = 0; i < jsonArrayRechazadas.length(); i++) {

				//Sacamos el objeto JSON del jsonArray
				JSONObject jsonObjectRejected = jsonArrayRechazadas.getJSONObject(i);
				//Cogemos fecha y hora de la cadena json
				String fechaHoraReserva = jsonObjectRejected.getString("date_txt");
				//Partimos la cadena en fecha y hora
				String[] fechaHora = fechaHoraReserva.split(" ");

				UserBooking bookings = new UserBooking();
				bookings.setCodeStatus(Integer.valueOf(jsonObjectRejected.getString("status")));
				bookings.setDateUnix(Long.parseLong(jsonObjectRejected.getString("date")));
				bookings.setDate(fechaHora[0]);
				bookings.setTime(fechaHora[1]);
				bookings.setIdUser(jsonObjectRejected.getString("idUser"));
				bookings.setId(jsonObjectRejected.getString("id"));
				bookings.setUserBooking(jsonObjectRejected.getString("username"));

				//Usuarios y fields
				ArrayList<InfoReservation> listValues = new ArrayList<>();

				JSONArray userArray = jsonObjectRejected.optJSONArray("fields");
				if (userArray != null) {
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject joUsers = userArray.getJSONObject(j);

						InfoReservation values = new InfoReservation();
						String mKey = joUsers.getString("label");
						String mValue = joUsers.getString("value");

						values.setKey(mKey);
						values.setValue(mValue);

						listValues.add(values);
					}
				}

				bookings.setmInfoReservation(listValues);


				mBookingRechazadas.add(bookings);
			}

			// Same parsing as the pending loop, filling the cancelled list.
			for (int i = 0; i < jsonArrayAnuladas.length(); i++) {

				//Sacamos el objeto JSON del jsonArray
				JSONObject jsonObjectCancelled = jsonArrayAnuladas.getJSONObject(i);
				//Cogemos fecha y hora de la cadena json
				String fechaHoraReserva = jsonObjectCancelled.getString("date_txt");
				//Partimos la cadena en fecha y hora
				String[] fechaHora = fechaHoraReserva.split(" ");

				UserBooking bookings = new UserBooking();
				bookings.setCodeStatus(Integer.valueOf(jsonObjectCancelled.getString("status")));
				bookings.setDateUnix(Long.parseLong(jsonObjectCancelled.getString("date")));
				bookings.setDate(fechaHora[0]);
				bookings.setTime(fechaHora[1]);
				bookings.setIdUser(jsonObjectCancelled.getString("idUser"));
				bookings.setId(jsonObjectCancelled.getString("id"));
				bookings.setUserBooking(jsonObjectCancelled.getString("username"));

				//Usuarios y fields
				ArrayList<InfoReservation> listValues = new ArrayList<>();

				JSONArray userArray = jsonObjectCancelled.optJSONArray("fields");
				if (userArray != null) {
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject joUsers = userArray.getJSONObject(j);

						InfoReservation values = new InfoReservation();
						String mKey = joUsers.getString("label");
						String mValue = joUsers.getString("value");

						values.setKey(mKey);
						values.setValue(mValue);

						listValues.add(values);
					}
				}

				bookings.setmInfoReservation(listValues);


				mBookingAnuladas.add(bookings);
			}

			// Same as the other loops, except that expired bookings also need "oldStatus". The
			// detail dialog uses it to show the status the booking had before it expired.
			for (int i = 0; i < jsonArrayCaducadas.length(); i++) {

				//Sacamos el objeto JSON del jsonArray
				JSONObject jsonObjectExpired = jsonArrayCaducadas.getJSONObject(i);
				//Cogemos fecha y hora de la cadena json
				String fechaHoraReserva = jsonObjectExpired.getString("date_txt");
				//Partimos la cadena en fecha y hora
				String[] fechaHora = fechaHoraReserva.split(" ");

				UserBooking bookings = new UserBooking();
				bookings.setCodeStatus(Integer.valueOf(jsonObjectExpired.getString("status")));
				// Only expired bookings read "oldStatus"; in the other lists getOldCodeStatus is
				// whatever UserBooking holds by default.
				bookings.setOldCodeStatus(Integer.valueOf(jsonObjectExpired.getString("oldStatus")));
				bookings.setDateUnix(Long.parseLong(jsonObjectExpired.getString("date")));
				bookings.setDate(fechaHora[0]);
				bookings.setTime(fechaHora[1]);
				bookings.setIdUser(jsonObjectExpired.getString("idUser"));
				bookings.setId(jsonObjectExpired.getString("id"));
				bookings.setUserBooking(jsonObjectExpired.getString("username"));

				//Usuarios y fields
				ArrayList<InfoReservation> listValues = new ArrayList<>();

				JSONArray userArray = jsonObjectExpired.optJSONArray("fields");
				if (userArray != null) {
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject joUsers = userArray.getJSONObject(j);

						InfoReservation values = new InfoReservation();
						String mKey = joUsers.getString("label");
						String mValue = joUsers.getString("value");

						values.setKey(mKey);
						values.setValue(mValue);

						listValues.add(values);
					}
				}

				bookings.setmInfoReservation(listValues);


				mBookingCaducadas.add(bookings);
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the accepted count and appends one row per accepted booking to its container. It does
	 * not clear the container, so callers remove its views first or rows repeat.
	 */
	private void loadAceptadasBookings() {

		mTextCountAceptadas.setText(String.valueOf(mBookingAceptadas.size()));

		// For example, with three bookings the rows are appended in list order, and only the first
		// row hides its top separator.
		for (int i = 0; i < mBookingAceptadas.size(); i++) {

			UserBooking mAceptadas = mBookingAceptadas.get(i);

			RelativeLayout mItemBooking_Aceptadas;

			mItemBooking_Aceptadas = (RelativeLayout) getActivity()
					.getLayoutInflater()
					.inflate(R.layout.list_item_booking_user_admin_tablet,
							null);

			View mSeparator_Aceptadas = mItemBooking_Aceptadas.findViewById(R.id.separator);
			// The first row hides its separator so no divider line sits directly under the header;
			// INVISIBLE keeps its space, which keeps row heights equal.
			if (i == 0) {
				mSeparator_Aceptadas.setVisibility(RelativeLayout.INVISIBLE);
			} else {
				mSeparator_Aceptadas.setVisibility(RelativeLayout.VISIBLE);
			}

			TextView mActionBooking = (TextView) mItemBooking_Aceptadas.findViewById(R.id.action);
			// The booking instance itself is stored as the tag, so the click handler passes the
			// very object held in the list. UpdateReservations relies on that when it removes the
			// object from one list and adds it to another.
			mActionBooking.setTag(mAceptadas);
			mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
			mActionBooking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					UserBooking bookings = (UserBooking) view.getTag();

					showDialogUserInfo(bookings);

				}
			});

			TextView mUserTextView = (TextView) mItemBooking_Aceptadas.findViewById(R.id.user);
			mUserTextView.setText(mAceptadas.getUserBooking());

			TextView mDateTextView = (TextView) mItemBooking_Aceptadas.findViewById(R.id.date);
			mDateTextView.setText(mAceptadas.getDate());

			TextView mTimeTextView = (TextView) mItemBooking_Aceptadas.findViewById(R.id.time);
			mTimeTextView.setText(mAceptadas.getTime());

			//LO AÑADIMOS
			mLayoutAceptadasPoblados.addView(mItemBooking_Aceptadas);
		}
	}

	/**
	 * Same as loadAceptadasBookings, for the cancelled list and its container and count.
	 */
	private void loadAnuladasBookings() {

		mTextCountAnuladas.setText(String.valueOf(mBookingAnuladas.size()));

		for (int i = 0; i < mBookingAnuladas.size(); i++) {

			UserBooking mAnuladas = mBookingAnuladas.get(i);

			RelativeLayout mItemBooking_Anuladas;

			mItemBooking_Anuladas = (RelativeLayout) getActivity()
					.getLayoutInflater()
					.inflate(R.layout.list_item_booking_user_admin_tablet,
							null);

			View mSeparator_Anuladas = mItemBooking_Anuladas.findViewById(R.id.separator);
			if (i == 0) {
				mSeparator_Anuladas.setVisibility(RelativeLayout.INVISIBLE);
			} else {
				mSeparator_Anuladas.setVisibility(RelativeLayout.VISIBLE);
			}

			TextView mActionBooking = (TextView) mItemBooking_Anuladas.findViewById(R.id.action);
			mActionBooking.setTag(mAnuladas);
			mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
			mActionBooking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					UserBooking bookings = (UserBooking) view.getTag();

					showDialogUserInfo(bookings);


				}
			});


			TextView mUserTextView = (TextView) mItemBooking_Anuladas.findViewById(R.id.user);
			mUserTextView.setText(mAnuladas.getUserBooking());

			TextView mDateTextView = (TextView) mItemBooking_Anuladas.findViewById(R.id.date);
			mDateTextView.setText(mAnuladas.getDate());

			TextView mTimeTextView = (TextView) mItemBooking_Anuladas.findViewById(R.id.time);
			mTimeTextView.setText(mAnuladas.getTime());

			//LO AÑADIMOS
			mLayoutAnuladasPoblados.addView(mItemBooking_Anuladas);
		}
	}

	/**
	 * Same as loadAceptadasBookings, for the expired list and its container and count.
	 */
	private void loadCaducadasBookings() {

		mTextCountCaducadas.setText(String.valueOf(mBookingCaducadas.size()));

		for (int i = 0; i < mBookingCaducadas.size(); i++) {

			UserBooking mCaducadas = mBookingCaducadas.get(i);

			RelativeLayout mItemBooking_Caducadas;

			mItemBooking_Caducadas = (RelativeLayout) getActivity()
					.getLayoutInflater()
					.inflate(R.layout.list_item_booking_user_admin_tablet,
							null);

			View mSeparator_Caducadas = mItemBooking_Caducadas.findViewById(R.id.separator);
			if (i == 0) {
				mSeparator_Caducadas.setVisibility(RelativeLayout.INVISIBLE);
			} else {
				mSeparator_Caducadas.setVisibility(RelativeLayout.VISIBLE);
			}

			TextView mActionBooking = (TextView) mItemBooking_Caducadas.findViewById(R.id.action);
			mActionBooking.setTag(mCaducadas);
			mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
			mActionBooking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					UserBooking bookings = (UserBooking) view.getTag();

					showDialogUserInfo(bookings);

				}
			});

			TextView mUserTextView = (TextView) mItemBooking_Caducadas.findViewById(R.id.user);
			mUserTextView.setText(mCaducadas.getUserBooking());

			TextView mDateTextView = (TextView) mItemBooking_Caducadas.findViewById(R.id.date);
			mDateTextView.setText(mCaducadas.getDate());

			TextView mTimeTextView = (TextView) mItemBooking_Caducadas.findViewById(R.id.time);
			mTimeTextView.setText(mCaducadas.getTime());

			//LO AÑADIMOS
			mLayoutCaducadasPoblados.addView(mItemBooking_Caducadas);

		}
	}

	/**
	 * Same as loadAceptadasBookings, for the pending list and its container and count.
	 */
	private void loadPendientesBookings() {

		mTextCountPendientes.setText(String.valueOf(mBookingPendientes.size()));

		for (int i = 0; i < mBookingPendientes.size(); i++) {

			UserBooking mPendientes = mBookingPendientes.get(i);

			RelativeLayout mItemBooking_Pendientes;

			mItemBooking_Pendientes = (RelativeLayout) getActivity()
					.getLayoutInflater()
					.inflate(R.layout.list_item_booking_user_admin_tablet,
							null);

			View mSeparator_Pendientes = mItemBooking_Pendientes.findViewById(R.id.separator);
			if (i == 0) {
				mSeparator_Pendientes.setVisibility(RelativeLayout.INVISIBLE);
			} else {
				mSeparator_Pendientes.setVisibility(RelativeLayout.VISIBLE);
			}

			TextView mActionBooking = (TextView) mItemBooking_Pendientes.findViewById(R.id.action);
			mActionBooking.setTag(mPendientes);
			mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
			mActionBooking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					UserBooking bookings = (UserBooking) view.getTag();

					showDialogUserInfo(bookings);

				}
			});

			TextView mUserTextView = (TextView) mItemBooking_Pendientes.findViewById(R.id.user);
			mUserTextView.setText(mPendientes.getUserBooking());

			TextView mDateTextView = (TextView) mItemBooking_Pendientes.findViewById(R.id.date);
			mDateTextView.setText(mPendientes.getDate());

			TextView mTimeTextView = (TextView) mItemBooking_Pendientes.findViewById(R.id.time);
			mTimeTextView.setText(mPendientes.getTime());

			//LO AÑADIMOS
			mLayoutPendientesPoblados.addView(mItemBooking_Pendientes);

		}
	}

	/**
	 * Same as loadAceptadasBookings, for the rejected list and its container and count.
	 */
	private void loadRechazadasBookings() {

		mTextCountRechazadas.setText(String.valueOf(mBookingRechazadas.size()));

		for (int i = 0; i < mBookingRechazadas.size(); i++) {

			UserBooking mRechazadas = mBookingRechazadas.get(i);

			RelativeLayout mItemBooking_Rechazadas;

			mItemBooking_Rechazadas = (RelativeLayout) getActivity()
					.getLayoutInflater()
					.inflate(R.layout.list_item_booking_user_admin_tablet,
							null);

			View mSeparator_Rechazadas = mItemBooking_Rechazadas.findViewById(R.id.separator);
			if (i == 0) {
				mSeparator_Rechazadas.setVisibility(RelativeLayout.INVISIBLE);
			} else {
				mSeparator_Rechazadas.setVisibility(RelativeLayout.VISIBLE);
			}

			TextView mActionBooking = (TextView) mItemBooking_Rechazadas.findViewById(R.id.action);
			mActionBooking.setTag(mRechazadas);
			mActionBooking.setTypeface(AppConfigUtils.getToolsFont(mContext));
			mActionBooking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					UserBooking bookings = (UserBooking) view.getTag();

					showDialogUserInfo(bookings);

				}
			});

			TextView mUserTextView = (TextView) mItemBooking_Rechazadas.findViewById(R.id.user);
			mUserTextView.setText(mRechazadas.getUserBooking());

			TextView mDateTextView = (TextView) mItemBooking_Rechazadas.findViewById(R.id.date);
			mDateTextView.setText(mRechazadas.getDate());

			TextView mTimeTextView = (TextView) mItemBooking_Rechazadas.findViewById(R.id.time);
			mTimeTextView.setText(mRechazadas.getTime());

			//LO AÑADIMOS
			mLayoutRechazadasPoblados.addView(mItemBooking_Rechazadas);

		}
	}


	/**
	 * Builds the drawer toggle in the header: portrait gets an animated icon that opens and closes
	 * the activity's start drawer, and landscape hides the icon.
	 */
	private void setHeadBar() {

		if (!isAdded()) return;

		if (((MainActivityTablet) getActivity()) == null) return;

		// imageView must already be bound by setupWidgets, since both branches dereference it.
		int orientacionPantalla = UtilTablet.getOrientacionPantalla(getActivity());

		if (orientacionPantalla == Configuration.ORIENTATION_PORTRAIT) {

			// A new drawable is made on each call, and the new drawer listener replaces any
			// earlier one, so repeated resumes do not stack listeners.
			drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
			drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
			imageView.setImageDrawable(drawerArrowDrawable);

			try {
				((MainActivityTablet) getActivity()).getDrawer()
						.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
							private float offset;
							private boolean flipped;

							@Override
							public void onDrawerSlide(View drawerView, float slideOffset) {
								// slideOffset goes from 0 (closed) to 1 (open) and is passed to
								// the drawable to animate it.
								offset = slideOffset;

								// Sometimes slideOffset ends up so close to but not quite 1 or 0.
								if (slideOffset >= .995) {
									// Flip changes only near the ends: at 0.995 or above it flips
									// to the open state, at 0.005 or below back to closed, and
									// values in between leave it as it was.
									flipped = true;
									drawerArrowDrawable.setFlip(flipped);
								} else if (slideOffset <= .005) {
									flipped = false;
									drawerArrowDrawable.setFlip(flipped);
								}

								drawerArrowDrawable.setParameter(offset);
							}
						});

				// Toggles the start drawer from whatever state it is in: visible closes it,
				// otherwise it opens.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((MainActivityTablet) getActivity()).getDrawer()
								.isDrawerVisible(Gravity.START)) {
							((MainActivityTablet) getActivity()).getDrawer()
									.closeDrawer(Gravity.START);
						} else {
							((MainActivityTablet) getActivity()).getDrawer()
									.openDrawer(Gravity.START);
						}
					}
				});

			} catch (NullPointerException e) {
			}

		} else {//tablet en horizontal

			// In landscape no listener is attached and the icon is removed from layout.
			imageView.setVisibility(View.GONE);
		}

	}


	/**
	 * Binds the header, the five headers with their row containers and counts, and the drawer
	 * icon. Every later method assumes these fields are set, so this must run before onResume.
	 */
	private void setupWidgets(View root) {

		mLayoutParent = (ViewGroup) root.findViewById(R.id.rootNode);

		mTitleView = (TextView) root.findViewById(R.id.titleScreen);
		mTitleView.setText(titulo);
		mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

		// The title view is hidden in landscape; onResume still passes the title to the activity
		// through setTitleScreen.
		if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
			mTitleView.setVisibility(View.GONE);
		}

		//LOGO
		mHeadBarView = root.findViewById(R.id.logoEmpresa);
		mHeadBar = (RelativeLayout) root.findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

		mLayoutPendientes = (LinearLayout) root.findViewById(R.id.layoutPendientes);
		mLayoutPendientes.setOnClickListener(this);

		mLayoutPendientesPoblados = (LinearLayout) root.findViewById(R.id.poblarPendientes);
		// Row containers start collapsed, so a section shows only its header and count until it is
		// tapped.
		mLayoutPendientesPoblados.setVisibility(LinearLayout.GONE);

		mTextCountPendientes = (TextView) root.findViewById(R.id.pendientesCount);

		mLayoutAceptadas = (LinearLayout) root.findViewById(R.id.layoutAceptadas);
		mLayoutAceptadas.setOnClickListener(this);

		mLayoutAceptadasPoblados = (LinearLayout) root.findViewById(R.id.poblarAceptadas);
		mLayoutAceptadasPoblados.setVisibility(LinearLayout.GONE);

		mTextCountAceptadas = (TextView) root.findViewById(R.id.aceptadasCount);

		mLayoutRechazadas = (LinearLayout) root.findViewById(R.id.layoutRechazadas);
		mLayoutRechazadas.setOnClickListener(this);

		mLayoutRechazadasPoblados = (LinearLayout) root.findViewById(R.id.poblarRechazadas);
		mLayoutRechazadasPoblados.setVisibility(LinearLayout.GONE);

		mTextCountRechazadas = (TextView) root.findViewById(R.id.rechazadasCount);

		mLayoutAnuladas = (LinearLayout) root.findViewById(R.id.layoutAnuladas);
		mLayoutAnuladas.setOnClickListener(this);

		mLayoutAnuladasPoblados = (LinearLayout) root.findViewById(R.id.poblarAnuladas);
		mLayoutAnuladasPoblados.setVisibility(LinearLayout.GONE);

		mTextCountAnuladas = (TextView) root.findViewById(R.id.anuladasCount);

		mLayoutCaducadas = (LinearLayout) root.findViewById(R.id.layoutCaducadas);
		mLayoutCaducadas.setOnClickListener(this);

		mLayoutCaducadasPoblados = (LinearLayout) root.findViewById(R.id.poblarCaducadas);
		mLayoutCaducadasPoblados.setVisibility(LinearLayout.GONE);

		mTextCountCaducadas = (TextView) root.findViewById(R.id.caducadasCount);


		// The drawer indicator is bound last; setHeadBar in onResume gives it its drawable and
		// click handler.
		imageView = (ImageView) root.findViewById(R.id.drawer_indicator);
	}


	@Override
	public void onClick(View view) {

		// Each branch toggles one section between collapsed and expanded and swaps the header
		// background to match; a click from any other view does nothing.
		if (view == mLayoutPendientes) {

			// An empty list returns before toggling, so a section with no bookings never expands.
			if (mBookingPendientes.size() == 0) {
				return;
			}

			//COLAPSAR O DESCOLAPSAR
			if (mLayoutPendientesPoblados.getVisibility() == LinearLayout.VISIBLE) {

				mLayoutPendientesPoblados.setVisibility(LinearLayout.GONE);
				// The collapsed background is restored here, and the expanded branch below uses
				// the not_bottom_rounded variant.
				mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_layout));

			} else {
				mLayoutPendientesPoblados.setVisibility(LinearLayout.VISIBLE);
				mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_not_bottom_rounded_layout));
			}
		} else if (view == mLayoutAceptadas) {

			if (mBookingAceptadas.size() == 0) {
				return;
			}

			//COLAPSAR O DESCOLAPSAR
			if (mLayoutAceptadasPoblados.getVisibility() == LinearLayout.VISIBLE) {

				mLayoutAceptadasPoblados.setVisibility(LinearLayout.GONE);
				mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_layout));

			} else {
				mLayoutAceptadasPoblados.setVisibility(LinearLayout.VISIBLE);
				mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_not_bottom_rounded_layout));
			}
		} else if (view == mLayoutRechazadas) {

			if (mBookingRechazadas.size() == 0) {
				return;
			}

			//COLAPSAR O DESCOLAPSAR
			if (mLayoutRechazadasPoblados.getVisibility() == LinearLayout.VISIBLE) {

				mLayoutRechazadasPoblados.setVisibility(LinearLayout.GONE);
				mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_layout));

			} else {
				mLayoutRechazadasPoblados.setVisibility(LinearLayout.VISIBLE);
				mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_not_bottom_rounded_layout));
			}
		} else if (view == mLayoutAnuladas) {

			if (mBookingAnuladas.size() == 0) {
				return;
			}

			//COLAPSAR O DESCOLAPSAR
			if (mLayoutAnuladasPoblados.getVisibility() == LinearLayout.VISIBLE) {

				mLayoutAnuladasPoblados.setVisibility(LinearLayout.GONE);
				mLayoutAnuladas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_anuladas_layout));

			} else {
				mLayoutAnuladasPoblados.setVisibility(LinearLayout.VISIBLE);
				mLayoutAnuladas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_anuladas_not_bottom_rounded_layout));
			}
		} else if (view == mLayoutCaducadas) {

			if (mBookingCaducadas.size() == 0) {
				return;
			}

			//COLAPSAR O DESCOLAPSAR
			if (mLayoutCaducadasPoblados.getVisibility() == LinearLayout.VISIBLE) {

				mLayoutCaducadasPoblados.setVisibility(LinearLayout.GONE);
				mLayoutCaducadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_caducadas_layout));

			} else {
				mLayoutCaducadasPoblados.setVisibility(LinearLayout.VISIBLE);
				mLayoutCaducadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_caducadas_not_bottom_rounded_layout));
			}
		}

	}

	/**
	 * Shows a full-screen dialog for one booking with its user, date, time, status and extra
	 * fields, plus buttons that start UpdateReservations for accept or reject. Which buttons stay
	 * visible depends on the booking's status code.
	 */
	public void showDialogUserInfo(final UserBooking userToInteract) {


		final Dialog dialogUserInfo = new Dialog(getActivity());
		dialogUserInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogUserInfo.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dialogUserInfo.setContentView(R.layout.dialog_booking_info);
		dialogUserInfo.setCancelable(true);
		dialogUserInfo.setOwnerActivity(getActivity());
		// Window size is set after show(): the current attributes are copied, and then width and
		// height are widened to MATCH_PARENT.
		dialogUserInfo.show();

		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
		Window window = dialogUserInfo.getWindow();

		params.copyFrom(window.getAttributes());
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);

		final Button btnRechazar = (Button) dialogUserInfo.findViewById(R.id.btnRechazar);
		btnRechazar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				UpdateReservations updateReservations = new AdminBookingTabletFragment.UpdateReservations();
				updateReservations.setDialog(dialogUserInfo);
				// Status "2" asks the server to reject. The dialog is passed in so onPostExecute
				// can dismiss it when the request finishes.
				updateReservations.setNewStatus("2");
				updateReservations.setIdBooking(userToInteract.getId());
				updateReservations.setUserBookingToUpdate(userToInteract);
				updateReservations.setShowProgressDialog(true);
				updateReservations.execute("https://www.bookings-api.example/api/booking/changeStatus");

			}
		});

		final Button btnAceptar = (Button) dialogUserInfo.findViewById(R.id.btnAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				UpdateReservations updateReservations = new UpdateReservations();
				updateReservations.setDialog(dialogUserInfo);
				// Status "1" asks the server to accept. It uses the same endpoint as reject and
				// differs only in the status field.
				updateReservations.setNewStatus("1");
				updateReservations.setIdBooking(userToInteract.getId());
				updateReservations.setUserBookingToUpdate(userToInteract);
				updateReservations.setShowProgressDialog(true);
				updateReservations.execute("https://www.bookings-api.example/api/booking/changeStatus");

			}
		});

		TextView usuario = (TextView) dialogUserInfo.findViewById(R.id.user_in);
		usuario.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));

		usuario.setText(userToInteract.getUserBooking());

		TextView fecha = (TextView) dialogUserInfo.findViewById(R.id.date_in);
		fecha.setTypeface(AppConfigUtils.getRobotoLightFont(mContext));

		fecha.setText(userToInteract.getDate());

		TextView hora = (TextView) dialogUserInfo.findViewById(R.id.time_in);
		hora.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));

		hora.setText(userToInteract.getTime());

		TextView estado = (TextView) dialogUserInfo.findViewById(R.id.status);

		ImageView ball = (ImageView) dialogUserInfo.findViewById(R.id.status_ball);

		// Codes: 0 pending, 1 accepted, 2 rejected, 3 cancelled, 4 expired. Any other code keeps
		// the layout's default status text and both buttons.
		switch (userToInteract.getCodeStatus()) {
			case 0: //PENDIENTES
				ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
				estado.setText(mContext.getResources().getString(R.string.pendiente));
				break;
			case 1: //ACEPTADAS
				ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
				estado.setText(mContext.getResources().getString(R.string.aceptada));
				// An accepted booking can only be rejected, so UpdateReservations never sees an
				// accept for a booking already in the accepted list.
				btnAceptar.setVisibility(View.GONE);
				break;
			case 2: //RECHAZADAS
				ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));
				estado.setText(mContext.getResources().getString(R.string.rechazada));
				btnRechazar.setVisibility(View.GONE);
				break;
			case 3: //ANULADAS
				ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));
				estado.setText(mContext.getResources().getString(R.string.anulada));
				btnRechazar.setVisibility(View.GONE);
				btnAceptar.setVisibility(View.GONE);
				break;
			case 4: //CADUCADAS
				// Expired bookings show the colour and text of their previous status, and both
				// buttons are hidden, so they cannot be changed from here.
				switch (userToInteract.getOldCodeStatus()) {
					case 0: //PENDIENTES
						ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
						estado.setText(mContext.getResources().getString(R.string.pendiente));
						break;
					case 1: //ACEPTADAS
						ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
						estado.setText(mContext.getResources().getString(R.string.aceptada));
						break;
					case 2: //RECHAZADAS
						ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));
						estado.setText(mContext.getResources().getString(R.string.rechazada));
						break;
					case 3: //ANULADAS
						ball.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));
						estado.setText(mContext.getResources().getString(R.string.anulada));
						break;
				}
				// Hiding both buttons applies whatever oldStatus was, even a code not handled
				// above.
				btnAceptar.setVisibility(View.GONE);
				btnRechazar.setVisibility(View.GONE);

				break;
		}

		LinearLayout layoudDynamics = (LinearLayout) dialogUserInfo.findViewById(R.id.layoutInfo);

		for (int i = 0; i < userToInteract.getmInfoReservation().size(); i++) {

			String mKey = userToInteract.getmInfoReservation().get(i).getKey();
			String mValue = userToInteract.getmInfoReservation().get(i).getValue();

			// A field whose value is the string "false" is skipped entirely, label included. Any
			// other value, even empty, is shown.
			if (!mValue.equals("false")) {
				TextView key = new TextView(getActivity());
				key.setText(mKey);
				key.setTextSize(12);

				key.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
				key.setTextColor(mContext.getResources().getColor(R.color.reservas_gray));
				layoudDynamics.addView(key);

				// Each shown field adds four views: label, a 2dp gap, value, then an 8dp gap
				// before the next field.
				View espacio1 = new View(mContext);
				espacio1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						(int) AppConfigUtils.dpToPx(mContext, 2)));
				layoudDynamics.addView(espacio1);

				TextView value = new TextView(getActivity());
				value.setText(mValue);
				value.setTextSize(12);
				value.setTypeface(AppConfigUtils.getRobotoRegularFont(mContext));
				value.setTextColor(mContext.getResources().getColor(R.color.reservas_black));
				layoudDynamics.addView(value);

				//LINEAS INVISIBLES
				View espacio = new View(mContext);
				espacio.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						(int) AppConfigUtils.dpToPx(mContext, 8)));
				layoudDynamics.addView(espacio);
			}
		}


		Button btnSalir = (Button) dialogUserInfo.findViewById(R.id.btnSalir);
		btnSalir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogUserInfo.dismiss();
			}
		});


	}


	//Broadcast para recoger informacion desde el servidor.
	public class BookingUpdateReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread while the fragment is resumed. It clears the notification and
		 * refreshes all bookings from the server without a progress dialog.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.bridario.puublix2.action.remote_update_booking")) {

				//Borramos de las notificaciones las reservas pendientes si las hay
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// Uses the same id as onResume, so a stored id_device that is not a decimal
				// integer throws here too.
				if (!idUserDevice.equals(""))
					notificationManager.cancel(Integer.valueOf(idUserDevice));


				// Without a network only a toast is shown and the lists stay as they are.
				if (Utils.networkAvailable(mContext)) {
					try {

						// Progress is off, so this task never creates or dismisses the shared
						// progress dialog.
						GetReservations getReservations = new GetReservations();
						getReservations.setShowProgressDialog(false);
						getReservations.execute("https://www.bookings-api.example/api/booking/getReservations");

					} catch (Exception e) {
						//not attached to activity or wtv
					}
				} else {
					Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();

				}

			}

		}

	}


	/**
	 * Fetches every booking for this advertiser and user, and on HTTP 200 replaces all five lists
	 * and redraws them. The HTTP call runs in doInBackground and the UI rebuild in onPostExecute.
	 */
	public class GetReservations extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;

		@Override
		protected String doInBackground(String... params) {

			// Only the first argument is read, as the URL to POST to.
			String url_select = params[0];

			String result = "";

			// HttpClient para hacer el POST
			//LLENAMOS LAS VARIABLES PARA MANDAR EL GET O POST

			HttpClient httpClient = new DefaultHttpClient();

			// Creando el  POST
			HttpPost httpPost = new HttpPost(url_select);
			// Adding X-API-KEY
			httpPost.addHeader("X-API-KEY", x_api_key);

			// The POST body is form-encoded in UTF-8 with idAdvertiser, taken from the app
			// configuration, and idUser; the API key travels in the header.
			try {

				// Agregar dato
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("idAdvertiser",
						String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));//el id del advertiser
				nameValuePairs.add(new BasicNameValuePair("idUser", idUserDevice));//el id de la base de datos


				// Seteando los datos
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// 0. Ejecutar el POST
				HttpResponse response = httpClient.execute(httpPost);

				// 2. Cogemos la respuesta
				result = EntityUtils.toString(response.getEntity());

				// The outcome is kept in an outer field shared by both tasks, and onPostExecute
				// reads it. 1 means HTTP 200 and 2 means any other status or an IOException.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					opcionDevuelta=1;

				} else {
					opcionDevuelta=2;
				}

			} catch (IOException e) {
				// Si no hay conexion o no existe el sitio web entrara aqui
				opcionDevuelta=2;
			} finally {
				// The client is shut down whether the request succeeded, got a non-200 status or
				// failed.
				httpClient.getConnectionManager().shutdown();
			}

			// 4. devolvemos el result
			return result;
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// Dismisses only if onPreExecute created a dialog for this task, using the same flag.
			if (isShowProgressDialog()) {
				progress.dismiss();
			}

			if (result == null) {
				return;
			}

			// opcionDevuelta was set in doInBackground of this task, but any task finishing in
			// between could have changed it, since the field is shared.
			switch (opcionDevuelta) {
				case 1: //TODO OK

					// A full rebuild: cleanAll empties lists and containers, fillBookings parses
					// the server JSON, and each load method redraws one section with its count.
					cleanAll();
					//RELLENAMOS NUESTROS ARRAYLISTS
					fillBookings(result);
					//PINTAMOS CADA TIPO DE RESERVAS
					loadPendientesBookings();
					loadAceptadasBookings();
					loadRechazadasBookings();
					loadAnuladasBookings();
					loadCaducadasBookings();

					break;
				// On a failed request nothing changes, and the lists and rows shown before stay as
				// they were.
				case 2://ERROR EN EL SERVICIO
					break;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//progress
			if (showProgressDialog) {
				// Uses the shared progress field, so UpdateReservations' onPostExecute dismisses
				// whichever dialog was created last.
				progress = new ProgressDialog(mContext);
				progress.setTitle(mContext.getResources().getString(R.string.check_reservations));
				progress.setMessage(mContext.getResources().getString(R.string.procesando));
				progress.setCancelable(false);
				progress.show();
			}
		}
	}


	//Para actualizar los cambios en el Status de las Reservas
	public class UpdateReservations extends AsyncTask<String, String, String> {

		/**
		 * Status sent to the server: "1" accept or "2" reject. onPostExecute uses it to decide
		 * which lists to move the booking between.
		 */
		private boolean showProgressDialog = false;
		private String idBooking = "";
		private String newStatus = "";

		/**
		 * The booking instance taken from a list through the row tag. Its codeStatus tells which
		 * list it leaves, and it is changed in place.
		 */
		private UserBooking userBookingToUpdate;
		private Dialog dialog;

		@Override
		protected String doInBackground(String... params) {

			String url_select = params[0];

			String result = "";

			// HttpClient para hacer el POST
			//LLENAMOS LAS VARIABLES PARA MANDAR EL GET O POST

			HttpClient httpClient = new DefaultHttpClient();

			// Creando el  POST
			HttpPost httpPost = new HttpPost(url_select);
			// Adding X-API-KEY
			httpPost.addHeader("X-API-KEY", x_api_key);

			try {

				// Agregar dato
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				// Form fields are the acting device user, the booking id and the new status,
				// encoded in UTF-8.
				nameValuePairs.add(new BasicNameValuePair("idUser", idUserDevice));//el id del que aprobo o rechazo
				nameValuePairs.add(new BasicNameValuePair("idBooking", getIdBooking()));//el id de la reserva
				nameValuePairs.add(new BasicNameValuePair("status", getNewStatus()));//el nuevo status de la reserva


				// Seteando los datos
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// 0. Ejecutar el POST
				HttpResponse response = httpClient.execute(httpPost);

				// 2. Cogemos la respuesta
				result = EntityUtils.toString(response.getEntity());

				// Outcome codes match GetReservations: 1 for HTTP 200, 2 for any other status or
				// an IOException.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					opcionDevuelta=1;
				} else {
					opcionDevuelta=2;
				}


			} catch (IOException e) {
				// Si no hay conexion o no existe el sitio web entrara aqui
				opcionDevuelta=2;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			// 4. devolvemos el result
			return result;
		}


		public String getIdBooking() {
			return idBooking;
		}

		public UserBooking getUserBookingToUpdate() {
			return userBookingToUpdate;
		}

		public void setUserBookingToUpdate(UserBooking userBookingToUpdate) {
			this.userBookingToUpdate = userBookingToUpdate;
		}

		public String getNewStatus() {
			return newStatus;
		}

		public void setNewStatus(String newStatus) {
			this.newStatus = newStatus;
		}

		public void setIdBooking(String idBooking) {
			this.idBooking = idBooking;
		}


		/**
		 * The detail dialog that started this task, dismissed once the response is handled, on
		 * success or failure.
		 */
		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// Dismissed unconditionally; both callers in showDialogUserInfo set showProgressDialog
			// to true, so onPreExecute created it.
			progress.dismiss();

			if (result == null) {
				return;
			}

			// Only the local lists change here. The server is not queried again, so other bookings
			// keep their state until a GetReservations refresh.
			switch (opcionDevuelta) {
				case 1: //TODO OK
					// Accept moves a booking from pending (0) or rejected (2) to accepted. Other
					// codes fall through with no move, but the toast and dismiss still happen.
					if (getNewStatus().equals("1")) {
						//ACEPTADAS

						//LO PASAMOS DE PENDIENTES O RECHAZADAS A ACEPTADAS
						if (userBookingToUpdate.getCodeStatus() == 0) { //PENDIENTE

							// oldCodeStatus is set to 0 to record where the booking came from; the
							// rejected-to-accepted path below leaves it unchanged.
							userBookingToUpdate.setCodeStatus(1); //ACEPTADAS
							userBookingToUpdate.setOldCodeStatus(0);

							//REMOVEMOS DE PENDIENTES Y LO PASAMOS A ACEPTADAS
							mBookingPendientes.remove(userBookingToUpdate);
							mBookingAceptadas.add(userBookingToUpdate);

							// Both affected containers are emptied before reloading, because the
							// load methods only append rows.
							mLayoutPendientesPoblados.removeAllViews();
							mLayoutAceptadasPoblados.removeAllViews();

							//RELLENAR
							loadPendientesBookings();
							loadAceptadasBookings();

							// When pending becomes empty, its header gets the collapsed background
							// again; onClick will no longer expand it, since the list is empty.
							if (mBookingPendientes.size() == 0) {

								mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_layout));

							}

							if (mBookingAceptadas.size() == 0) {
								mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_layout));
							}

						} else if (userBookingToUpdate.getCodeStatus() == 2) { //RECHAZADA

							// Rejected to accepted follows the same steps as pending to accepted,
							// using the rejected list and container instead.
							userBookingToUpdate.setCodeStatus(1); //ACEPTADAS

							//REMOVEMOS DE RECHAZADAS Y LO PASAMOS A ACEPTADAS
							mBookingRechazadas.remove(userBookingToUpdate);
							mBookingAceptadas.add(userBookingToUpdate);

							mLayoutRechazadasPoblados.removeAllViews();
							mLayoutAceptadasPoblados.removeAllViews();

							//RELLENAR
							loadRechazadasBookings();
							loadAceptadasBookings();

							if (mBookingRechazadas.size() == 0) {

								mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_layout));

							}

							if (mBookingAceptadas.size() == 0) {
								mLayoutAceptadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_aceptadas_layout));
							}

						}

						Toast.makeText(mContext, mContext.getResources().getString(R.string.reservas_aceptada), Toast.LENGTH_SHORT).show();

					} else if (getNewStatus().equals("2")) {

						//RECHAZADAS

						//LO PASAMOS DE PENDIENTES O ACEPTADAS A RECHAZADAS
						if (userBookingToUpdate.getCodeStatus() == 0) { //PENDIENTE

							// Reject moves a booking from pending (0) or accepted (1) to rejected.
							// A rejected booking never gets here, because its reject button is
							// hidden.
							userBookingToUpdate.setCodeStatus(2); //RECHAZADAS

							//REMOVEMOS DE PENDIENTES Y LO PASAMOS A RECHAZADAS
							mBookingPendientes.remove(userBookingToUpdate);
							mBookingRechazadas.add(userBookingToUpdate);

							mLayoutPendientesPoblados.removeAllViews();
							mLayoutRechazadasPoblados.removeAllViews();

							//RELLENAR
							loadPendientesBookings();
							loadRechazadasBookings();

							if (mBookingPendientes.size() == 0) {

								mLayoutPendientes.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_pendientes_layout));

							}


							if (mBookingRechazadas.size() == 0) {
								mLayoutRechazadas.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_booking_rechazadas_layout));
							}
						} else if (userBookingToUpdate.getCodeStatus() == 1) { //ACEPTADA

							// Accepted to rejected: the accepted container is reloaded too, so its
							// count and rows drop the moved booking.
							userBookingToUpdate.setCodeStatus(2); //RECHAZADAS

							//REMOVEMOS DE ACEPTADAS Y LO PASAMOS A RECHAZADAS
							mBookingAceptadas.remove(userBookingToUpdate);
							mBookingRechazadas.add(userBookingToUpdate);

							mLayoutRechazadasPoblados.removeAllViews();
							mLayoutAceptadasPoblados.removeAllViews();

							//RELLENAR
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

					// The detail dialog closes only after the lists are redrawn, so a new dialog
					// cannot be opened on stale rows.
					dialog.dismiss();

					break;
				// On failure the lists stay as they were, and the dialog closes after a generic
				// error toast.
				case 2://ERROR EN EL SERVICIO

					Toast.makeText(mContext,"Error!", Toast.LENGTH_SHORT).show();
					dialog.dismiss();

					break;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//progress
			if (showProgressDialog) {
				// Same shared progress dialog as GetReservations, with a different title.
				progress = new ProgressDialog(mContext);
				progress.setTitle(mContext.getResources().getString(R.string.update_reservations));
				progress.setMessage(mContext.getResources().getString(R.string.procesando));
				progress.setCancelable(false);
				progress.show();
			}
		}
	}

}
