/*
 * Shows a single play/pause toggle for the radio stream chosen by the "category" argument, and
 * hands playback to MediaPlayerService. onCreateView reads the argument, builds tinted background
 * icons for some interface types, starts the service if it is not running and binds to it. Once
 * the connection delivers the binder, the fragment registers itself as the service client, sets
 * mBound and syncs the button. Click handling and refreshes do nothing until then. Playback state
 * lives in the service's player and in the configuration's single shared stream station, whose
 * label tells each fragment whether the stream now playing is its own.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.bridario.core.v1.commons.streaming.IMediaPlayerServiceClient;
import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v1.commons.streaming.StatefulMediaPlayer;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.tablet.listeners.MediaPlayerListener;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * Receives the button's clicks as well as the service callbacks for errors, player start-up and
 * state changes.
 */
public class PlayerTabletFragment extends Fragment implements View.OnClickListener,IMediaPlayerServiceClient, MediaPlayerListener{

    /* Clase Handler para el control de mensajes */
    private Handler mHandler = new Handler();
    private ViewGroup mRootView;

    /* Sprites temporales */
    private byte spriteIndex = 0;

    /* Progress bar y Botón de Play */
    private View mPlayingBarContainerView;

    /**
     * Its checked state mirrors whether this fragment's stream is playing. While the click
     * listener runs, it already holds the new state the user asked for.
     */
    public ToggleButton mPlayerButton;
    /**
     * Fetched again from the service on every click, so it always reflects the service's current
     * player.
     */
    public StatefulMediaPlayer mMediaPlayer;
    private String emisora = "";
    /**
     * Both icons stay null unless tipoInterfaz is 9, 6 or 10. When both are null, the layout's own
     * background is kept. Going by the code, offDrawable is shown while the stream plays and
     * onDrawable while it is stopped or idle.
     */
    private Drawable offDrawable = null;
    private Drawable onDrawable = null;

    /** Referencia al servicio de streaming */
    private MediaPlayerService mStreamingService;
    /**
     * Guards every use of mStreamingService. It is set only after onServiceConnected and cleared
     * on unbind or disconnect.
     */
    private boolean mBound;

    /** Contexto genérico */
    private Context mContext;

    private String url;
    /**
     * Used as the key into hashMapLabelStreamStationsUrl and as the shared station's label.
     */
    private String category;


    /** Gestiona la conexion del fragment con el MediaPlayerService */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Obtiene la instancia del servicio a partir del IBinder
            Debug.Log("service connected");
            // The cast only succeeds when the service's onBind returns a MediaPlayerBinder.
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            mStreamingService = binder.getService();

            // Registering as the client routes onError, onInitializePlayerStart and refreshState
            // back to this fragment.
            mStreamingService.setClient(PlayerTabletFragment.this);

            mBound = true;

