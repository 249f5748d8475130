/*
 * Lists the notification locations passed in the Intent as a parcelable list and, when one is
 * tapped, opens a navigation Intent toward it. The screen slides in from the bottom when created
 * and slides back down when closed by Back or the cancel button. Tapping an entry always finishes
 * the screen, whether a navigation app started or a toast reported that none is available.
 */
package net.bridario.core.v2.tablet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.bridario.core.v1.commons.adapters.LocationsAdapter;
import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class LocationsListTabletDialogActivity extends Activity implements View.OnClickListener
{
	private ListView mLocationsListView;
	private ViewGroup mLayoutRootNode;
	private LocationsAdapter mLocationsAdapter;
	private ArrayList<NotificationLocation> mLocationsAvailable;
	public SharedPreferences preferences;
	
	
	//COLORES CONFIGURADOS PARA EL LAYOUT
	private String mColor1 = "";
	private View mCancelView;
	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locations_list);
		// Sets only an enter animation; 0 leaves the screen underneath without an exit animation.
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

		// The list must be present, because the adapter and the click handler both index into it.
		mLocationsAvailable = getIntent().getParcelableArrayListExtra("com.bridario.puublix2.extra.notification_locations");
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
		
		setupWidgets();
	}

	private void setupWidgets()
	{
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mLocationsListView = (ListView) findViewById(R.id.locationsList);

		mCancelView = findViewById(R.id.btnCancel);
		mCancelView.setOnClickListener(this);
		
		
		mLocationsAdapter = new LocationsAdapter(this, R.layout.location_list_item, mLocationsAvailable);
		mLocationsListView.setAdapter(mLocationsAdapter);
		mLocationsListView.setOnItemClickListener(notificationClickListener);
		
		FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
	}

	private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tapped position indexes this list directly because the adapter was built over
			// the same list.
			NotificationLocation location = mLocationsAvailable.get(position);
			String strLatLon = location.getStringLatLon();
			// Builds a google.navigation URI whose q parameter is the location's lat/lon string,
			// passed to ACTION_VIEW.
			Intent intentToMaps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + strLatLon));

			try
			{
				startActivity(intentToMaps);
			}
			catch (android.content.ActivityNotFoundException anfe)
			{
				// ActivityNotFoundException means no installed app handles the navigation URI, so
				// a short toast is shown instead.
				Toast.makeText(LocationsListTabletDialogActivity.this, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
			}
			finally
			{
				//Ya ha vuelto:
				finish();
			}
		}

	};

	@Override
	public void onBackPressed()
	{
		closeActivity();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == mCancelView)
		{
			closeActivity();
		}
	}
	
	private void closeActivity()
	{
		finish();
		// Slides this screen down while the one beneath it enters with no animation.
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
}
