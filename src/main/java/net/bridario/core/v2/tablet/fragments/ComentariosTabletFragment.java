/*
 * Shows the comments for one notification, given by the "idNotification" argument, and lets the
 * user post a new one. onCreateView reads the API key and saved user name from default shared
 * preferences, builds the form and starts GetComentarios. GetComentarios fetches the JSON list,
 * fills mComentarios and calls insertarComentarios, which inflates one row per comment into
 * layoutComments. Clicking the button runs PostComment. On a 201 reply it clears both the list and
 * the rows, then fetches again, so the screen shows the server's current list without duplicates.
 */
package net.bridario.core.v2.tablet.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Comentario;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class ComentariosTabletFragment extends Fragment implements
		View.OnClickListener {

	private LinearLayout layoutComentar;
	private EditText mNickname;
	private EditText mEditComentario;
	private Button btnComentar;
	private ViewGroup mLayoutRootNode;
	private LinearLayout layoutComments;
	private SharedPreferences mPreferences;
	/**
	 * Loaded from the "X-API-KEY" preference in onCreateView and sent as the X-API-KEY header by
	 * both tasks, so it must be read before either task runs.
	 */
	private String x_api_key = "";
	private String usuario = "";
	private String nombre = "";
	/**
	 * Filled only by GetComentarios.onPostExecute and read by insertarComentarios; PostComment
	 * clears it before refetching, otherwise old entries would be drawn again next to the new
	 * ones.
	 */
	private ArrayList<Comentario> mComentarios = new ArrayList<Comentario>();

	/**
	 * Inserta comentarios
	 */
	public void insertarComentarios() {
		// Appends a row for every entry on each call, so the caller must clear layoutComments and
		// mComentarios first to avoid repeated rows.
		for (int i = 0; i < mComentarios.size(); i++) {


            // Each row is wrapped in its own try, so a failure on one comment drops only that row.
            // For example, a non-numeric created_at makes Long.parseLong throw before addView, and
            // the loop moves on to the next comment.
            try
            {
            View comentarioview = getActivity().getLayoutInflater().inflate(
                    R.layout.list_item_comentario_tablet, null);

            comentarioview.setClickable(true);

            TextView userIconView = (TextView) comentarioview.findViewById(R.id.textCommentUserIcon);
            TextView empresa = (TextView) comentarioview.findViewById(R.id.nickname);
            TextView fecha = (TextView) comentarioview.findViewById(R.id.date);
            TextView comentario = (TextView) comentarioview.findViewById(R.id.comment);

            empresa.setText(mComentarios.get(i).getmNick());
            // The nickname is drawn in the app's configured main colour, parsed from its hex
            // string.
            empresa.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
            userIconView.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

            // The server's created_at string is taken as a number of type long before formatting,
            // so this only works when the field holds digits.
            fecha.setText(Utils.formatTimeString2(Long.parseLong(mComentarios.get(i).getmDate())));
            comentario.setText(mComentarios.get(i).getmComment());

            layoutComments.addView(comentarioview);
            }
            catch(Exception e)
            {

            }
        } //fin for

	}

	@Override
	public void onClick(View view) {

		// Only the comment button is handled; clicks from any other view are ignored.
		if (view == btnComentar) {

			// Empty text is rejected locally with a toast, and no request is sent.
			if (TextUtils.isEmpty(mEditComentario.getText().toString())) {

				Toast.makeText(getActivity(),
						R.string.no_deje_el_comentario_vacio,
						Toast.LENGTH_SHORT).show();

			} else {

				if (Utils.networkAvailable(getActivity())) {
					try {

						PostComment postComment = new PostComment();
						// The post runs off the main thread; its outcome is reported in
						// PostComment.onPostExecute.
						postComment.execute("https://www.comments.example/api/addcomment");

					} catch (Exception e) {

					}

				} else {

					Toast.makeText(getActivity(),
							R.string.no_dispone_de_conexion_para_poder_comentar,
							Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.comments_fragment_tablet,
				container, false);

		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

        // Keeps the soft keyboard hidden when the screen opens, even though it starts with text
        // fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		x_api_key = mPreferences.getString("X-API-KEY", "");
		nombre = mPreferences.getString("usuarioRegistro", "");

		mLayoutRootNode = (ViewGroup) view.findViewById(R.id.rootNode);
		layoutComments = (LinearLayout) view.findViewById(R.id.cajaComentarios);
		mEditComentario = (EditText) view.findViewById(R.id.editTextComentario);
		mNickname = (EditText) view.findViewById(R.id.editTextNick);

		// Pre-fills the nickname with the registered user name when one is stored, while still
		// letting the user edit it.
		if(!nombre.equals("")){
			mNickname.setText(nombre);
		}


		btnComentar = (Button) view.findViewById(R.id.btnComentar);
		btnComentar.setOnClickListener(this);
        btnComentar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

		// The button background is a state drawable built from two bordered backgrounds, one in
		// the main colour and one in the hover colour, each paired with the foreground colour.
		StateListDrawable selector = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
				AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        btnComentar.setBackgroundDrawable(selector);


		// Comments load only when the fragment is attached and a network is available; offline,
		// the list simply stays empty.
		if (isAdded() && Utils.networkAvailable(getActivity())) {
			try {
				GetComentarios getComentarios = new GetComentarios();
				getComentarios.setShowProgressDialog(true);
				// The notification id comes from the fragment's arguments and is appended to the
				// request path, so the fragment must be created with an "idNotification" string
				// argument.
				getComentarios
						.execute("https://www.comments.example/api/getcommentsofnotification/"
								+ this.getArguments().getString(
										"idNotification"));
			} catch (Exception e) {
			}

		}
		// Font depends on the interface type of the app configuration
		switch (AppConfigUtils.getConfiguration(getActivity()).tipoInterfaz) {
			// Interface types 1, 2, 4, 7 and 9 get Roboto Regular and type 3 gets Roboto Light;
			// any other type keeps the layout's default fonts.
			case 1:
			case 2:
			case 4: {
				FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
						FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
			}

			case 3: {
				FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
						FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;

			}

			case 7:
			case 9:{

				FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
						FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
			}

		}

		return view;
	}

	public class GetComentarios extends AsyncTask<String, String, String> {
		/**
		 * Set to 1 on a 200 response and 2 on any other status; it stays 0 if the request throws
		 * before a status is read.
		 */
		int opcionDevuelta = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(params[0]);

			// Each request uses a new client, so the key header has to be set on every request.
			getRequest.setHeader("X-API-KEY", x_api_key);

			try {
				HttpResponse getResponse = client.execute(getRequest);
				StatusLine statusLine = getResponse.getStatusLine();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					opcionDevuelta = 1;
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					// The whole body is buffered in memory and returned as a string for
					// onPostExecute to parse.
					getResponse.getEntity().writeTo(out);
					out.close();

					return out.toString();

				} else {
					opcionDevuelta = 2;
					// Closing the content releases the connection before the IOException below
					// sends control to the catch, which returns null.
					getResponse.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}

			} catch (IOException e) {

				return null;
			} finally {
				// Runs on success and failure alike, freeing the client created for this one
				// request.
				client.getConnectionManager().shutdown();
			}
		}

		private boolean showProgressDialog = false;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {

				// opcionDevuelta is written in doInBackground and read here. Only 1, meaning a 200
				// response, leads to parsing.
				switch (opcionDevuelta) {

				case 1:
					try {

						JSONObject comentariosjson = new JSONObject(result);
						// The reply is expected to be an object holding a "comments" array. Each
						// item needs id, nickname, comment and created_at; a missing key ends the
						// loop, keeping the items already added.
						JSONArray comentarios= comentariosjson.getJSONArray("comments");

						for(int i=0;i<comentarios.length();i++){
							JSONObject c=comentarios.getJSONObject(i);
							String idmio=c.getString("id");
							String nick=c.getString("nickname");
							String coment=c.getString("comment");
							String fecha=c.getString("created_at");
							Comentario mComentario=new Comentario();

							mComentario.setmComment(coment);
							mComentario.setmDate(fecha);
							mComentario.setmNick(nick);
							mComentario.setmId(idmio);
							mComentarios.add(mComentario);

						}

					} catch (Exception e) {

					}
					// Runs even when parsing stopped early, so any comments read before the error
					// are still shown.
					insertarComentarios();
					break;
				default:
					break;
				}
			}

		}

	}

	public class PostComment extends AsyncTask<String, String, String> {
		/**
		 * Set to 1 only on 201 Created, and to 2 on any other status or an IOException;
		 * onPostExecute chooses its toast from this value.
		 */
		int opcionDevuelta = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(params[0]);

			postRequest.setHeader("X-API-KEY", x_api_key);
			String result ="";

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				NameValuePair nombreUsuario;

				// A blank nickname is sent as the localized "anonymous" string resource, so the
				// server always receives a nickname.
				if (TextUtils.isEmpty(mNickname.getText().toString())) {

					nombreUsuario = new BasicNameValuePair("nickname",
							getActivity().getResources().getString(
									R.string.anonimo));

				} else {

					nombreUsuario = new BasicNameValuePair("nickname",
							mNickname.getText().toString());
				}
				nameValuePairs.add(nombreUsuario);
				nameValuePairs.add(new BasicNameValuePair("comment",
						mEditComentario.getText().toString()));
				// The notification id travels in the form body here, while GetComentarios puts it
				// in the URL path.
				nameValuePairs.add(new BasicNameValuePair("idNotification",
						ComentariosTabletFragment.this.getArguments().getString("idNotification")));

				// Fields are form-encoded as UTF-8, so accented nicknames and comments keep their
				// characters.
				postRequest
						.setEntity(new UrlEncodedFormEntity(nameValuePairs,
								HTTP.UTF_8));

				// Execute the request.
				 HttpResponse response = client.execute(postRequest);
				// The body is read before the status check, so it is consumed and returned
				// whatever the status.
				result = EntityUtils.toString(response.getEntity());

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					opcionDevuelta = 1;

				} else {
					opcionDevuelta = 2;
				}

			} catch (IOException e) {
				opcionDevuelta = 2;
			} finally {
				client.getConnectionManager().shutdown();
			}
			return result;
		}

		private boolean showProgressDialog = false;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The reply can arrive after the fragment has been detached, when getActivity would
			// have no activity for the toasts and views.
			if (!isAdded()) {
				return;
			}

			// opcionDevuelta is set to 2 when the request throws an IOException, so a network failure
			// shows the error toast.
			switch (opcionDevuelta) {
			case 1:
				Toast.makeText(getActivity(),
						R.string.comentario_anadido_con_exito,
						Toast.LENGTH_SHORT).show();
				// After a successful post the input box, the drawn rows and the list are all
				// reset, so the refetch below rebuilds the screen from the server's data alone.
				mEditComentario.setText("");
				layoutComments.removeAllViews();
				mComentarios.clear();

				if (isAdded() && Utils.networkAvailable(getActivity())) {
					try {
						GetComentarios getComentarios = new GetComentarios();
						getComentarios.setShowProgressDialog(true);
						getComentarios
								.execute("https://www.comments.example/api/getcommentsofnotification/"
										+ ComentariosTabletFragment.this
												.getArguments().getString(
														"idNotification"));
					} catch (Exception e) {
					}

				}
				break;
			// Also reached on any non-201 status, such as a 400 or 500 reply.
			case 2:
				Toast.makeText(getActivity(), R.string.error_al_comentar,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
