/*
 * Hosts the game's bundled HTML page in a full-screen WebView placed inside the library base
 * activity's main layout. The creation hook builds the WebView and then calls init, which turns on
 * JavaScript, DOM storage, the database and app cache, registers the bridge object, and loads the
 * asset page. Native-to-page calls are javascript: URLs that call global page functions for
 * lifecycle, back-press and ad events. Page-to-native calls go through the inner
 * JavaScriptInterface, which mostly forwards to TYTLib methods of the base class; its ad setters
 * have empty bodies and tytGetIsAdsNotShow always returns true.
 */
package cgt.game.iqvsiq;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tyttoot.tytlib.activity.TYTLibActivity;

public class TYTActivity extends TYTLibActivity {
    @SuppressLint("SdCardPath")
    private final String TYT_LOCAL_STORAGE = "/data/data/%s/databases/";

    @SuppressLint("SdCardPath")
    private final String TYT_CACHE_PATH = "/data/data/%s/cache";

    private final String TYT_URL = "file:///android_asset/index.html";

    private final String TYT_URL_ASSET = "file:///android_asset/index.html";

    /**
     * The page reaches the bridge methods through a global object with this name, for example
     * tytandroidfunction.tytLog("x").
     */
    private final String TYT_JAVA_SCRIPT_INTERFACE = "tytandroidfunction";

    private WebView tyt_webview = null;

    /**
     * Stays false until init has queued the first page load; the androidToWeb methods do nothing
     * while it is false.
     */
    private boolean webInitDone = false;

    int TYT_SHOW_ADS_LOOP = 1;

    int TYT_SHOW_ADS_LOOP_AGAIN = 1;

    String adsId = "ca-app-pub-3940256099942544/1033173712";

    @Override
    protected void TYTLibCreateActivity()   {
        super.TYTLibCreateActivity();
        // MATCH_PARENT in both directions makes the WebView fill the main layout it is added to.
        ViewGroup.LayoutParams layoutParams = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        tyt_webview = new WebView(this);
        tyt_webview.setLayoutParams(layoutParams);
        TYTLibGetMainLayout().addView(tyt_webview);
        // init must run after tyt_webview is assigned, because it configures and loads that
        // instance.
        init();
    }

    private void showInterstitial(){
        goToNextLevel();
    }

    private void goToNextLevel(){
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        tyt_webview.getSettings().setJavaScriptEnabled(true);

        // SDK_INT greater than JELLY_BEAN (16) means API 17 or later, the level at which
        // setMediaPlaybackRequiresUserGesture exists, so page audio can start without a tap.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            tyt_webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        tyt_webview.setWebChromeClient(new WebChromeClient());

        tyt_webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the WebView is pointed at the bundled index.html.
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Fall back to the bundled page
                tyt_webview.loadUrl(TYT_URL_ASSET);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // Registered before the first loadUrl, so the page's scripts can reach tytandroidfunction.
        tyt_webview.addJavascriptInterface(new JavaScriptInterface(), TYT_JAVA_SCRIPT_INTERFACE);

        tyt_webview.getSettings().setDomStorageEnabled(true);
        tyt_webview.getSettings().setDatabaseEnabled(true);

        // Only below KITKAT (API 19) are the database path and an app cache limit set; 1024 * 1024
        // * 8 is 8388608 bytes, which is 8 MiB.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The %s takes the package name, for example "/data/data/cgt.game.iqvsiq/databases/".
            tyt_webview.getSettings().setDatabasePath(String.format(TYT_LOCAL_STORAGE, getPackageName()));
            tyt_webview.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        }

        tyt_webview.getSettings().setAppCachePath(String.format(TYT_CACHE_PATH, getPackageName()));
        tyt_webview.getSettings().setAppCacheEnabled(true);

        tyt_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        tyt_webview.setScrollbarFadingEnabled(true);
        tyt_webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        tyt_webview.loadUrl(TYT_URL);

