package net.bridario.core.v2.chat.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.SupportContract;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.ChatConfigs;
import net.bridario.core.v2.chat.modal.ChatMessage;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Vista que muestra una habitacion, con todos los mensajes entre usuarios
 */
public class ChatRoomFragment extends Fragment implements OnClickListener {

	
  /**
   * Request code that onActivityResult matches to recognise the gallery pick.
   */
  public final static int REQUEST_PICTURE = 1;
  private ScrollView scrollMessageContainer;
  private LinearLayout layChatContainer;
  private ImageView imgBackgroundRoom;
  private TextView txtHeadBarGroupRoom;
  private TextView txtAttachImage;
  private LinearLayout layRoomControls;
  private EditText edWriteMessage;
  private TextView txtHeadBarCallRoom;
  private TextView txtHeadBarMessageRoom;
  private TextView txtSendMessage;
  private String idContactUserDevice;
  private String lastDateMessage;  
  private ProgressBar spinnerLoadingMessages;
  private ImageView mImagenLogo;
  protected ImageLoader imageLoader = ImageLoader.getInstance();
  DisplayImageOptions options;
  private ArrayList<ChatMessage> mListMessages;
  private GetChatMessagesTask getMessages;
  private SendChatMessagesTask sendMessage;
  private RelativeLayout mHeadBar;
  private View mHeadBarLogoView;
  private TextView mTitleTextView;
  private ImageView mImageBackIcon;
  private SharedPreferences mPreferences;
  private String id_user_device;
  /**
   * Maps a message id to its child index in layChatContainer. The read-check walk starts from that
   * index.
   */
  public HashMap<String, Integer> mapVersionCodeMessageToRowIndexMessage;
  /**
   * Milliseconds between the end of one poll and the start of the next.
   */
  protected final static long DELAY_TO_REQUEST_AGAIN=5000;

  /**
   * Hilo que hara una consulta para pedir la lista de mensajes y actualizar el
   * chat
   */
  private Runnable requestController = new Runnable() {
    @Override
    public void run() {
      getMessages = new GetChatMessagesTask(getActivity());
      getMessages.execute();

    }
  };

