/*
 * Shows one survey fetched from a remote web service, builds an answer widget for each question,
 * and posts the collected answers back. onCreate reads intent extras and preferences, builds the
 * request URL, wires the static views and starts GetEncuestas. That task's onPostExecute parses
 * the JSON into Pregunta objects and inflates checkbox, free-text or rating views; their listeners
 * write into RespuestaEncuesta objects kept in mRespuestas. The finish button first checks
 * hashFlagsChecks for checkbox questions and then runs SendSurvey, which serialises mRespuestas
 * into a form field. Both tasks share the progress dialog field and report their outcome through
 * an integer code that onPostExecute switches on.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Encuesta;
import net.bridario.core.v2.model.Pregunta;
import net.bridario.core.v2.model.RespuestaEncuesta;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Handles clicks for two views itself, the header logo area (acts as back) and the finish button;
 * every dynamically built widget gets its own anonymous listener instead.
 */
public class EncuestasActivity extends Activity implements OnClickListener {
    private ViewGroup mLayoutParent;
    private SharedPreferences preferences;
    private Context mContext = this;
    private TextView mTitleTextView;
    private ImageView mImagenLogo;
    private View mHeadBarView;
    private RelativeLayout mHeadBar;
    private TextView mTitleSurvey;
    private TextView mDescriptionSurvey;
    private TextView mDateSurvey;
    private Button btnTerminar;
    private LinearLayout layoutEncuestas;
    private LinearLayout layoutTerminar;
    /**
     * Category id from the intent, defaulting to 0, used only to look up the screen title in the
     * configuration's category map.
     */
    private int catId;
    private EditText mRespuestaText;
    private String titulo = "";
    /**
     * Outcome of GetEncuestas, written on the background thread and read in its onPostExecute: 1
     * for HTTP 200, 2 for 404, and 0 for any other status or an I/O failure.
     */
    private int opcionDevuelta = 0;
    private String x_api_key = "";
    private String udid = "";
    private String urlWs = "";
    /**
     * One entry per rendered question, in display order; the widget listeners change these objects
     * in place, and SendSurvey reads them when building the request.
     */
    private ArrayList<RespuestaEncuesta> mRespuestas = new ArrayList<RespuestaEncuesta>();
    /**
     * Filled by GetEncuestas parsing and only appended to, so it holds every question that parsed
     * without a JSONException.
     */
    private ArrayList<Pregunta> mPreguntas = new ArrayList<Pregunta>();
    private String hayEncuestas = "";
    private String idEncuesta = "";
    private String idUserDevice = "";
    /**
     * Scratch flag for the finish-button check; it is reset right after the warning so the next
     * press re-evaluates from scratch.
     */
    private boolean checkVacio = false;
    /**
     * Becomes true once at least one checkbox-type question has been rendered, switching the
     * finish button to the validation path.
     */
    private boolean hay_pregunta_con_check=false;
    /**
     * Maps each checkbox question id to whether the user has touched it, either by clicking any
     * option or by ticking its NSNC box; every entry starts false when the question is rendered.
     */
    private HashMap<String,Boolean> hashFlagsChecks = new HashMap<String, Boolean>();

