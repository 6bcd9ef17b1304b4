/*
 * Abstract base activity that stores the most recently created instance in mActivity during
 * onCreate and holds static OBB and Google Play flags, with the OBB mount flag starting false.
 */
package jp.co.welletro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class ALGoogleActivity extends ALActivity
{
	static boolean _IsGooglePlayStart;
	static boolean _IsGooglePlayLogin;
	public static ALGoogleActivity mActivity;
	private static final String TAG="RC_AL";
	static String ObbPath;
	static String ObbFileName;
	static Boolean ObbMount;

	protected static final String iderr = "error-id";

	public abstract String getIDString(String id);

	static{
		ObbMount = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mActivity = this;
	}
		

	@Override
	protected void onStart() {
		Log.i(TAG,"onStart");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Declared native, so its body comes from a loaded native library that receives the login
	 * state.
	 */
	public native void ALSetLoginState(boolean state);

}