  private Handler mHandler = new Handler();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.chat_room_fragment, container, false);
    setRetainInstance(true);
    setupWidgets(view);
    // The arguments must contain "id_user_device", "userName" and "viaPush". A missing id makes
    // isEmpty throw.
    idContactUserDevice = getArguments().getString("id_user_device");
    // mPreferences is only assigned inside setupWidgets, so that call has to come first.
    id_user_device = mPreferences.getString("id_device", "");
    mTitleTextView.setText(getArguments().getString("userName"));
    //Si idContactUserDevice está vacío, ocultamos las opciones de contacto
    if (idContactUserDevice.isEmpty()) {
      layRoomControls.setVisibility(View.GONE);
    }
    // The sentinel is earlier than any real message, so the first message shown always gets a date
    // header. It must keep the yyyy-MM-dd layout, because it is parsed at offsets 0, 5 and 8.
    lastDateMessage="1900-01-01";
    if(getArguments().getBoolean("viaPush")){
      //Borramos la notificación de esta conversación que ha quedado huerfana
      NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(
              Context.NOTIFICATION_SERVICE);
// Only the notification posted with this same id is removed.
nMgr.cancel(10000000);      
    }

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);    
    spinnerLoadingMessages.setVisibility(View.VISIBLE);    
    // Cached rows are added before polling starts in onResume, so new messages from the server are
    // appended after them. lastDateMessage then carries over and no duplicate date header is
    // added.
    AddCachedMessagesFromBDToChatContainer();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      // getMessages is still null if the fragment pauses before the first delayed poll has run.
      // The catch absorbs that case.
      mHandler.removeCallbacksAndMessages(null);
      getMessages.cancel(true);
    } catch (Exception e) {

    }    
    // Push notifications are re-enabled whenever the room is not on screen. onResume turns them
    // off again.
    ChatConfigs.enablePushChatMessages = true;
  }

  @Override
  public void onResume() {
    super.onResume();
// The delay lets the view finish laying out before the first poll.
mHandler.postDelayed(new Runnable() {
  
  @Override
  public void run() {
    requestController.run();
  }
}, 200);
    
    //Desactivamos las notificaciones push mientras estamos en la habitacion
    
    ChatConfigs.enablePushChatMessages = false;

  }

  /**
   * Metodo para configurar los widgets por defecto.
   */
  public void setupWidgets(View view) {
    // Instanciar el objeto mPreferences
    mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    //Map para relacionar el id del mensaje con el index de la fila para actualizar luego el jpg check de los mensajes leidos
    mapVersionCodeMessageToRowIndexMessage=new HashMap<String, Integer>();
    imgBackgroundRoom = (ImageView) view.findViewById(R.id.imgBackgroundRoom);
    changeBg(imgBackgroundRoom);
    spinnerLoadingMessages = (ProgressBar) view
        .findViewById(R.id.spinnerLoadingMessages);    
    
    
    /**
     * Comienza el codigo para el Headbar***********************
     */
    mHeadBar = (RelativeLayout) view.findViewById(R.id.headBar);
    // Recuperar el color de la configuracion
    mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils
        .getConfiguration(getActivity()).mainColorHEX));
    // Imagen Logo de la empresa

    mImagenLogo = (ImageView) view.findViewById(R.id.logoHeader);
    // Recuperar la foto logo de la empresa, guardada en las preferencias, y mostrarla en la
    // caja correcta
    byte[] imageAsBytes = Base64.decode(mPreferences.getString("ic_header", ""),
        Base64.DEFAULT);
    // If the stored value is not a decodable image, decodeByteArray returns null and the logo view
    // shows nothing.
    Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0,
        imageAsBytes.length);
    mImagenLogo.setImageBitmap(bitmap);
    // Titulo que mostraremos en la actividad
    mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);
    mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils
        .getConfiguration(getActivity()).foregroundHEX));
    mHeadBarLogoView = view.findViewById(R.id.logoEmpresa);
    mHeadBarLogoView.setOnClickListener(this);
    /**
     * Termina el codigo para el Headbar***********************
     */
    layRoomControls = (LinearLayout) view.findViewById(R.id.layRoomControls);
    txtHeadBarGroupRoom = (TextView) view.findViewById(R.id.txtHeadBarGroupRoom);
    txtHeadBarGroupRoom.setOnClickListener(this);
    txtHeadBarGroupRoom.setTextColor(Color.WHITE);
    txtHeadBarGroupRoom.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
    txtHeadBarGroupRoom.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

    txtHeadBarMessageRoom = (TextView) view
        .findViewById(R.id.txtHeadBarMessageRoom);
    txtHeadBarMessageRoom.setTextColor(Color.WHITE);
    txtHeadBarMessageRoom.setOnClickListener(this);
    txtHeadBarMessageRoom.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
    txtHeadBarMessageRoom.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

    txtHeadBarCallRoom = (TextView) view.findViewById(R.id.txtHeadBarCallRoom);
    txtHeadBarCallRoom.setTextColor(Color.WHITE);
    txtHeadBarCallRoom.setOnClickListener(this);
    txtHeadBarCallRoom.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
    txtHeadBarCallRoom.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
    
    layRoomControls.setVisibility(View.GONE);
    txtAttachImage = (TextView) view.findViewById(R.id.txtAttachImage);
    txtAttachImage.setTextColor(Color.parseColor(AppConfigUtils
        .getConfiguration(getActivity()).mainColorHEX));
    txtAttachImage.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
    txtAttachImage.setOnClickListener(this);
    mImageBackIcon= (ImageView)view.findViewById(R.id.imageBackIcon);
    mImageBackIcon.setColorFilter(Color.parseColor(AppConfigUtils
        .getConfiguration(getActivity()).mainColorHEX));
    
    
    txtSendMessage = (TextView) view.findViewById(R.id.txtSendChatMessage);
    txtSendMessage.setTextColor(getResources().getColor(R.color.white));
    txtSendMessage.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
    txtSendMessage.setOnClickListener(this);
    edWriteMessage = (EditText) view.findViewById(R.id.edWriteMessage);
    layChatContainer = (LinearLayout) view.findViewById(R.id.layChatContainer);
    scrollMessageContainer = (ScrollView) view.findViewById(R.id.scrollChat);

    imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
    options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_launcher_app)
        .showImageOnFail(R.drawable.default_img).cacheInMemory(true)
        .cacheOnDisk(true).considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new SimpleBitmapDisplayer()).build();

  }

  /**
   * Metodo para cambiar de fondo la habitacion del chat
   */
  private void changeBg(ImageView img) {
    byte[] imageAsBytes = Base64.decode(mPreferences.getString("bgBase64", ""),
        Base64.DEFAULT);
    Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0,
        imageAsBytes.length);
    img.setImageBitmap(bitmap);

  }

  @Override
  public void onClick(View view) {
    if (view == txtSendMessage) {
      if (!edWriteMessage.getText().toString().isEmpty()) {
        
        String mensaje=edWriteMessage.getText().toString();        
        sendMessage=new SendChatMessagesTask(getActivity(), mensaje, "text");
        sendMessage.execute();
        edWriteMessage.setText("");        
      }
    }else if(view==txtAttachImage){
      anadirFoto();
    }else if(view==mHeadBarLogoView){
      getActivity().onBackPressed();
    }else if(view==txtHeadBarGroupRoom){
      //Forzamos al activity a que cambie al fragment donde se muestra la lista de contactos
    ((ChatActivity)getActivity()).setContactsListFragment();
    }else if (view==txtHeadBarMessageRoom) {
      //Forzamos al activity a que cambie al fragment donde se muestra la lista de conversaciones recientes
      ((ChatActivity)getActivity()).setLastConversationsFragment();
    }
  }

  /**
   * Tarea que realizará peticiones HTTP para recibir en formato json la lista
   * de mensajes del chat
   */
  public class GetChatMessagesTask extends AsyncTask<String, String, String> {

    /**
     * Polls the server for new messages, stores them, appends them to the view and reschedules
     * itself.
     */
    Context mContext;

    /**
     * Código de respuesta 200
     */
    private int RESPONSE_OK = 200;

    /**
     * Código de respuesta 400
     */
    private int RESPONSE_BAD_REQUEST = 400;

    /**
     * Código de respuesta 403
     */
    private int RESPONSE_IM_NOT_ADMIN = 403;
    
    /**
     * Código de respuesta 404
     */
    private int RESPONSE_NO_MESSAGES_AVALIABLE = 404;

    /**
     * Entero para saber la opcion escogida y poder hacer una accion
     */
    private int opcionDevuelta = 0;

    /**
     * String con la url de la peticion a enviar
     */
    private String url = "https://www.chatservice.example/api/chat/messages/user/";

    private String x_api_key;

    public GetChatMessagesTask(Context context) {
      // Inicializar variables
      mContext = context;

    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      x_api_key = mPreferences.getString("X-API-KEY", "");

    }

    public void checkRowMessagesToDoubleCheckReadMessages(String idMessage){
      //Obtener el index de la fila del mensaje con ese id
      if(mapVersionCodeMessageToRowIndexMessage.get(idMessage)!=null){
      int index=mapVersionCodeMessageToRowIndexMessage.get(idMessage);
      //Recorrer las vistas del container hacia atras hasta encontrar una fila ya marcada
      boolean stopRecurrentCheckView=false;
      if(layChatContainer!=null&&layChatContainer.getChildCount()>0){
      // Walks backwards from the row of the last message the server reports as read. Each row
      // tagged "unchecked" gets the read icon and the tag "checked", and the walk stops at the
      // first row already "checked". Date header rows have no tag, so they are skipped. The walk
      // ends before index 0, and an error on one row only skips that row.
      while (index>0&&!stopRecurrentCheckView) {
        try {
          if(layChatContainer.getChildAt(index).getTag()!=null){
            LinearLayout viewMessageRow=(LinearLayout)layChatContainer.getChildAt(index);
            if(viewMessageRow.getTag().toString().equals("unchecked")){
              // Relies on the row layout: child 0 holds a RelativeLayout whose child 0 is the
              // bubble, and the status icon is child 2 of the bubble.
              RelativeLayout viewLayBubbletxtStatusTime= (RelativeLayout)((RelativeLayout)viewMessageRow.getChildAt(0)).getChildAt(0);
              ImageView imgcheck=(ImageView)viewLayBubbletxtStatusTime.getChildAt(2);
              imgcheck.setBackgroundDrawable(getActivity().getResources()
                  .getDrawable(R.drawable.chat_check_c));
              viewMessageRow.setTag("checked");              
            }else {
              stopRecurrentCheckView=true;
            }
          }
          
        } catch (Exception e) {
         
        }
        index--;
      }
      }
      }
    }
    
    @Override
    protected String doInBackground(String... params) {

      // Creamos un cliente
      HttpClient client = new DefaultHttpClient();

      // Añadimos la url concatenando todo
      HttpGet post=null;
      // With no contact, all messages newer than the highest stored id are requested. With a
      // contact, only that conversation's newest id is used as the starting point.
      if(idContactUserDevice.isEmpty()){
        post = new HttpGet(url + id_user_device + "/lastmsg/"+getLastMsgId());
      }else {
        //Obtenemos el idLastMessage de este chat
        String lastIdMsgForThisChat=getLastMsgIdForThisUser(idContactUserDevice);
        post = new HttpGet(url + id_user_device + "/friend/"+idContactUserDevice+"/lastmsg/"+lastIdMsgForThisChat); 
      }
      // Añadimos las cabeceras
      post.addHeader("X-API-KEY", x_api_key);
      // Hay que hacer una consulta.
      if (!this.isCancelled()) {
        try {
          // Ejecutamos
          HttpResponse response = client.execute(post);
          StatusLine statusLine = response.getStatusLine();

          // Only 200 leads to processing in onPostExecute. Any other status, or an IOException,
          // returns null and the loop simply waits for the next poll.
          if (statusLine.getStatusCode() == RESPONSE_OK) {
            opcionDevuelta = 1;
            String getResponse = EntityUtils.toString(response.getEntity());
            return getResponse;
          } else if (statusLine.getStatusCode() == RESPONSE_BAD_REQUEST) {
            opcionDevuelta = 2;
            return null;
          } else if (statusLine.getStatusCode() == RESPONSE_IM_NOT_ADMIN) {
            opcionDevuelta = 3;
            return null;
          }else if(statusLine.getStatusCode() == RESPONSE_NO_MESSAGES_AVALIABLE){
            opcionDevuelta = 4;
            return null;
          }
        } catch (IOException e) {

          return null;
        } finally {
          client.getConnectionManager().shutdown();
        }
      }
      return null;
    }

    public String getLastMsgId() {
      // Falls back to "0" when the table is empty or any read fails.
      String lastMsgId="0";
      try {                
        String[] projection = new String[] { "_id"};
        //Obtenemos los mensajes
        Cursor c = ((Activity) mContext).getContentResolver().query(
            SupportContract.ChatMessages.CONTENT_URI, projection, null, null,
            "_id ASC"); 
        ArrayList<Integer> listOfMsgsId= new ArrayList<Integer>();
        ChatMessage ormMessage = null;
        if (c != null) { // If the cursor is not null, read through it
        while (c.moveToNext()) {
          ormMessage = new ChatMessage();
          ormMessage.setId(c.getString(c.getColumnIndex("_id")));                
          listOfMsgsId.add(Integer.valueOf(ormMessage.getId()));
        }        
        c.close();
        //Una vez obtenidos, sacaremos el ultimo id            
        if(listOfMsgsId.size()>0){
          // Ids are sorted as integers, so "10" ranks above "9" whatever order the cursor
          // returned.
          Collections.sort(listOfMsgsId);                
          lastMsgId=String.valueOf(listOfMsgsId.get(listOfMsgsId.size()-1));
        }      
      }
      } catch (Exception e) {

      } 
      return lastMsgId;
    }
    
    public String getLastMsgIdForThisUser(String idContact) {
      String lastMsgId="0";
      try {                
        String[] projection = new String[] { "_id"};
        //Obtenemos los mensajes
        Cursor c = ((Activity) mContext).getContentResolver().query(
                SupportContract.ChatMessages.CONTENT_URI, projection,  
                "toIdUserDevice LIKE ? OR fromIdUserDevice LIKE ?", new String[] { idContact, idContact },
                "_id ASC");
        ArrayList<Integer> listOfMsgsId= new ArrayList<Integer>();
        ChatMessage ormMessage = null;
        if (c != null) { // If the cursor is not null, read through it
        while (c.moveToNext()) {
          ormMessage = new ChatMessage();
          ormMessage.setId(c.getString(c.getColumnIndex("_id")));                
          listOfMsgsId.add(Integer.valueOf(ormMessage.getId()));
        }        
        c.close();
        //Una vez obtenidos, sacaremos el ultimo id            
        if(listOfMsgsId.size()>0){
          Collections.sort(listOfMsgsId);                
          lastMsgId=String.valueOf(listOfMsgsId.get(listOfMsgsId.size()-1));
        }      
      }
      } catch (Exception e) {

      } 
      return lastMsgId;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result); 
      switch (opcionDevuelta) {
      case 1:
        //Convertimos el string a un arraylist de mensajes          
        ArrayList<ChatMessage> listMsgs=JsonParser.jsonToListMessages(mContext, result);
        if(listMsgs.size()>3){
          spinnerLoadingMessages.setVisibility(View.VISIBLE);
        }
        // Must run before addNewMessagesToContainer. saveMessages replaces each timestamp with the
        // formatted value, and the row builders read fixed character offsets from that form.
        saveMessages(listMsgs);
        addNewMessagesToContainer(listMsgs);
        String idLastMsgRead="";
        //El ultimo id de mensaje leido se encuentra dentro del json enviado por el servidor
        try {
          JSONObject jsonObj = new JSONObject(result);
          idLastMsgRead=jsonObj.getString("last_msg_read");
        } catch (JSONException e) {
          
          e.printStackTrace();
        }
        // If the JSON has no "last_msg_read", the id stays "" and has no entry in the map, so no
        // row is marked.
        checkRowMessagesToDoubleCheckReadMessages(idLastMsgRead);
       
        break;

      default:
        break;
      }
      //Se vuelve a lanzar el proceso si no se ha cancelado (normal)
      if(!this.isCancelled()&&isAdded()){
      mHandler.postDelayed(requestController, DELAY_TO_REQUEST_AGAIN);
      }
      spinnerLoadingMessages.setVisibility(View.GONE);
    }
    
    public void saveMessages(ArrayList<ChatMessage> list){
      for(int i=0;i<list.size();i++){
        //Aqui guardaremos los mensajes y cambiaremos sus fechas a una entendible para sqllite
        String formattedDate=AppConfigUtils.gmtToLocalDate(list.get(i).getTimestamp());
        list.get(i).setTimestamp(formattedDate);
        list.get(i).save();
        // The sound plays at most once per batch, for its last message, and only if that message
        // was not sent by this device.
        if(i==list.size()-1){
            try {
              Uri notification = RingtoneManager
                      .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
              Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
              //Solo suena si el ultimo mensaje no es nuestro
              if(!list.get(i).getFrom().equals(id_user_device)){
               r.play();              
              }
            } catch (Exception e) {
            }        
        }
      }
    }
    public Context getmContext() {
      return mContext;
    }

    public void setmContext(Context mContext) {
      this.mContext = mContext;
    }
  }

  /**
   * Tarea que realizará peticiones HTTP para enviar mensajes del chat
   */
  public class SendChatMessagesTask extends AsyncTask<String, String, String> {

    /**
     * Posts one message of type "text" or "image" to the open contact.
     */
    Context mContext;

    /**
     * Código de respuesta 200
     */
    private int RESPONSE_OK = 200;

    /**
     * Código de respuesta 400
     */
    private int RESPONSE_BAD_REQUEST = 400;

    /**
     * Código de respuesta 403
     */
    private int RESPONSE_IM_BANNED = 403;

    /**
     * Código de respuesta 500
     */
    private int SERVER_ERROR = 500;

    /**
     * Entero para saber la opcion escogida y poder hacer una accion
     */
    private int opcionDevuelta = 0;

    /**
     * String con la url de la peticion a enviar
     */
    private String url = "https://www.chatservice.example/api/chat/message/user/";

    /**
     * Progressdialog para mostrar en todas las peticiones http
     */
    private ProgressDialog progress;

    /**
     * KEY de autorización
     */
    private String x_api_key;
    private String mensaje;
    private String tipo;

    public SendChatMessagesTask(Context context,String mensaje,String tipo) {
      // Inicializar variables
      mContext = context;
      this.mensaje=mensaje;
      this.tipo=tipo;

    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Instanciar progressbar
      progress = new ProgressDialog(getmContext());
      progress.setTitle(getActivity().getResources().getString(R.string.enviando_datos_al_servidor));
      progress.setMessage(getActivity().getResources().getString(R.string.cargando_));
      // The dialog blocks the screen until onPostExecute dismisses it, whatever the outcome.
      progress.setCancelable(false);
      progress.show();

      // KEY de autorización guardada en las preferencias
      x_api_key = mPreferences.getString("X-API-KEY", "");

    }

    @Override
    protected String doInBackground(String... params) {

      // Creamos un cliente
      HttpClient client = new DefaultHttpClient();
      // Añadimos la url concatenando todo
      HttpPost post = new HttpPost(url + id_user_device + "/friend/"
          + idContactUserDevice);
      // Añadimos las cabeceras
      post.addHeader("X-API-KEY", x_api_key);
      String getResponse = "";
      try {
        // Añadimos todos los campos a enviar
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

        nameValuePairs.add(new BasicNameValuePair("type", tipo));
        nameValuePairs.add(new BasicNameValuePair("msg",
            mensaje));
        nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String
            .valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
        // Asignar el contenido a la peticion post
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        // Ejecutamos
        HttpResponse response = client.execute(post);
        getResponse = EntityUtils.toString(response.getEntity());
        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() == RESPONSE_OK) {
          opcionDevuelta = 1;
        } else if (statusLine.getStatusCode() == RESPONSE_BAD_REQUEST) {
          opcionDevuelta = 2;
        } else if (statusLine.getStatusCode() == RESPONSE_IM_BANNED) {
          opcionDevuelta = 3;
        } else if (statusLine.getStatusCode() == SERVER_ERROR) {
          opcionDevuelta = 4;
        }
        return getResponse;
      } catch (IOException e) {
        opcionDevuelta = 5;
        getResponse = e.toString();
      }
      return getResponse;

    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      progress.dismiss();

      switch (opcionDevuelta) {
      // A successful send adds no row here. The message appears once a later poll returns it from
      // the server.
      case 1:
        // Petición realizada con exito
        System.out.println(result);
        break;

      // For 400, 403 and 500 the raw response body is shown as the toast text. An IOException
      // shows its description and puts an unsent text message back in the input field.
      case 2:
      case 3:
      case 4:
        // Hubo algún fallo en la conexión
        Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
        break;

      case 5:
        Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
        if (tipo.equals("text") && edWriteMessage.getText().toString().isEmpty()) {
          edWriteMessage.setText(mensaje);
        }
        break;

      default:
        break;
      }

    }

    public Context getmContext() {
      return mContext;
    }

    public void setmContext(Context mContext) {
      this.mContext = mContext;
    }
  }

  /**
   * Metodo para añadir una imagen al chat desde la galería
   */
  public void anadirFoto() {
    Intent intent = new Intent(
        Intent.ACTION_PICK,
        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intent, REQUEST_PICTURE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQUEST_PICTURE:
      if (resultCode == Activity.RESULT_OK) {
        dealWithImage(data);
      }
      break;
    }
  }

  /**
   * Metodo para trabajar con la imagen recibida por el intent y redimensionarla
   * 
   * @param data
   */  
  private void dealWithImage(Intent data){
    Uri selectedImageUri = data.getData();
    String[] projection = { MediaStore.MediaColumns.DATA };
    Cursor cursor = getActivity().getContentResolver()
        .query(selectedImageUri, projection, null, null,
            null);
    if (cursor != null) {
      int columnIndex = cursor.getColumnIndex(projection[0]);
      if (cursor.moveToFirst() && columnIndex >= 0) {
        cursor.getString(columnIndex);
      }
  
      // Cerrar el cursor
      cursor.close();
    }
  
    try {
      InputStream imageStream = getActivity()
          .getContentResolver().openInputStream(selectedImageUri);
      final Bitmap photo;
      try {
        photo = BitmapFactory.decodeStream(imageStream);
      } finally {
        if (imageStream != null) {
          try {
            imageStream.close();
          } catch (IOException e) {
          }
        }
      }
      
      int newSizeWidth = photo.getWidth();
      int newSizeHeight = photo.getHeight();
  
      // Downscales only when both sides exceed 300 px, and then by a factor of four: 1200x900
      // becomes 300x225. A 1200x200 image keeps its full size.
      if (newSizeWidth > 300 && newSizeHeight > 300) {
        newSizeWidth = photo.getWidth() / 4;
        newSizeHeight = photo.getHeight() / 4;
      }      
      final Bitmap scaledBitmap = resizeImage(photo,newSizeWidth,newSizeHeight);      
      
      // The limit applies to the decoded bitmap in memory, not to the JPEG that is sent. At 4
      // bytes per pixel, 1500x1500 is 9,000,000 bytes, which gives 8789 KB and then 8 MB, and is
      // refused.
      long sizeMB=getBitmapOnMemorySize(scaledBitmap.getByteCount());
      if(sizeMB<8){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
            getActivity());
        dialogBuilder.setTitle(getActivity().getResources().getString(R.string._deseas_enviar_la_foto_));
        dialogBuilder.setPositiveButton(
            getActivity().getResources().getString(R.string.aceptar),
            new AlertDialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {                
                ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
                // The JPEG is sent as Base64 in the "msg" field with type "image". Base64.DEFAULT
                // inserts line breaks into the encoded text.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
                String base64Image= Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                sendMessage=new SendChatMessagesTask(getActivity(), base64Image, "image");
                sendMessage.execute();
              }
            });
        dialogBuilder.setNegativeButton(
            getActivity().getResources().getString(R.string.cancelar),
            new AlertDialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                /*Cancelar accion*/
                dialog.cancel();
              }
            });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
      }else{
        Toast.makeText(getActivity(), "La imagen es demasiado pesada", Toast.LENGTH_LONG).show();
      }         
      
    } catch (FileNotFoundException e) {

      e.printStackTrace();
    }
  }
  
  /**
   * Metodo para redimensionar Imagen
   * @param bm
   * @param newWidth
   * @param newHeight
   * @return
   */
  public static Bitmap resizeImage(Bitmap bm, int newWidth, int newHeight) {  
		  
      int width = bm.getWidth();  
      int height = bm.getHeight();        
      
      // With the quarter-size request from dealWithImage, both factors are 0.25. Passing a
      // different ratio for each axis distorts the image.
      float scaleWidth = ((float) newWidth) / width;  
      float scaleHeight = ((float) newHeight) / height;  
        
      // create a matrix for the manipulation  
      Matrix matrix = new Matrix();  
        
      // resize the Bitmap  
      matrix.postScale(scaleWidth, scaleHeight);  
      
      // recreate the new Bitmap  
      Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,  
          true);           
    return resizedBitmap;  
  } 
  
  public int getBitmapOnMemorySize(int sizeInBytes){
    // Integer division truncates at each step, so anything under 8 MiB reports at most 7.
    int sizeInKb=(sizeInBytes/1024);
    int sizeInMGBs=sizeInKb/1024;

    return sizeInMGBs;
  }  
  
  /**
   * Metodo destinado a añadir la lista de mensajes recibida del servidor a la
   * vista
   * 
   * @param listMessages
   */
  public void addNewMessagesToContainer(ArrayList<ChatMessage> listMessages) {
    for (ChatMessage message : listMessages) {
      try {
        addMessagesToContainerView(new ArrayList<ChatMessage>(Collections.singletonList(message)));
      } catch (Exception e) {
        
      }
    }
          
  }
  
  /**
   * Metodo para agregar los objetos mensajes al contenedor de mensajes
   * existentes
   * 
   * @param listmsgs
   */
  private void addMessagesToContainerView(ArrayList<ChatMessage> listmsgs) {
    for (ChatMessage message : listmsgs) {
      //Comprobamos si hemos de añadir primero la fecha y mas tarde los mensajes
      addRowDateMessageIfMessageDateLessThanLastKnownDate(message);
      if (message.getType().equals("text")) {
        addTextMessageToContainer(message);
      } else if (message.getType().equals("image")) {
        addImageMessageToContainer(message);
      }
    }
  }

  /**
   * Método que comprobará si hay que añadir o no la fila de la fecha al pasar a un dia posterior
   * @param message
   */
  private void addRowDateMessageIfMessageDateLessThanLastKnownDate(ChatMessage message){
    // Expects the timestamp to start with yyyy-MM-dd. Anything shorter or non-numeric throws here.
    int messageYear=Integer.valueOf(message.getTimestamp().substring(0, 4));
    int messageMonth=Integer.valueOf(message.getTimestamp().substring(5, 7));
    int messageDay=Integer.valueOf(message.getTimestamp().substring(8, 10));
    
    int lastMessageYear=Integer.valueOf(lastDateMessage.substring(0, 4));
    int lastMessageMonth=Integer.valueOf(lastDateMessage.substring(5, 7));
    int lastMessageDay=Integer.valueOf(lastDateMessage.substring(8, 10));    
    
    if(messageYear>lastMessageYear||(messageYear==lastMessageYear&&messageMonth>lastMessageMonth)||(messageYear==lastMessageYear&&messageMonth==lastMessageMonth&&messageDay>lastMessageDay)){
      // The whole timestamp is stored, but only its first 10 characters are compared. A header is
      // added only when the date moves forward, never for an earlier date.
      lastDateMessage=message.getTimestamp();
      //Añadimos primero el cabecero que indica que hemos pasado a otra fecha
      final ViewGroup chatMessageDateRowUnit = (ViewGroup) getActivity()
          .getLayoutInflater().inflate(R.layout.chat_date_message_row, null);
      TextView txtDateMessage = ((TextView) chatMessageDateRowUnit.findViewById(R.id.txtDateMessage));      
        txtDateMessage.setText(formatMessageTimeStampToDateForRow(message.getTimestamp()));      
      layChatContainer.addView(chatMessageDateRowUnit);
    }
  }
  
  /**
   * Metodo destinado a añadir un mensaje de tipo texto al contenedor
   * 
   * @param message
   */
  private void addTextMessageToContainer(ChatMessage message) {
    // Se infla la fila del mensaje desde su layout xml
    final ViewGroup chatMessageRowUnit;
    // A row goes on the contact's side if it comes from the open contact. With no contact open,
    // anything not sent by this device also goes there; everything else is shown as our own.
    if (message.getFrom().equals(this.idContactUserDevice) || (this.idContactUserDevice.isEmpty() && !message.getFrom().equals(id_user_device))) {
      // El mensaje viene del otro interlocutor
      chatMessageRowUnit = (ViewGroup) getActivity()
          .getLayoutInflater().inflate(R.layout.chat_customer_message_row, null); 
    } else {
      // Pintamos el mensaje en la vista, como mensaje propio
      chatMessageRowUnit = (ViewGroup) getActivity()
          .getLayoutInflater().inflate(R.layout.chat_self_message_row, null);
    }      

    TextView txtMessage = ((TextView) chatMessageRowUnit.findViewById(R.id.txtMessage));
    TextView txtTimeMessage = ((TextView) chatMessageRowUnit.findViewById(R.id.txtTimeMessage));        
    txtMessage.setText(message.getMsg());
    txtTimeMessage.setText(formatTimeMessageTimeStampTimeForRow(message.getTimestamp()));        
    
    layChatContainer.addView(chatMessageRowUnit);
    // The stored index counts every child of layChatContainer, date headers included. It stays
    // valid only because rows are always appended and never inserted or removed.
    mapVersionCodeMessageToRowIndexMessage.put(message.getId(), layChatContainer.getChildCount()-1);
    // The "unchecked" tag is what checkRowMessagesToDoubleCheckReadMessages looks for.
    chatMessageRowUnit.setTag("unchecked");
    chatMessageRowUnit.requestFocus();
    edWriteMessage.requestFocus();
  }

  /**
   * Metodo destinado a añadir un mensaje de tipo imagen al contenedor
   * 
   * @param message
   */
  private void addImageMessageToContainer(ChatMessage message) {
    // Se infla la fila del mensaje desde su layout xml
    final ViewGroup chatMessageRowUnit;
    if (message.getFrom().equals(this.idContactUserDevice) || (this.idContactUserDevice.isEmpty() && !message.getFrom().equals(id_user_device))) {
      // El mensaje viene del otro interlocutor
      chatMessageRowUnit = (ViewGroup) getActivity()
          .getLayoutInflater().inflate(R.layout.chat_customer_photo_message_row,
              null);
    } else {
      // Pintamos el mensaje en la vista, como mensaje propio
      chatMessageRowUnit = (ViewGroup) getActivity()
          .getLayoutInflater().inflate(R.layout.chat_self_photo_message_row,
              null);

    }
    
    ImageView imgPhotoMessage = ((ImageView) chatMessageRowUnit
        .findViewById(R.id.imgPhotoMessage));
    TextView txtTimeMessage = ((TextView) chatMessageRowUnit
        .findViewById(R.id.txtTimeMessage));

    // ImageLoader
    this.imageLoader.displayImage(message.getMsg(),
        imgPhotoMessage, this.options, new SimpleImageLoadingListener() {
          @Override
          public void onLoadingStarted(String imageUri, View view) {
          }

          @Override
          public void onLoadingFailed(String imageUri, View view,
              FailReason failReason) {
          }

          @Override
          public void onLoadingComplete(String imageUri, View view,
              Bitmap loadedImage) {
          }
        }, new ImageLoadingProgressListener() {
          @Override
          public void onProgressUpdate(String imageUri, View view,
              int current, int total) {
          }
        });    
    addImageViewClickListenerToShowOnGallery(message, imgPhotoMessage);
    txtTimeMessage.setText(formatTimeMessageTimeStampTimeForRow(message.getTimestamp()));
    
    layChatContainer.addView(chatMessageRowUnit);
    mapVersionCodeMessageToRowIndexMessage.put(message.getId(), layChatContainer.getChildCount()-1);
    chatMessageRowUnit.setTag("unchecked");
    chatMessageRowUnit.requestFocus();
    edWriteMessage.requestFocus();
  }
  
  /**
   * Método para añadir a la imagen del mensaje, el feature de abrir la galeria de imagenes interna para ver el autentico tamaño de la imagen
   */
  private void addImageViewClickListenerToShowOnGallery(ChatMessage message,ImageView imageView){
    imageView.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        ArrayList<String> images=new ArrayList<String>();
        images.add(message.getMsg());
        Intent gallerySubactivity = new Intent(getActivity(),ImageGalleryActivity.class);
        gallerySubactivity.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", images);
        // The gallery gets a one-image list, with that image selected.
        gallerySubactivity.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
        getActivity().startActivity(gallerySubactivity);     
        getActivity().overridePendingTransition(R.anim.activity_open_enter,
                R.anim.activity_close_exit);
      }
    });
  }
  
  /**
   * Método para añadir como mensajes los cacheados existentes en BD
   */
