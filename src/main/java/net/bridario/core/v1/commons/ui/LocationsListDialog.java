/*
 * An activity shown as a dialog that lists the notification locations passed in its launching
 * intent and starts turn-by-turn navigation to the one the user taps. onCreate reads the
 * parcelable list before calling setupWidgets, which hands that same list to the adapter and the
 * item listener, so a tapped position indexes the element shown. Cancel and back leave through
 * closeActivity with a slide-down animation, while picking a location finishes directly whether or
 * not a navigation app could be started.
 */
package net.bridario.core.v1.commons.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.bridario.core.v1.commons.adapters.LocationsAdapter;
import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class LocationsListDialog extends Activity implements OnClickListener {

	private ViewGroup mLayoutRootNode;
	private ListView mLocationsListView;
	private View mCancelView;
	private LocationsAdapter mLocationsAdapter;
	private ArrayList<NotificationLocation> mLocationsAvailable;

	public SharedPreferences preferences;

	private String mColor1 = "";

	private Context mContext = this;

	/**
	 * finish() comes first, then overridePendingTransition replaces the exit animation: 0 gives
	 * the screen underneath no enter animation while this one slides down.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}

	private OnItemClickListener notificationClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes mLocationsAvailable directly, which works because it is the same
			// list the adapter displays.
			NotificationLocation notification = mLocationsAvailable.get(position);
			String latlong = notification.getStringLatLon();
			// The location's lat/lon string becomes the query of a google.navigation URI, and
			// ACTION_VIEW lets any installed app handling that scheme open it.
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latlong));
			try {
				startActivity(mapIntent);
			} catch (ActivityNotFoundException e) {
				// With no app able to handle the URI, only a short toast is shown; the finally
				// block still closes the dialog in both outcomes.
				Toast.makeText(LocationsListDialog.this, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
			} finally {
				// A plain finish() here, so this path does not get the slide-down animation that
				// closeActivity sets.
				finish();
			}
		}
	};

	private void setupWidgets() {
		mLayoutRootNode = (ViewGroup)findViewById(R.id.rootNode);
		mLocationsListView = (ListView)findViewById(R.id.locationsList);
		mCancelView = findViewById(R.id.btnCancel);
		
		mCancelView.setOnClickListener(this);
		
		// The adapter receives the list read in onCreate, so setupWidgets must run after that
		// read.
		mLocationsAdapter = new LocationsAdapter(this, R.layout.location_list_item, mLocationsAvailable);
		mLocationsListView.setAdapter(mLocationsAdapter);
		mLocationsListView.setOnItemClickListener(notificationClickListener);

		FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
	}
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity; clicks from any other view are ignored.
		if (v == mCancelView) {
			closeActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locations_list);
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

		// The list comes only from this intent extra and is not copied before being shared with
		// the adapter and listener.
		mLocationsAvailable = this.getIntent().getParcelableArrayListExtra("com.bridario.puublix2.extra.notification_locations");

		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;

		setupWidgets();
	}

}
