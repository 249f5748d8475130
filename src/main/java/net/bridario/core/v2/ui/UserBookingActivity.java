/*
 * Shows the device user's bookings for one category, lets them request new bookings and lets them
 * cancel existing ones. In onCreate, credentials are read from the default shared preferences, and
 * then a GetBooking task posts to the booking index endpoint. Its JSON reply fills the header, two
 * attachment rows, the form field definitions in mFieldsList and the bookings in mBookings, which
 * loadMyBookings draws as rows. The reserve button opens a form dialog built from mFieldsList;
 * checkValuesEditText collects its values and CreateReservations posts them as JSON before a
 * silent reload. UpdateReservations marks one booking cancelled, and a broadcast receiver clears
 * everything and reloads on remote updates.
 */
package net.bridario.core.v2.ui;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.booking.model.BookingField;
import net.bridario.core.v2.booking.model.BookingFieldToSend;
import net.bridario.core.v2.booking.model.InfoReservation;
import net.bridario.core.v2.booking.model.UserBooking;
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
 * The activity is the click listener for its fixed header widgets, and all network work runs in
 * the three inner AsyncTasks. Those tasks read the activity's fields and write the shared result
 * flag from their background threads, and they update the views from onPostExecute on the main
 * thread.
 */
public class UserBookingActivity extends FragmentActivity implements View.OnClickListener{
	private Context mContext = this;
	/**
	 * Holds the bookings parsed from the last index reply. A successful GetBooking parse clears it
	 * before refilling, and so does cleanAll; loadMyBookings draws it in list order.
	 */
	private ArrayList<UserBooking> mBookings = new ArrayList<UserBooking>();
	/**
	 * Holds the form field definitions from the index reply. GetBooking appends to this list
	 * without clearing it, so before any reload after the first one, cleanAll must run to keep the
	 * form from listing every field twice.
	 */
	private ArrayList<BookingField> mFieldsList = new ArrayList<BookingField>();
	/**
	 * Sent as the X-API-KEY header on every request; it is read from preferences in onCreate.
	 */
	private String x_api_key = "";
	/**
	 * Read from preferences, or obtained from Utils.getUDID when nothing was stored.
	 */
	private String udid = "";
	/**
	 * The device user id from preferences. All three requests send it as idUser, and it is also
	 * parsed as the notification id to cancel in onCreate and in the receiver.
	 */
	private String idUserDevice = "";
	private String hayEncuestas = "";
	/**
	 * The category id from the launching intent, or 0 when the extra is absent; it is used to look
	 * up the screen title.
	 */
	private int catId;
	private String idEncuesta = "";
	/**
	 * The field container inside the current new-booking dialog. It is reassigned each time
	 * showNewBooking runs, so checkValuesEditText always reads the most recently opened form.
	 */
	private LinearLayout mLayoutFields;	
	/**
	 * The category title. It must be set before setupWidgets runs, because setupWidgets copies it
	 * into the title view.
	 */
	private String titulo = "";
	/**
	 * Result flag shared by all three tasks. doInBackground sets it to 1 after HTTP 200 and to 2
	 * after any other status or a failed request, except that a failed bookings load sets 3.
	 * onPostExecute switches on it.
	 */
	private int opcionDevuelta = 0;
	/**
	 * Shared by all three tasks. A task's onPreExecute replaces it only when that task's progress
	 * flag is true, and onPostExecute dismisses whichever dialog is stored at that moment.
	 */
	ProgressDialog progress;
	private ViewGroup mLayoutParent;
	private View mHeadBarView;
	private TextView mTitleView;
	private ImageView mImagenLogo;
	
	/**
	 * The process-wide loader instance; setupImageWorker initialises it before the header image is
	 * displayed.
	 */
	protected ImageLoader imageLoader=ImageLoader.getInstance();
	
	private TextView mTextFileIcon1,mTextFileIcon2;
	private TextView mTextTitleBooking,mTextDescription,mTextFile1,mTextFile2;
	private ImageView mImageBooking;
	private LinearLayout mLayoutFile1, mLayoutFile2;
	private TextView mTitleBooking;
	private TextView mDescriptionBooking;
	private Button btnReservas;
	
	private SharedPreferences preferences;
	
	private LinearLayout mLayoutBookings;
	private RelativeLayout mHeadBar;
	
	/**
	 * Maps a field name to its entered value. A later value for the same name replaces the earlier
	 * one, and nothing in this class clears the map between submissions.
	 */
	private HashMap<String,String> mPostValues=   new HashMap<String,String>();
	/**
	 * Holds the name/value pairs for the next reservation. The submit button clears it,
	 * checkValuesEditText appends one entry per non-blank field, and Gson then serialises it into
	 * the reservation form parameter.
	 */
	ArrayList<BookingFieldToSend> mArrayToSend = new ArrayList<BookingFieldToSend>();
	
	boolean bugTimeSetKitKat = false;
	/**
	 * The configuration id from the id key of the last index reply. It stays empty until the first
	 * successful GetBooking and is sent with each new reservation.
	 */
	private String idConfig = "";
	
	/**
	 * Created and registered on the first onResume. Because it is non-null after that, later
	 * resumes do not register a second receiver.
	 */
	private BookingUpdateReceiver mBookingUpdateReceiver;
	
	/**
	 * Resets the data lists and booking rows before a full reload. The receiver and
	 * CreateReservations call it before starting GetBooking, because the parse appends fields and
	 * rows without removing the old ones.
	 */
	private void cleanAll(){
		mBookings.clear();
		mFieldsList.clear();
		mLayoutBookings.removeAllViews();
	}
	
	@Override
    public void onBackPressed() {
        // Uses the same exit path and animation as a tap on the header logo.
        closeActivity();
    }
	
	@Override
	public void onClick(View v) {
		// Compares by identity against the two stored views. setupWidgets also points the
		// attachment rows here, but they match neither branch, so tapping them does nothing until
		// GetBooking gives them their own URL listeners.
		if(v == mHeadBarView){
			closeActivity();
		} else if (v== btnReservas){
			showNewBooking();
		}
	}
	
	private void closeActivity() {
    	// finish comes first and overridePendingTransition second, so the custom close animation
    	// replaces the default one for this exit.
    	finish();
    	overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }
	
