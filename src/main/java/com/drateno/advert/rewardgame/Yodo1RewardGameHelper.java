/*
 * Runs a full-screen WebView reward game on top of the current activity and connects it to the
 * rewarded-video ads of Yodo1AdvertHelper. show() stores the caller's callback, builds a WebView
 * inside the first child of the activity's content view, exposes AndroidtoJs to the page as
 * "androidHandler", and registers this singleton as the ad impression callback. The page then
 * calls the bridge: adStart plays a video tagged with VideoCallBackImpl, onAdEnd later pushes
 * adEndResult back into the page, and gameEnd asks RewardGameHelper for the reward. Every page
 * start arms a 10 s timer that swaps in a closable error page unless the page finishes first. The
 * shared fields mWebView, errorView, timer and callback are cleared by release(), which tears down
 * the views on the main thread.
 */
package com.drateno.advert.rewardgame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drateno.advert.callback.RewardGameCallback;
import com.drateno.advert.callback.VideoCallback;
import com.drateno.advert.entity.AdErrorCode;
import com.drateno.advert.helper.Yodo1AdvertHelper;
import com.drateno.sdk.kit.YLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Yodo1RewardGameHelper  implements AdImpressionCallBack {
    private static final String TAG = "Yodo1RewardGameHelper";
    /**
     * Set by show(); used as the context for the error view and for the device-info and sign JSON,
     * so it is null until the first successful show().
     */
    private Application curApplication;
    /**
     * At most one timer exists; cancelTimer() nulls this field, so a null value means no timeout
     * is pending.
     */
    private Timer timer;
    /**
     * Cleared by release(), so errors or rewards that arrive after the game is closed are not
     * reported to the caller.
     */
    private RewardGameCallback callback;
    /**
     * Created lazily by setErrorPage() and reused until releaseView() drops it.
     */
    private FrameLayout errorView;

    private Yodo1RewardGameHelper() {

    }

    /**
     * The holder class is initialised on the first call, so the instance is created lazily and the
     * JVM's class initialisation makes that creation happen once.
     */
    public static Yodo1RewardGameHelper getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static Yodo1RewardGameHelper instance = new Yodo1RewardGameHelper();
    }

    @Override
    public void onAdEnd(boolean canReward, JSONObject callbackData, VideoCallback videoCallback) {

        // VideoCallBackImpl does not override equals, so this is an identity check: only videos
        // started through doAdStart are reported to the page, and after release() nulls
        // videoCallBackImpl every ad end is ignored.
        if(callbackData!=null&&videoCallback!=null&& videoCallback.equals(videoCallBackImpl)) {
            // The page expects 0 for a rewarded view and 1 otherwise; canReward false adds
            // "state": 1 to the callback data.
            int state = canReward ? 0 : 1;
            try {
                callbackData.put("state", state);
                // With a null activity, doAdEnd delivers the result only when this runs on the
                // main thread.
                doAdEnd(null,callbackData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //对外
    public void show(Activity activity, RewardGameCallback callback) {
        if (activity == null) {
            YLog.e("Yodo1RewardGameHelperDrateno Reward game initialization failed, activity is null, please check your code.");
            return;
        }

        // When the switch is off, the previous callback and views are left untouched.
        if (!RewardGameHelper.getInstance().isRewardGameActivitySwitchOn()) {
            YLog.e("Yodo1RewardGameHelperDrateno RewardGameActivitySwitch is off.");
            return;
        }
        // The callback is stored before the WebView loads so a main-frame load error can already
        // be reported to it.
        this.callback=callback;
        curApplication = activity.getApplication();
        initWebView(activity);
        // From here on, ad ends reported by Yodo1AdvertHelper reach onAdEnd.
        Yodo1AdvertHelper.getInstance().setAdImpressionCallBack(this);

    }

    /**
     * Only one game WebView is kept; it is null after releaseView().
     */
    private WebView mWebView;

    /**
     * 在内容视图上添加WebView并加载奖励游戏页面
     *
     * @param activity
     */
    private void initWebView(final Activity activity) {
        FrameLayout content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // The WebView is attached to the activity's own root layout, not to the content frame; if
        // the content frame has no child, rootView is null and the new WebView is never attached
        // or loaded.
        ViewGroup rootView = (ViewGroup) content.getChildAt(0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A reward game still shown by an earlier show() is removed and destroyed first.
        releaseView();
        mWebView = new WebView(activity);

        mWebView.setLayoutParams(layoutParams);

        if(rootView!=null) {
            rootView.addView(mWebView);

            mWebView.setSaveEnabled(false);
            mWebView.setScrollbarFadingEnabled(false);
            // "androidHandler" is the global name the page's script uses to call the AndroidtoJs
            // methods.
            mWebView.addJavascriptInterface(new AndroidtoJs(activity), "androidHandler");

            WebSettings settings = mWebView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            //disable loading resources of local file system. js interface will works
            settings.setAllowFileAccess(false);

             // The clients are installed before loadUrl so the first onPageStarted already arms
             // the timeout.
             initWebViewClient(activity, curApplication);
             initWebChromeClient(activity);

           setOnKeyListener();

            String url = RewardGameHelper.getInstance().getRewardGameUrl();


            // An empty URL closes the game at once; release(null) removes the views only when
            // called on the main thread.
            if (TextUtils.isEmpty(url)) {
                YLog.e( "Yodo1RewardGameHelperDrateno rewardGameUrl is empty");
                //gone webview
                release(null);
                return;
            }

            //加载初始页面
            mWebView.loadUrl(url);

        }

    }



    private void initWebChromeClient(final Activity activity) {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Below API 23 the WebResourceRequest overload of onReceivedError is not called,
                // so an error-looking title such as one containing "404" is used as the fallback
                // signal for a failed page.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (!TextUtils.isEmpty(title) && (title.contains("404") || title.contains("500") || title.contains("Error"))) {
                       setErrorPage(activity);
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }

  private  void setOnKeyListener(){
      mWebView.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
              // Only the first ACTION_DOWN of a back press is handled, so holding the key does not
              // pop several pages; returning true keeps the activity from also handling it.
              if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                  if (mWebView.canGoBack()) {
                      //goBack()表示返回WebView的上一页面
                      mWebView.goBack();
                  } else {
                      // With no page history left, back closes the game instead of going back.
                      release(null);
                  }
                  return true;
              }
              return false;
          }
      });
  };


    private void initWebViewClient(final Activity activity, final Context context) {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start replaces the 10 s timeout with a new one.
                startTimer(activity);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                YLog.d(TAG, "onPageFinished: ");
                // A finished page stops the timeout; device info is then pushed to the page. The
                // about:blank load done by setErrorPage also passes through onPageStarted and
                // here.
                cancelTimer();
                callJsMethod("deviceInfoResult", RewardGameJsonUtil.getDeviceInfoResultJson(activity, context));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with the same scheme, host and port as the game URL stay in the WebView;
                // anything else is handed to an external app, and a failure such as no matching
                // activity is only logged. Returning true means the WebView never navigates by
                // itself.
                if (isSameOrigin(url, RewardGameHelper.getInstance().getRewardGameUrl())) {
                    view.loadUrl(url);
                } else {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        YLog.d(TAG, "shouldOverrideUrlLoading: cannot open url: " + e.getMessage());
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload also fires for failed sub-resources such as images; those are
                // ignored. Only a failed main page reports show-failed and replaces the game with
                // the error page.
                if (!request.isForMainFrame()) {
                    return;
                }
                if (callback!=null) {
                    callback.onRewardGameShowFailed(error.toString());
                }
                YLog.d(TAG, "webview load url onReceivedError, will close the view");

                setErrorPage(activity);
            }
        });
    }

    /**
     * Host and scheme compare case-insensitively, but ports compare exactly: a URL with an
     * explicit :443 differs from one with the port omitted, since getPort returns -1 for the
     * latter.
     */
    private static boolean isSameOrigin(String url, String baseUrl) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(baseUrl)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        String targetHost = target.getHost();
        String targetScheme = target.getScheme();
        return targetHost != null && targetHost.equalsIgnoreCase(base.getHost())
                && targetScheme != null && targetScheme.equalsIgnoreCase(base.getScheme())
                && target.getPort() == base.getPort();
    }

    private void setErrorPage(final Activity activity) {
        YLog.d(TAG, "setErrorPage: ");
        // The timeout is cancelled first so a pending timer cannot rebuild the error page again.
        cancelTimer();
        if (errorView == null) {

            // Built with the application context, and only once while errorView is non-null, so
            // repeated errors reuse the same view.
            errorView = new FrameLayout(curApplication);
            errorView.setBackgroundColor(Color.WHITE);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            errorView.setLayoutParams(fl);

            ImageView errorImg = new ImageView(curApplication);
            errorImg.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.END;
            // Margins are raw pixels, not dp: 20 px from the top and end edges.
            lp.setMargins(0, 20, 20, 0);
            errorImg.setLayoutParams(lp);
            errorImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    release(activity);
                }
            });
            errorView.addView(errorImg);
        }

        FrameLayout content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) content.getChildAt(0);
        if (rootView !=null) {

            try {
                // Removing before adding avoids the exception addView throws for a view that
                // already has a parent, and puts the error view on top of the other children
                // again.
                rootView.removeView(errorView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rootView.addView(errorView);
        }

        // The WebView is blanked and hidden, not destroyed; it is destroyed only by releaseView().
        mWebView.loadUrl("about:blank");
        mWebView.setVisibility(View.GONE);
    }

    /**
     * Backslashes are escaped before single quotes so the backslashes added for quotes are not
     * doubled; for example it's becomes it\'s and a\b becomes a\\b inside the '...' argument.
     */
    private void callJsMethod(String method, String kv) {
        String script;
        if (!TextUtils.isEmpty(kv)) {
            // 转义后作为JS单引号字符串参数传入
            String escaped = kv.replace("\\", "\\\\").replace("'", "\\'");
            script = "javascript:" + method + "('" + escaped + "')";
        } else {
            script = "javascript:" + method + "()";
        }

        // evaluateJavascript exists only from API 19 (KITKAT); older devices run the script as a
        // javascript: URL. The script's return value is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.loadUrl(script);
        } else {
            mWebView.evaluateJavascript(script, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String s) {

                }
            });
        }
    }

    /**
     * Its methods are called by the page on the WebView's JavaScript bridge thread, not the main
     * thread. The activity is held weakly, so get() may return null once it has been collected.
     */
    public static class AndroidtoJs { // 继承自Object类
        private WeakReference<Activity> weakReference;

        private AndroidtoJs(Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        // 定义JS需要调用的方法  被JS调用的方法必须加入@JavascriptInterface注解
        @JavascriptInterface
        public String deviceInfo(String msg) {
            YLog.d(TAG, "deviceInfo() called with: msg = [" + msg + "]");
            // Returns null to the page when the activity is gone.
            return Yodo1RewardGameHelper.getInstance().doGetDeviceInfo(weakReference.get());
        }

        @JavascriptInterface
        public String adStart(String msg) {
            YLog.d(TAG, "adStart() called with: msg = [" + msg + "]");
            // The ad state is returned synchronously; a later adStartResult is sent only when the
            // video fails to show on the main thread.
            return Yodo1RewardGameHelper.getInstance().doAdStart(weakReference.get());
        }

        @JavascriptInterface
        public String sign(String msg) {
            YLog.d(TAG, "deviceInfo() called with: msg = [" + msg + "]");
            // msg is a JSON object whose optional "callback" field is passed on to the signature
            // builder.
            return Yodo1RewardGameHelper.getInstance().doGetSign(msg);
        }

        @JavascriptInterface
        public String gameStart(String msg) {
            YLog.d(TAG, "gameStart() called with: msg = [" + msg + "]");
            return "";
        }

        @JavascriptInterface
        public String gameEnd(String msg) {
            YLog.d(TAG, "gameEnd() called with: msg = " + msg);
            // Reward collection is asynchronous here; the page gets an empty string back at once.
            Yodo1RewardGameHelper.getInstance().doGameEnd(msg);
            return "";
        }

        @JavascriptInterface
        public String gameClose(String msg) {
            YLog.d(TAG, "gameClose() called");
            // Because bridge calls arrive off the main thread, release() relies on this activity
            // to post the view teardown.
            Yodo1RewardGameHelper.getInstance().doGameClose(weakReference.get());
            return "";
        }
    }

    /**
     * Identity token that lets onAdEnd recognise videos started by the game.
     */
    private VideoCallBackImpl videoCallBackImpl;

    /**
     * state is 0 when a video is loaded for the activity and 1 when the activity is null or
     * nothing is loaded; for example a live activity with no loaded video returns the state-1
     * JSON. showVideoAd is still called in both cases.
     */
    private String doAdStart(Activity activity) {
        int state = 0;
        if (activity == null) {
            state = 1;
        }

        if (activity != null && !Yodo1AdvertHelper.getInstance().videoAdIsLoaded(activity)) {
            YLog.d(TAG, "doAdStart: video ad is not loaded!");
            state = 1;
        }
        // Created once and reused so onAdEnd's identity check matches every video until release()
        // clears it.
        if (videoCallBackImpl == null) {
            videoCallBackImpl = new VideoCallBackImpl();
        }
        Yodo1AdvertHelper.getInstance().showVideoAd(activity, videoCallBackImpl);
        return RewardGameJsonUtil.getAdStateJson(state);
    }

    class VideoCallBackImpl implements VideoCallback {

        @Override
        public void onVideoClosed(boolean isFinished) {
            YLog.d(TAG, "onVideoClosed() called with: isFinished = [" + isFinished + "]");
        }

        @Override
        public void onVideoShow() {
            YLog.d(TAG, "onVideoShow: ");
        }

        @Override
        public void onVideoShowFailed(AdErrorCode adErrorCode) {
            YLog.d(TAG, "onVideoShowFailed() called with: errorCode = [" + adErrorCode + "]");
            // WebView script calls must run on the main thread; off it, no adStartResult is sent.
            if(Looper.myLooper() == Looper.getMainLooper()){
                callJsMethod("adStartResult", RewardGameJsonUtil.getAdStateJson(1));
            }
        }

        @Override
        public void onVideoClicked() {
            YLog.d(TAG, "onVideoClicked: ");
        }
    }

    private void doAdEnd(final Activity activity, final JSONObject callbackData) {
        YLog.d(TAG, "doAdEnd:");

//自己的线程不需要runOnUiThread
        if(Looper.myLooper() == Looper.getMainLooper()){
            callJsMethod("adEndResult", callbackData.toString());
        }else if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callJsMethod("adEndResult", callbackData.toString());
                }
            });
        }

    }

    private String doGetDeviceInfo(Activity activity) {
        if (activity == null) {
            return null;
        }
        return RewardGameJsonUtil.getDeviceInfoResultJson(activity, curApplication);
    }

    /**
     * A missing "reward_collect_id" or "activity_id" is passed on as null; invalid JSON is logged
     * and no reward is requested.
     */
    private void doGameEnd(String jsonObject) {
        YLog.d(TAG, "gameEnd: jsonObject: " + jsonObject);
        try {
            JSONObject jObj = new JSONObject(jsonObject);
            String rewardCollectId = null,activityId=null;
            if(jObj.has("reward_collect_id")) {
                rewardCollectId = jObj.getString("reward_collect_id");
            }
            if(jObj.has("activity_id")) {
               activityId = jObj.getString("activity_id");
            }
            // this.callback may already be null if the game was released before the page reported
            // its end.
            RewardGameHelper.getInstance().getRewardCollect(this.callback,activityId,rewardCollectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The sign request's callback name is null when msg is invalid JSON or lacks "callback"; the
     * secret key comes from RewardGameHelper.
     */
    private String doGetSign(String jsonObject) {

        String callback = null;
        try {
            JSONObject j = new JSONObject(jsonObject);
            if (j.has("callback")) {
                callback = j.getString("callback");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RewardGameJsonUtil.getSignResultJson(curApplication, callback, RewardGameHelper.getInstance().getSecretKey());
    }

    public void doGameClose(Activity activity) {
        release(activity);
    }

    //10s 超时后显示错误页
    private void startTimer(final Activity activity) {
        YLog.d(TAG, "startTimer: ");
        // Cancelling first keeps a single pending timeout; each page start restarts the full 10 s.
        cancelTimer();
        timer = new Timer();
        //实例化定时任务
        TimerTask tt = new TimerTask() {
            public void run() {
                YLog.d(TAG, "startTimer run: ");
                // The task cancels its own timer, so despite the 1000 ms period it runs only once,
                // 10000 ms after scheduling.
                cancelTimer();
                if (activity != null) {
                    // TimerTask runs on the Timer's thread, so the error page is built on the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorPage(activity);
                        }
                    });
                }
            }
        };
        timer.schedule(tt, 10000, 1000);

    }

    private void cancelTimer() {
        try {
            if (timer != null) {
                YLog.d(TAG, "cancelTimer: ");
                timer.cancel();
                // purge drops the cancelled tasks and the field is nulled so further calls are
                // no-ops.
                timer.purge();//清除计时器队列
                timer = null;
            }
        } catch (Exception e) {
            YLog.d(TAG, "cancelTimer: error: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void release(Activity activity) {

        // Dropping the token makes later onAdEnd calls from old videos fail the identity check.
        if (videoCallBackImpl != null) {
            videoCallBackImpl=null;
        }

        if (callback!=null) {
            callback=null;
        }

        cancelTimer();

        // View teardown must run on the main thread; from another thread it is posted through the
        // activity, and with a null activity it does not happen.
        if(Looper.myLooper() == Looper.getMainLooper()){
            releaseView();
        }else if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releaseView();
                }
            });
        }


    }

    private void releaseView() {
        try {
            if (errorView != null) {
                errorView.removeAllViews();
                ((ViewGroup)errorView.getParent()).removeView(errorView);
                errorView = null;
            }

            if (mWebView != null) {
                YLog.d(TAG, "releaseView: release webview");
                // Loading an empty page and clearing history stops the current content before the
                // WebView is detached and destroyed; any exception during teardown is only logged.
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mWebView.clearHistory();
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                mWebView.destroy();
                mWebView = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
            YLog.d(TAG, "releaseView: e: " + e.getMessage());
        }
    }

}
