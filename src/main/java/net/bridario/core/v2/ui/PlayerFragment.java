/*
 * Android fragment with a single toggle button that plays, pauses or stops a radio stream run by
 * MediaPlayerService. onCreateView picks tinted icons by interface type and binds to the service,
 * starting it first if it is not running. The ServiceConnection registers this fragment as the
 * service's client and syncs the button. onClick reads the shared player's state to decide between
 * stopping, pausing, resuming or initializing, and writes the chosen station into the
 * configuration's single-station slot; the error callback shuts the service down.
 */
package net.bridario.core.v2.ui;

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
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class PlayerFragment extends Fragment implements View.OnClickListener, IMediaPlayerServiceClient {

	private View mPlayingBarContainerView;
	public ToggleButton mPlayerButton;

	private ViewGroup mRootView;

	private boolean mBound;
	private MediaPlayerService mStreamingService;
	private StatefulMediaPlayer mMediaPlayer;
	private Context mContext;
	private Handler mHandler = new Handler();
	private byte spriteIndex = 0;
    private String emisora = "";

	private Drawable offDrawable = null, onDrawable = null;

    private String currentStation = "";

    private String url;

    // link to the service
	private ServiceConnection mConnection = new ServiceConnection() {
		// The binder is cast to reach the service instance, and this fragment is registered as its
		// client so callbacks such as onError arrive here. mBound gates every later service call,
		// and the button is refreshed because playback may already be running from an earlier
		// session.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Debug.Log("service connected");
			MediaPlayerService.MediaPlayerBinder b = (MediaPlayerService.MediaPlayerBinder)binder;
			mStreamingService = b.getService();
			mStreamingService.setClient(PlayerFragment.this);
			mBound = true;

			refreshControlsState();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	/**
	 * Scans every running service and returns true if any has MediaPlayerService's class name.
	 */
	private boolean MediaPlayerServiceRunning() {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
		// The match is on the service's class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MediaPlayerService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Hace que los controles se vean correctamente deacuerdo al estado actual del mediaplayerservice

	private void refreshControlsState() {
		// Nothing changes until the service is connected. The button is checked only while the
		// player is playing and the configured station label equals this fragment's tag. For
		// example, a fragment tagged with another label stays unchecked while a different station
		// plays. offDrawable is shown while checked and onDrawable otherwise; both are null unless
		// set in onCreateView.
		if (mBound) {
            if (mStreamingService.getMediaPlayer().isPlaying()) {
                if (getTag().equals(AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation.getStationLabel())) {
                    mPlayerButton.setChecked(true);
                    if (offDrawable != null || onDrawable != null) {
                        mPlayerButton.setBackgroundDrawable(offDrawable);
                    }
                } else {
                    mPlayerButton.setChecked(false);
                    if (offDrawable != null || onDrawable != null) {
                        mPlayerButton.setBackgroundDrawable(onDrawable);
                    }
                }
            } else {
                mPlayerButton.setChecked(false);
                if (offDrawable != null || onDrawable != null) {
                    mPlayerButton.setBackgroundDrawable(onDrawable);
                }
            }
		}
	}

	/**
	 * startService is called only when the service is not already running, so the service lives
	 * beyond this binding; BIND_AUTO_CREATE creates it if needed.
	 */
	public void bindToService() {
        // link to the service
        Debug.Log("Linkar al servicio");
        Intent intent = new Intent(mContext, MediaPlayerService.class);

        if (MediaPlayerServiceRunning()) {
            Debug.Log("El servicio de streaming no esta en ejecucion");
        } else {
            Debug.Log("El servicio de streaming se esta ejecutando");
            mContext.startService(intent);
        }
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}


    private String category;
	public void onClick(View src) {

        // Clicks before the connection exists do nothing except vibrate.
        if (src == mPlayerButton && mBound) {
            mMediaPlayer = null;
            mMediaPlayer = mStreamingService.getMediaPlayer();

            // ToggleButton flips its checked state before calling onClick, so isChecked below is
            // the new state. A click while playing first stops playback and drops the foreground
            // notification.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mStreamingService.stopForeground(true);
                if (offDrawable != null || onDrawable != null) {
                    mPlayerButton.setBackgroundDrawable(onDrawable);
                }
            }

            // Unchecking pauses only a player that has started.
            if (mPlayerButton.isChecked() == false) {
                if (mMediaPlayer.isStarted()) {
                    mStreamingService.pauseMediaPlayer();
                }
            } else {
                if (mPlayerButton.isChecked()) {

                    // verificamos el estado del streaming...

                    if (mMediaPlayer.isStopped() || mMediaPlayer.isCreated() || mMediaPlayer.isEmpty()) {
                                    // A stopped, freshly created or empty player gets the URL
                                    // mapped to this fragment's category, stored together with the
                                    // label in the shared station object, and is then initialized.
                                    // refreshControlsState later compares that label with the
                                    // fragment tag.
                                    AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation.setStationUrl(
                                            AppConfigUtils.getConfiguration(mContext).hashMapLabelStreamStationsUrl.get(category)
                                    );
                                    AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation.setStationLabel(category);
                                    mStreamingService.initializePlayer(mContext,
                                            AppConfigUtils.getConfiguration(mContext).onlyOneStreamStation
                                    );
                                    if (offDrawable != null || onDrawable != null) {
                                        mPlayerButton.setBackgroundDrawable(offDrawable);
                                    }
                    } else {
                        // A prepared or paused player resumes without being initialized again.
                        if (mMediaPlayer.isPrepared() || mMediaPlayer.isPaused()) {
                            // si el streaming esta preparado...
                            mStreamingService.startMediaPlayer();
                            if (offDrawable != null || onDrawable != null) {
                                mPlayerButton.setBackgroundDrawable(offDrawable);
                            }
                        }
                    }
                }
            }
        }

		// Vibrates on every click, whether bound or not.
		Utils.vibrate(mContext);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The button starts disabled, not clickable and not focusable.
		mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_player, null, false);
		mPlayerButton = (ToggleButton)mRootView.findViewById(R.id.playerControl);
		mPlayerButton.setEnabled(false);
		mPlayerButton.setClickable(false);
        mPlayerButton.setFocusable(false);

        mContext = getActivity();
        // Requires arguments containing a "category" string; it selects the stream URL in onClick.
        category = getArguments().getString("category");

        // Interface types 9, 6 and 10 tint both icons with SRC_IN: type 9 uses the configured
        // foreground hex, 6 uses a light grey and 10 a dark grey. Any other type leaves both
        // drawables null, so every later background swap is skipped.
        if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 9 ) {
            offDrawable = getResources().getDrawable(R.drawable.sound_ko3);
            // Color.parseColor throws IllegalArgumentException if foregroundHEX is not a valid
            // color string.
            offDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX), PorterDuff.Mode.SRC_IN));

            onDrawable = getResources().getDrawable(R.drawable.sound_ok3);
            onDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX), PorterDuff.Mode.SRC_IN));
            mPlayerButton.setBackgroundDrawable(onDrawable);

        } else if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 6) {
            offDrawable = getResources().getDrawable(R.drawable.sound_ko3);
            offDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_IN));

            onDrawable = getResources().getDrawable(R.drawable.sound_ok3);
            onDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_IN));
            mPlayerButton.setBackgroundDrawable(onDrawable);

        } else if (AppConfigUtils.getConfiguration(mContext).tipoInterfaz == 10) {
            offDrawable = getResources().getDrawable(R.drawable.sound_ko3);
            offDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN));

            onDrawable = getResources().getDrawable(R.drawable.sound_ok3);
            onDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN));
            mPlayerButton.setBackgroundDrawable(onDrawable);
        }


		// Binding happens after the icons are set so that refreshControlsState, run on connection,
		// can apply them.
		bindToService();

		mPlayerButton.setOnClickListener(this);

		FontUtils.applyTypeface(mContext, mRootView, FontUtils.FontFace.ROBOTO_REGULAR, true, false);

		return mRootView;
	}

	public void onInitializePlayerStart(String stationName) {
	    Debug.Log("Llamada a onInitializePlayerStart. Mostar cargando");
	}

	public void onInitializePlayerSuccess() {
        Debug.Log("Llamada a onInitializePlayerSuccess. Mostar progreso");
	}

	/**
	 * A service error stops and unbinds the service before showing the message.
	 */
	public void onError() {
        shutdownService();
		Toast.makeText(mContext, R.string.ha_ocurrido_un_error_intentando_conectar_con_el_servicio, Toast.LENGTH_LONG).show();
	}

	/**
	 * Playback is stopped and the service unbound only when bound. stopService then runs in every
	 * case, because a service started with startService is not destroyed by unbinding alone.
	 */
	public void shutdownService() {
		if (mBound) {
			mStreamingService.stopMediaPlayer();
			mContext.unbindService(mConnection);
			mBound = false;
		}
		Intent intent = new Intent(mContext, MediaPlayerService.class);
		mContext.stopService(intent);

	}

	public void onPause() {
		super.onPause();
		// Re-syncs the button with the player's state, which may have changed while the fragment
		// was not visible.
		refreshControlsState();
        Debug.Log("Llamada a onPause()");
	}

	public void onResume() {
		super.onResume();
		refreshControlsState();
        Debug.Log("Llamada a onResume()");
	}

	@Override
	public void onDestroyView() {
		// Only unbinds; the started service keeps running, so playback can continue after this
		// view is gone.
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
		super.onDestroyView();
	}
}