	/**
	 * Writes a picked year, month and day into myCalendar, which supplies the starting date and
	 * time for the form pickers.
	 */
	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear,
	            int dayOfMonth) {
	        myCalendar.set(Calendar.YEAR, year);
	        myCalendar.set(Calendar.MONTH, monthOfYear);
	        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

	    }

	};

	/**
	 * Created with the current date and time in onCreate. Every picker opens at its values, and a
	 * fixed datetimepicker uses its time as the earliest selectable date.
	 */
	GregorianCalendar myCalendar;

	/**
	 * Posts one new reservation. Before execute, the caller sets the progress flag, the form
	 * dialog and the serialised fields. On HTTP 200 it closes the form and reloads the whole page
	 * without a progress dialog.
	 */
	public class CreateReservations extends AsyncTask<String, String, String>{
		private boolean showProgressDialog = false;
		private Dialog dialog;
		/**
		 * The JSON array text of BookingFieldToSend entries, sent as the reservation parameter; it
		 * is an empty string until setJsonFields is called.
		 */
		private String jsonFields = "";
		
		@Override
		  protected void onPreExecute() {
				super.onPreExecute();
				// This is the only place this task assigns progress, and onPostExecute dismisses
				// progress without checking the flag. The submit button therefore always sets the
				// flag to true.
				if(showProgressDialog){
					progress = new ProgressDialog(mContext);
					progress.setTitle(mContext.getResources().getString(R.string.create_reservations));
					progress.setMessage(mContext.getResources().getString(R.string.procesando));
					progress.setCancelable(false);
	    	        progress.show();
				}
		  }
	    
		 @Override
		 protected String doInBackground(String... params) {
			 // Starts as an empty string, so a failed request still returns a non-null value and
			 // onPostExecute reaches the switch with the flag set to 2.
			 String s = "";
	         HttpClient httpclient = new DefaultHttpClient();
	         HttpPost httppost = new HttpPost( params[0] );
	         httppost.addHeader("X-API-KEY", x_api_key);
	         try {
	        	 List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
	        	 // The server gets three form parameters: the device user id, the configuration id
	        	 // from the last index reply and the serialised field array.
	        	 pairs.add(new BasicNameValuePair("idUser", idUserDevice));
	        	 pairs.add(new BasicNameValuePair("idConfig", idConfig));
	        	 pairs.add(new BasicNameValuePair("reservation", getJsonFields()));
	        	 // Form-encodes the pairs as UTF-8 so that accented or other non-ASCII field
	        	 // values reach the server intact.
	        	 UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
	        	 httppost.setEntity(entity);
	        	 HttpResponse response = httpclient.execute(httppost); 
	        	 // The body is read before the status check, so the reply text is returned for any
	        	 // status. onPostExecute only tests it for null and decides from the flag.
	        	 String sResponse	=	EntityUtils.toString( response.getEntity() );
	        	 s=sResponse;
	        	 int statusCode = response.getStatusLine().getStatusCode();
           		if (statusCode ==  200){ 
           			opcionDevuelta = 1;
           		} else{
           			opcionDevuelta = 2;
           		}
	         } 
	         catch(IOException e){ opcionDevuelta = 2; }
	         return s;
	     }
		 
		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        progress.dismiss();
            if(result!=null){
            	switch (opcionDevuelta) {
				case 1:
					// The form is closed only on success, so after an error the dialog stays open
					// with the user's entries and can be submitted again.
					getDialog().dismiss();
					Toast.makeText(mContext,mContext.getResources().getString(R.string.reservas_solicitada), Toast.LENGTH_SHORT).show();
					try {
						// The lists are cleared first because the GetBooking parse appends form
						// fields and loadMyBookings appends rows.
						cleanAll();
						GetBooking getBooking = new GetBooking();
						// The reload runs silently, so GetBooking's onPostExecute skips its
						// dismiss and the dialog dismissed above is not touched twice.
						getBooking.setShowProgressDialog(false);
						getBooking.execute("https://www.reservas-api.example/api/booking/index");
					} catch (Exception e) {}
					break;
				case 2:
					Toast.makeText(mContext,"Error!", Toast.LENGTH_SHORT).show();
					break;
				}
            	
            }
	    }

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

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
	}
	
	/**
	 * Posts a status change for one booking. loadMyBookings sets status 3, the booking id and the
	 * row's own UserBooking before execute. On HTTP 200 the change is applied locally and the list
	 * is redrawn without a new index request.
	 */
	public class UpdateReservations extends AsyncTask<String, String, String>{
		private boolean showProgressDialog = false;
		private String idBooking = "";
		private String newStatus = "";
		/**
		 * This is the same object held in mBookings, so onPostExecute can remove it from the list
		 * and add it back after changing its status.
		 */
		private UserBooking userBookingToUpdate;
		
		
		@Override
		  protected void onPreExecute() {
				super.onPreExecute();
				if(showProgressDialog){
					progress = new ProgressDialog(mContext);
					progress.setTitle(mContext.getResources().getString(R.string.update_reservations));
					progress.setMessage(mContext.getResources().getString(R.string.procesando));
					progress.setCancelable(false);
	    	        progress.show();
				}
		  }
	    
		 @Override
		 protected String doInBackground(String... params) {
			 String s = "";
	         HttpClient httpclient = new DefaultHttpClient();
	         HttpPost httppost = new HttpPost( params[0] );
	         httppost.addHeader("X-API-KEY", x_api_key);
	         try {
	        	 List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
	        	 pairs.add(new BasicNameValuePair("idUser", idUserDevice));
	        	 // The server identifies the booking by this id and the user by idUserDevice.
	        	 pairs.add(new BasicNameValuePair("idBooking", getIdBooking()));
	        	 pairs.add(new BasicNameValuePair("status", getNewStatus()));
	        	 UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
	        	 httppost.setEntity(entity);
	        	 HttpResponse response = httpclient.execute(httppost); 
	        	 String sResponse	=	EntityUtils.toString( response.getEntity() );
	        	 s=sResponse;
	        	 int statusCode = response.getStatusLine().getStatusCode();
           		if (statusCode ==  200){ 
           			opcionDevuelta = 1;
           		} else{
           			opcionDevuelta = 2;
           		}
	         } 
	         catch(IOException e){ opcionDevuelta = 2; }
	         return s;
	     }
		 
		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        progress.dismiss();
            if(result!=null){
            	switch (opcionDevuelta) {
				case 1:
					// Removing and re-adding the booking moves it to the end of the list, so after
					// the redraw the cancelled booking is the last row. For example, with bookings
					// A, B and C where B is cancelled, the rows read A, C, B.
					mBookings.remove(userBookingToUpdate);
					// The previous code is saved before the local status is overwritten with 3,
					// whatever value was sent as newStatus; loadMyBookings shows code 3 as
					// cancelled.
					userBookingToUpdate.setOldCodeStatus(userBookingToUpdate.getCodeStatus());
					userBookingToUpdate.setCodeStatus(3);
					mBookings.add(userBookingToUpdate);
					// The old rows are removed first because loadMyBookings only appends views.
					mLayoutBookings.removeAllViews();
					loadMyBookings();
					Toast.makeText(mContext,mContext.getResources().getString(R.string.reservas_anulada), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(mContext,"Error!", Toast.LENGTH_SHORT).show();
					break;
				}
            	
            }
	    }

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public String getIdBooking() {
			return idBooking;
		}

		public void setIdBooking(String idBooking) {
			this.idBooking = idBooking;
		}

		public String getNewStatus() {
			return newStatus;
		}

		public void setNewStatus(String newStatus) {
			this.newStatus = newStatus;
		}

		public UserBooking getUserBookingToUpdate() {
			return userBookingToUpdate;
		}

		public void setUserBookingToUpdate(UserBooking userBookingToUpdate) {
			this.userBookingToUpdate = userBookingToUpdate;
		}
	}
	
	/**
	 * Loads the whole booking page in one POST: the page text, header image, attachments, form
	 * field definitions and the user's bookings. The caller decides whether a progress dialog is
	 * shown.
	 */
	public class GetBooking extends AsyncTask<String, String, String>{
		private boolean showProgressDialog = false;
		
		@Override
		  protected void onPreExecute() {
				super.onPreExecute();
				if(showProgressDialog){
					progress = new ProgressDialog(mContext);
					progress.setTitle(mContext.getResources().getString(R.string.check_reservations));
					progress.setMessage(mContext.getResources().getString(R.string.procesando));
					progress.setCancelable(false);
	    	        progress.show();
				}
		  }
	    
		 @Override
		 protected String doInBackground(String... params) {
			 String s = "";
	         HttpClient httpclient = new DefaultHttpClient();
	         HttpPost httppost = new HttpPost( params[0] );
	         httppost.addHeader("X-API-KEY", x_api_key);
	         try {
	        	 List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
	        	 // The advertiser id comes from the app configuration and, with the device user
	        	 // id, selects whose bookings are returned.
	        	 pairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
	        	 pairs.add(new BasicNameValuePair("idUser", idUserDevice));
	        	 UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
	        	 httppost.setEntity(entity);
	        	 HttpResponse response = httpclient.execute(httppost); 
	        	 String sResponse	=	EntityUtils.toString( response.getEntity() );
	        	 s=sResponse;
	        	 int statusCode = response.getStatusLine().getStatusCode();
           		if (statusCode ==  200){ 
           			opcionDevuelta = 1;
           		} else{
           			opcionDevuelta = 2;
           		}
	         } 
	         catch(IOException e){ opcionDevuelta = 3; }
	         return s;
	     }
		 
		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // This task dismisses the dialog only if it created one, so silent reloads leave
	        // progress alone.
	        if(isShowProgressDialog()){
	        	progress.dismiss();
	        }
            if(result!=null){
            	JSONObject jObject = null;
            	switch (opcionDevuelta) {
				case 1:
					// Only the bookings are cleared here; mFieldsList keeps its entries, which is
					// why cleanAll must precede every reload after the first.
					mBookings.clear();
					try {
						// A missing required key throws JSONException, which jumps to the catch
						// and keeps whatever was filled before it. loadMyBookings still draws the
						// bookings parsed up to that point.
						jObject = new JSONObject(result);
						
						// getString throws when the key is absent, so a reply without id stops the
						// parse before any view is updated.
						idConfig  = jObject.getString("id");
						
						String titleBooking = jObject.getString("title");
						mTitleBooking.setText(titleBooking);
						
						String descriptionBooking  = jObject.getString("desc");
						mDescriptionBooking.setText(descriptionBooking);
						
						String headerBooking  = jObject.getString("header");
						
						// The literal text false means there is no header image; any other value
						// is passed to the image loader as a URI.
						if(!headerBooking.equals("false")){
							mImageBooking.setVisibility(View.VISIBLE);
							imageLoader.displayImage(headerBooking, mImageBooking, options, new SimpleImageLoadingListener() {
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
							});
						} else {
							mImageBooking.setVisibility(View.GONE);
						}
					
						// optJSONObject returns null when the key is missing or is not an object,
						// and in that case the first attachment row is hidden.
						JSONObject opt1 = jObject.optJSONObject("opt1");
						if(opt1 != null){
							mLayoutFile1.setVisibility(View.VISIBLE);
							String label1 = opt1.getString("label");
							mTextFile1.setText(label1);
							String url1 = opt1.getString("url");
							// When the url is the text false, the row stays visible with its label
							// but gets no icon text and no link listener from this reply.
							if(!url1.equals("false")){
								// The extension is the text after the last dot. With no dot,
								// lastIndexOf gives -1 and the whole URL is used. The match is
								// case-sensitive, so an upper-case extension such as PDF falls to
								// the default branch.
								String ext = url1.substring(url1.lastIndexOf(".") + 1, url1.length());
								// The four image extensions get one glyph in the categories font;
								// every other extension, listed or not, gets the same second
								// glyph.
								switch (ext){
									case "jpg":
									case "jpeg": 
									case "gif": 
									case "png":
										mTextFileIcon1.setText("\\");
										break;
									case "pdf":
										mTextFileIcon1.setText("„");
										break;
									case "doc": 
									case "docx": 
									case "xls": 
									case "xlsx": 
										mTextFileIcon1.setText("„");
										break;
									default:
										mTextFileIcon1.setText("„");
										break;
								}
								// The URL is stored in the view's tag and read back on click. This
								// listener replaces the activity listener set in setupWidgets.
								mLayoutFile1.setTag(url1);
								mLayoutFile1.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										String url = (String) v.getTag();
								        // ACTION_VIEW with the parsed URI lets the system choose
								        // an app that can open the file or page.
								        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								        startActivity(i);
								    }
								});
							}
						} else {
							mLayoutFile1.setVisibility(View.GONE);
						}
						
						// The second attachment row follows the same rules as the first: it is
						// hidden when absent, and it gets an icon and link only when its url is
						// not the text false.
						JSONObject opt2 = jObject.optJSONObject("opt2");
						if(opt2 != null){
							mLayoutFile2.setVisibility(View.VISIBLE);
							
							String label2 = opt2.getString("label");
							mTextFile2.setText(label2);
							String url2 = opt2.getString("url");
							if(!url2.equals("false")){
								String ext = url2.substring(url2.lastIndexOf(".") + 1, url2.length());
								switch (ext) {
									case "jpg":
										case "jpeg": 
										case "gif": 
										case "png":
											mTextFileIcon2.setText("\\");
											break;
										case "pdf":
											mTextFileIcon2.setText("„");
											break;
										case "doc": 
										case "docx": 
										case "xls": 
										case "xlsx": 
											mTextFileIcon2.setText("„");
											break;
										default:
											mTextFileIcon2.setText("„");
											break;
								}
								mLayoutFile2.setTag(url2);
								mLayoutFile2.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										String url = (String) v.getTag();
								        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								        startActivity(i);
								    }
								});
							}
						} else {
							mLayoutFile2.setVisibility(View.GONE);
						}
						
						// Each field needs label, type and required, and a missing one aborts the
						// parse. fixed is optional, and optBoolean gives false when it is absent.
						JSONArray fields = jObject.getJSONArray("fields");
						for (int i = 0; i < fields.length(); i++) {
							JSONObject field = fields.getJSONObject(i);
							BookingField mField =	new BookingField();
							mField.setName(field.getString("label"));
							mField.setType(field.getString("type"));
							mField.setRequired(field.getBoolean("required"));
							mField.setFixed(field.optBoolean("fixed"));
							
							// The params array becomes the combobox choices. When it is absent the
							// field keeps whatever params list BookingField starts with.
							JSONArray paramsJson = field.optJSONArray("params");
							if(paramsJson != null){
								ArrayList<String> mParams = new ArrayList<String>();
								for (int j = 0; j < paramsJson.length(); j++) {
									mParams.add(paramsJson.getString(j));
								}
								mField.setmParams(mParams);
							}
							
							mFieldsList.add(mField);
						}
						
						// Bookings come after the fields, so a fields error leaves this list empty
						// while the form definitions parsed so far remain.
						JSONArray reservas = jObject.getJSONArray("reservations");
						for (int i = 0; i < reservas.length(); i++) {
							JSONObject maniJson = reservas.getJSONObject(i);
							UserBooking mUserBooking =	new UserBooking();
							
							// The text is split on single spaces; the part before the first space
							// becomes the date and the next part becomes the time.
							String[] datetime = maniJson.getString("date_txt").split(" ");
							
							// The registered user name from preferences is stored on every booking
							// so the info dialog can show it.
							mUserBooking.setUserBooking(preferences.getString("usuarioRegistro", ""));
							// The status arrives as a string and is parsed to the integer code.
							// Codes 0 to 4 have their own display; a non-numeric value throws
							// NumberFormatException, which the JSONException catch does not
							// handle.
							mUserBooking.setCodeStatus(Integer.valueOf(maniJson.getString("status")));
							// The Unix time arrives as a string and is parsed to a long.
							mUserBooking.setDateUnix(Long.parseLong(maniJson.getString("date")));
							mUserBooking.setDate(datetime[0]);
							mUserBooking.setTime(datetime[1]);
							mUserBooking.setIdUser(preferences.getString("id_device", ""));
							mUserBooking.setId(maniJson.getString("id"));
							
							
							ArrayList<InfoReservation> mInfoReservationList = new ArrayList<InfoReservation>();
							
							// Each booking carries its own label/value pairs; the info dialog
							// shows them and skips values equal to the text false.
							JSONArray infoReservationJson = maniJson.getJSONArray("fields");
							for (int k = 0; k < infoReservationJson.length(); k++) {
								JSONObject campoReservation = infoReservationJson.getJSONObject(k);
								
								InfoReservation mInfoReservation =	new InfoReservation();
								
								String key = campoReservation.getString("label");
								String value = campoReservation.getString("value");
								
								mInfoReservation.setKey(key);
								mInfoReservation.setValue(value);
								
								mInfoReservationList.add(mInfoReservation);
							}
							
							mUserBooking.setmInfoReservation(mInfoReservationList);
							
							mBookings.add(mUserBooking);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					

					// This runs after the catch as well, so a partial parse still draws rows. It
					// appends views, so mLayoutBookings must already be empty, which cleanAll or
					// the initial layout ensures.
					loadMyBookings();
					break;
				case 2:
					// A non-200 reply is dropped with no message and no redraw, so the previous
					// rows, if any remain, stay on screen.
					break;
				// The request itself failed, so the user is told.
				case 3:
					Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
					break;
				}
            	
            }
	    }

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: preferences are loaded before titulo, titulo before setupWidgets, and
		// setupWidgets before GetBooking starts, because the task's onPostExecute writes into the
		// views that setupWidgets looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_user_m1);
		myCalendar= new GregorianCalendar();
		
		// Anotación para cambiar el color de la barra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			float[] hsv = new float[3];
			int color = Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX);
			
			Color.colorToHSV(color, hsv);
			// Darkens the configured main colour by scaling its HSV value to 80% while keeping hue
			// and saturation. For example, a value of 1.0 becomes 0.8, giving a darker status bar
			// of the same shade.
			hsv[2] *= 0.8f; // value component
			color = Color.HSVToColor(hsv);
			getWindow().setStatusBarColor(color);
		}
		
		// This must run before the first displayImage call, so that the loader is initialised and
		// options is non-null.
		setupImageWorker();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		udid = preferences.getString("udid", "");
		idUserDevice	=	preferences.getString("id_device", "");
		
		if(udid.equals("")){
			udid =  Utils.getUDID(getApplicationContext());
		}
		
		// An empty key is sent as is; the request still goes out with an empty header value.
		x_api_key = preferences.getString("X-API-KEY", ""); 
		
		catId 	=	getIntent().getIntExtra("com.bridario.puublix2.extra.category_id",0);
		// The category map must contain catId. Otherwise get returns null and reading title
		// throws.
		titulo  = AppConfigUtils.getConfiguration(getApplicationContext()).categoryMapById.get(catId).title;
		
		setupWidgets();
		
		// Without a network, only a toast is shown and the page stays empty until a broadcast
		// triggers a reload.
		if (Utils.networkAvailable(mContext)){
    		try {
    			GetBooking getBooking = new GetBooking();
    			getBooking.setShowProgressDialog(true);
    			getBooking.execute("https://www.reservas-api.example/api/booking/index");
			} catch (Exception e) {}
    	} else {
			Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
		}
		
		// Interface types 1, 2, 4, 7 and 9 get regular Roboto and type 3 gets light Roboto; every
		// other type keeps the fonts from the layout.
		switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
			case 1:
			case 2:
			case 4:
			case 7:
			case 9: FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false); break;
			case 3: FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false); break;
		}
		
		//Cancelamos notificacion si la hubiere
		NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// idUserDevice must be numeric, because Integer.valueOf throws NumberFormatException for
		// any other text.
		int notificationId = Integer.valueOf(idUserDevice);
		mNotifyMgr.cancel(notificationId);
	}
	
	DisplayImageOptions options;
	
	/**
	 * Sets the options for the header image: a default drawable for an empty URI or a failed load,
	 * memory and disk caching, EXIF orientation, and RGB_565, which uses two bytes per pixel
	 * instead of four.
	 */
	private void setupImageWorker() {
	    imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	    options = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.default_img)
	    .showImageOnFail(R.drawable.default_img)
	    .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new SimpleBitmapDisplayer())
	    .build();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//IMPLEMENTACION DE BROADCAST RECEIVER
		if(mBookingUpdateReceiver == null){
			mBookingUpdateReceiver = new BookingUpdateReceiver();

			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction("com.bridario.puublix2.action.remote_update_booking");

			// Registered on the first resume only and unregistered only in onDestroy, so updates
			// still arrive while the activity is paused.
			registerReceiver(mBookingUpdateReceiver, intentToReceiveFilter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the one-time registration in onResume, so the receiver stays active from the
		// first resume until destruction.
		unregisterReceiver(mBookingUpdateReceiver);
	}
	
	/**
	 * Builds one input per field definition into mLayoutFields. Each field gets a white spacer
	 * followed by an EditText tagged with its BookingField, and checkValuesEditText later reads
	 * that tag back.
	 */
	private void populateBookingFields() {
		 for (int i = 0; i < mFieldsList.size(); i++) {
			 
			// The spacer is added before the type is checked, so a field of unknown type still
			// leaves its spacer in the form.
			View viewEspacio = new View(mContext);
  			ViewGroup.LayoutParams old = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.convertPixelsToDp(30, mContext));
  			viewEspacio.setLayoutParams(old);
  			viewEspacio.setBackgroundColor(Color.parseColor("#FFFFFF"));
  			mLayoutFields.addView(viewEspacio);
			
			final BookingField mField	=	mFieldsList.get(i);
			// -1 marks an unrecognised type. None of the EditorInfo values in the switch below
			// equals -1, so such a field reaches the default branch.
			int input_type = -1;
			switch (mField.getType()) {
				case "textbox": input_type=EditorInfo.TYPE_CLASS_TEXT; break;
				case "textarea": input_type=EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE; break;
				// The picker types use TYPE_NULL so that no keyboard opens; their text is set only
				// from the dialogs opened on tap.
				case "combobox": input_type=EditorInfo.TYPE_NULL; break;
				case "datepicker": input_type=EditorInfo.TYPE_NULL; break;
				case "timepicker": input_type=EditorInfo.TYPE_NULL; break;
				case "datetimepicker": input_type=EditorInfo.TYPE_NULL; break;
			}
			
			final EditText mEditFielf = (EditText) getLayoutInflater().inflate(R.layout.edittext_textbox_booking, null);
			// The tag links the view to its definition. The hint is the field name, which the
			// combobox also uses as its key in mPostValues.
			mEditFielf.setTag(mField);
			mEditFielf.setHint(mField.getName());
			switch (input_type) {
				case EditorInfo.TYPE_CLASS_TEXT:
					mEditFielf.setInputType(input_type);
					break;
				case EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE:
					mEditFielf.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
					// So text starts in the top-left corner of the tall box.
					mEditFielf.setGravity(Gravity.TOP | Gravity.LEFT);
					// A box 100 dp tall, so that several lines of text are visible at once.
					mEditFielf.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) AppConfigUtils.dpToPx(mContext, 100)));
					mEditFielf.setPadding(25, 25, 25, 25);
					break;
				case EditorInfo.TYPE_NULL:
					mEditFielf.setInputType(EditorInfo.TYPE_NULL);
					switch (mField.getType()) {
						case "combobox": 
							mEditFielf.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The params are copied into the array the dialog needs, and
									// the array is rebuilt on every tap.
									CharSequence[] items = new CharSequence[mField.getmParams().size()];
									for (int i = 0; i < items.length; i++) {
										items[i] = mField.getmParams().get(i);
									}
									
									AlertDialog.Builder builder = new AlertDialog.Builder(UserBookingActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT); 
									// Item 0 is preselected and the item listener is null, so the
									// choice is read from the list view only when the accept
									// button is pressed.
									builder.setSingleChoiceItems(items, 0, null)  
								            .setPositiveButton(R.string.reservas_aceptar, new DialogInterface.OnClickListener() {
											
								            	
								            	@Override
								            	public void onClick(DialogInterface dialog, int which) {
								            		dialog.dismiss();
										    		ListView lw = ((AlertDialog)dialog).getListView();
										    		// Because item 0 is preselected, the checked
										    		// position is a valid index even if the user accepts
										    		// without changing the choice.
										    		int sel = lw.getCheckedItemPosition();
										    		mEditFielf.setText(items[sel]);
										    		mPostValues.put(mEditFielf.getHint().toString(), String.valueOf(items[sel]));
												}
											})
                            				.show();
								}
							});
							break;
						case "datepicker":
							mEditFielf.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);
							mEditFielf.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
									DatePickerDialog dp = new DatePickerDialog(UserBookingActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,new DatePickerDialog.OnDateSetListener() {
	
										@Override
										public void onDateSet(DatePicker view, int year, int monthOfYear, 
									            int dayOfMonth) {
											// The date is formatted as day/month/year with
											// two-digit padding, and the zero-based month is
											// shifted by one. For example, day 5 with monthOfYear
											// 2 gives 05/03, followed by a slash and the
											// four-digit year.
											String dayFormat = String.format("%02d/%02d", dayOfMonth,(monthOfYear + 1));
											mEditFielf.setText(dayFormat + "/"+year);
										}
	    	    					}, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
	    	    					myCalendar.get(Calendar.DAY_OF_MONTH));
	    	    					dp.show(); 
    	    					}
	    					});
							break;
						case "timepicker": 
							mEditFielf.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_access_time_black_24dp, 0);
							mEditFielf.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									TimePickerDialog tp = new TimePickerDialog(UserBookingActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,new TimePickerDialog.OnTimeSetListener() {

									@Override
										public void onTimeSet(TimePicker view, int hour, int minute) {
											// The dialog runs in 24-hour mode and both parts are
											// zero-padded. For example, hour 9 and minute 5 give
											// 09:05.
											String timeFormat = String.format("%02d:%02d", hour,minute);
											mEditFielf.setText(timeFormat);
										}
								}, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true);
								tp.show();
							}
						});
						break;
							
						case "datetimepicker": 
							mEditFielf.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_date_range_black_24dp, 0);
							mEditFielf.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									final DatePickerDialog dp = new DatePickerDialog(UserBookingActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,new DatePickerDialog.OnDateSetListener() {
	
										// Guards against the date callback firing more than once
										// for one dialog, so only the first call writes the date
										// and opens the time picker.
										boolean mFirst = true;
										
										@Override
										public void onDateSet(DatePicker view, int year, int monthOfYear,
												int dayOfMonth) {
											if(mFirst){
												mFirst = false;
												String dayFormat = String.format("%02d/%02d", dayOfMonth,(monthOfYear + 1));
												mEditFielf.setText(dayFormat + "/"+year);
												
												TimePickerDialog tp = new TimePickerDialog(UserBookingActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
														new TimePickerDialog.OnTimeSetListener() {
													
													@Override
													public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
														// A date with a four-digit year is 10 characters,
														// and a space plus HH:MM adds 6 more for a total of
														// 16. A shorter text therefore means no time has
														// been appended yet, and a repeated callback cannot
														// append a second time.
														if(mEditFielf.getText().toString().length() < 16){
															String timeFormat = String.format("%02d:%02d", hourOfDay,minute);
															String lastDatePicked = mEditFielf.getText().toString();
															mEditFielf.setText(lastDatePicked +" "+ timeFormat);
														}
													}
													
												}, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),true);
												
												// On Lollipop and later, the cancel button clears
												// the whole field, so cancelling the time step also
												// removes the date that was just written.
												if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
													tp.setButton(DialogInterface.BUTTON_NEGATIVE,mContext.getResources().getString(R.string.reservas_cancelar), new DialogInterface.OnClickListener() {
													    @Override
													    public void onClick(DialogInterface dialog, int which) {
													        if(which == DialogInterface.BUTTON_NEGATIVE){
													        	mEditFielf.setText("");
													        }
													    }
													});
												}
												
												// Not cancelable, so back and outside taps cannot
												// close it; the user must press one of its buttons.
												tp.setCancelable(false);
												tp.show();
											}
										}
										
									}, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
									myCalendar.get(Calendar.DAY_OF_MONTH));
									
									// For fixed fields, the earliest selectable date is
									// myCalendar's time, which is the activity's creation moment
									// unless the date listener has changed it.
									if(mField.isFixed()){
										dp.getDatePicker().setMinDate(myCalendar.getTime().getTime());	
									}
									
									// On Lollipop and later, cancelling the date dialog empties
									// the field instead of keeping an earlier value.
									if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
										dp.setButton(DialogInterface.BUTTON_NEGATIVE,mContext.getResources().getString(R.string.reservas_cancelar), new DialogInterface.OnClickListener() {
										    @Override
										    public void onClick(DialogInterface dialog, int which) {
										        if(which == DialogInterface.BUTTON_NEGATIVE){
										        	mEditFielf.setText("");
										        }
										    }
										});
									}
									dp.setCancelable(false);
									dp.show();
								}
							});
							break;	
					}
					
					break;
				default:
					// unknown field types are not shown
					continue;
			}
			// The EditText is added only after its type-specific setup, so every view in the form
			// except the spacers is a configured EditText.
			mLayoutFields.addView(mEditFielf);
		}
	}
	
	private void setupWidgets() {
		// Looks up the fixed views and applies the configured colours. It reads preferences and
		// titulo, so onCreate must set both first.
		mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
		
		mImagenLogo  = (ImageView)findViewById(R.id.logoHeader);
		// The header logo is stored in preferences as Base64. decodeByteArray returns null for
		// data that is not a decodable image, and the logo view is then left without a bitmap.
		byte[] ic_header2 = Base64.decode(preferences.getString("ic_header", ""), Base64.DEFAULT);
		Bitmap icon = BitmapFactory.decodeByteArray(ic_header2, 0, ic_header2.length);
		mImagenLogo.setImageBitmap(icon);
		
		mTitleView  = (TextView)findViewById(R.id.titleScreen);
		mTitleView.setText(titulo);
		mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(UserBookingActivity.this).foregroundHEX));
		
		mHeadBarView = findViewById(R.id.logoEmpresa);
		mHeadBarView.setOnClickListener(this);
		mHeadBar = (RelativeLayout)findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		
		
		mImageBooking  = (ImageView)findViewById(R.id.imageBooking);
		mTitleBooking =  (TextView)findViewById(R.id.titleBooking);
		mDescriptionBooking =  (TextView)findViewById(R.id.descriptionBooking);
		mLayoutFile1 = (LinearLayout)findViewById(R.id.layoutFile1);
		// Until GetBooking installs its URL listeners, clicks on both attachment rows go to the
		// activity's onClick.
		mLayoutFile1.setOnClickListener(this);
		mLayoutFile2 = (LinearLayout)findViewById(R.id.layoutFile2);
		mLayoutFile2.setOnClickListener(this);
		
		// These look up the same ids as mTitleBooking and mDescriptionBooking, so both pairs of
		// fields refer to the same views.
		mTextTitleBooking = (TextView)findViewById(R.id.titleBooking);
		mTextDescription  = (TextView)findViewById(R.id.descriptionBooking);
		mTextFile1	= (TextView)findViewById(R.id.txtFile1);
		mTextFile2	= (TextView)findViewById(R.id.txtFile2);
		mTextFileIcon1  = (TextView)findViewById(R.id.txtIcon1);
		mTextFileIcon1.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
		mTextFileIcon2  = (TextView)findViewById(R.id.txtIcon2);
		mTextFileIcon2.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
		
		// A state drawable built from two bordered backgrounds, the main colour and the hover
		// colour, both bordered with the foreground colour.
		StateListDrawable stateList = AppConfigUtils.createStateDrawable(
				AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX),
				AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));
		
		btnReservas	= (Button)findViewById(R.id.btnReservar);
		btnReservas.setOnClickListener(this);
		btnReservas.setBackgroundDrawable(stateList);
		btnReservas.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));
		
		mLayoutBookings = (LinearLayout)findViewById(R.id.layoutBookings);
	}
	
	
	public void showNewBooking() {
    	// Opens the full-screen form dialog and rebuilds its field views from mFieldsList each
    	// time, so the form reflects the most recent index reply.
    	final Dialog dialog = new Dialog(this); 
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        dialog.setContentView(R.layout.dialog_do_booking); 
        dialog.setCancelable(true);
        dialog.setOwnerActivity(UserBookingActivity.this);
        dialog.show();                                   

        // The attributes are copied from the shown window and widened to fill the screen in both
        // directions.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();

        lp.copyFrom(window.getAttributes());
        
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);
        
        // The title view is looked up by the support library's title id, so the dialog layout must
        // contain a view with that id.
        TextView title = (TextView ) dialog.findViewById(android.support.v4.R.id.title);
        title.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX));
        
        // This rebinds the shared field container to this dialog, so that checkValuesEditText and
        // populateBookingFields work on the form the user sees.
        mLayoutFields = (LinearLayout) dialog.findViewById(R.id.layoutFields);
        mLayoutFields.removeAllViews();
        
        Button btnCancelar	= (Button) dialog.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
    	Button btnSolicitar	= (Button) dialog.findViewById(R.id.btnSolicitar);
    	btnSolicitar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing here keeps a repeated or failed submit from sending entries collected
				// on an earlier tap.
				mArrayToSend.clear();
				if(checkValuesEditText()){
					Gson gson = new GsonBuilder().create();
    				// The collected pairs become a JSON array tree, and its string form is the
    				// reservation parameter.
    				JsonArray myCustomArray = gson.toJsonTree(mArrayToSend).getAsJsonArray();
    				if (Utils.networkAvailable(mContext)){
			    		try {
			    			CreateReservations createReservation = new CreateReservations();
			    			createReservation.setShowProgressDialog(true);
			    			// Passing the dialog lets CreateReservations close this form, and only
			    			// on success.
			    			createReservation.setDialog(dialog);
			    			createReservation.setJsonFields(myCustomArray.toString());
			    			createReservation.execute("https://www.reservas-api.example/api/booking/createReservation");
						} catch (Exception e) {}
			    	} else {
						Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext,mContext.getResources().getString(R.string.parametros2), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
        StateListDrawable stateList = AppConfigUtils.createStateDrawable(
				AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX),
				AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));
        
        btnSolicitar.setBackgroundDrawable(stateList);
        btnSolicitar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));
        
        // This runs last because it fills mLayoutFields, which is assigned above.
        populateBookingFields();
    } 
	
	/**
	 * Walks every child of mLayoutFields. Children that are not EditTexts, such as the spacers,
	 * throw ClassCastException inside the try and are skipped. A blank required field turns its
	 * hint red and makes the result false, but the loop continues so every missing field is
	 * marked.
	 */
	public boolean checkValuesEditText(){
		boolean everythingOK= true;
		BookingField mField = null;
		for  (int i=0;i < mLayoutFields.getChildCount();i++){
			try {
				EditText ediT_temp=(EditText) mLayoutFields.getChildAt(i);
				mField = (BookingField) ediT_temp.getTag();
				// The text is trimmed only for the blank check; the stored and sent value is the
				// untrimmed text.
				String valor  = ediT_temp.getText().toString().trim();
				if(mField.isRequired()){
					if(!valor.equals("")){
						mField.setValue(ediT_temp.getText().toString());
						mPostValues.put(mField.getName(), ediT_temp.getText().toString());
						mArrayToSend.add(new BookingFieldToSend(mField.getName(), ediT_temp.getText().toString()));
					} else {
						everythingOK = false;
						ediT_temp.setHintTextColor(getResources().getColor(R.color.redHint));
					}
				} else {
					if(!valor.equals("")){
						mField.setValue(ediT_temp.getText().toString());
						mPostValues.put(mField.getName(), ediT_temp.getText().toString());
						mArrayToSend.add(new BookingFieldToSend(mField.getName(), ediT_temp.getText().toString()));
					}
				}
			} catch (Exception e) {}
		}
		return everythingOK; 
	}
	
	public void showDialogUserInfo(UserBooking userBooking) {
    	// Shows a full-screen, read-only view of one booking: user, date, time, status and its
    	// info pairs. The accept and reject buttons in the layout are hidden.
    	final Dialog dialog = new Dialog(this); 
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        dialog.setContentView(R.layout.dialog_booking_info);
        dialog.setCancelable(true);
        dialog.setOwnerActivity(UserBookingActivity.this);
        dialog.show();                                   

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();

        lp.copyFrom(window.getAttributes());
        
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);
        
        TextView tV_userOut = (TextView) dialog.findViewById(R.id.user_in);
        tV_userOut.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        tV_userOut.setText(userBooking.getUserBooking());
        
        TextView tV_dateOut = (TextView) dialog.findViewById(R.id.date_in);
        tV_dateOut.setTypeface(AppConfigUtils.getRobotoLightFont(mContext));
        tV_dateOut.setText(userBooking.getDate());
        
        TextView tV_timeOut = (TextView) dialog.findViewById(R.id.time_in);
        tV_timeOut.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        tV_timeOut.setText(userBooking.getTime());
       
        TextView tV_statusOut = (TextView) dialog.findViewById(R.id.status);
        ImageView iV_statusBoll = (ImageView) dialog.findViewById(R.id.status_ball);
    	
        // Codes 0 to 4 map to pending, accepted, rejected, cancelled and expired. Any other code
        // leaves the layout's default status text and ball colour.
        switch (userBooking.getCodeStatus()) {
        case 0:
        	iV_statusBoll.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
        	tV_statusOut.setText(mContext.getResources().getString(R.string.pendiente));
        	break;
        case 1:
        	iV_statusBoll.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
        	tV_statusOut.setText(mContext.getResources().getString(R.string.aceptada));
        	break;
        case 2:
        	iV_statusBoll.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));
        	tV_statusOut.setText(mContext.getResources().getString(R.string.rechazada));
        	break;
        case 3:
        	iV_statusBoll.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));
        	tV_statusOut.setText(mContext.getResources().getString(R.string.anulada));
        	break;
        case 4:
        	iV_statusBoll.setColorFilter(mContext.getResources().getColor(R.color.reservas_caducada));
        	tV_statusOut.setText(mContext.getResources().getString(R.string.caducada));
        	break;
		}
        
        LinearLayout li = (LinearLayout)dialog.findViewById(R.id.layoutInfo);
        for (int i = 0; i < userBooking.getmInfoReservation().size(); i++) {
			String subTitulo = userBooking.getmInfoReservation().get(i).getKey();
			String texto = userBooking.getmInfoReservation().get(i).getValue();
				// A value equal to the text false is skipped together with its label.
				if(!texto.equals("false")){
					TextView tvSubTitulo = new TextView(getApplicationContext());
					tvSubTitulo.setText(subTitulo);
					tvSubTitulo.setTextSize(12);
					tvSubTitulo.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
					tvSubTitulo.setTextColor(mContext.getResources().getColor(R.color.reservas_gray));
					li.addView(tvSubTitulo);
					
					View viewLinea = new View(mContext);
		   			// A 2 dp divider goes between each label and its value, and an 8 dp gap
		   			// follows each pair.
		   			LinearLayout.LayoutParams old = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(mContext,2));
		   			viewLinea.setLayoutParams(old);
		   			li.addView(viewLinea);
					
					TextView tv1 = new TextView(getApplicationContext());
					tv1.setText(texto);
					tv1.setTextSize(12);
					tv1.setTypeface(AppConfigUtils.getRobotoRegularFont(mContext));
					tv1.setTextColor(mContext.getResources().getColor(R.color.reservas_black));
					li.addView(tv1);
					
					View viewEspacio = new View(mContext);
		   			LinearLayout.LayoutParams old2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(mContext,8));
		   			viewEspacio.setLayoutParams(old2);
		   			li.addView(viewEspacio);
				}
		}
        
        Button aceptar   = (Button) dialog.findViewById(R.id.btnSalir);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	dialog.dismiss();
            }
        });
        
        
        Button btnRechazar	= (Button)dialog.findViewById(R.id.btnRechazar);
        btnRechazar.setVisibility(View.GONE);
        
        Button btnAceptar	= (Button)dialog.findViewById(R.id.btnAceptar);
        btnAceptar.setVisibility(View.GONE);
    } 
	
	/**
	 * Appends one row per booking in list order. It never removes views, so callers clear
	 * mLayoutBookings first.
	 */
	private void loadMyBookings(){
		for (int i = 0; i < mBookings.size(); i++) {
			final UserBooking mStatusToAdd = mBookings.get(i);
			final RelativeLayout mLayoutStatus	= 	(RelativeLayout)getLayoutInflater().inflate(R.layout.list_item_booking_status_user, null);
			mLayoutStatus.setTag(mStatusToAdd);
			// The booking is read back from the row's tag, so the info dialog always shows the
			// booking this row was built from.
			mLayoutStatus.setOnClickListener(new  View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UserBooking mInfoReservationToShow = (UserBooking)v.getTag();
					showDialogUserInfo(mInfoReservationToShow);
				}
			});
			TextView actionView = (TextView)mLayoutStatus.findViewById(R.id.action);
			actionView.setTypeface(AppConfigUtils.getToolsFont(mContext));
			// The action view sends status 3 for this row's booking, with a progress dialog, and
			// the task then redraws the list.
			actionView.setOnClickListener(new  View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UpdateReservations mUR = new UpdateReservations();
					mUR.setNewStatus("3");
					mUR.setIdBooking(mStatusToAdd.getId());
					mUR.setUserBookingToUpdate(mStatusToAdd);
					mUR.setShowProgressDialog(true);
					mUR.execute("https://www.reservas-api.example/api/booking/changeStatus");
				}
			});
			TextView statusView = (TextView)mLayoutStatus.findViewById(R.id.status);
			TextView dateView = (TextView)mLayoutStatus.findViewById(R.id.date);
	        dateView.setText(mStatusToAdd.getDate());
	        TextView timeView = (TextView)mLayoutStatus.findViewById(R.id.time);
	        timeView.setText(mStatusToAdd.getTime());
			ImageView mStatusball = (ImageView)mLayoutStatus.findViewById(R.id.status_ball);
			// Only pending (0) and accepted (1) make the action view visible; other codes leave
			// the layout's default visibility. Expired (4) also greys the date and time. An
			// unknown code gets the pending colour and no status text.
			switch (mStatusToAdd.getCodeStatus()) {
	        case 0:
	        	mStatusball.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
	        	actionView.setVisibility(View.VISIBLE);
	        	statusView.setText(mContext.getResources().getString(R.string.pendiente).toUpperCase());
	        	break;
	        case 1:
	        	mStatusball.setColorFilter(mContext.getResources().getColor(R.color.reservas_aceptada));
	        	actionView.setVisibility(View.VISIBLE);
	        	statusView.setText(mContext.getResources().getString(R.string.aceptada).toUpperCase());
	        	break;
	        case 2:
	        	mStatusball.setColorFilter(mContext.getResources().getColor(R.color.reservas_rechazada));
	        	statusView.setText(mContext.getResources().getString(R.string.rechazada).toUpperCase());
	        	break;
	        case 3:
	        	mStatusball.setColorFilter(mContext.getResources().getColor(R.color.reservas_anulada));
	        	statusView.setText(mContext.getResources().getString(R.string.anulada).toUpperCase());
	        	break;
	        case 4:
	        	mStatusball.setColorFilter(mContext.getResources().getColor(R.color.reservas_caducada));
	        	dateView.setTextColor(mContext.getResources().getColor(R.color.reservas_status_caducada));
	        	timeView.setTextColor(mContext.getResources().getColor(R.color.reservas_status_caducada));
	        	statusView.setText(mContext.getResources().getString(R.string.caducada).toUpperCase());
	        	break;
	        default:
	        	mStatusball.setColorFilter(mContext.getResources().getColor(R.color.reservas_pendiente));
	        	break;
			}
			mLayoutBookings.addView(mLayoutStatus);
		}
	}
	
	/**
	 * Runs on the main thread for each matching broadcast. It cancels the notification keyed by
	 * idUserDevice, clears the data and rows, and then reloads silently.
	 */
	public class BookingUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the one action registered in onResume triggers the reload; anything else is
			// ignored.
			if(intent.getAction().equals("com.bridario.puublix2.action.remote_update_booking")){
				NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// As in onCreate, idUserDevice must parse as an integer to serve as the
				// notification id.
				int notificationId = Integer.valueOf(idUserDevice);
				mNotifyMgr.cancel(notificationId);
				
				//LimpiarVariables
				cleanAll();
				//ReCharge
				if (Utils.networkAvailable(mContext)){
		    		try {
		    			GetBooking getBooking = new GetBooking();
		    			getBooking.setShowProgressDialog(false);
		    			getBooking.execute("https://www.reservas-api.example/api/booking/index");
					} catch (Exception e) {}
		    	} else {
					Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