            // Actualiza el estado de los botones según el estado del servicio
            refreshControlsState();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process dies unexpectedly. Clearing the flag turns clicks
            // and refreshes into no-ops, though the stale service reference is kept.
            mBound = false;
        }
    };

    /**
     * Finds the service by comparing class names across all running services; Integer.MAX_VALUE
     * asks for the whole list.
     */
    private boolean MediaPlayerServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MediaPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void bindToService() {
        Debug.Log("Linkar al servicio");
        Intent intent = new Intent(mContext, MediaPlayerService.class);
        // The service is started explicitly only when it is not already running. A started service
        // outlives unbinding until stopService is called, so audio can continue after this
        // fragment's view is destroyed.
        if (MediaPlayerServiceRunning()){
            Debug.Log("El servicio de streaming no esta en ejecucion");
        }
        else {
            Debug.Log("El servicio de streaming se esta ejecutando");
            mContext.startService(intent);
        }

        // Binding is asynchronous, so the controls are synced later in onServiceConnected rather
        // than here.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {

        if (v == mPlayerButton) {

            // Executes if only the Play/Pause Toggle Button is clicked
            if (mBound) {
                mMediaPlayer = null;
                mMediaPlayer = mStreamingService.getMediaPlayer();

                // A playing stream is stopped and taken out of the foreground first. Execution
                // then falls through to the checked-state checks below.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mStreamingService.stopForeground(true);
                    if (offDrawable == null && onDrawable == null) {
                    } else {
                        mPlayerButton.setBackgroundDrawable(onDrawable);
                    }
                }

                // Unchecked means the user asked to stop; a started player is paused through the
                // service.
                if (!mPlayerButton.isChecked()) {
                    if (mMediaPlayer.isStarted()) {
                        mStreamingService.pauseMediaPlayer();
                    }
                } else {
                    if (mPlayerButton.isChecked()) {
                        // A player with nothing loaded gets this fragment's station. The URL is
                        // looked up by category, so a category absent from the map yields a null
                        // URL.
                        if (mMediaPlayer.isStopped() || mMediaPlayer.isCreated() || mMediaPlayer.isEmpty()) {
                            // Inicializa el reproductor con la emisora de la categoria
                            AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation.setStationUrl(AppConfigUtils.getConfiguration(mContext).hashMapLabelStreamStationsUrl.get(category));
                            AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation.setStationLabel(category);
                            mStreamingService.initializePlayer(mContext, AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation);
                            if (offDrawable == null && onDrawable == null) {
                            } else {
                                mPlayerButton.setBackgroundDrawable(offDrawable);
                            }
                        } else if (mMediaPlayer.isPrepared() || mMediaPlayer.isPaused()) {
                            // Reanuda la reproduccion del reproductor ya preparado
                            mStreamingService.startMediaPlayer();
                            if (offDrawable == null && onDrawable == null) {
                            } else {
                                mPlayerButton.setBackgroundDrawable(offDrawable);
                            }
                        }
                    }
                }
            }
        }

        // Vibrates on every click, even while unbound.
        Utils.vibrate(mContext);
    }

    /** This fragment display the Radio Player UI Elements */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup grp, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_player, null, false);

        // Hace referencia a los controles del fragment
        mPlayerButton = (ToggleButton) mRootView.findViewById(R.id.playerControl);

        // Deja inhabilitados los controles del fragment
        mPlayerButton.setEnabled(false);
        // The button starts disabled, non-clickable and non-focusable. Its listener is still
        // attached further down.
        mPlayerButton.setClickable(false);
        mPlayerButton.setFocusable(false);

        mContext = getActivity();
        // Requires arguments containing "category"; a fragment created without arguments throws
        // here.
        category = getArguments().getString("category");

        // The tint depends on tipoInterfaz: 9 uses the configured foregroundHEX, 6 a light gray
        // and 10 a dark gray. Both icons share one colour, and parseColor throws on a malformed
        // hex string.
        if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 9) {
            // Crear icono on/off
            offDrawable = getResources().getDrawable(R.drawable.sound_ko3);
            offDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX), PorterDuff.Mode.SRC_IN));
            onDrawable = getResources().getDrawable(R.drawable.sound_ok3);
            onDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX), PorterDuff.Mode.SRC_IN));
            mPlayerButton.setBackgroundDrawable(onDrawable);
        }else if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 6){
            //Crear icono on/off
            offDrawable = getResources().getDrawable(R.drawable.sound_ko3);
            offDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_IN));
            onDrawable = getResources().getDrawable(R.drawable.sound_ok3);
            onDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_IN));
            mPlayerButton.setBackgroundDrawable(onDrawable);
        }else if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 10){
            //Crear icono on/off
            offDrawable = getResources().getDrawable(R.drawable.sound_ko3);
            offDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN));
            onDrawable = getResources().getDrawable(R.drawable.sound_ok3);
            onDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN));
            mPlayerButton.setBackgroundDrawable(onDrawable);
        }

        // Called only after the icons exist, because onServiceConnected calls
        // refreshControlsState, which applies them.
        bindToService();

        // Asigna listener al boton de Play/Pause
        mPlayerButton.setOnClickListener(this);

        // Aplicamos el font a los controles del player

        FontUtils.applyTypeface(mContext, mRootView, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
        return mRootView;
    }

    /**
     * Desconecta el fragment de la emisora de musica
     */
    public void shutdownService() {
        // Playback is stopped and the connection dropped only if bound.
        if (mBound) {
            mStreamingService.stopMediaPlayer();
            mContext.unbindService(mConnection);
            mBound = false;
        }
        Intent intent = new Intent(mContext, MediaPlayerService.class);
        // Always issued, so a started service is stopped even when this fragment never finished
        // binding.
        mContext.stopService(intent);
    }

    /**
     * Actualiza los estados de los controles del fragment
     */

    public void refreshControlsState() {
        if (mBound) {

            if (mStreamingService.getMediaPlayer().isPlaying()) {
                // The fragment's tag is compared with the label stored when a stream was
                // initialized, so only the fragment whose tag equals the playing category shows as
                // playing. For example, with fragments tagged "Rock" and "Pop" and "Pop" playing,
                // "Rock" becomes unchecked with onDrawable. A null tag throws here.
                if (this.getTag().equals(AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation.getStationLabel())) {
                    mPlayerButton.setChecked(true);
                    if (offDrawable == null && onDrawable == null) {
                    } else {
                        mPlayerButton.setBackgroundDrawable(offDrawable);
                    }
                } else {
                    mPlayerButton.setChecked(false);
                    if (offDrawable == null && onDrawable == null) {
                    } else {
                        mPlayerButton.setBackgroundDrawable(onDrawable);
                    }
                }
            } else {
                mPlayerButton.setChecked(false);
                if (offDrawable == null && onDrawable == null) {
                } else {
                    mPlayerButton.setBackgroundDrawable(onDrawable);
                }
            }
        }
    }

    @Override
    public void onError() {
        // Tears down playback and the service before telling the user the connection failed.
        shutdownService();

        Toast.makeText(mContext, R.string.ha_ocurrido_un_error_intentando_conectar_con_el_servicio, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onInitializePlayerStart(String streamUrl) {
        // Only logs; no loading indicator is shown.
        Debug.Log("Llamada a onInitializePlayerStart. Mostar cargando");

    }

    @Override
    public void onInitializePlayerSuccess() {
        // Only logs; no progress is shown.
        Debug.Log("Llamada a onInitializePlayerSuccess. Mostar progreso");

    }


    /***************
     * OTROS
     *************/

    public void setMPlayerButtonBackgroundOn(){
        // If the interface type created no icons, this passes null and removes the button's
        // background.
        mPlayerButton.setBackgroundDrawable(onDrawable);

    }

    public void setMPlayerButtonBackgroundOff(){
        // Same null case as setMPlayerButtonBackgroundOn.
        mPlayerButton.setBackgroundDrawable(offDrawable);
    }



    /**
     * The service's state notifications are ignored here; the UI is resynced through
     * refreshControlsState instead.
     */
    @Override
    public void refreshState(String station) {

    }

    /*********************************  Override Methods *********************************/

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs after returning to the foreground, since another fragment may have changed the
        // playing station. Before binding completes this does nothing.
        refreshControlsState();
        Debug.Log("Llamada a onResume()");
    }
    @Override
    public void onPause() {
        super.onPause();
        // Same resync on pause; it also does nothing while unbound.
        refreshControlsState();
        Debug.Log("Llamada a onPause()");
    }

    @Override
    public void onDestroyView() {
        // Only unbinds here, so a started service keeps playing; shutdownService is what stops it.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        super.onDestroyView();
    }

}
