/*
 * Shows a chat user's profile on tablets. onCreateView binds and styles the views through
 * setupWidgets, then fills an info list from a JSON string argument, shows or hides a banned
 * marker and picks a platform image. The JSON is an object whose values are objects with title and
 * value strings; each becomes an inflated row, except the name entry, which fills the name field.
 * Header taps go back, start a ban or unban task, or hand a chat room fragment to the activity. In
 * portrait the drawer indicator animates with the activity's drawer and toggles it.
 */
package net.bridario.core.v2.tablet.chat.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;

import net.bridario.core.v2.chat.modal.Profile;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.asynktask.BanOrUnbanUserTaskTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

public class ChatProfileFragmentTablet extends Fragment implements OnClickListener {
	private Context mContext;
	private SharedPreferences mPreferences;
	private RelativeLayout mHeadBar;
	private ImageView imgPlatform;
	private TextView mTitleTextView, mTextName, txtHeadBarReportPerfil, txtHeadBarMessagePerfil, txtHeadBarCallPerfil, txtPerfilIcono;
	private View mHeadBarLogoView;
	private LinearLayout mLayoutInfo, layPerfilControls;
	/**
	 * jsonInfoProfile starts empty and is replaced from the arguments in onCreateView; the other
	 * two strings are read from the arguments in setupWidgets and passed on to the ban task and
	 * the room fragment.
	 */
	private String jsonInfoProfile = "", contactIdUserDevice, isUserBanned;
	private Profile profile;
	private ImageView imageView, txtBannedImage;
	private DrawerArrowDrawable drawerArrowDrawable;

