/*
 * Plays one movie at a time in a SurfaceView placed on the activity's absolute layout, with the
 * player and its state held in static fields shared by all calls. OpenUrl sets the source,
 * ShowMovie adds the view, and surfaceCreated builds and prepares the player once a surface
 * exists. PlayMovie before the player is ready only records a request, which surfaceCreated then
 * fulfils. The other controls act on the current player, or do nothing when there is none.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import java.io.IOException;

/**
 * Class for movie player.
 */
public class ALNativeMovie extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

    private static MediaPlayer _MediaPlayer;
    private static String _Url;
    private static ALNativeMovie _SurfaceView;
    /**
     * _MovieEnd starts true, so IsPlayMovie is false until playback starts and again after
     * completion.
     */
    private static boolean _PlayRequest, _MovieEnd=true, _MoviePause, _SurfaceReady, _MovieReady;

    public ALNativeMovie(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _SurfaceReady = true;
        if (_MediaPlayer == null) {
            try {
                _MediaPlayer = new MediaPlayer();
                // The source is the URL stored when the surface appears. A URL set while a player
                // exists is loaded only after that player is released and a new surface is
                // created.
                _MediaPlayer.setDataSource(_Url);
                _MediaPlayer.setOnCompletionListener(this);
                _MediaPlayer.setDisplay(holder);
                // Prepare runs synchronously on the UI thread and can block it for a remote URL.
                // A player is prepared once, when it is made; a later surface only gets the display.
                _MediaPlayer.prepare();
                _MovieReady = true;
            } catch (IOException e) {
                // A player that could not be set up or prepared is not ready, so PlayMovie waits.
                _MovieReady = false;
                e.printStackTrace();
            }
        } else {
            _MediaPlayer.setDisplay(holder);
        }
        // A play request made before readiness is fulfilled here; if preparing failed, PlayMovie
        // only records the request again.
        if (_PlayRequest) {
            PlayMovie();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is kept when the surface goes, but IsReady turns false.
        _SurfaceReady = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        _MovieEnd = true;
    }

    public static MediaPlayer GetMediaPlayer() {
        return _MediaPlayer;
    }

    protected static AbsoluteLayout GetAbsoluteLayout() {
        return ALActivity.GetAbsoluteLayout();
    }

    protected static Handler GetHandler() {
        return ALActivity.GetHandler();
    }

    // Show movie.
    public static void ShowMovie(final Activity act, final int left_, final int top_, final int width_, final int height_) {
        GetHandler().post(new Runnable() {
            @Override
            public void run() {
                // Replaces any earlier view so that only one is shown; the player is not released
                // here.
                if (_SurfaceView != null) {
                    GetAbsoluteLayout().removeView(_SurfaceView);
                }
                _SurfaceView = new ALNativeMovie(act);
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width_, height_, left_, top_);
                GetAbsoluteLayout().addView(_SurfaceView, params);
            }
        });
    }

    // Set movie url.
    public static void OpenUrl(String url) {
        _Url = url;
        // Clears readiness, so the time queries return 0 until a player is prepared.
        _MovieReady=false;
    }

    // Remove movie SurfaceView.
    public static void HideMovie() {
        // The view is checked at call time, but its removal, the player release and the readiness
        // reset happen later on the handler.
        if (_SurfaceView != null) {
            GetHandler().post(new Runnable() {
                @Override
                public void run() {
                    GetAbsoluteLayout().removeView(_SurfaceView);
                    _SurfaceView = null;
                    if (_MediaPlayer != null) {
                        _MediaPlayer.release();
                        _MediaPlayer = null;
                    }
                    _MovieReady = false;
                }
            });
        }
    }

    // Release MediaPlayer.
    public static void ReleaseMovie() {
        if (_MediaPlayer != null) {
            _MediaPlayer.release();
            _MediaPlayer = null;
        }
    }

    // Play movie.
    public static void PlayMovie() {
        if (_MediaPlayer != null && _MovieReady) {
            // A successful start clears the pause, end and request flags together.
            _MediaPlayer.start();
            _MoviePause = false;
            _PlayRequest = false;
            _MovieEnd = false;
        } else {
            _PlayRequest = true;
        }
    }

    // Stop movie.
    public static void StopMovie() {
        if (_MediaPlayer != null) {
            _MediaPlayer.pause();
            // Stop is a pause plus a rewind to 0 ms; the pause flag stays true until the next
            // successful PlayMovie.
            _MediaPlayer.seekTo(0);
            _MoviePause = true;
        }
        _PlayRequest = false;
    }

    // Pause movie.
    public static void PauseMovie() {
        if (_MediaPlayer != null) {
            _MediaPlayer.pause();
            _MoviePause = true;
        }
        // Cancels any deferred play request, even when there is no player.
        _PlayRequest = false;
    }

    // Seek movie.
    public static void Seek(int msec) {
        if (_MediaPlayer != null) {
            _MediaPlayer.seekTo(msec);
        }
    }

    public static boolean IsPlayMovie() {
        return _MovieEnd == false;
    }

    public static boolean IsPauseMovie() {
        return _MoviePause;
    }

    // Get current movie time in millisecond.
    public static int GetCurrentMilliSecond() {
        if (_MediaPlayer != null && _MovieReady) {
            // Both time queries return 0 rather than call the player before it is prepared.
            return _MediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    // Get movie time length in millisecond.
    public static int GetLengthMilliSecond() {
        if (_MediaPlayer != null && _MovieReady) {
            return _MediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    // Check if movie is ready.
    public static boolean IsReady() {
        // True only while a surface exists and the player is prepared.
        return (_SurfaceReady && _MovieReady);
    }

    public static void SetVolume(int vol) {
        if (_MediaPlayer != null) {
            // vol is passed as the same float gain for the left and right channels.
            _MediaPlayer.setVolume(vol, vol);
        }
    }
}