        // Set after loadUrl returns; the page itself may still be loading, so the javascript:
        // calls below can reach a page whose functions are not defined yet.
        webInitDone = true;
    }

    public void androidToWebFirebaseAdsLoad(){
        if (webInitDone) {
            tyt_webview.loadUrl("javascript:tytOnAdsLoad();");
        }
    }

    public void androidToWebFirebaseAdsShow(){
        if (webInitDone) {
            tyt_webview.loadUrl("javascript:tytOnAdsShow();");
        }
    }

    public void androidToWebFirebaseAdsFail(){
        if (webInitDone) {
            tyt_webview.loadUrl("javascript:tytOnAdsFail();");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike the androidToWeb methods, this does not check webInitDone, so tyt_webview must
        // already have been created by the time the activity resumes.
        tyt_webview.loadUrl("javascript:tytOnResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        tyt_webview.loadUrl("javascript:tytOnPause()");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key does not finish the activity; the
        // page's tytOnBackPress handler decides, and leaving the app goes through tytExitApp.
        tyt_webview.loadUrl("javascript:tytOnBackPress()");
    }

    /**
     * WebView calls these methods from its own background thread, not the UI thread; work that
     * touches the activity is posted with runOnUiThread, as tytExitApp does.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void tytPlayMedia(int resId) {
            TYTLibPlayMedia(resId);
        }

        @JavascriptInterface
        public void tytShowAds() {
            TYTActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public void tytLoadAds() {
            TYTActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public void tytSetIsShowLog(boolean isShow) {
            TYTLibSetIsShowLog(isShow);
        }

        @JavascriptInterface
        public void tytLog(String content) {
            TYTLibLog(content);
        }

        @JavascriptInterface
        public void tytPlaySoundBG(int resId) {
            TYTLibPlaySoundBG(resId);
        }

        @JavascriptInterface
        public void tytStopSoundBG() {
            // The stored background sound id is reset to -1 first, and only then is the sound
            // stopped.
            TYTLibSetCurRawBackgroundId(-1);
            TYTLibStopSoundBG();
        }

        @JavascriptInterface
        public void tytShareDialog() {
            TYTLibShareDialog();
        }

        @JavascriptInterface
        public void tytShowWebGuide() {
            TYTLibShowWebGuide();
        }

        @JavascriptInterface
        public void tytShowWebLink(String url) {
            TYTLibShowWebLink(url);
        }

        @JavascriptInterface
        public void tytExitApp() {
            // Posted to the UI thread because the bridge thread is not the UI thread and exiting
            // acts on the activity.
            TYTActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TYTLibExitApp();
                }
            });
        }

        @JavascriptInterface
        public String tytGetAndroidCurLanguage() {
            // Returned from a string resource, so the value follows whichever locale resources
            // Android selects for the device.
            return getString(R.string.tytlib_cur_language);
        }

        @JavascriptInterface
        public void tytSetIsAppRelease(boolean isRelease) {
            TYTLibSetIsAppRelease(isRelease);
        }

        @JavascriptInterface
        public void tytSetMarketEnLink(String url) {
            TYTLibSetMarketEnLink(url);
        }

        @JavascriptInterface
        public void tytSetMarketVnLink(String url) {
            TYTLibSetMarketVnLink(url);
        }

        @JavascriptInterface
        public void tytSetDomainLinkEn(String url) {
            TYTLibSetDomainLinkEn(url);
        }

        @JavascriptInterface
        public void tytSetDomainLinkVi(String url) {
            TYTLibSetDomainLinkVi(url);
        }

        @JavascriptInterface
        public void tytSetGuideLinkEn(String url) {
            TYTLibSetGuideLinkEn(url);
        }

        @JavascriptInterface
        public void tytSetGuideLinkVi(String url) {
            TYTLibSetGuideLinkVi(url);
        }

        @JavascriptInterface
        public void tytSetSplitChar(String splitChar) {
            TYTLibSetSplitChar(splitChar);
        }

        @JavascriptInterface
        public void tytInitMedia(String resRawId, String resId) {
            TYTLibInitMedia(resRawId, resId);
        }

        // Ads are disabled; the ad-related calls below are no-ops
        @JavascriptInterface
        public boolean tytGetIsAdsNotShow() {
            // A constant true, whatever tytSetAdsId or the other setters below were given.
            return true;
        }

        @JavascriptInterface
        public void tytSetAdsId(String adsId) {
        }

        @JavascriptInterface
        public void tytSetIsAutoShowAds(boolean isAutoShowAds) {
        }

        @JavascriptInterface
        public void tytSetShowAdsLoop(int loop) {
        }

        @JavascriptInterface
        public void tytSetAdsMessageVi(String adsMessageVi) {
        }

        @JavascriptInterface
        public void tytSetAdsMessageEn(String adsMessageEn) {
        }

        @JavascriptInterface
        public void tytSetAdsBtnSeeMoreVi(String adsBtnSeeMoreVi) {
        }

        @JavascriptInterface
        public void tytSetAdsBtnSeeMoreEn(String adsBtnSeeMoreEn) {
        }

        @JavascriptInterface
        public void tytSetAdsBtnCloseVi(String adsBtnCloseVi) {
        }

        @JavascriptInterface
        public void tytSetAdsBtnCloseEn(String adsBtnCloseEn) {
        }

        @JavascriptInterface
        public void tytShowOrReloadAds() {
        }

        @JavascriptInterface
        public void tytShowRewardAds() {
        }
    }
}
