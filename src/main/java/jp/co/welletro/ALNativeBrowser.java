/*
 * Shows at most one WebView inside the activity's absolute layout at a given position and size,
 * doing all view work on ALActivity's handler.
 */
package jp.co.welletro;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

/**
 * Class for embedded browser.
 */
public class ALNativeBrowser {
	private static WebView _WebView;

    public static WebView GetWebView() {
        return _WebView;
    }

    protected static AbsoluteLayout GetAbsoluteLayout() {
        return ALActivity.GetAbsoluteLayout();
    }

    protected static Handler GetHandler() {
        return ALActivity.GetHandler();
    }

	// Remove embedded browser.
	public static void ReleaseBrowser() {
		// Removal is posted rather than run directly, so the view is touched only on the handler's
		// thread; when there is no view, the task does nothing.
		GetHandler().post(new Runnable() {
            @Override
            public void run() {
                if (_WebView != null) {
                    GetAbsoluteLayout().removeView(_WebView);
                    _WebView.destroy();
                    _WebView = null;
                }
            }
		});
	}

	// Create embedded browser.
	public static void CreateBrowser(final Activity act, final int left_, final int top_, final int width_, final int height_, final String url_) {
		// A browser already shown is released first, as only one is referenced.
		ReleaseBrowser();
		// This task is posted after ReleaseBrowser's task on the same handler, so the old view is
		// removed before the new one is created.
		GetHandler().post(new Runnable() {
            @Override
            public void run() {
                _WebView = new WebView(act);
                _WebView.addJavascriptInterface(this, "activity");
                _WebView.setWebViewClient(new WebViewClient());
                _WebView.loadUrl(url_);
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width_, height_, left_, top_);
                GetAbsoluteLayout().addView(_WebView, params);
            }
        });
    }
}