	/**
	 * overridePendingTransition comes after finish so the custom close animation applies to this
	 * activity's exit.
	 */
	private void closeActivity(){
        Utils.vibrate(mContext);
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);					
	}
	
	private void setupWidgets(){ 
		mLayoutParent = (ViewGroup)findViewById(R.id.rootNode);
		mImagenLogo = (ImageView)findViewById(R.id.logoHeader);
		
		// The header logo is kept in preferences as Base64 text under ic_header and decoded into a
		// bitmap here on each start.
		byte[] decodedString =  Base64.decode(preferences.getString("ic_header", ""), Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);            
		mImagenLogo.setImageBitmap(decodedByte);
		
		mTitleTextView = (TextView)findViewById(R.id.titleScreen);	

		mTitleTextView.setText(titulo);
		mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
		mHeadBarView = findViewById(R.id.logoEmpresa);
		mHeadBarView.setOnClickListener(this);
		
		mHeadBar = (RelativeLayout)findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		
		btnTerminar = (Button)findViewById(R.id.btnTerminar);
		btnTerminar.setOnClickListener(this);
		btnTerminar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
		// Builds a pressed/normal state list: both states use a border in the foreground colour,
		// with the main colour normally and the hover colour while pressed.
		Drawable normalStateDrawable = AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX);
		Drawable pressedSateDrawable = AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX);
		StateListDrawable btnDrawable = AppConfigUtils.createStateDrawable(normalStateDrawable, pressedSateDrawable);
		btnTerminar.setBackgroundDrawable(btnDrawable);
		layoutEncuestas = (LinearLayout)findViewById(R.id.layoutSurveys);	
		layoutTerminar = (LinearLayout)findViewById(R.id.layoutTerminar);
		mTitleSurvey = (TextView)findViewById(R.id.titleSurvey);
		mDescriptionSurvey = (TextView)findViewById(R.id.descriptionSurvey);
		mDateSurvey = (TextView)findViewById(R.id.dateSurvey);

	}
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}
	@Override
	public void onClick(View v) {
		if(v == mHeadBarView) {
			closeActivity(); 
		}else if(v == btnTerminar){	
			// Every checkbox question must have a true flag before sending. Example: flags
			// {q1:true, q2:false} set checkVacio, show the warning, reset the flag and return
			// without sending; {q1:true, q2:true} falls through to the network check.
			if(hay_pregunta_con_check){
                Iterator it = hashFlagsChecks.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Boolean> pair = (Map.Entry<String, Boolean>)it.next();
                    String idQuestion = pair.getKey();

                    if(!pair.getValue().booleanValue()){
                        checkVacio=true;
                    }
                }
                if(checkVacio){
                    Toast.makeText(mContext, R.string.check_vacio, Toast.LENGTH_SHORT).show();
                    checkVacio=false;
                    return;
                }

                // The send only starts when a connection is reported; any exception while creating
                // or starting the task is swallowed.
                if (Utils.networkAvailable(mContext)) {
                    try {
                        SendSurvey sendSurvey = new SendSurvey();
                        sendSurvey.setShowProgressDialog(true);
                        sendSurvey.execute();

                    } catch (Exception ex) {

                    }
                } else {
                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }
            }else{
                // Without checkbox questions there is nothing to validate, so the survey is sent
                // directly.
                if (Utils.networkAvailable(mContext)) {
                    try {
                        SendSurvey sendSurvey = new SendSurvey();
                        sendSurvey.setShowProgressDialog(true);
                        sendSurvey.execute();

                    } catch (Exception ex) {

                    }
                } else {
                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }
            }
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The layout resource is chosen by the app configuration, so the view ids looked up in
		// setupWidgets must exist in every layout it can return.
		setContentView(AppConfigUtils.getSurveyLayout(this));

        // On Lollipop and later the status bar is tinted with the main colour darkened by scaling
        // its HSV value by 0.8, e.g. value 1.0 becomes 0.8 with hue and saturation unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The udid and id_device extras are read through getExtras, so the launching intent must
		// carry extras; id_device must be non-null because it is compared with equals below.
		udid = getIntent().getExtras().getString("udid");
		x_api_key = preferences.getString("X-API-KEY", "");
		catId = getIntent().getIntExtra("com.bridario.puublix2.extra.category_id", 0);
		idEncuesta = getIntent().getStringExtra("idSurvey");
		idUserDevice = getIntent().getExtras().getString("id_device");
		
		// The idUserDevice path segment is only included when a device user id was supplied; both
		// forms carry the advertiser id, udid and survey id.
		if(idUserDevice.equals("")){
			urlWs = "https://www.surveys-service.example/api/surveys/getsurvey/idAdvertiser/"+AppConfigUtils.getConfiguration(mContext).idAdvertiser+"/udid/"+udid+"/idsurvey/"+idEncuesta+"/format/json";
		}else{
			urlWs = "https://www.surveys-service.example/api/surveys/getsurvey/idAdvertiser/"+AppConfigUtils.getConfiguration(mContext).idAdvertiser+"/udid/"+udid+"/idUserDevice/"+idUserDevice+"/idsurvey/"+idEncuesta+"/format/json";
		}
		// Assumes the configuration's category map has an entry for catId; the title is applied in
		// setupWidgets, which must run afterwards.
		titulo = AppConfigUtils.getConfiguration(this).categoryMapById.get(catId).title;
		
		// Widgets must be looked up before GetEncuestas starts, because its onPostExecute writes
		// into these views and into layoutEncuestas.
		setupWidgets();
		if(Utils.networkAvailable(mContext)){
			try{
				GetEncuestas getEncuestas = new GetEncuestas();
				getEncuestas.setShowProgressDialog(true);
				getEncuestas.execute();	 
					
			}catch(Exception ex){ 
 
			}
		}else{
			Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
		}
		
		
		// This runs before the task's results arrive on the main thread, so the typeface is
		// applied to the views present in the static layout. Interface types 1, 2, 4, 7 and 9 use
		// the regular face, 3 uses the light face, and any other type keeps the default.
		switch(AppConfigUtils.getConfiguration(mContext).tipoInterfaz){
		case 1:
		case 2:
		case 4:
			FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 7:
		case 9:
			FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
			break;
		case 3:
			FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Fetches the survey with a GET: the background step returns the raw body (or null) and
	 * records the status in the activity's opcionDevuelta, and onPostExecute turns the JSON into
	 * views.
	 */
	public class GetEncuestas extends AsyncTask<String, String, String> {
		private boolean showProgressDialog = false;
		@Override
		protected String doInBackground(String... params) {
			String respXml = null;
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlWs);
			
			// The API key stored in preferences authenticates every request; it defaults to an
			// empty string when absent.
			request.setHeader("X-API-KEY", x_api_key);
			
			try
			{
				HttpResponse response = client.execute(request);
				StatusLine statusLine = response.getStatusLine();
				// On 200 the entity is copied into a byte buffer and converted with the platform
				// default charset.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) 
				{
					opcionDevuelta = 1;
					ByteArrayOutputStream out = new  ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					respXml = out.toString();					
				} 
				else
				{
					// 404 is treated as "already answered" (case 2 below); the thrown IOException
					// is caught just below, so the method returns null. Other non-200 statuses
					// leave the code at 0.
					if(statusLine.getStatusCode() == 404){
						opcionDevuelta = 2;
						//Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
					
				}
			} 
			catch (IOException e) 
			{ 
			} 
			
			return respXml;			
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog only exists because callers always set showProgressDialog before execute;
			// dismiss assumes onPreExecute created it.
			progress.dismiss();
			switch(opcionDevuelta){
			case 1:	//hay encuesta		
				Encuesta mEncuesta = new Encuesta();		
				try {
					// The top-level fields are read before the question loop, so a missing one
					// skips the whole loop and none of the survey setters run.
					JSONObject json = new JSONObject(result);
					String id = json.getString("id");
					String title = json.getString("title");
					String description = json.getString("description");
					String start = json.getString("start");
					String end = json.getString("end");
					JSONArray questions = json.getJSONArray("questions");
					
					// Each question is parsed in its own try: type 1 additionally needs an options
					// array and maxselect, types 2 and 3 need nothing more, and an unrecognised
					// type is still added without options.
					for(int i = 0; i < questions.length(); i++){
					try{
					JSONObject pregunta = questions.getJSONObject(i);
						String idPregunta = pregunta.getString("id");
						String questionPregunta = pregunta.getString("question");
						String hasNSNCPregunta = pregunta.getString("hasnsnc");;
						String idPollType = pregunta.getString("idPollType");
						Pregunta mPregunta = new Pregunta();
						switch(idPollType){
						case "1":
							//checkbox
							JSONArray jSonOptions = pregunta.getJSONArray("options");
                            ArrayList<String> options = new ArrayList<String>();
                            for(int j = 0; j <jSonOptions.length(); j++){
								options.add(jSonOptions.getString(j));
							}
							mPregunta.setmOptions(options);
							String maxSelectPregunta = pregunta.getString("maxselect");
							mPregunta.setmMaxSelect(maxSelectPregunta);
							break;
						case "2":
							//campo de texto
							 break;
						case "3":
							//puntuacion
							break;
						}
							mPregunta.setmIdQuestion(idPregunta);
							mPregunta.setmIdPollType(idPollType);
							mPregunta.setmQuestion(questionPregunta);
							mPregunta.setmNSNC(hasNSNCPregunta);
							mPreguntas.add(mPregunta);
					}catch(JSONException ex){
						// una pregunta mal formada se omite
					}
					}
					mEncuesta.setmIdSurvey(id);
					mEncuesta.setmTitle(title);
					mEncuesta.setmDescription(description);
					mEncuesta.setmStart(start);
					mEncuesta.setmEnd(end);
					mEncuesta.setmQuestions(mPreguntas);	
										
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mTitleSurvey.setText(mEncuesta.getmTitle());
				mDescriptionSurvey.setText(mEncuesta.getmDescription());
								
				// Builds a validity line as label + formatted start + label + formatted end.
				mDateSurvey.setText(mContext.getResources().getString(R.string.valido)+Utils.formatTimeString4(mEncuesta.getmStart()) +mContext.getResources().getString(R.string.hasta) +Utils.formatTimeString4(mEncuesta.getmEnd()));
				
				// Each recognised type adds exactly one RespuestaEncuesta to mRespuestas and one
				// view to layoutEncuestas; an unrecognised type adds neither.
				for(int i=0;i<mPreguntas.size();i++){
					final Pregunta mPregunta = mPreguntas.get(i);
					switch(mPregunta.getmIdPollType()){
					case "1":
						//Checkbox		
						hashFlagsChecks.put(mPregunta.getmIdQuestion(),false);
						hay_pregunta_con_check=true;
						final RespuestaEncuesta respuestaCheckbox = new  RespuestaEncuesta();
						// idCheckOptions holds the CheckBoxes currently ticked, and
						// listAnswersCheckOptions holds their ids as strings in the order they
						// were ticked; the answer string is rebuilt from the latter.
						final List<CheckBox> idCheckOptions = new ArrayList<CheckBox>();
						final List<String> listAnswersCheckOptions = new ArrayList<String>();
						respuestaCheckbox.setmIdQuestion(mPregunta.getmIdQuestion());
						ArrayList<String> options = mPregunta.getmOptions();
						View viewQuestions = getLayoutInflater().inflate(R.layout.list_item_survey_questions, null);	
						LinearLayout layoutQuestions = (LinearLayout)viewQuestions.findViewById(R.id.layoutQuestions);
						TextView titleSurvey = (TextView)viewQuestions.findViewById(R.id.titleSurvey);	
						titleSurvey.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
						titleSurvey.setText(mPregunta.getmQuestion());
						TextView maxAnswers = (TextView)viewQuestions.findViewById(R.id.maxAnswersSurvey);
						maxAnswers.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
						// Shows the max-selection label followed by the raw maxselect value from
						// the server.
						String max = mContext.getResources().getString(R.string.max)+mPreguntas.get(i).getmMaxSelect();
						maxAnswers.setText(max);
						final CheckBox checkNSNC = (CheckBox)viewQuestions.findViewById(R.id.checkNSNC);
						// hasnsnc "0" hides the NSNC box; any other value shows it.
						if(mPregunta.getmNSNC().equals("0")){
							checkNSNC.setVisibility(View.GONE);
						}else{
							checkNSNC.setVisibility(View.VISIBLE);
						}
						
						checkNSNC.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Ticking NSNC stores "nsnc", hides the options and marks the
								// question answered; the ticked options and their lists are left
								// untouched.
								if(checkNSNC.isChecked()){
									respuestaCheckbox.setmAnswer("nsnc");
									layoutQuestions.setVisibility(View.GONE);


                                    hashFlagsChecks.put(mPregunta.getmIdQuestion(),true);

                                }else{
                                    hashFlagsChecks.put(mPregunta.getmIdQuestion(),false);


									// Unticking NSNC rebuilds the answer from the ticked option
									// boxes. Spacer Views fail the CheckBox cast and are skipped
									// by the catch. Example: options 1 and 3 ticked gives "1,3,"
									// trimmed to "1,3"; with none ticked the answer keeps its
									// previous value.
									String ids ="";
									for(int p=0;p<layoutQuestions.getChildCount();p++){
										View view = layoutQuestions.getChildAt(p);
										try{//comprobamos si es CheckBox y si esta marcado
											CheckBox child = (CheckBox)view;
											if(child.isChecked()){
												ids = ids+child.getId()+",";
                                                try{
                                                    hashFlagsChecks.put(mPregunta.getmIdQuestion(),true);

                                                }catch (Exception ef){

                                                }



											}
										}catch(Exception e){
										}
									}
									if(!ids.equals("")){
										ids = ids.substring(0,ids.length()-1);
										respuestaCheckbox.setmAnswer(ids);
									}
									layoutQuestions.setVisibility(View.VISIBLE);
									
								}							
							}
						});
						
						
						//Linearlayout con tantos botones como opciones
						for(int j=0;j<options.size();j++){
							CheckBox checkOption  = new  CheckBox(mContext);
							checkOption.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.selector_option));
							checkOption.setPadding(25, 0, 0, 0);
							checkOption.setText(options.get(j));
							checkOption.setTextSize(12);
							checkOption.setTextColor(Color.parseColor("#808080"));
							checkOption.setId(j+1);
                            // Raw cast so the inner listener can use the list through an
                            // effectively final ArrayList reference.
                            final ArrayList<CheckBox> finalListIdCheckOptions = (ArrayList)idCheckOptions;
                            checkOption.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									//llenaramoa el mapa de preguntas
									hashFlagsChecks.put(mPregunta.getmIdQuestion(),true);
									// Looks for this box among the ticked ones; after the loop
									// isCheck is the match, or the last element when there is no
									// match, or null for an empty list.
									boolean findCheck = false;
									CheckBox isCheck= null;
									for(int x=0;x<finalListIdCheckOptions.size();x++){
										isCheck = finalListIdCheckOptions.get(x);
										if(isCheck.getId()==checkOption.getId()){
											findCheck = true;
											break;
										}
									}
									
									
									// maxselect must be a decimal integer; Integer.valueOf throws
									// NumberFormatException otherwise.
									int conta = Integer.valueOf(mPregunta.getmMaxSelect());
									// Single-select: the list holds at most one box, so isCheck is
									// the previous choice. Example: option 2 ticked, user clicks
									// 4: option 2 is unticked and removed and 4 is added, giving
									// "4". Clicking the ticked option again re-ticks it, so the
									// choice can only be cleared through NSNC.
									if(conta==1){
										if(checkOption.isChecked()){
											if(isCheck!=null){
												isCheck.setChecked(false);
												finalListIdCheckOptions.remove(isCheck);
	                                            listAnswersCheckOptions.remove(String.valueOf(isCheck.getId()));
	                                            respuestaCheckbox.setmAnswer(listAnswersCheckOptions.toString().replace("[", "").replace("]", ""));
											}
                                            checkOption.setChecked(true);
                                            finalListIdCheckOptions.add(checkOption);
                                            listAnswersCheckOptions.add(String.valueOf(checkOption.getId()));
										}else{
											checkOption.setChecked(true);
											return;
										}
									}else{				
										// Multi-select with a limit. Example: maxselect 2 with
										// options 1 and 3 ticked; ticking 5 finds size 2 >= 2, so
										// 5 is unticked and the answer stays "1, 3".
										if(checkOption.isChecked()){	
											if(finalListIdCheckOptions.size()>=conta){
												checkOption.setChecked(false);
												return;
											}else{
												finalListIdCheckOptions.add(checkOption);
                                                checkOption.setChecked(true);
                                                listAnswersCheckOptions.add(String.valueOf(checkOption.getId()));
											}
											
										}else{
											// An untick of a box not in the list changes nothing;
											// the last remaining choice is re-ticked, so at least
											// one option stays selected once any was chosen.
											if(!findCheck){
												return;
											}else{
												if(finalListIdCheckOptions.size()==1){
													checkOption.setChecked(true);
													return;
												}else{
                                                    finalListIdCheckOptions.size();
                                                    Integer x = Integer.valueOf(mPregunta.getmMaxSelect());
													finalListIdCheckOptions.remove(checkOption);
													checkOption.setChecked(false);
                                                    listAnswersCheckOptions.remove(String.valueOf(checkOption.getId()));

                                                }		
											}									
										}
									}

									// The list's toString with the brackets removed gives a
									// comma-and-space list, e.g. [1, 3] becomes "1, 3".
									respuestaCheckbox.setmAnswer(listAnswersCheckOptions.toString().replace("[","").replace("]",""));

								}
							});
							layoutQuestions.addView(checkOption);

                            View view = new View(mContext);
							view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 30));
							view.setBackgroundColor(Color.parseColor("#FFFFFF"));
							layoutQuestions.addView(view);
							
						}
						
						
						// Answers are appended in the same order as mPreguntas, so the request
						// lists questions in display order.
						mRespuestas.add(respuestaCheckbox);
						layoutEncuestas.addView(viewQuestions);
						break;
					case "2":
						//campo de texto
						RespuestaEncuesta respuestaText = new  RespuestaEncuesta();
						respuestaText.setmIdQuestion(mPregunta.getmIdQuestion());
						respuestaText.setmAnswer("");
						View viewQuestion = getLayoutInflater().inflate(R.layout.list_item_survey_texfield, null);
						final EditText mRespuestaText = (EditText)viewQuestion.findViewById(R.id.editTextRespuesta);
						mRespuestaText.setTag(respuestaText);
                        final RespuestaEncuesta finalRespuestaText = respuestaText;

                        mRespuestaText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Typed text is stored as is; clearing the field back to empty
                                // stores "nsnc", while a field never typed in keeps "".
                                if(s.length() > 0)
                                {
                                    finalRespuestaText.setmAnswer(s.toString());
                                }else if(s.length() == 0){
                                    finalRespuestaText.setmAnswer("nsnc");
                                }
                            }
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        });
						LinearLayout layout = (LinearLayout)viewQuestion.findViewById(R.id.layoutQuestions);
						TextView titleSurveyText = (TextView)viewQuestion.findViewById(R.id.titleSurvey);	
						titleSurveyText.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
						titleSurveyText.setText(mPregunta.getmQuestion());
						final CheckBox checkNSNCText = (CheckBox)viewQuestion.findViewById(R.id.checkNSNC);		
						if(mPregunta.getmNSNC().equals("0")){
							checkNSNCText.setVisibility(View.GONE);
						}else{
							checkNSNCText.setVisibility(View.VISIBLE);
						}
						checkNSNCText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(checkNSNCText.isChecked()){
									// NSNC hides the field and stores "nsnc"; unticking restores
									// the current text, which is "" for an empty field, unlike the
									// watcher's "nsnc".
									respuestaText.setmAnswer("nsnc");
									mRespuestaText.setVisibility(View.GONE);
								}else{
									mRespuestaText.setVisibility(View.VISIBLE);
									respuestaText.setmAnswer(mRespuestaText.getText().toString());
								}							
							}
						});
						
						
						layoutEncuestas.addView(viewQuestion);
						mRespuestas.add(respuestaText);
						break;
					case "3":
						//puntuacion
						View viewRatingBar = getLayoutInflater().inflate(R.layout.list_item_survey_puntuation, null);
						final RespuestaEncuesta respuestaStars = new RespuestaEncuesta();
						respuestaStars.setmIdQuestion(mPregunta.getmIdQuestion());						
						// The recorded answer starts at "1" while the bar is drawn at 0.5, so an
						// untouched rating question is sent as 1.
						respuestaStars.setmAnswer("1");
						TextView titleSurveyStars = (TextView)viewRatingBar.findViewById(R.id.titleSurvey);	
						titleSurveyStars.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

						titleSurveyStars.setText(mPregunta.getmQuestion());
						final RatingBar ratingBar = (RatingBar)viewRatingBar.findViewById(R.id.ratingBar);
						LinearLayout layoutStars = new LinearLayout(mContext);
						layoutStars.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						layoutStars.setOrientation(LinearLayout.VERTICAL);
						layoutStars.setGravity(Gravity.CENTER);
						ratingBar.setRating((float) 0.5);				
						ratingBar.setMax(5);
						ratingBar.setTag(respuestaStars);
						// Touches go to the shared onTouchClickListener, which reads the answer
						// object from the tag set just above.
						ratingBar.setOnTouchListener(onTouchClickListener);
						 
						final CheckBox checkNSNCStars = (CheckBox)viewRatingBar.findViewById(R.id.checkNSNC);
						if(mPregunta.getmNSNC().equals("0")){
							checkNSNCStars.setVisibility(View.GONE);
						}else{
							checkNSNCStars.setVisibility(View.VISIBLE);
						}
						checkNSNCStars.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(checkNSNCStars.isChecked()){
									respuestaStars.setmAnswer("nsnc");
									ratingBar.setVisibility(View.GONE);
								}else{
									
									ratingBar.setVisibility(View.VISIBLE);
									// Unticking NSNC stores the bar's float rating as text, e.g.
									// "3.0", whereas the touch handler stores whole numbers such
									// as "3".
									respuestaStars.setmAnswer(String.valueOf(ratingBar.getRating()));
								}								
							}
						});	
						
						mRespuestas.add(respuestaStars);
						layoutEncuestas.addView(viewRatingBar);
						break;
					}
				}
				break;
			// 404 from the fetch: hide the finish area and the description and show the
			// already-answered message as the title.
			case 2:
				layoutTerminar.setVisibility(View.GONE);
				mDescriptionSurvey.setVisibility(View.GONE);
				mTitleSurvey.setText(mContext.getResources().getString(R.string.already_answer));
				break;
			// Any other outcome, including a failed request, shows the no-connection message.
			default:
				Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
				break;
			}

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showProgressDialog){
				progress = new ProgressDialog(mContext);
				progress.setTitle(mContext.getResources().getString(R.string.check_surveys));
				progress.setMessage(mContext.getResources().getString(R.string.procesando));
				progress.setCancelable(false);
				progress.show();
			}
		}
		
		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}
	}
	
	/**
	 * Shared by both tasks: each onPreExecute replaces it, and each onPostExecute dismisses
	 * whichever instance is current.
	 */
	ProgressDialog progress;	
	/**
	 * Posts the answers. Its own opcionDevuelta field shadows the activity's: 1 for 200, 2 for
	 * 401, 3 for 400, and 0 for anything else or an I/O failure.
	 */
	public class SendSurvey extends AsyncTask<String, String, String> {
		int opcionDevuelta = 0;
		private boolean showProgressDialog = false;
		@Override
		protected String doInBackground(String... params) {
			String respXml = "";
			HttpClient client = new DefaultHttpClient();
			String URL = "https://www.surveys-service.example/api/surveys/saveresult/format/json";
			HttpPost post = new HttpPost(URL);
			post.setHeader("X-API-KEY", x_api_key);
			
			  try { 
				  
				  // The capacity of 2 is only a starting size; the list ends up with five form
				  // fields.
				  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
			        nameValuePairs.add(new BasicNameValuePair("udid", udid));
			        nameValuePairs.add(new BasicNameValuePair("idUserDevice", idUserDevice));
			        nameValuePairs.add(new BasicNameValuePair("idPoll", idEncuesta));

			      //JSONObject
					String json ="";	
			      // Builds the answers object by hand, keyed by question id. Example: question 7
			      // with answer "1, 3" becomes "7":{"idQuestion":"7","answer":"1, 3"}; entries are
			      // comma-separated and the whole string is wrapped in braces below.
			      for(int i=0;i<mRespuestas.size();i++){
			    	  String idQuestion = String.valueOf(mRespuestas.get(i).getmIdQuestion());
			    	  // String.valueOf turns a null answer into the text "null".
			    	  String answer = String.valueOf(mRespuestas.get(i).getmAnswer());

			    	  // Drops one trailing comma so lists built as "1,3," are sent as "1,3"; the
			    	  // answer is trimmed and escaped with JSONObject.quote, while the ids are
			    	  // inserted without escaping.
			    	  if(answer.length()!=0){
			    		  if((answer.substring(answer.length()-1, answer.length())).equals(",")){
			    			  answer = answer.substring(0, answer.length()-1);
			    		  }
			    	  }
			    	  json += "\""+idQuestion+"\":{\"idQuestion\":\""+idQuestion+"\",\"answer\":"+JSONObject.quote(answer.trim())+"}";
			    	  if(i!=mRespuestas.size()-1){
			    		  json += ",";			    		  
			    	  }

					
			      }
			      json = "{"+json+"}";
			      nameValuePairs.add(new BasicNameValuePair("answers",json));
			        // The fields are sent URL-form-encoded as UTF-8, with the answers JSON as a
			        // single field value.
			        post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			        HttpResponse response = client.execute(post);
					// The body is read before the status is checked, so it is available to
					// onPostExecute for every status code.
					respXml = EntityUtils.toString(response.getEntity());	
					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) 
					{
						opcionDevuelta = 1;
					}else if(statusLine.getStatusCode() == 401){
						opcionDevuelta = 2;
					}else if(statusLine.getStatusCode() == 400){
						opcionDevuelta = 3;
					} 
				} catch (IOException e) { 
				}
			  return respXml;	
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progress.dismiss();
			
			
			if(result!=null){
				switch(opcionDevuelta){
				case 1:	//	Todo ok	
					// The body is Java-unescaped before parsing; points and pointsAdded are read
					// from it, and any parse failure is ignored so the success toast and close
					// still happen.
					String resultUnescape = StringEscapeUtils.unescapeJava(result);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(resultUnescape);
						String points = jsonObject.getString("points");
						boolean pointsAdded = jsonObject
								.getBoolean("pointsAdded");
						// The points dialog is only shown when the server added points and a
						// device user id exists.
						if(pointsAdded&&!idUserDevice.equals("")){
							Intent pointsIntent = new Intent(mContext, SharedDialog.class);
							pointsIntent.putExtra("Points", points);
							mContext.startActivity(pointsIntent);
						}
					} catch (Exception e) {
					}							
							
					Toast.makeText(mContext, mContext.getResources().getString(R.string.survey_ok), Toast.LENGTH_SHORT).show();
					closeActivity();
					break;
					
				// 401 is reported as already answered and 400 as empty answers; the screen stays
				// open in both cases so the user can retry.
				case 2:
					String resultUnescapeAlready = StringEscapeUtils.unescapeJava(result);
					Toast.makeText(mContext, mContext.getResources().getString(R.string.already_answer), Toast.LENGTH_SHORT).show();
					break;
					
				case 3:
					String resultUnescapErro = StringEscapeUtils.unescapeJava(result);
					Toast.makeText(mContext, mContext.getResources().getString(R.string.answers_empty), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showProgressDialog){
				// Uses the activity itself as the dialog context, which is the same object as
				// mContext.
				progress = new ProgressDialog(EncuestasActivity.this);
				progress.setTitle(mContext.getResources().getString(R.string.send_surveys));
				progress.setMessage(mContext.getResources().getString(R.string.procesando));
				progress.setCancelable(false);
				progress.show();
			}
		}
		
		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}
	}
	
	
	
	 /**
	  * Converts the touch's x position into one of five stars: index = 1 + floor(5x / width).
	  * Example: width 500 and x 230 gives 1 + 2 = 3, so the bar shows 3 and the answer becomes
	  * "3". Returning true consumes every touch event, so the bar's own touch handling does not
	  * run.
	  */
	 OnTouchListener onTouchClickListener = new OnTouchListener() {
	
	     @Override
	     public boolean onTouch(View v, MotionEvent event)
	     {
	    	RespuestaEncuesta respuestEncuesta = (RespuestaEncuesta)v.getTag();
	    	float pos = event.getX();
	         int index = 1+(int) ((5f*pos) / v.getWidth());
	     
	         RatingBar bar = (RatingBar) v;
	         bar.setRating(index);
	         String ratingString = String.valueOf((int) bar.getRating());
	         // A rating that reads as 0 is recorded as 1, so the stored answer is never below one
	         // star.
	         if(ratingString.equals("0")){
	        	 ratingString = "1";	        	 
	         }
	         respuestEncuesta.setmAnswer(ratingString);
	         return true;
	     }

	   };

}