public void AddCachedMessagesFromBDToChatContainer(){
  ArrayList<ChatMessage> listCachedMessages=new ArrayList<ChatMessage>();
  String[] projection = new String[] { "_id",
      "fromIdUserDevice", "toIdUserDevice",
      "type", "msg",
      "timestamp", "is_read" };

  Cursor c;
  // With a contact, loads every message to or from that contact. Otherwise, loads every message to
  // or from this device.
  if(!idContactUserDevice.isEmpty()){
    c = getActivity().getContentResolver().query(
        SupportContract.ChatMessages.CONTENT_URI, projection,  
        "toIdUserDevice LIKE ? OR fromIdUserDevice LIKE ?", new String[] { idContactUserDevice, idContactUserDevice },
        "_id asc");  
  }else {
    c = getActivity().getContentResolver().query(
        SupportContract.ChatMessages.CONTENT_URI, projection,  
        "toIdUserDevice LIKE ? OR fromIdUserDevice LIKE ?", new String[] { id_user_device, id_user_device },
        "_id asc");
  }
 

  ChatMessage ormMessage = null;
  if (c != null) { // If the cursor is not null, read through it
    while (c.moveToNext()) {
      ormMessage = new ChatMessage();
      ormMessage.setId(c.getString(c.getColumnIndex("_id")));
      ormMessage.setFrom(c.getString(c
          .getColumnIndex("fromIdUserDevice")));
      ormMessage.setTo(c.getString(c
          .getColumnIndex("toIdUserDevice")));
      ormMessage.setType(c.getString(c.getColumnIndex("type")));
      ormMessage.setMsg(c.getString(c.getColumnIndex("msg")));
      ormMessage.setTimestamp(c.getString(c.getColumnIndex("timestamp")));
      ormMessage.setIsRead(c.getString(c.getColumnIndex("is_read")));                
      listCachedMessages.add(ormMessage);
    }
    c.close();
  }
  addMessagesToContainerView(listCachedMessages);
}

  /**
   * Método para formatear el timestamp que llega del servidor, y extraer el
   * dia y mes para colocarlos como cabecero en el chat
   * 
   * @param timestampServer
   * @return
   */
  public String formatMessageTimeStampToDateForRow(String timestampServer) {

    String mes = timestampServer.substring(5, 7);
    int mesEntero=Integer.valueOf(mes);
    String dia = timestampServer.substring(8, 10);
    int diaEntero=Integer.valueOf(dia);
    
    Calendar cal=Calendar.getInstance();
   int diaDeHoy=cal.get(Calendar.DAY_OF_MONTH);
   int mesDeHoy=cal.get(Calendar.MONTH)+1;
   
   
   
    // Year, month and day are compared with today and with yesterday.
    int anioEntero=Integer.valueOf(timestampServer.substring(0, 4));
    Calendar ayer=Calendar.getInstance();
    ayer.add(Calendar.DAY_OF_MONTH, -1);
    boolean esHoy=(anioEntero==cal.get(Calendar.YEAR))&&(mesEntero==mesDeHoy)&&(diaEntero==diaDeHoy);
    boolean esAyer=(anioEntero==ayer.get(Calendar.YEAR))&&(mesEntero==ayer.get(Calendar.MONTH)+1)&&(diaEntero==ayer.get(Calendar.DAY_OF_MONTH));
    if(esHoy){
      return "HOY";
    }else if(esAyer){
      return "AYER";
    } else {
      return diaEntero+" de "+getMonthName(mesEntero);
    }
  }
  
  /**
   * Returns "" for numbers outside 1..12.
   */
  public String getMonthName(int monthNumber){
    switch (monthNumber) {
    case 1:
      return "Enero";
    case 2:
      return "Febrero";
    case 3:
      return "Marzo";
    case 4:
      return "Abril";
    case 5:
      return "Mayo";
    case 6:
      return "Junio";
    case 7:
      return "Julio";
    case 8:
      return "Agosto";
    case 9:
      return "Septiembre";
    case 10:
      return "Octubre";
    case 11:
      return "Noviembre";
    case 12:
      return "Diciembre";
  
    default:
      break;
    }
    return "";
  }

  /**
   * Método para formatear el timestamp que llega del servidor, y extraer la
   * hora y minuto para colocarlos en los mensajes del chat
   * 
   * @param date
   * @return
   */
  public String formatTimeMessageTimeStampTimeForRow(String date) {

    // Reads HH:mm at offsets 11 and 14, so a time part of 09:05:30 yields "09:05".
    String hora = date.substring(11, 13);
    String minutos = date.substring(14, 16);

    return hora + ":" + minutos;
  }

}
