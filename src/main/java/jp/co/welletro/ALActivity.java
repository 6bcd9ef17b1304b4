/*
 * Hosts a native engine. onCreate loads its shared library, builds a full-screen AbsoluteLayout
 * and adds an ALSurfaceView to it one second later. Lifecycle, focus, touch and key input are
 * passed into the static flags and methods of ALSurfaceView, ALNativeMovie and ALNativeEdit. Touch
 * and key events reach the engine only once ALSurfaceView._InitComplete is set. Static setters
 * decide whether the navigation bar stays hidden and how the back key behaves. The public static
 * MainActivity, _AbsoluteLayout and _Handler expose this instance to other code, and destroying
 * the activity ends the process.
 */
package jp.co.welletro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ALActivity extends Activity
{
	/**
	 * True: the back key shows an exit-confirmation dialog. False: the activity finishes at once.
	 */
	protected static boolean 			_UseBackConfirm = true;
	/**
	 * Defaults to false, so the bar is hidden and the surface size is taken from the display
	 * unless SetDispNavigation(true) runs before onCreate.
	 */
	protected static boolean			_DispNavigationFlag;		// ナビゲーションバー表示フラグ
	protected static boolean			_ExtraViewDisp;				// 延長ビュー表示フラグ(SetDispExtraViewで変更される)
	/**
	 * Defaults to false, so onBackPressed does nothing until SetEnableBackButton(true) is called.
	 */
	protected static boolean			_EnableBackButton;			// バックボタン有効フラグ

	/**
	 * Set in onCreate, so it holds the most recently created instance.
	 */
	public static ALActivity		MainActivity;
	public static AbsoluteLayout	_AbsoluteLayout;
	private static ALSurfaceView	_SurfaceView;
	/**
	 * Created in onCreate on the main thread, so the runnables posted to it run on the UI thread.
	 * It is null before onCreate, and both SetDispExtraView and onBackPressed post to it.
	 */
	public static Handler			_Handler;
	/**
	 * Holds the exit-confirmation dialog. Only the cancel button clears it.
	 */
	private static AlertDialog		alertdialog;

	public static Handler GetHandler()
	{
		return _Handler;
	}
	protected static AbsoluteLayout GetAbsoluteLayout()
	{
		return _AbsoluteLayout;
	}

	/**
	 * Gets the display rectangle size.
	 */
	public static Point getRealSize(Activity context){
		Display display = context.getWindowManager().getDefaultDisplay();
		Rect virtualRect = new Rect();

		// The display's rectangle is copied out, and its width and height become the returned
		// Point.
		display.getRectSize(virtualRect);
		return new Point(virtualRect.width(), virtualRect.height());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		MainActivity = this;

		// .soの置き場所を順に探して読み込む
		String path = getFilesDir().getPath() + "/../lib/libWelletroApp.so";
		File lib_file = new File(path);
		// The search order is: the lib directory beside the files directory, then the files
		// directory, then the cache directory, and finally the system library path.
		if( lib_file.exists() == true) {
			System.loadLibrary("WelletroApp");	// App内に入っている場合のみこのパスが有効
		}
		else {
			// The copies in the files and cache directories are loaded by absolute path with
			// System.load.
			path = getFilesDir().getPath() + "/libWelletroApp.so";
			lib_file = new File(path);
			if( lib_file.exists() == true ) {
				System.load(path);
			}
			else {
				path = getCacheDir().getPath() + "/libWelletroApp.so";
				lib_file = new File(path);
				if( lib_file.exists() == true ) {
					System.load(path);
				}
				else {
					// If the library is in none of these places, this call throws
					// UnsatisfiedLinkError and onCreate stops here.
					System.loadLibrary("WelletroApp");
				}
			}
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// This must come before setContentView below, because the framework rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// With the bar hidden, the surface size is set from the full display before the surface
		// view is created.
		if (!_DispNavigationFlag) {
			// ナビゲーションバー非表示
			Point p = getRealSize(this);

			ALSurfaceView._Width = p.x;
			ALSurfaceView._Height = p.y;
		}

		SetFullScreen();

		_AbsoluteLayout = new AbsoluteLayout(this);
		setContentView(_AbsoluteLayout);

		// The view is created now but is attached only by the timer below.
		_SurfaceView = new ALSurfaceView(this);

		_Handler = new Handler();

		// 1000msec遅延
		final Timer timer = new Timer();
        // The timer fires on its own thread, so attaching the view is passed back through
        // runOnUiThread, since views may be changed only on the UI thread.
        timer.schedule(
			new TimerTask() {
				public void run() {
					Log.d("run", "TimerTask Thread id = " + Thread.currentThread().getId());
					// The task runs once, so its timer thread ends with it.
					timer.cancel();
					runOnUiThread(
						new Runnable() {
							public void run() {
								_AbsoluteLayout.addView(_SurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
						}
					);
				}
			},
			1000  // 遅延時間
		);
	}

    @Override
	public void onPause() {
		super.onPause();
		ALSurfaceView.PauseFlag = true;
		ALSurfaceView.SoundPauseRequestFlag = true;	// 強制でサウンドを一時停止する
		// Only a playing movie is paused here. onResume, however, restarts any paused movie,
		// including one that was paused before this call.
		if(ALNativeMovie.IsPlayMovie()){
			ALNativeMovie.PauseMovie();
		}
	}
	
    @Override
	public void onResume() {
		super.onResume();
		ALSurfaceView.PauseFlag = false;
		ALSurfaceView.SoundPauseRequestFlag = false;	// 一時停止をキャンセル
		if(ALNativeMovie.IsPauseMovie()){
			// 動画一時停止中の場合に復帰させる
			ALNativeMovie.PlayMovie();
		}

		// Each edit text stops taking focus on touch, and null slots are skipped. The count is
		// read again on each pass.
		for(int i = 0; i < ALNativeEdit.GetEditeTextCount(); i++){
			if(ALNativeEdit.GetEditText(i) != null){
				ALNativeEdit.GetEditText(i).setFocusableInTouchMode(false);
			}
		}

		SetFullScreen();
	}
	
	@Override
	public void onDestroy() {
		// Any destroy ends the whole process, including one caused by a configuration change that
		// the activity does not handle itself. As a result, static fields and native state never
		// carry over to a new instance.
		super.onDestroy();
		// プロセスを終了する
		System.exit(0);
	}
	
	// 全画面表示
	void SetFullScreen()
	{
		// Does nothing when the navigation bar is meant to be shown.
		if (!_DispNavigationFlag) {
			// ナビゲーションバー非表示
			Window w = getWindow();
			View decorView = w.getDecorView();
			int systemUiOption = decorView.getSystemUiVisibility();
			// IMMERSIVE_STICKY lets a swipe reveal the bars briefly before they hide again.
			int fullScreenOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_FULLSCREEN |
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			// The flags must match exactly, so any extra or missing bit triggers a reset. Skipping
			// the call when they match matters because this runs on every touch.
			if ( systemUiOption != fullScreenOption ) {

				decorView.setSystemUiVisibility(fullScreenOption);
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// When focus returns, the surface size is measured again and full screen is applied again.
		ALSurfaceView.FocusFlag = hasFocus;
		if ( hasFocus ) {
			if (!_DispNavigationFlag) {
				// ナビゲーションバー非表示
				Point p = getRealSize(this);

				ALSurfaceView._Width = p.x;
				ALSurfaceView._Height = p.y;
			}

			SetFullScreen();
		}
	}
	
	// ネイティブ側にタッチイベントを送る
	@Override
	public boolean onTouchEvent(MotionEvent motionevent)
	{
		// Before init completes, touches skip the engine and go straight to the base handler.
		if( ALSurfaceView._InitComplete ) {
			SetFullScreen();

			int action = motionevent.getAction();
			int max    = motionevent.getPointerCount();

			// 複数入力
			switch ((action & MotionEvent.ACTION_MASK)) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			// Every current pointer is sent as pressed, each by its id with its own x and y.
			case MotionEvent.ACTION_POINTER_DOWN:
				// タッチの状態を送る
				for (int count = 0; count < max; count++) {
		            _SurfaceView.ALSetTouch(motionevent.getPointerId(count),
		            						motionevent.getX(count),
		            	                    motionevent.getY(count),
		            						true);
				}
				break;
				
			// UP and CANCEL release every pointer. For a two-finger POINTER_UP with action index
			// 1, pointer 0 is sent as pressed and pointer 1 as released.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				// タッチの状態を送る
				for (int count = 0; count < max; count++) {
		            // On POINTER_UP only the pointer at the action index is lifted; the others stay down.
		            _SurfaceView.ALSetTouch(motionevent.getPointerId(count),
		            						motionevent.getX(count),
		            	                    motionevent.getY(count),
		            						(action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && count != motionevent.getActionIndex());
				}
				break;
				
			}
		}

		// The base class's result is returned whatever the engine received.
		return super.onTouchEvent(motionevent);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Pad keys map to single-bit values from 1 up to 262144 (1<<18), and each is sent with its
		// pressed state. They return true, so the system does not also handle them.
		if( ALSurfaceView._InitComplete ) {
			if(event.getAction() == KeyEvent.ACTION_UP){
				switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_MENU:
						_SurfaceView.ALSetButton(1, false);
						break;
					// Back is reported to the engine but not consumed, so super.dispatchKeyEvent
					// still passes it on and onBackPressed runs.
					case KeyEvent.KEYCODE_BACK:
						_SurfaceView.ALSetButton(2, false);
						break;
					// Volume keys are passed on so the system still changes the volume, and full
					// screen is applied again on each press and release.
					case KeyEvent.KEYCODE_VOLUME_UP:
						SetFullScreen();
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						SetFullScreen();
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						_SurfaceView.ALSetPad(1, false);
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						_SurfaceView.ALSetPad(2, false);
						return true;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						_SurfaceView.ALSetPad(8, false);
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						_SurfaceView.ALSetPad(4, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_A:
						_SurfaceView.ALSetPad(16, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_B:
						_SurfaceView.ALSetPad(32, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_C:
						_SurfaceView.ALSetPad(64, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_X:
						_SurfaceView.ALSetPad(128, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_Y:
						_SurfaceView.ALSetPad(256, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_Z:
						_SurfaceView.ALSetPad(512, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_L1:
						_SurfaceView.ALSetPad(1024, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_R1:
						_SurfaceView.ALSetPad(2048, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_L2:
						_SurfaceView.ALSetPad(4096, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_R2:
						_SurfaceView.ALSetPad(8192, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBL:
						_SurfaceView.ALSetPad(16384, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBR:
						_SurfaceView.ALSetPad(32768, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_START:
						_SurfaceView.ALSetPad(65536, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_SELECT:
						_SurfaceView.ALSetPad(131072, false);
						return true;
					case KeyEvent.KEYCODE_BUTTON_MODE:
						_SurfaceView.ALSetPad(262144, false);
						return true;
				}
			}
			else if(event.getAction() == KeyEvent.ACTION_DOWN){
				switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_MENU:
						// Menu is consumed on press but passed on when released. Back is passed on
						// in both directions.
						_SurfaceView.ALSetButton(1, true);
						return true;
					case KeyEvent.KEYCODE_BACK:
						_SurfaceView.ALSetButton(2, true);
						break;
					case KeyEvent.KEYCODE_VOLUME_UP:
						SetFullScreen();
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						SetFullScreen();
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						_SurfaceView.ALSetPad(1, true);
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						_SurfaceView.ALSetPad(2, true);
						return true;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						_SurfaceView.ALSetPad(8, true);
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						_SurfaceView.ALSetPad(4, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_A:
						_SurfaceView.ALSetPad(16, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_B:
						_SurfaceView.ALSetPad(32, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_C:
						_SurfaceView.ALSetPad(64, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_X:
						_SurfaceView.ALSetPad(128, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_Y:
						_SurfaceView.ALSetPad(256, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_Z:
						_SurfaceView.ALSetPad(512, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_L1:
						_SurfaceView.ALSetPad(1024, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_R1:
						_SurfaceView.ALSetPad(2048, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_L2:
						_SurfaceView.ALSetPad(4096, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_R2:
						_SurfaceView.ALSetPad(8192, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBL:
						_SurfaceView.ALSetPad(16384, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBR:
						_SurfaceView.ALSetPad(32768, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_START:
						_SurfaceView.ALSetPad(65536, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_SELECT:
						_SurfaceView.ALSetPad(131072, true);
						return true;
					case KeyEvent.KEYCODE_BUTTON_MODE:
						_SurfaceView.ALSetPad(262144, true);
						return true;
				}

			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * The flag is set at once on the calling thread. The view change runs later through _Handler
	 * on the UI thread.
	 */
	public void SetDispExtraView(boolean flag)
	{
		_ExtraViewDisp = flag;

		_Handler.post(new Runnable() {
			@Override
			public void run() {
				DoDispExtraViewChange();
			}
		});
	}

	/**
	 * Empty here. A subclass can override it to act on _ExtraViewDisp, and it always runs through
	 * _Handler.
	 */
	protected void DoDispExtraViewChange()
	{

	}
	
	//////// ↓特殊ボタン関連 //////////

	@Override
	public void onBackPressed() {
		// バックキー有効時のみ処理
		if(_EnableBackButton == true)
		{
			// The dialog is built in a posted runnable, so the SetFullScreen call below runs
			// first, and full screen is applied again when the dialog closes.
			if( _UseBackConfirm )
			{
				_Handler.post(
					new Runnable() {
						@Override
						public void run() {
							// ダイアログ表示
							alertdialog = new AlertDialog.Builder(ALActivity.this)
									.setTitle("アプリ終了確認")
									.setMessage("アプリを終了します。よろしいですか？")
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {

										//ボタンをクリックした時の動作
										public void onClick(DialogInterface dialog, int whichButton) {
											// アプリを閉じる
											ALActivity.this.finish();
										}
									})
									.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
										//ボタンをクリックした時の動作
										public void onClick(DialogInterface dialog, int whichButton) {
											// Only cancel clears the field. OK finishes the
											// activity instead.
											alertdialog = null;
											// ナビゲーションバー非表示
											SetFullScreen();
										}
									})
									.create();
							// Applies full screen again however the dialog closes, including by
							// the back key or an outside touch.
							alertdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {

									// ナビゲーションバー非表示
									SetFullScreen();
								}
							});
							alertdialog.show();

						}
					}
				);
				// ナビゲーションバー非表示
				SetFullScreen();
			}
			else
			{
				// Without confirmation the activity finishes at once.
				finish();
				super.onBackPressed();
			}
		}
	}

	//////// ↑特殊ボタン関連 //////////

	//////// ↓アプリケーション情報 //////////
	/** アプリケーションの｢バージョンコード｣を取得します。 */
	public int GetVersionCode()
	{
		// パッケージマネージャーを取得
		PackageManager packageManager = getPackageManager();
		// パッケージ情報
		int versionCode = 0;
		// Falls back to 0 if the lookup throws NameNotFoundException.
		try
		{
			// パッケージ情報を取得
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// バージョンコード
			versionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/** アプリケーションの｢バージョン名｣を取得します。 */
	public String GetVersionName()
	{
		// パッケージマネージャーを取得
		PackageManager packageManager = getPackageManager();
		// Falls back to an empty string on failure. versionName itself can be null if the manifest
		// sets none.
		String versionName = "";
		try
		{
			// パッケージ情報を取得
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// バージョン名
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}
	
	/** アプリケーションの｢ビルド日時｣を取得します。 */
	public long GetBuildDateTime()
	{
		// パッケージマネージャーを取得
		PackageManager packageManager = getPackageManager();
		// パッケージ情報
		long buildDateTime = 0;
		// lastUpdateTime is the last install or update time in milliseconds since the epoch. It is
		// 0 on any failure.
		try
		{
			// パッケージ情報を取得
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// ビルド日時
			buildDateTime = packageInfo.lastUpdateTime;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return buildDateTime;
	}

	//////// ↑アプリケーション情報 //////////
	
	//////// ↓アプリケーション情報の設定 //////////

	public static void UseBackConfirm( boolean flag ){
		_UseBackConfirm = flag;
	}

	/**
	 * Changes only the flag. It takes effect at the next SetFullScreen call, and it sizes the
	 * surface only if called before onCreate.
	 */
	public static void SetDispNavigation( boolean flag )
	{
		_DispNavigationFlag = flag;
	}

	public static void SetEnableBackButton( boolean flag ){
		_EnableBackButton = flag;
	}
}
