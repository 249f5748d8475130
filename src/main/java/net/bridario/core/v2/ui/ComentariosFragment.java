/*
 * Shows the comments of one notification and lets the user add one. onCreateView reads the API key
 * and saved nickname from the default shared preferences, styles the send button from the app
 * configuration and starts GetComentarios for the "idNotification" argument. GetComentarios parses
 * the JSON "comments" array into mComentarios, then insertarComentarios adds one row per entry to
 * layoutComments. onClick checks the text and runs PostComment; after a 201 response it clears
 * both the list and the rows and downloads again, so the list is rebuilt rather than appended to.
 * Both tasks read the fragment's fields and edit texts directly.
 */
package net.bridario.core.v2.ui;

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
import android.view.View.OnClickListener;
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

public class ComentariosFragment extends Fragment implements OnClickListener{

	private LinearLayout layoutComments,layoutComentar;
	private EditText mEditComentario,mNickname;
	private Button btnComentar;
	/**
	 * Filled by GetComentarios and cleared, together with layoutComments, only before the reload
	 * that follows a successful post, so rows and list stay in step.
	 */
	private ArrayList<Comentario> mComentarios = new ArrayList<Comentario>();
	private SharedPreferences mPreferences;
	/**
	 * Sent as the X-API-KEY header by both tasks; read once in onCreateView, so a key stored later
	 * is not seen until the view is recreated.
	 */
	private String x_api_key = "";
	private String usuario = "";
	private String nombre = "";
	private ViewGroup mLayoutRootNode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.comments_fragment, container, false);		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Keeps the soft keyboard hidden when the screen opens, even though the layout holds two
		// edit texts.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		x_api_key = mPreferences.getString("X-API-KEY", "");
		nombre = mPreferences.getString("usuarioRegistro", "");
		
		mLayoutRootNode = (ViewGroup) v.findViewById(R.id.rootNode);
		layoutComments = (LinearLayout)v.findViewById(R.id.cajaComentarios);
		mEditComentario = (EditText)v.findViewById(R.id.editTextComentario);
		mNickname = (EditText)v.findViewById(R.id.editTextNick);
		
		// The stored name is only a prefill; if the field ends up blank, PostComment sends the
		// anonymous string instead.
		if(!nombre.equals("")){			
			mNickname.setText(nombre);
		}
		
		btnComentar = (Button)v.findViewById(R.id.btnComentar);
		btnComentar.setOnClickListener(this);				
		btnComentar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		
		// Two bordered backgrounds, one in the main colour and one in the hover colour, both edged
		// in the foreground colour; createStateDrawable decides which pressed state gets which.
		StateListDrawable states = AppConfigUtils.createStateDrawable(
				AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX,AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
				AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX,AppConfigUtils.getConfiguration(getActivity()).foregroundHEX)
				);		
		btnComentar.setBackgroundDrawable(states);	

		// Without a network the box is simply left empty with no message; any exception from
		// building the URL or starting the task is swallowed so the view is still returned.
		if (Utils.networkAvailable(getActivity())) {
			try {
				GetComentarios getPost = new GetComentarios();
				getPost.setShowProgressDialog(true);
				getPost.execute("https://www.backend.example/api/getcommentsofnotification/" + getArguments().getString("idNotification"));
			} catch (Exception e) {

			}
		} 

		// Interface types 1, 2, 4, 7 and 9 get Roboto Regular, type 3 gets Roboto Light, and any
		// other type keeps the fonts from the layout.
		switch (AppConfigUtils.getConfiguration(getActivity()).tipoInterfaz) {
		case 1:			
		case 2:
			FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
					FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 3:			
			FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
					FontUtils.FontFace.ROBOTO_LIGHT, true, false);
			break;
		case 4:
			FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
					FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;	
		case 7:
			FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
					FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 9:
			FontUtils.applyTypeface(getActivity(), mLayoutRootNode,
					FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;	
		default:
			break;
		}
				
		return v;
	}

	public class PostComment extends AsyncTask<String, String, String>{
		private boolean showProgressDialog = false;
		/**
		 * 0 until doInBackground runs, then 1 for success or 2 for failure; onPostExecute reads it
		 * after the background work ends.
		 */
		int opcionDevuelta = 0;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
		}
		@Override
		protected String doInBackground(String... params) {
			// A new client per request, shut down in finally whether the post succeeds or throws.
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(params[0]);		
			post.setHeader("X-API-KEY", x_api_key);
			HttpResponse response = null;		
			String res = "";
			try {				
				// Three url-encoded UTF-8 form fields: nickname, comment and idNotification; the
				// edit texts are read here on the background thread.
				List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
				// For example, a blank nickname field sends the R.string.anonimo text as the
				// nickname.
				if (TextUtils.isEmpty(mNickname.getText().toString())) {
					pairs.add(new BasicNameValuePair("nickname", getActivity().getResources().getString(R.string.anonimo))); 	
				} else {
					pairs.add(new BasicNameValuePair("nickname", mNickname.getText().toString()));
				}
				pairs.add(new BasicNameValuePair("comment", mEditComentario.getText().toString()));	
				pairs.add(new BasicNameValuePair("idNotification", getArguments().getString("idNotification")));
				post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
				response = client.execute(post);
				res = EntityUtils.toString(response.getEntity());
				// Only 201 Created counts as success; any other status sets 2 and shows the error
				// toast. An IOException also sets 2, so the error toast is shown as well.
				if (response.getStatusLine()
						.getStatusCode() == HttpStatus.SC_CREATED) {	
					opcionDevuelta = 1;		

				} else {
					opcionDevuelta = 2;
				}
			} catch (IOException e) {
				opcionDevuelta = 2;
			} finally {
				client.getConnectionManager().shutdown();
			}

			// res starts as "" and is never set to null, so after an IOException onPostExecute
			// still passes its null check and shows the error toast.
			return res;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// getActivity() is null once the fragment is detached; the check stops toasts and view
			// updates on a dead screen.
			if (result != null && getActivity() != null) {

				switch (opcionDevuelta) {
				case 1:
					Toast.makeText(getActivity(), R.string.comentario_anadido_con_exito, Toast.LENGTH_SHORT).show();														
					mEditComentario.setText("");

					// Old rows and parsed comments are dropped before reloading, otherwise
					// insertarComentarios would add the whole list again beneath the existing
					// rows.
					layoutComments.removeAllViews();
					mComentarios.clear();

					if (Utils.networkAvailable(getActivity())) {
						try {
							GetComentarios getPost = new GetComentarios();
							getPost.setShowProgressDialog(true);
							getPost.execute("https://www.backend.example/api/getcommentsofnotification/"+ getArguments().getString("idNotification"));
						} catch (Exception e) {

						}
					} 

					break;
				case 2:
					Toast.makeText(getActivity(), R.string.error_al_comentar, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}		
			}
		}
	}
	/**
	 * Appends one row per entry in mComentarios without removing existing views, so callers must
	 * clear layoutComments first. A created_at that is not a number makes Long.parseLong throw;
	 * the catch then skips only that row, because addView comes last.
	 */
	public void insertarComentarios(){

		for (int i = 0; i < mComentarios.size(); i++) {


			try {
				
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View listItem = inflater.inflate(R.layout.list_item_comentario,	null);
				listItem.setClickable(true);				
				TextView nickname =  (TextView)listItem.findViewById(R.id.nickname);
				TextView date =  (TextView)listItem.findViewById(R.id.date);
				TextView comment =  (TextView)listItem.findViewById(R.id.comment);							
				nickname.setText(mComentarios.get(i).getmNick());	
				nickname.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));	
				date.setText(Utils.formatTimeString2(Long.parseLong(mComentarios.get(i).getmDate())));
				comment.setText(mComentarios.get(i).getmComment());		

				layoutComments.addView(listItem);	

			} catch (Exception e) {

			}

		}


	}
	/**
	 * Downloads the comment list; the body is returned only for a 200 response, and null
	 * otherwise.
	 */
	public class GetComentarios extends AsyncTask<String, String, String>{
		private boolean showProgressDialog = false;
		int opcionDevuelta = 0;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
		}
		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			HttpGet post = new HttpGet(params[0]);		
			post.setHeader("X-API-KEY", x_api_key);
			HttpResponse response = null;		
			try {				

				response = client.execute(post);				
				StatusLine statusLine = response.getStatusLine();

				// On 200 the body is copied into memory and turned into a string with the platform
				// charset. Any other status closes the content and throws an IOException that the
				// empty catch below absorbs, so the method returns null.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){	    
					opcionDevuelta = 1;
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();

					return out.toString();
				} else{
					opcionDevuelta = 2;
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}	


			} catch (IOException e) {
			} finally {
				client.getConnectionManager().shutdown();
			}

			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result, from a non-200 status or an I/O failure, leaves the list unchanged
			// and shows nothing.
			if (result != null) {

				switch (opcionDevuelta) {
				case 1:
					try{
						// Expects {"comments":[{"id","nickname","comment","created_at"}]}. A
						// missing key throws and ends the loop, but comments parsed before it are
						// kept and still shown, since insertarComentarios runs after the catch.
						JSONObject jsonObject = new JSONObject(result);
						JSONArray array =  jsonObject.getJSONArray("comments");
						for (int i = 0; i < array.length(); i++) {
							JSONObject comentarios = array.getJSONObject(i);	 		                   
							String id = comentarios.getString("id");	    			
							String nickname = comentarios.getString("nickname");
							String mensaje = comentarios.getString("comment");
							String fecha = comentarios.getString("created_at");

							Comentario comentario = new Comentario();
							comentario.setmComment(mensaje);
							comentario.setmDate(fecha);
							comentario.setmNick(nickname);
							comentario.setmId(id);							
							mComentarios.add(comentario);

						}								

					}catch (Exception e) {
					}
					insertarComentarios();
					break;
				case 2:
					break;
				default:
					break;
				}		
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Only the send button is handled here.
		if (v == btnComentar) {

			// Only the comment text is required; an empty nickname is allowed and replaced in
			// PostComment.
			if (TextUtils.isEmpty(mEditComentario.getText().toString())) {
				Toast.makeText(getActivity(), R.string.no_deje_el_comentario_vacio, Toast.LENGTH_SHORT).show();
			} else {

				if (Utils.networkAvailable(getActivity())) {
					try {
						PostComment putPost = new PostComment();
						// Success or failure is reported by PostComment.onPostExecute through a
						// toast, and a success also reloads the list.
						putPost.execute("https://www.backend.example/api/addcomment");

					} catch (Exception e) {

					}
				} else {
					// Unlike the initial load, a missing network here is reported to the user.
					Toast.makeText(getActivity(), R.string.no_dispone_de_conexion_para_poder_comentar, Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

}
