/*
 * Shows one chat conversation on a tablet. On creation it reads this conversation's cached
 * messages from the content provider and draws each one as a row in a vertical container. While
 * the fragment is resumed, it polls the server in a Handler loop through GetChatMessagesTask,
 * saving and appending new messages and marking rows as read. SendChatMessagesTask posts both
 * typed text and gallery pictures, which are shrunk, JPEG-compressed and Base64-encoded first.
 * Rows are tracked by a map from message id to child index, plus lastDateMessage for date
 * separators. An empty contact id changes the cached query, the poll URL and the side each row is
 * drawn on.
 */
package net.bridario.core.v2.tablet.chat.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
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
import net.bridario.core.v2.chat.ChatConfigs;
import net.bridario.core.v2.chat.modal.ChatMessage;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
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
 * Implements OnClickListener so one onClick can dispatch every tap by comparing the clicked view
 * against the widget fields assigned in setupWidgets.
 */
public class ChatRoomFragmentTablet extends Fragment implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult in anadirFoto and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_PICTURE = 1;

    private TextView txtAttachImage;

    private ArrayList<ChatMessage> mListMessages;

    //las vistas del layHeadBar: que aparecen en la barra superior del chat
    private TextView mTitleTextView;
    private RelativeLayout mHeadBar;
    private View mHeadBarLogoView;
    private TextView txtHeadBarMessageRoom;
    private TextView txtHeadBarGroupRoom;
    private TextView txtSendMessage;

    private TextView txtHeadBarCallRoom;

    private LinearLayout layRoomControls;
    private ProgressBar spinnerLoadingMessages;

    private EditText edWriteMessage;
    private LinearLayout layChatContainer;
    private ScrollView scrollMessageContainer;

    private ImageView mImageBackIcon;
    /**
     * Read in onCreateView from the default preferences under "id_device"; compared with each
     * message's sender to decide which side its row is drawn on.
     */
    private String id_user_device; //el id del usuario que usa la aplicación
    /**
     * Taken from the fragment argument "id_user_device" and may be empty; every query, URL and
     * row-side test branches on whether it is empty.
     */
    private String idContactUserDevice;

    /**
     * Kept in a field because each send creates a new task; an AsyncTask instance can only be
     * executed once.
     */
    private SendChatMessagesTask sendMessage; //mandar un mensaje
    /**
     * Kept so onPause can cancel the poll in flight; it stays null until requestController first
     * runs.
     */
    private GetChatMessagesTask getMessages; //pedir los mensajes
    /**
     * Created with the fragment, so the posted runnables run on the main thread, which is where
     * AsyncTask.execute must be called.
     */
    private Handler mHandler = new Handler();

    /**
     * Maps a message id to its child position in layChatContainer at the moment it was appended.
     * Date rows also take positions, so indices count them too. Rows are only ever appended, never
     * removed, so a stored index keeps pointing at the same row.
     */
    public HashMap<String, Integer> mapVersionCodeMessageToRowIndexMessage; //contiene los pares id del servidor - index de la fila de layChatContainer asociado
    /**
     * Only its first ten characters (year-month-day) are compared. onCreateView resets it to
     * 1900-01-01 so the first message drawn always gets a date row.
     */
    private String lastDateMessage; //contiene el tiempo string 2014-02-04 16:19:17

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    private ImageView imgBackgroundRoom;
    private SharedPreferences mPreferences;

    /**
     * Milliseconds between the end of one poll and the start of the next; the first poll after
     * onResume waits only 200 ms.
     */
    protected static final long DELAY_TO_REQUEST_AGAIN = 5000;
    private ImageView imageView;
    private DrawerArrowDrawable drawerArrowDrawable;

    /**
     * Starts one poll. A fresh task is built each time, and the loop continues only because
     * GetChatMessagesTask.onPostExecute posts this runnable again.
     */
    private Runnable requestController = new Runnable() {
        @Override
        public void run() {
            getMessages = new GetChatMessagesTask(getActivity());
            getMessages.execute();
        }
    };

    /**
     * Draws an image message. msg.getMsg() holds the image URI, which Universal Image Loader
     * fetches into the row using the options built in setupWidgets. The row's index is then
     * recorded for read marking.
     */
    private void addImageMessageToContainer(final ChatMessage msg) {
        ViewGroup layRow = null;
        // Chooses the other-party layout when the sender is the contact, or when there is no
        // contact and the sender is not this device. Example: with contact "42", a message from
        // "42" goes left. With no contact and this device "5", a message from "7" is drawn as the
        // other party's and one from "5" as our own.
        if (msg.getFrom().equals(idContactUserDevice) || (idContactUserDevice.isEmpty() && !msg.getFrom().equals(id_user_device))) {
            layRow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.chat_customer_photo_message_tablet_row, null);
        } else {
            layRow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.chat_self_photo_message_tablet_row, null);
        }

        ImageView imgPhotoMessage = (ImageView) layRow.findViewById(R.id.imgPhotoMessage);
        TextView txtTimeMessage = (TextView) layRow.findViewById(R.id.txtTimeMessage);


        //mostrar la imagen
        imageLoader.displayImage(msg.getMsg(), imgPhotoMessage, options, new SimpleImageLoadingListener() {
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
                }
        );

        //añadir listener para lanzar la imagen en el ImageGallery
        addImageViewClickListenerToShowOnGallery(msg, imgPhotoMessage);


        txtTimeMessage.setText(formatTimeMessageTimeStampTimeForRow(msg.getTimestamp()));

        //agregar la imagen al contenedor de mensajes de la view
        layChatContainer.addView(layRow);
        // Right after addView, getChildCount() - 1 is the new row's own position; this is what
        // checkRowMessagesToDoubleCheckReadMessages later starts from.
        mapVersionCodeMessageToRowIndexMessage.put(msg.getId(), layChatContainer.getChildCount() - 1);
        // The "unchecked" tag makes the row a target for the read mark. Date rows get no tag, so
        // the read-marking loop passes over them without stopping.
        layRow.setTag("unchecked");

        //darle el foco a la fila
        layRow.requestFocus();
        edWriteMessage.requestFocus();
    }

    /**
     * Opens ImageGalleryActivity with a one-element list holding this message's image URI, and
     * position 0 as the selected image.
     */
    private void addImageViewClickListenerToShowOnGallery(final ChatMessage msg, ImageView img) {
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> arrImagesPaths = new ArrayList<String>();
                arrImagesPaths.add(msg.getMsg());

                Intent i = new Intent(getActivity(), ImageGalleryActivity.class);
                //mandar la lista con las rutas de las imagenes, en este caso es una sola
                i.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", arrImagesPaths);
                //mandar la posicion de la imagen seleccionada
                i.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
                startActivity(i);

                // Must follow startActivity so the custom enter and exit animations apply to that
                // launch.
                getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
            }
        });
    }

    /**
     * For each message the date row is considered first, so a separator always comes before the
     * first message of a later day. Types other than "text" and "image" get at most the date row.
     */
    private void addMessagesToContainerView(ArrayList<ChatMessage> arrayListMessages) {
        for (ChatMessage msg : arrayListMessages) {
            addRowDateMessageIfMessageDateLessThanLastKnownDate(msg);

            if (msg.getType().equals("text"))
                addTextMessageToContainer(msg);
            else if (msg.getType().equals("image"))
                addImageMessageToContainer(msg);
        }
    }

    /**
     * Parses year, month and day from fixed offsets 0-4, 5-7 and 8-10, so timestamps must start
     * "yyyy-MM-dd"; the time part is ignored. A shorter or non-numeric prefix throws, which
     * addNewMessagesToContainer catches for one message at a time.
     */
    private void addRowDateMessageIfMessageDateLessThanLastKnownDate(final ChatMessage msg) {
        int yearMsg = Integer.valueOf(msg.getTimestamp().substring(0, 4));
        int monthMsg = Integer.valueOf(msg.getTimestamp().substring(5, 7));
        int dayMsg = Integer.valueOf(msg.getTimestamp().substring(8, 10));

        int yearLast = Integer.valueOf(lastDateMessage.substring(0, 4));
        int monthLast = Integer.valueOf(lastDateMessage.substring(5, 7));
        int dayLast = Integer.valueOf(lastDateMessage.substring(8, 10));

        // Example: same year and month, message day 5 against last day 4 adds a separator. Day 4
        // against day 4, or any earlier date, adds nothing.
        if (yearMsg > yearLast || (yearMsg == yearLast && monthMsg > monthLast) || (yearMsg == yearLast && monthMsg == monthLast && dayMsg > dayLast)) {
            // Moves only forward, so a message older than the last separator never adds a second
            // or backward date row.
            lastDateMessage = msg.getTimestamp();

            //insertar la fila
            ViewGroup layRow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.chat_date_message_tablet_row, null);
            TextView txtDateMessage = (TextView) layRow.findViewById(R.id.txtDateMessage);
            txtDateMessage.setText(formatMessageTimeStampToDateForRow(msg.getTimestamp()));

            //agregar la fecha al contenedor de mensajes de la view
            layChatContainer.addView(layRow);
        }
    }

    /**
     * Same side rule and bookkeeping as addImageMessageToContainer, but the row shows the message
     * text plus its HH:mm time.
     */
    private void addTextMessageToContainer(final ChatMessage msg) {
        ViewGroup layRow = null;
        if (msg.getFrom().equals(idContactUserDevice) || (idContactUserDevice.isEmpty() && !msg.getFrom().equals(id_user_device))) {
            layRow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.chat_customer_message_tablet_row, null);
        } else {
            layRow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.chat_self_message_tablet_row, null);
        }

        TextView txtMessage = (TextView) layRow.findViewById(R.id.txtMessage);
        TextView txtTimeMessage = (TextView) layRow.findViewById(R.id.txtTimeMessage);

        txtMessage.setText(msg.getMsg());
        txtTimeMessage.setText(formatTimeMessageTimeStampTimeForRow(msg.getTimestamp()));

        //agregar el mensaje al contenedor de mensajes de la view
        layChatContainer.addView(layRow);
        mapVersionCodeMessageToRowIndexMessage.put(msg.getId(), layChatContainer.getChildCount() - 1);
        layRow.setTag("unchecked");

        //darle el foco a la fila
        layRow.requestFocus();
        edWriteMessage.requestFocus();
    }

    /**
     * Decodes the background picture stored as Base64 under "bgBase64".
     * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and
     * setImageBitmap(null) leaves the view without an image.
     */
    private void changeBg(ImageView imgBackgroundAppLayout) {
        byte[] decodedString = Base64.decode(mPreferences.getString("bgBase64", ""), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        imgBackgroundAppLayout.setImageBitmap(decodedByte);
    }

    /**
     * Handles a picked gallery image: decode it, shrink large pictures, refuse ones still too big
     * in memory, and otherwise ask for confirmation before sending it as an "image" message.
     */
    private void dealWithImage(Intent intent) {
        Uri seletedImageUri = intent.getData();

        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getActivity().getContentResolver().query(seletedImageUri, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && columnIndex >= 0)
                cursor.getString(columnIndex);
            cursor.close();
        }

        try {
            // A FileNotFoundException here is caught by the outer catch, which only prints it, so
            // nothing is shown or sent.
            InputStream imageStream = getActivity().getContentResolver().openInputStream(seletedImageUri);
            final Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(imageStream);
            } finally {
                // Closing in finally releases the stream even when decoding throws.
                try {
                    imageStream.close();
                } catch (IOException ignored) {
                }
            }

            //reducir las imagenes grandes a la cuarta parte
            int w, h;
            // Both sides must exceed 300 px. Example: 2000x1500 becomes 500x375 by integer
            // division, while 400x200 stays as is because 200 is not over 300.
            if (bitmap.getWidth() > 300 && bitmap.getHeight() > 300) {
                w = bitmap.getWidth() / 4;
                h = bitmap.getHeight() / 4;
            } else {
                w = bitmap.getWidth();
                h = bitmap.getHeight();
            }

            final Bitmap scaledBitmap = resizeImage(bitmap, w, h);

            // The size is truncated to whole megabytes, so the test passes for anything under 8
            // MiB. At 4 bytes per pixel, 500x375 is 750,000 bytes, which gives 0 and is allowed.
            // 2000x1500 is 12,000,000 bytes, which gives 11 and shows the too-heavy toast.
            if (getBitmapOnMemorySize(scaledBitmap.getByteCount()) < 8) {
                //pedir que si desea mandar la foto
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getResources().getString(R.string._deseas_enviar_la_foto_));

                builder.setPositiveButton(getActivity().getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // Quality 100 keeps full JPEG quality. Base64.DEFAULT output includes line
                        // breaks, and this text becomes the form field "msg".
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                        byte[] byteArray = outputStream.toByteArray();
                        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                        //mandarla
                        sendMessage = new SendChatMessagesTask(getActivity(), encoded, "image");
                        sendMessage.execute();

                    }
                });

                builder.setNegativeButton(getActivity().getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            } else
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.la_imagen_es_demasiado_pesada), Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales by per-axis float factors through a Matrix. Example: width 2000 to 500 gives 0.25.
     * createBitmap with filter=true smooths the result, which comes out at about newWidth by
     * newHeight after rounding.
     */
    public static Bitmap resizeImage(Bitmap map, int newWidth, int newHeight) {
        int width = map.getWidth();
        int height = map.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(map, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * Sets up the drawer indicator. It returns early when the fragment is detached. In portrait it
     * installs an animated arrow tinted with the configured foreground colour, drives it from
     * drawer slides, and makes a tap toggle the start drawer. In landscape the indicator is
     * hidden.
     */
    private void setHeadBar() {
        if(!isAdded() || (MainActivityTablet)getActivity() == null){
            return;
        }
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
            drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
            imageView.setImageDrawable(drawerArrowDrawable);
            // A NullPointerException anywhere in this block is caught and ignored, leaving the
            // indicator without whatever listener was not yet set.
            try {
                ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    // Per-listener state updated on every slide callback.
                    private float offset;
                    private boolean flipped;

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        this.offset = slideOffset;

                        // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                        if (slideOffset >= .995) {
                            flipped = true;
                            drawerArrowDrawable.setFlip(flipped);
                        } else if (slideOffset <= .005) {
                            flipped = false;
                            drawerArrowDrawable.setFlip(flipped);
                        }

                        drawerArrowDrawable.setParameter(offset);
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses isDrawerVisible rather than isDrawerOpen, so a tap on a partly open
                        // drawer closes it.
                        if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(GravityCompat.START)) {
                            ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(GravityCompat.START);
                        } else {
                            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(GravityCompat.START);
                        }
                    }
                });
            }catch (NullPointerException ex){

            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads this conversation's stored messages: rows whose sender or receiver matches the
     * contact, or this device when there is no contact, in ascending _id order. Each row becomes a
     * ChatMessage, and the whole list is drawn in one pass.
     */
    public void AddCachedMessagesFromBDToChatContainer() {
        //buscar en la base de datos en el ChatMessages los mensajes de esta conversación
        ArrayList<ChatMessage> arrListMsg = new ArrayList<>();

        String[] projection = new String[]{
                "_id",
                "fromIdUserDevice",
                "toIdUserDevice",
                "type",
                "msg",
                "timestamp",
                "is_read"
        };

        Cursor cr;
        if (!idContactUserDevice.isEmpty())
            cr = getActivity().getContentResolver().query(SupportContract.ChatMessages.CONTENT_URI, projection, "toIdUserDevice LIKE " + idContactUserDevice + " OR " + "fromIdUserDevice" + " LIKE " + idContactUserDevice, null, "_id asc");
        else
            cr = getActivity().getContentResolver().query(SupportContract.ChatMessages.CONTENT_URI, projection, "toIdUserDevice LIKE " + id_user_device + " OR " + "fromIdUserDevice" + " LIKE " + id_user_device, null, "_id asc");

        // A null cursor leaves the list empty, so nothing is drawn, but the call below still runs.
        if (cr != null) {
            //copiar los datos en la lista de mensajes
            while (cr.moveToNext()) {
                ChatMessage msg = new ChatMessage();

                msg.setId(cr.getString(cr.getColumnIndex("_id")));
                msg.setFrom(cr.getString(cr.getColumnIndex("fromIdUserDevice")));
                msg.setTo(cr.getString(cr.getColumnIndex("toIdUserDevice")));
                msg.setType(cr.getString(cr.getColumnIndex("type")));
                msg.setMsg(cr.getString(cr.getColumnIndex("msg")));
                msg.setTimestamp(cr.getString(cr.getColumnIndex("timestamp")));
                msg.setIsRead(cr.getString(cr.getColumnIndex("is_read")));

                arrListMsg.add(msg);
            }
            //cerrar
            cr.close();
        }

        //agregar los mensajes al scrollView
        addMessagesToContainerView(arrListMsg);
    }

    /**
     * Draws each message in its own call, so an exception from one message skips only that
     * message. A date row it had already added stays, and later messages still render.
     */
    public void addNewMessagesToContainer(ArrayList<ChatMessage> arrListMsgs) {
        for (ChatMessage msg : arrListMsgs) {
            try {
                addMessagesToContainerView(new ArrayList<ChatMessage>(Collections.singletonList(msg)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the system picker on external images; the result arrives in onActivityResult under
     * REQUEST_PICTURE.
     */
    public void anadirFoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICTURE);
    }

    /**
     * Builds the separator text. It returns "HOY" for today and "AYER" for yesterday, otherwise
     * day number plus " de " plus the month name. Example: month 2, day 4 gives "4 de Febrero".
     */
    public String formatMessageTimeStampToDateForRow(String timeMessage) {
        int yearMsg = Integer.valueOf(timeMessage.substring(0, 4));
        int monthMsg = Integer.valueOf(timeMessage.substring(5, 7));
        int dayMsg = Integer.valueOf(timeMessage.substring(8, 10));

        Calendar c = Calendar.getInstance();

        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1 to match the 1-12 month in the timestamp.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        //comprobar si es hoy
        if (yearMsg == year && monthMsg == month && dayMsg == day) {
            return "HOY";
        }

        //comprobar si fue ayer
        c.add(Calendar.DAY_OF_MONTH, -1);
        // c was moved back one day by add, which rolls over month and year. On the first of a
        // month, yesterday is the last day of the previous month.
        if (yearMsg == c.get(Calendar.YEAR) && monthMsg == (c.get(Calendar.MONTH) + 1) && dayMsg == c.get(Calendar.DAY_OF_MONTH)) {
            return "AYER";
        }

        //si no es ninguno de estos entonces contruyo una fecha con un mes
        return (dayMsg + " de " + getMonthName(monthMsg));
    }

    /**
     * Cuts hours and minutes at fixed offsets 11-13 and 14-16 of a "yyyy-MM-dd HH:mm:ss" string.
     * Example: a timestamp ending 16:19:17 gives "16:19".
     */
    public String formatTimeMessageTimeStampTimeForRow(String timeMessage) {
        String timeString = timeMessage.substring(11, 13) + ":" + timeMessage.substring(14, 16);
        return timeString;
    }

    /**
     * Integer division truncates twice. Example: 12,000,000 bytes gives 11, and anything under
     * 1,048,576 gives 0.
     */
    public int getBitmapOnMemorySize(int byteCount) {
        return byteCount / 1024 / 1024;
    }

    /**
     * Maps 1-12 to Spanish month names; any other value returns an empty string.
     */
    public String getMonthName(int i) {
        switch (i) {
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
        }
        return "";
    }

    /**
     * Runs after onCreateView, so the contact id, lastDateMessage and the row map are ready before
     * cached rows are drawn. The spinner shown here is hidden at the end of the first poll's
     * onPostExecute.
     */
    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        spinnerLoadingMessages.setVisibility(View.VISIBLE);
        AddCachedMessagesFromBDToChatContainer();
    }

    /**
     * Only a successful pick with REQUEST_PICTURE reaches dealWithImage; a cancelled pick is
     * ignored.
     */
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
     * Dispatches by view identity against the fields set up in setupWidgets.
     */
    @Override
    public void onClick(View v) {
        if (v == txtSendMessage) {
            //checkear que si haya escrito algun texto
            if (!edWriteMessage.getText().toString().isEmpty()) {
                String msg = edWriteMessage.getText().toString();

                //mandarla
                sendMessage = new SendChatMessagesTask(getActivity(), msg, "text");
                // The field is cleared right away. If the send fails with an IOException, the task
                // puts the text back.
                sendMessage.execute();

                //limpiar el edittext
                edWriteMessage.setText("");
            }
        } else if (v == txtAttachImage) {
            anadirFoto();
        } else if (v == mHeadBarLogoView) {
            //regresar a la pantalla anterior
            getActivity().onBackPressed();
        } else if (v == txtHeadBarGroupRoom) {
            setContactsListFragment();
        } else if (v == txtHeadBarMessageRoom) {
            setLastConversationsFragment();
        }
    }

    /**
     * setupWidgets must run first because it creates mPreferences, which is read a few lines
     * below. The arguments must carry a non-null "id_user_device" string, since isEmpty() is
     * called on it here and throughout the class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_room_fragment_tablet, container, false);

        setupWidgets(rootView);

        //obtener el id del dispositivo que desea conectarse
        idContactUserDevice = getArguments().getString("id_user_device");

        //obtener el id de este dispositivo
        id_user_device = mPreferences.getString("id_device", "");

        //poner el título
        mTitleTextView.setText(getArguments().getString("userName"));

        //si es el enviar un mensaje a los administradores
        if (idContactUserDevice.isEmpty())
            layRoomControls.setVisibility(View.GONE);

        //resetear la fecha del último mensaje
        lastDateMessage = "1900-01-01";

        //si se abre por un push cancelarlo
        if(getArguments().getBoolean("viaPush")){
            ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10000000);
        }

        // When opened from a push, the notification posted under that fixed id is cancelled.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stops the poll loop. It removes the pending runnable and cancels a running task; the try
     * covers getMessages still being null when no poll has started yet.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            mHandler.removeCallbacks(requestController);
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
            // poll does not post the next one.
            getMessages.cancel(true);
        } catch (Exception e) {
        }

        //habilitar los push de mensajes otra vez
        ChatConfigs.enablePushChatMessages = true;
    }

    /**
     * Restarts polling after 200 ms and turns off chat push handling while the room is visible;
     * onPause turns it back on.
     */
    @Override
    public void onResume() {
        super.onResume();

        mHandler.postDelayed(requestController, 200);

        //deshabilitar los push de mensajes mientras se está en la sala
        ChatConfigs.enablePushChatMessages = false;
    }

    /**
     * Replaces whatever is in layFragmentContainer with the contact list, tagged
     * "contactListFragment"; assumes the host is MainActivityTablet.
     */
    public void setContactsListFragment() {
        ChatContactListFragmentTablet mContactList = new ChatContactListFragmentTablet();

        FragmentTransaction trasaction = ((MainActivityTablet) getActivity()).getSupportFragmentManager().beginTransaction();
        trasaction.replace(R.id.layFragmentContainer, mContactList, "contactListFragment");

        trasaction.commit();
    }

    /**
     * Same as setContactsListFragment, but shows the recent conversations list under the tag
     * "lastConversationsFragment".
     */
    public void setLastConversationsFragment() {
        ChatLastConversationsListFragmentTablet mContactList = new ChatLastConversationsListFragmentTablet();

        FragmentTransaction trasaction = ((MainActivityTablet) getActivity()).getSupportFragmentManager().beginTransaction();
        trasaction.replace(R.id.layFragmentContainer, mContactList, "lastConversationsFragment");

        trasaction.commit();
    }

    /**
     * Must run before anything reads the preferences, the row map or the widgets. It binds the
     * views, applies the configured colours and fonts, registers this fragment as click listener,
     * and prepares the image loader.
     */
    public void setupWidgets(View rootView) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity()); //estas son las mPreferences publicas

        mapVersionCodeMessageToRowIndexMessage = new HashMap<String, Integer>();

        imgBackgroundRoom = (ImageView) rootView.findViewById(R.id.imgBackgroundRoom);
        changeBg(imgBackgroundRoom);

        spinnerLoadingMessages = (ProgressBar) rootView.findViewById(R.id.spinnerLoadingMessages);

        mHeadBar = (RelativeLayout) rootView.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        mTitleTextView = (TextView) rootView.findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        mHeadBarLogoView = rootView.findViewById(R.id.logoEmpresa);
        mHeadBarLogoView.setOnClickListener(this);

        //barra horizontal que está debajo del HeadBar
        layRoomControls = (LinearLayout) rootView.findViewById(R.id.layRoomControls);

        txtHeadBarGroupRoom = (TextView) rootView.findViewById(R.id.txtHeadBarGroupRoom);
        txtHeadBarGroupRoom.setOnClickListener(this);
        txtHeadBarGroupRoom.setTextColor(Color.WHITE);
        txtHeadBarGroupRoom.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
        txtHeadBarGroupRoom.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

        txtHeadBarMessageRoom = (TextView) rootView.findViewById(R.id.txtHeadBarMessageRoom);
        txtHeadBarMessageRoom.setTextColor(Color.WHITE);
        txtHeadBarMessageRoom.setOnClickListener(this);
        txtHeadBarMessageRoom.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
        txtHeadBarMessageRoom.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

        txtHeadBarCallRoom = (TextView) rootView.findViewById(R.id.txtHeadBarCallRoom);
        txtHeadBarCallRoom.setTextColor(Color.WHITE);
        txtHeadBarCallRoom.setOnClickListener(this);
        txtHeadBarCallRoom.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
        txtHeadBarCallRoom.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

        //quitar esta barra por ahora
        layRoomControls.setVisibility(View.GONE);

        txtAttachImage = (TextView) rootView.findViewById(R.id.txtAttachImage);
        txtAttachImage.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        txtAttachImage.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtAttachImage.setOnClickListener(this);

        mImageBackIcon = (ImageView) rootView.findViewById(R.id.imageBackIcon);
        mImageBackIcon.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        txtSendMessage = (TextView) rootView.findViewById(R.id.txtSendChatMessage);
        txtSendMessage.setTextColor(getResources().getColor(R.color.white));
        txtSendMessage.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtSendMessage.setOnClickListener(this);

        edWriteMessage = (EditText) rootView.findViewById(R.id.edWriteMessage);

        layChatContainer = (LinearLayout) rootView.findViewById(R.id.layChatContainer);
        scrollMessageContainer = (ScrollView) rootView.findViewById(R.id.scrollChat);


        // Configures the singleton loader with defaults; this must happen before displayImage is
        // called for an image row.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        //opciones para poder manipular el imageLoader
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher_app)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE){
            mTitleTextView.setVisibility(View.GONE);
        }

        //drawer drawble color
        imageView = (ImageView) rootView.findViewById(R.id.drawer_indicator);
        // setHeadBar uses imageView, so it has to be assigned just above before this call.
        if (isAdded())
            setHeadBar();
    }

    /**
     * One poll. It asks the server for messages newer than the highest cached id, then on success
     * stores them, draws them and applies the read mark. Unless cancelled or detached, it always
     * schedules the next poll.
     */
    public class GetChatMessagesTask extends AsyncTask<String, String, String> {
        Context mContext;

        private int RESPONSE_OK = 200;
        private int RESPONSE_BAD_REQUEST = 400;
        private int RESPONSE_IM_NOT_ADMIN = 403;
        private int RESPONSE_NO_MESSAGES_AVALIABLE = 404;

        /**
         * 1 for 200, 2 for 400, 3 for 403, 4 for 404, and 0 for any other status or an
         * IOException. Only 1 is acted on in onPostExecute.
         */
        private int opcionDevuelta = 0;

        private String url = "https://www.chatserver.example/api/chat/messages/user/";
        private String x_api_key;

        public GetChatMessagesTask(Context context) {
            mContext = context;
        }

        /**
         * Marks rows as read, walking backwards from the row of the last message the server
         * reports as read. Tagless date rows are passed over; it stops at the first row already
         * "checked" or at index 1. Index 0 is not visited, and it is normally a date row because
         * lastDateMessage starts at 1900-01-01.
         */
        public void checkRowMessagesToDoubleCheckReadMessages(String versionCodeMsg) {
            //tomar el index desde el cual se debe poner el doble-check
            if (mapVersionCodeMessageToRowIndexMessage.get(versionCodeMsg) != null) {
                int indexLayChat = mapVersionCodeMessageToRowIndexMessage.get(versionCodeMsg);

                //marcar como leídos los mensajes anteriores hasta encontrar uno ya marcado
                if (layChatContainer != null && layChatContainer.getChildCount() > 0) {
                    boolean noChangesMade = false;
                    // Example: children 0 date, 1 checked, 2 date, 3 and 4 unchecked, with the
                    // read id mapped to 4. Rows 4 and 3 are marked, 2 is skipped, and the walk
                    // stops at 1.
                    while (indexLayChat > 0 && !noChangesMade) {
                        try {
                            if (layChatContainer.getChildAt(indexLayChat).getTag() != null) {
                                LinearLayout rowTmp = (LinearLayout) layChatContainer.getChildAt(indexLayChat);
                                if (rowTmp.getTag().toString().equals("unchecked")) {
                                    //obtener el imageview del double-check
                                    RelativeLayout layparentImageDoubleCheck = (RelativeLayout) rowTmp.getChildAt(0);
                                    RelativeLayout layIsReadMsg = (RelativeLayout) layparentImageDoubleCheck.getChildAt(0);
                                    ((ImageView) layIsReadMsg.getChildAt(2)).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.chat_check_c));

                                    rowTmp.setTag("checked");
                                } else
                                    noChangesMade = true;
                            }
                        } catch (Exception e) {
                        }
                        indexLayChat--;
                    }
                }
            }
        }

        /**
         * Builds the GET URL. With no contact it passes the highest id among all cached messages;
         * otherwise it passes the highest id for that contact. These database reads run on the
         * background thread.
         */
        protected String doInBackground(String... urls) {
            HttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGet = null;
            if (idContactUserDevice.isEmpty())
                httpGet = new HttpGet(url + id_user_device + "/lastmsg/" + getLastMsgId());
            else
                httpGet = new HttpGet(url + id_user_device + "/friend/" + idContactUserDevice + "/lastmsg/" + getLastMsgIdForThisUser(idContactUserDevice));

            // The key was read from preferences in onPreExecute on the main thread.
            httpGet.addHeader("X-API-KEY", x_api_key);

            //comprobar que no haya sido cancelado el task
            if (!isCancelled()) {
                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == RESPONSE_OK) {
                        opcionDevuelta = 1;
                        // Only a 200 returns the body. Every other outcome, including an
                        // IOException, ends in null.
                        return EntityUtils.toString(response.getEntity());
                    } else if (statusLine.getStatusCode() == RESPONSE_BAD_REQUEST) {
                        opcionDevuelta = 2;
                    } else if (statusLine.getStatusCode() == RESPONSE_IM_NOT_ADMIN) {
                        opcionDevuelta = 3;
                    } else if (statusLine.getStatusCode() == RESPONSE_NO_MESSAGES_AVALIABLE) {
                        opcionDevuelta = 4;
                    }
                } catch (IOException e) {
                } finally {
                    // The client is shut down in finally, so each poll releases its own
                    // connections whatever the outcome.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        /**
         * Returns the highest cached message _id as text, or "0" when there are none or anything
         * throws. Ids are parsed and sorted as integers, so 3, 10 and 9 give "10" rather than "9"
         * as a text comparison would.
         */
        public String getLastMsgId() {
            String maxIdString = "0";

            try {
                String[] projection = new String[]{
                        "_id"
                };

                Cursor cr = ((Activity) mContext).getContentResolver().query(SupportContract.ChatMessages.CONTENT_URI, projection, null, null, "_id ASC");

                //ArrayList para guardar todos los IDs
                ArrayList<Integer> arrIds = new ArrayList<Integer>();

                if (cr != null) {
                    while (cr.moveToNext()) {
                        ChatMessage msg = new ChatMessage();

                        msg.setId(cr.getString(cr.getColumnIndex("_id")));

                        arrIds.add(Integer.valueOf(msg.getId()));
                    }
                    //cerrar
                    cr.close();

                    if (arrIds.size() > 0) {
                        Collections.sort(arrIds);
                        maxIdString = String.valueOf(arrIds.get(arrIds.size() - 1));
                    }
                }
            } catch (Exception e) {
            }

            return maxIdString;
        }

        /**
         * Same as getLastMsgId, but limited to messages sent to or from idUserX.
         */
        public String getLastMsgIdForThisUser(String idUserX) {
            String maxIdString = "0";

            try {
                //buscar en la base de datos en el ChatMessages los ids de los mensajes de este usuario
                String[] projection = new String[]{
                        "_id"
                };

                Cursor cr = ((Activity) mContext).getContentResolver().query(SupportContract.ChatMessages.CONTENT_URI, projection, "toIdUserDevice LIKE " + idUserX + " OR fromIdUserDevice LIKE " + idUserX, null, "_id ASC");

                ArrayList<Integer> arrIds = new ArrayList<Integer>();

                if (cr != null) {
                    while (cr.moveToNext()) {
                        ChatMessage msg = new ChatMessage();

                        msg.setId(cr.getString(cr.getColumnIndex("_id")));

                        arrIds.add(Integer.valueOf(msg.getId()));
                    }
                    //cerrar
                    cr.close();

                    if (arrIds.size() > 0) {
                        Collections.sort(arrIds);
                        maxIdString = String.valueOf(arrIds.get(arrIds.size() - 1));
                    }
                }
            } catch (Exception e) {
            }

            return maxIdString;
        }

        public Context getmContext() {
            return mContext;
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            switch (opcionDevuelta) {
                case 1:
                    // Parses the body into messages. The same body is parsed again below for
                    // "last_msg_read".
                    ArrayList<ChatMessage> arrListMsgs = JsonParser.jsonToListMessages(mContext, response);

                    //mostrar el loading si hay varios mensajes nuevos
                    if (arrListMsgs.size() > 3)
                        spinnerLoadingMessages.setVisibility(View.VISIBLE);

                    //guardar y mandar los nuevos mensajes al scrollView
                    saveMessages(arrListMsgs);
                    addNewMessagesToContainer(arrListMsgs);
                    String lastMsgReadVersionCode = "";
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        lastMsgReadVersionCode = jsonObj.getString("last_msg_read");
                    } catch (JSONException e) {
                        // A missing key is only logged; checking then goes ahead with the initial
                        // value.
                        e.printStackTrace();
                    }

                    checkRowMessagesToDoubleCheckReadMessages(lastMsgReadVersionCode);
                    break;

                default:
                    break;
            }

            //programar la siguiente solicitud
            if (!isCancelled() && isAdded())
                mHandler.postDelayed(requestController, DELAY_TO_REQUEST_AGAIN);

            // Runs for every outcome, which also hides the spinner shown by onActivityCreated.
            spinnerLoadingMessages.setVisibility(View.GONE);
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Read here on the main thread before doInBackground builds its request.
            x_api_key = mPreferences.getString("X-API-KEY", "");
        }

        /**
         * Stores each new message after converting its timestamp with gmtToLocalDate. For the last
         * message only, it plays the default notification sound unless that message came from this
         * device. Errors while playing the sound are swallowed.
         */
        public void saveMessages(ArrayList<ChatMessage> arrayListMsg) {
            //guardar estos datos en el ContentPovider
            for (int i = 0; i < arrayListMsg.size(); i++) {
                String dateFormatted = AppConfigUtils.gmtToLocalDate(arrayListMsg.get(i).getTimestamp());

                arrayListMsg.get(i).setTimestamp(dateFormatted);

                //guardar en la base de datos
                arrayListMsg.get(i).save();

                if (i == (arrayListMsg.size() - 1)) {
                    try {
                        //sonar la notificación si el último mensaje no es de este usuario
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);

                        if (!arrayListMsg.get(i).getFrom().equals(id_user_device))
                            r.play();
                    } catch (Exception e) {
                    }
                }
            }
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }
    }

    /**
     * Sends one message as a form POST with fields type, msg and idAdvertiser, under a modal
     * progress dialog. It does not add a row itself. Error responses are shown as toasts, and a
     * text message that fails with an IOException is put back into the editor.
     */
    public class SendChatMessagesTask extends AsyncTask<String, String, String> {
        Context mContext;

        private int RESPONSE_OK = 200;
        private int RESPONSE_BAD_REQUEST = 400;
        private int RESPONSE_IM_BANNED = 403;
        private int SERVER_ERROR = 500;

        /**
         * 1 for 200, 2 for 400, 3 for 403, 4 for 500, 5 for an IOException, and 0 for any other
         * status, which onPostExecute ignores.
         */
        private int opcionDevuelta = 0;

        private String x_api_key;

        private String url = "https://www.chatserver.example/api/chat/message/user/";

        private String mensaje, tipo;
        private ProgressDialog progress;

        public SendChatMessagesTask(Context mContext, String mensaje, String tipo) {
            this.mContext = mContext;
            this.mensaje = mensaje;
            this.tipo = tipo;
        }

        protected String doInBackground(String... urls) {
            HttpClient httpClient = new DefaultHttpClient();
            // With no contact, the path ends right after "/friend/".
            HttpPost httpPost = new HttpPost(url + id_user_device + "/friend/" + idContactUserDevice);

            httpPost.addHeader("X-API-KEY", x_api_key);
            String res = "";
            HttpResponse response = null;

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("type", tipo));
                nameValuePairs.add(new BasicNameValuePair("msg", mensaje));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                // Fields are URL-encoded as UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                response = httpClient.execute(httpPost);

                // The body is read before the status is checked, so every handled status can pass
                // the server's text on to the toast.
                res = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == RESPONSE_OK) {
                    opcionDevuelta = 1;
                    return res;
                } else if (statusLine.getStatusCode() == RESPONSE_BAD_REQUEST) {
                    opcionDevuelta = 2;
                    return res;
                } else if (statusLine.getStatusCode() == RESPONSE_IM_BANNED) {
                    opcionDevuelta = 3;
                    return res;
                } else if (statusLine.getStatusCode() == SERVER_ERROR) {
                    opcionDevuelta = 4;
                    return res;
                }
            } catch (IOException e) {
                opcionDevuelta = 5;
                // The exception text becomes the toast message shown in onPostExecute.
                res = e.toString();
            }

            return res;
        }

        public Context getmContext() {
            return mContext;
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The dialog is dismissed first, whatever the outcome.
            progress.dismiss();
            switch (opcionDevuelta) {
                case 1:
                    System.out.println(response);
                    break;
                case 2:
                    //mostrar un mensaje en el screen
                    Toast.makeText(mContext, response, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    //mostrar un mensaje en el screen
                    Toast.makeText(mContext, response, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    //mostrar un mensaje en el screen
                    Toast.makeText(mContext, response, Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    //mostrar un mensaje en el screen y devolver el texto al editor
                    Toast.makeText(mContext, response, Toast.LENGTH_LONG).show();
                    // Only text is restored; an image message has nothing to put back into the
                    // editor.
                    if (tipo.equals("text"))
                        edWriteMessage.setText(mensaje);
                    break;
                default:
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built on the task's own context, which comes from getActivity(). Being
            // non-cancelable, it blocks the screen until onPostExecute dismisses it.
            progress = new ProgressDialog(getmContext());
            progress.setTitle(getmContext().getString(R.string.enviando_datos_al_servidor));
            progress.setMessage(getmContext().getString(R.string.cargando_));
            progress.setCancelable(false);
            progress.show();

            // Read on the main thread, before doInBackground adds it as a header.
            x_api_key = mPreferences.getString("X-API-KEY", "");
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }
    }
}