	/**
	 * Does nothing unless the fragment is attached. In portrait the indicator gets an arrow
	 * drawable stroked in the configured foreground color and is linked to the activity's drawer;
	 * in any other orientation the indicator is removed from layout.
	 */
	private void setHeadBar() {
		if (isAdded() && (MainActivityTablet) getActivity() != null) {
			if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
				drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
				drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
				imageView.setImageDrawable(drawerArrowDrawable);
				
				try {
					((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

						// flipped keeps its last value between the two thresholds, so a partial
						// drag does not change the arrow's direction.
						private boolean flipped;
						private float offset;

						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
							offset = slideOffset;

							// Offsets close to 1 or 0 count as fully open or fully closed.
							if (slideOffset >= .995) {
								flipped = true;
								drawerArrowDrawable.setFlip(flipped);
							} else if (slideOffset <= .005) {
								flipped = false;
								drawerArrowDrawable.setFlip(flipped);
							}
							// Example: dragging open from 0 to 0.6 leaves flipped false and only
							// sets the parameter to 0.6; reaching 0.995 sets it true, and it stays
							// true until the offset drops to 0.005 or less.
							drawerArrowDrawable.setParameter(offset);
						}
					});
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Closes the start drawer when any part of it is visible, otherwise
							// opens it.
							if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
								((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
							} else {
								((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
							}
						}
					});
				} catch (NullPointerException n) {
				}
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields bound in setupWidgets.
		if (v == mHeadBarLogoView) {
			getActivity().onBackPressed();
		} else if (v == txtHeadBarReportPerfil) {
			new BanOrUnbanUserTaskTablet(getActivity(), contactIdUserDevice, isUserBanned).execute();
		} else if (v == txtHeadBarMessagePerfil) {
			// The name comes from mTextName, filled by setFields, and is empty if the JSON had no
			// name entry.
			setRoomFragment(contactIdUserDevice, mTextName.getText().toString().trim());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		View fragView = inflater.inflate(R.layout.chat_profile_tablet, container, false);

		// setupWidgets must run first: it binds every view and reads the banned flag that
		// setBannedIconIfUserIsBanned checks.
		setupWidgets(fragView);

		jsonInfoProfile = getArguments().getString("jsonInfoChatProfile");

		setFields();
		setBannedIconIfUserIsBanned();
		setPlatformImage();

		return fragView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setBannedIconIfUserIsBanned() {
		// Only the exact string 1 shows the marker; any other value hides it while it keeps its
		// space, since INVISIBLE is used rather than GONE.
		if (isUserBanned.equals("1")) {
			txtBannedImage.setVisibility(View.VISIBLE);
		} else {
			txtBannedImage.setVisibility(View.INVISIBLE);
		}
	}

	public void setFields() {
		// getInt returns 0 when the color argument is absent.
		txtPerfilIcono.setTextColor(getArguments().getInt("color"));
		JSONObject obj;
		try {
			obj = new JSONObject(jsonInfoProfile);

			// Rows follow JSONObject's key order, which need not match the order in the source
			// text.
			Iterator<?> keys = obj.keys();

			while (keys.hasNext()) {

				String currentDynamicKey = (String) keys.next();
				// A value that is not an object, or a missing title or value, throws
				// JSONException; the catch below then ends the loop, keeping rows already added.
				JSONObject currentDynamicValue = obj.getJSONObject(currentDynamicKey);

				String title = currentDynamicValue.getString("title");
				String value = currentDynamicValue.getString("value");
				// Inflated without a parent, so the row is attached only when added to mLayoutInfo
				// below.
				LinearLayout layInfoPerfil = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_info_chat_profile_tablet, null);

				TextView lblTitle = (TextView) layInfoPerfil.findViewById(R.id.lblTitle);
				TextView lblInfo = (TextView) layInfoPerfil.findViewById(R.id.lblInfo);

				lblTitle.setText(title);
				lblInfo.setText(value);

				// The gender row is matched by its literal title; its value, compared with two
				// localized strings, picks one of two glyphs for the icon view, which uses the
				// categories font. Any other value leaves the icon text unchanged.
				if (title.equals("G\u00e9nero")) {
					if (value.equals(mContext.getResources().getString(R.string.hombre))) {
						txtPerfilIcono.setText("\u00a1");
					} else if (value.equals(mContext.getResources().getString(R.string.mujer))) {
						txtPerfilIcono.setText("\u00a2");
					}
				}

				// Example: entries titled with the gender title and the name string give one
				// gender row, while the name value goes to mTextName instead of a row.
				if (!title.equals(getActivity().getResources().getString(R.string.name))) {
					mLayoutInfo.addView(layInfoPerfil);
				} else {
					mTextName.setText(value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPlatformImage() {
		String platform = getArguments().getString("platform");
		// Any platform string other than the localized android string shows the apple image.
		if (platform.equals(getActivity().getResources().getString(R.string.android))) {
			imgPlatform.setImageResource(R.drawable.user_android);
		} else {
			imgPlatform.setImageResource(R.drawable.user_apple);
		}
	}

	/**
	 * Builds the arguments the room fragment reads, records the same fragment id in
	 * ConstsTablet.ID_LAST_FRAGMENT, and asks the hosting activity to show it; mContext must be
	 * that MainActivityTablet, as set in onCreateView.
	 */
	public void setRoomFragment(String idUserDevice, String userName) {
		Bundle args = new Bundle();
		args.putString("id_user_device", idUserDevice);
		args.putString("userName", userName);
		args.putBoolean("viaPush", false);
		args.putString("id_fragment", "chat_main_fragment,roomFragment");

		ChatRoomFragmentTablet newChatFragment = new ChatRoomFragmentTablet();
		newChatFragment.setArguments(args);
		ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment,roomFragment";
		((MainActivityTablet) mContext).switchContent(newChatFragment);
	}

	public void setupWidgets(View mainView) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		contactIdUserDevice = getArguments().getString("contactIdUserDevice");
		isUserBanned = getArguments().getString("isUserBanned");

		mHeadBar = (RelativeLayout) mainView.findViewById(R.id.headBar);
		// Header colors are parsed from hex strings in the app configuration; Color.parseColor
		// throws on a malformed string.
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

		imgPlatform = (ImageView) mainView.findViewById(R.id.imgPlatform);

		mTitleTextView = (TextView) mainView.findViewById(R.id.titleScreen);
		txtBannedImage = (ImageView) mainView.findViewById(R.id.txtBannedImage);
		
		mTitleTextView.setText(getActivity().getResources().getString(R.string.informaci_n_de_usuario));
		mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		mHeadBarLogoView = mainView.findViewById(R.id.logoEmpresa);
		mHeadBarLogoView.setOnClickListener(this);

		layPerfilControls = (LinearLayout) mainView.findViewById(R.id.layPerfilControls);

		txtHeadBarReportPerfil = (TextView) mainView.findViewById(R.id.txtHeadBadReportPerfil);
		txtHeadBarReportPerfil.setTextColor(Color.WHITE);
		txtHeadBarReportPerfil.setOnClickListener(this);
		txtHeadBarReportPerfil.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
		txtHeadBarReportPerfil.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

		txtHeadBarMessagePerfil = (TextView) mainView.findViewById(R.id.txtHeadBarMessagePerfil);
		txtHeadBarMessagePerfil.setTextColor(Color.WHITE);
		txtHeadBarMessagePerfil.setOnClickListener(this);
		txtHeadBarMessagePerfil.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
		txtHeadBarMessagePerfil.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

		txtHeadBarCallPerfil = (TextView) mainView.findViewById(R.id.txtHeadBarCallPerfil);
		txtHeadBarCallPerfil.setTextColor(Color.WHITE);
		txtHeadBarCallPerfil.setOnClickListener(this);
		txtHeadBarCallPerfil.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
		txtHeadBarCallPerfil.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

		mTextName = (TextView) mainView.findViewById(R.id.txtNombreUsuario);

		mLayoutInfo = (LinearLayout) mainView.findViewById(R.id.layoutInfo);

		txtPerfilIcono = (TextView) mainView.findViewById(R.id.txtPerfilIcono);
		txtPerfilIcono.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

		// The profile is read from default preferences under the same key name as the argument,
		// with an empty string when absent.
		profile = JsonParser.jsonProfileToObject(mPreferences.getString("jsonInfoChatProfile", ""));

		if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
			mTitleTextView.setVisibility(View.GONE);
		}
		
		// imageView must be bound before setHeadBar, which sets its drawable, listener or
		// visibility.
		imageView = (ImageView) mainView.findViewById(R.id.drawer_indicator);
		if (isAdded()) {
			setHeadBar();
		}
	}
}
