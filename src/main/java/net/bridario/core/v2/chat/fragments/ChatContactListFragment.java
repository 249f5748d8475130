/*
 * Shows the chat contact list, loading contacts from JSON cached in the default shared preferences
 * under "jsonChatContactList"; when that parse gives an empty list, GetChatUsersTask fetches the
 * list over HTTP, caches it and installs the adapter. Typing in the search box rebuilds the list
 * from the cache and drops names that do not contain the lowercase filter. Header controls go
 * back, switch the host ChatActivity to the last-conversations fragment, or toggle the search box.
 * Between onResume and onPause a receiver shows a toast for "UpdateChatList" broadcasts while the
 * fragment tagged "contactListFragment" is visible. The fragment and its inner task share
 * mPreferences, mContactList, listener and listViewChat, all set in setupWidgets.
 */
package net.bridario.core.v2.chat.fragments;

import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.adapters.ContactAdapter;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;
import unnamed.ScrollSpeedListener;

public class ChatContactListFragment extends Fragment implements
		TextWatcher, OnClickListener {
	private View mHeadBarLogoView;

	/**
	 * Working list of contacts; filtering removes entries from it in place, and it is rebuilt from
	 * the cached JSON before each filter pass.
	 */
	private ArrayList<Contact> mContactList;
	/**
	 * One instance, set as the list's scroll listener and handed to every ContactAdapter built
	 * here.
	 */
	private ScrollSpeedListener listener;
	private ContactAdapter contactAdapter;
	private RelativeLayout mHeadBar;
	private ImageView mImagenLogo;
	private LinearLayout layContactosListControls, layLastConversationsListControls;

	private ListView listViewChat;

	private EditText edSearch;

	private TextView txtHeadBarMessageListContactos, txtHeadBarSearchListContacto, mTitleTextView;

	private SharedPreferences mPreferences;
	private Context mContext;

	/**
	 * Created once with the fragment and reused by each onResume/onPause registration pair.
	 */
	private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();

	public class ContentUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ( intent.getAction().equals("UpdateChatList") )
			{
				// The cast only succeeds while the receiver's context is a ChatActivity; the
				// receiver is registered on the host activity.
				ChatActivity mActivity = (ChatActivity) context;

				Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag("contactListFragment");
				if (fragment != null && fragment.isVisible()) {
					// Uses the fragment's mContext, which onCreateView assigns.
					Toast.makeText(mContext, R.string.nuevo_mensaje_recibido, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater,
	                                      android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_list_fragment, container,
				false);

		// Runs before mContext is assigned, so setupWidgets takes its context from getActivity()
		// directly.
		setupWidgets(view);

		mContext = getActivity();

		NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted under this id, if any, whenever the list view is
		// created.
		nMgr.cancel(10000000);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Must stay paired with the registration in onResume, since unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(mContentUpdateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UpdateChatList");
		// Registers on every resume, and onPause unregisters it again.
		getActivity().registerReceiver(mContentUpdateReceiver, intentFilter);
	}

	/**
	 * Obtiene crea el adaptador para la lista de contactos o los ultimos
	 * mensajes y obtiene el EditText de Filtrar.
	 *
	 * @param view
	 */
	public void setupWidgets(View view) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		listViewChat = (ListView) view.findViewById(R.id.listChats);
		listener = new ScrollSpeedListener();
		listViewChat.setOnScrollListener(listener);

		mHeadBar = (RelativeLayout) view.findViewById(R.id.headBar);
		// Color.parseColor throws IllegalArgumentException if the configured hex string cannot be
		// parsed.
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

		mImagenLogo = (ImageView) view.findViewById(R.id.logoHeader);
		// The header logo is kept in preferences as Base64 text under "ic_header"; BitmapFactory
		// returns null for bytes it cannot decode.
		byte[] byteArray = Base64.decode(mPreferences.getString("ic_header", ""),
				Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
				byteArray.length);
		mImagenLogo.setImageBitmap(bitmap);

		mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);
		mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		mTitleTextView.setText(getResources().getString(R.string.contacts));

		mHeadBarLogoView = view.findViewById(R.id.logoEmpresa);
		mHeadBarLogoView.setOnClickListener(this);

		/*
		 * Obtner los ids de los controles que van en el HeadBar
		 */
		layContactosListControls = (LinearLayout) view
				.findViewById(R.id.layListContactosControls);
		txtHeadBarMessageListContactos = (TextView) view
				.findViewById(R.id.txtHeadBarMessageListContacto);

		txtHeadBarMessageListContactos.setTextColor(Color.WHITE);
		txtHeadBarMessageListContactos.setOnClickListener(this);

		/*
		 * Definir el tipo de fuente para el control
		 */
		txtHeadBarMessageListContactos.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
		// This call replaces the font set on the line before, so the categories font is the one
		// shown.
		txtHeadBarMessageListContactos.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

		txtHeadBarSearchListContacto = (TextView) view
				.findViewById(R.id.txtHeadBarSearchListContacto);

		txtHeadBarSearchListContacto.setTextColor(Color.WHITE);
		txtHeadBarSearchListContacto.setOnClickListener(this);

		/*
		 * Definir el tipo de fuente para el control
		 */
		txtHeadBarSearchListContacto.setTypeface(AppConfigUtils.getToolsFont(getActivity()));

		// When this parse gives an empty list, no adapter is set here; GetChatUsersTask's
		// onPostExecute installs one after a 200 response.
		mContactList = JsonParser.jsonToListContactos(
				mPreferences.getString("jsonChatContactList",""));

		/*
		 * Verificar si la lista de contactos no esta vacia para crear el
		 * adaptador si esta vacia estancia la clase para obtener la lista del
		 * web service
		 */
		if (!mContactList.isEmpty()) {

			contactAdapter = new ContactAdapter(getActivity(), listener,
					mContactList);
			listViewChat.setAdapter(contactAdapter);

		} else {
			// The one-argument constructor leaves flagBanScreen false.
			GetChatUsersTask getUsers = new GetChatUsersTask(getActivity());
			getUsers.execute();
		}

		edSearch = (EditText) view.findViewById(R.id.edSearch);
		edSearch.addTextChangedListener(this);
	}

	/**
	 * Descargar la lista de usuarios del chat.
	 */
	public class GetChatUsersTask extends AsyncTask<String, String, String> {

		ProgressDialog progress;
		/**
		 * Shadows the fragment's mContext; holds the context passed in, used for the dialog,
		 * preferences, toasts and the ChatActivity casts in onPostExecute.
		 */
		Context mContext;

		private boolean flagBanScreen = false;

		/**
		 * doInBackground maps these status codes to opcionDevuelta 1 to 4; 5 marks an IOException
		 * and 0 any other status.
		 */
		private int RESPONSE_IM_ADMIN = 200;
		private int RESPONSE_IM_NOT_ADMIN = 403;
		private int RESPONSE_BAD_REQUEST = 400;
		private int RESPONSE_NO_USERS_AVALIABLE = 404;
		private int opcionDevuelta = 0;

		private SharedPreferences preferences;

		private String x_api_key;
		private String id_user_device;

		// Cadena del url a donde se descarga el JSON de la lista de usuarios
		// para determinar su rol
		private String url = "https://www.chatservice.example/api/chat/users/user/";

		public GetChatUsersTask(Context context, boolean banScreen) {
			mContext = context;
			flagBanScreen = banScreen;
		}

		public GetChatUsersTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Not cancelable, so it stays up until onPostExecute dismisses it.
			progress = new ProgressDialog(getmContext());
			progress.setTitle(mContext.getResources().getString(
					R.string.procesando_informacion_));
			progress.setMessage(mContext.getResources().getString(
					R.string.cargando_));
			progress.setCancelable(false);
			progress.show();

			// Obtener el Serial del dispositivo y la KEY del APP
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getmContext());
			// Key and device id are read here on the UI thread so doInBackground only uses the
			// fields.
			x_api_key = preferences.getString("X-API-KEY", "");

			// Obtener el SerialID del dispositivo
			id_user_device = preferences.getString("id_device", "");
		}

		@Override
		protected String doInBackground(String... datos) {

			HttpClient httpClient = new DefaultHttpClient();
			// The device id is appended to the base url, so id "abc" requests the base path
			// followed by "abc".
			HttpGet get = new HttpGet(url + id_user_device);
			get.addHeader("X-API-KEY", x_api_key);

			HttpResponse resp;
			String respStr;

			try {
				resp = httpClient.execute(get);
				StatusLine status = resp.getStatusLine();

				// opcionDevuelta is written on the background thread and read in onPostExecute,
				// which AsyncTask runs after doInBackground returns.
				if (status.getStatusCode() == RESPONSE_IM_ADMIN) {

					opcionDevuelta = 1;

					HttpEntity entity = resp.getEntity();
					respStr = EntityUtils.toString(entity);

					// Devolver el JSON obtenido
					return respStr;

				} else if (status.getStatusCode() == RESPONSE_BAD_REQUEST) {
					opcionDevuelta = 2;
					return EntityUtils.toString(resp.getEntity());

				} else if (status.getStatusCode() == RESPONSE_IM_NOT_ADMIN) {
					// A 403 returns no body, so onPostExecute gets null; case 3 does not use it.
					opcionDevuelta = 3;

				} else if (status.getStatusCode() == RESPONSE_NO_USERS_AVALIABLE) {

					opcionDevuelta = 4;
					return EntityUtils.toString(resp.getEntity());
				}
			} catch (IOException e1) {
				opcionDevuelta = 5;
				return e1.toString();
			} finally {
				// Runs on every path, including the returns above, and shuts down the client's
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
			// Only a 200, 400 or 404 response or a failed request returns text; every other path returns null.
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			progress.dismiss();
			Intent intent = new Intent();

			// Editor on the same default preferences read in onPreExecute.
			SharedPreferences.Editor editor = preferences.edit();

			// opcionDevuelta stays 0 after any other status code, so no case
			// runs and only the dialog is dismissed.
			switch (opcionDevuelta) {
				// "Im admin"
				case 1:
					// commit writes synchronously, so the read through the fragment's
					// mPreferences, the same default file, parses the body just stored.
					editor.putString("jsonChatContactList", s);
					editor.putBoolean("isAdmin", true);
					editor.commit();
					mContactList = JsonParser.jsonToListContactos(
							mPreferences.getString("jsonChatContactList",""));

					// The task's context is getActivity(), so this cast holds only while the host
					// is a ChatActivity.
					contactAdapter = new ContactAdapter((ChatActivity) mContext, listener, mContactList);
					listViewChat.setAdapter(contactAdapter);
					break;
				// "Bad Request"
				case 2:
					Toast.makeText(mContext, s, Toast.LENGTH_LONG)
							.show();
					break;
				// "Im Not Admin"
				case 3:
					editor.putBoolean("isAdmin", false);
					editor.commit();
					// A 403 stores isAdmin false and starts ChatActivity with extra "tipoUsuario"
					// set to "user".
					intent.setClass(mContext, ChatActivity.class);
					intent.putExtra("tipoUsuario", "user");
					((Activity) mContext).startActivity(intent);
					break;
				// "No users avaliable"
				case 4:
					Toast.makeText(mContext, s, Toast.LENGTH_LONG)
							.show();
					break;
				// Request failed
				case 5:
					// s here is the exception's toString, so the toast shows its class and
					// message.
					Toast.makeText(mContext, s, Toast.LENGTH_LONG)
							.show();
					break;
			}
		}

		/**
		 * @return the mContext
		 */
		public Context getmContext() {
			return mContext;
		}

		/**
		 * @param mContext
		 *            the mContext to set
		 */
		public void setmContext(Context mContext) {
			this.mContext = mContext;
		}

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both the filter and each name are lowercased, so matching ignores case: filter "an"
		// keeps "Ana" and "Juan" and drops "Pedro".
		String filtro = edSearch.getText().toString().toLowerCase();
		filtrarListaPorBusqueda(filtro);

	}

	public void filtrarListaPorBusqueda(String filtro) {
		if (mContactList != null) {
			// Reloads the full list first, so each keystroke filters all contacts rather than the
			// previous result.
			filtrarTodos();
			for (int i = 0; i < mContactList.size(); i++) {
				String name = mContactList.get(i).getName().toLowerCase();

				if (!name.contains(filtro)) {
					// Removing shifts later items left by one, so i-- makes the loop check the
					// same index again: in [A, B, C] with B removed at i=1, C moves to index 1 and
					// is checked next.
					mContactList.remove(mContactList.get(i));
					i--;
				}
			}

			// Builds a new adapter each pass instead of updating the old one.
			contactAdapter = new ContactAdapter(getActivity(), listener,
					mContactList);
			listViewChat.setAdapter(contactAdapter);
		}
	}

	public void filtrarTodos() {
		try {
			// Any exception from the reload or adapter creation is caught and ignored, and
			// filtering continues with whatever mContactList then holds.
			setListaContactosByIntent();
			contactAdapter = new ContactAdapter(getActivity(), listener,
					mContactList);
			listViewChat.setAdapter(contactAdapter);
		} catch (Exception e) {

		}

	}

	private void setListaContactosByIntent() {

		try {
			// Clears the current list object, then points the field at a newly parsed list; if
			// parsing throws, the field keeps the cleared list.
			mContactList.removeAll(mContactList);
			mContactList = JsonParser.jsonToListContactos(
					mPreferences.getString("jsonChatContactList",""));
		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View v) {
		// Compares by identity with the three header views wired in setupWidgets.
		if (v == mHeadBarLogoView) {
			getActivity().onBackPressed();
		} else if (v == txtHeadBarMessageListContactos) {

			((ChatActivity) getActivity()).setLastConversationsFragment();

		} else if (v == txtHeadBarSearchListContacto) {

			// Showing the box opens the keyboard; hiding it clears the text, which fires
			// afterTextChanged and runs another filter pass.
			if (edSearch.getVisibility() == View.GONE) {
				edSearch.setVisibility(View.VISIBLE);

				AppConfigUtils.toggleKeyboard(getActivity(), edSearch);
				txtHeadBarSearchListContacto.setText("D");
			} else {
				edSearch.setVisibility(View.GONE);
				edSearch.setText("");
				AppConfigUtils.hideKeyboard(getActivity(), edSearch);

				txtHeadBarSearchListContacto.setText("J");
			}
		}
	}
}
