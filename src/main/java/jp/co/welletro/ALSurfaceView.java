/*
 * Runs a native engine on a SurfaceView through one worker thread that surfaceCreated starts. The
 * thread waits for the first surfaceChanged and sends the size. Once per process it also passes
 * the surface and orientation to ALInit, then loops on ALProcess. Lifecycle and sound state pass
 * between the UI callbacks and that thread through static volatile flags. The loop turns each flag
 * change into one native call: destroy, restart, sound pause or sound resume. Input device changes
 * re-check for a gamepad and report the result to native code.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ALSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback{
	/**
	 * Polled by the restart wait in run(), at most 100 times 10 ms apart.
	 */
	public static volatile boolean FocusFlag = true;
	public static volatile boolean SoundFlag = true;
	/**
	 * True while ALOnSoundPause has been called and ALOnSoundResume has not; comparing it with
	 * SoundPauseRequestFlag makes each call happen once per change.
	 */
	public static volatile boolean SoundPauseFlag = false;
	public static volatile boolean SoundPauseRequestFlag = false;
	public static volatile boolean PauseFlag = false;
	/**
	 * Keeps ALOnDestroy to one call per pause; the restart branch clears it.
	 */
	public static volatile boolean DestroyFlag = false;
	public static volatile boolean _InitComplete = false;
	public native void ALInit(Activity activity ,Surface surface,boolean isLandscape);
	public native void ALProcess(Activity activity, boolean isSleep);
	public native void ALSetTouch(int id, float x, float y, boolean flag);
	public native void ALSetButton(int id, boolean flag);
	public native void ALSetPad(int id, boolean flag);
	public native void ALSetPadEnable(boolean flag);
	public native void ALSetScreenSize(int width,int height);
	public native static void ALExit();
	public native static void ALOnDestroy();
	public native static void ALOnSoundPause();
	public native static void ALOnSoundResume();
	public native static void ALOnRestart(Surface surface);
	
	protected static Activity _Activity;
	static int _Width;
	static int _Height;
	/**
	 * Static, so a later ALSurfaceView instance in the same process skips ALInit.
	 */
	private static boolean _InitWelletro = false;
	private static volatile boolean InitSurfaceSize = false;
	public static boolean SleepFlag = false;

	/**
	 * Frames still processed in sleep mode after SoundFlag goes false.
	 */
	public static int DrawCount = 0;

	private InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {
		
		@Override
		public void onInputDeviceRemoved(int deviceId) {
			ALSetPadEnable(UpdatePad());
		}
		
		@Override
		public void onInputDeviceChanged(int deviceId) {
			ALSetPadEnable(UpdatePad());
		}
		
		@Override
		public void onInputDeviceAdded(int deviceId) {
			ALSetPadEnable(UpdatePad());
		}
	};

	/**
	 * True if any current device reports every bit of SOURCE_GAMEPAD; null devices are skipped.
	 */
	boolean UpdatePad(){
		InputManager im = (InputManager)_Activity.getSystemService(Context.INPUT_SERVICE);
		boolean gamepad = false;
		for(int i = 0 ; i < im.getInputDeviceIds().length ; i++){
			InputDevice device = im.getInputDevice(im.getInputDeviceIds()[i]);
			
			if(device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD){
				gamepad = true;
			}
		}
		return gamepad;
	}
	/**
	 * Uses the activity most recently passed to the constructor.
	 */
	public static void ALTerminate(){
		_Activity.finish();
	}
	public ALSurfaceView(Activity activity) {
		super(activity);
		_Activity = activity;
		getHolder().addCallback(this);
		InputManager im = (InputManager)_Activity.getSystemService(Context.INPUT_SERVICE);
		// Handler() binds to the constructing thread's Looper, so device callbacks arrive on that
		// thread.
		im.registerInputDeviceListener(mInputDeviceListener,new Handler());
		getHolder().setFormat(PixelFormat.RGBA_8888);
	}
	Thread _Thread = null;
	public static int cnt = 0;
	@Override
	public void run() {
		// Waits for the first surfaceChanged, so that ALSetScreenSize below sends the surface's size.
		while(InitSurfaceSize == false)
		{
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ALSetScreenSize(_Width, _Height);
		if(!_InitWelletro){
			_InitWelletro = true;
			boolean isLandscape = _Activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// The surface is already valid here, because the wait above lasted until
			// surfaceChanged.
			ALInit(_Activity , getHolder().getSurface(), isLandscape);
		}

		boolean firstFrame = true;
		while(_Thread != null){
			// Both false only after a destroy (SoundFlag cleared) followed by surfaceCreated
			// (PauseFlag cleared), so the engine restarts on the new surface.
			if(SoundFlag == false && PauseFlag == false){
				// wait up to about one second for the window focus before restarting
				int cnt = 0;
				try
				{
					for(cnt = 0 ; cnt<100 ; cnt++){
						if(FocusFlag)
						{
							break;
						}
						Thread.sleep(10);
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}

				ALOnRestart(getHolder().getSurface());
				SoundFlag = true;
				DestroyFlag = false;
			}

			if(SoundPauseRequestFlag == false && SoundPauseFlag == true ) {
				ALOnSoundResume();
				SoundPauseFlag = false;
			}


			if(SoundFlag == true){
				ALProcess(_Activity ,false);
				DrawCount = 2;
			}else{
				// After a pause DrawCount is 2, so two sleep frames run (2 to 1 to 0), then the
				// loop spins without processing until restart.
				if(DrawCount > 0)
				{
					ALProcess(_Activity ,true);
					DrawCount--;
				}
			}

			if(firstFrame)
			{
				// Set only after the first ALProcess, so other code can tell that a frame has run.
				_InitComplete = true;
				ALSetPadEnable(UpdatePad());
				firstFrame = false;
			}

			// surfaceDestroyed only sets PauseFlag; native teardown happens here on the worker
			// thread.
			if(DestroyFlag == false && PauseFlag == true){
				ALOnDestroy();
				SoundFlag = false;
				DestroyFlag = true;
			}

			if(SoundPauseRequestFlag == true && SoundPauseFlag==false )
			{
				ALOnSoundPause();
				SoundPauseFlag = true;
			}
		}
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread is created once; later surfaceCreated calls only clear PauseFlag.
		if(_Thread == null){
			_Thread = new Thread(this);
			_Thread.start();
		}
		PauseFlag = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		PauseFlag = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The stored size only grows: 1080x1920 followed by 1920x1080 leaves 1920x1920.
		if(InitSurfaceSize == false || (width > _Width || height > _Height)){
			if(width > _Width){
				_Width = width;
			}
			if(height > _Height){
				_Height = height;
			}
		}
		InitSurfaceSize = true;
	}
}
