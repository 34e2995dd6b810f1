/*
 * Runs a background service that, once started, reloads a fixed page into an off-screen WebView
 * every minute, gets the rendered HTML back through a JavaScript bridge, pulls the .tcw file links
 * out of it and hands them to NetworkUtil for download. When the downloads finish,
 * fileReceiveComplete parses them with TyphoonUtil and keeps the previous result for comparison.
 * Depending on two preference toggles, it then stores a badge flag and posts a notification. The
 * timer fires on its own thread, so each tick posts to a Handler that loads the WebView on the
 * thread that built the service. The static mBinder and context are set in onCreate and
 * onStartCommand.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service implements NetworkUtil.FileReceiveCallback {

    /**
     * Static, replaced on each onCreate and handed out by onBind.
     */
    public static IBinder mBinder;
    /**
     * Set in onStartCommand and passed to TyphoonUtil in pushMessage, so push levels are only
     * computed with a context after the service has been started.
     */
    public static Context context;
    /**
     * Only read and cleared in onDestroy within this class.
     */
    public static Intent service;
    /**
     * Replaced on every onStartCommand after the old one is cancelled, so only one timer ticks at
     * a time.
     */
    private Timer timer;
    private PeriodicalTimerTask timerTask;
    private WebView webView;
    private BroadcastReceiver mReceiver;
    /**
     * Latest parse result; null until the first download completes.
     */
    private ArrayList<TyphoonInfo> typhoonInfos = null;
    /**
     * Result of the run before the latest one; null until the second completion, which lets
     * TyphoonUtil detect new or updated storms.
     */
    private ArrayList<TyphoonInfo> prevTyphoonInfos = null;

    @Override
    public void fileReceiveComplete(List<String> filepaths) {

        // Copies the list into an array because TyphoonUtil.analyzeFiles takes a String array.
        String[] files = new String[filepaths.size()];
        int i =0;
        for(String filepath : filepaths){
           Log.d(getClass().getSimpleName(), "File received : " + filepath);
            files[i] = filepath;
            i++;
        }
        // The shift must happen before the overwrite, or the previous result would be lost and the
        // push comparison would always see identical data.
        prevTyphoonInfos = typhoonInfos;
        typhoonInfos = TyphoonUtil.analyzeFiles(getApplicationContext(), files);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both settings default to false, so nothing is stored or pushed until the user turns them
        // on in ConfigActivity.
        boolean toPush = sp.getBoolean(ConfigActivity.TOGGLE_PUSH_KEY, false);
        boolean toShowBadge = sp.getBoolean(ConfigActivity.TOGGLE_BADGE_KEY, false);
        if(toShowBadge){
            boolean showBadge = shouldShowBadge(typhoonInfos);
            // Written only while the badge toggle is on; turning the toggle off leaves the last
            // stored value in place. commit writes synchronously.
            sp.edit().putBoolean("show_badge",showBadge).commit();
        }
        if(toPush) {
            pushMessage(typhoonInfos, prevTyphoonInfos);
        }
    }

    private void pushMessage(ArrayList<TyphoonInfo> typhoonInfos, ArrayList<TyphoonInfo> prevTyphoonInfos){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        float userLatitude;
        float userLongitude;
        // 登録が無ければ、最後の所在地
        if(sp.getString("SELECTED_LOCATION", "位置情報").equals("位置情報")){
            userLatitude = sp.getFloat("LAST_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("LAST_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        } else {
            userLatitude = sp.getFloat("SELECTED_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("SELECTED_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        }

        // Note the argument order: longitude is passed before latitude.
        int push = TyphoonUtil.calclatePushLevel(context, typhoonInfos, prevTyphoonInfos,
                userLongitude, userLatitude );

        // Any level other than PUSH_NONE becomes a notification; sendNotification maps the codes
        // 1, 2, 3, 100 and 200 to distinct texts and images.
        if( push != TyphoonUtil.PUSH_NONE ){
            sendNotification(push);
        }

    }

    /**
     * ユーザー位置に対する警戒レベルが0より大きければtrueを返す。
     */
    private boolean shouldShowBadge(List<TyphoonInfo> typhoonInfos){
        // Uses the same location fallback as pushMessage: registered coordinates if a place is
        // selected, else the last known ones.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        float userLatitude;
        float userLongitude;
        // 登録が無ければ、最後の所在地
        if(sp.getString("SELECTED_LOCATION", "位置情報").equals("位置情報")){
            userLatitude = sp.getFloat("LAST_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("LAST_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        } else {
            userLatitude = sp.getFloat("SELECTED_LATITUDE", StartActivity.DEFAULT_LATITUDE);
            userLongitude = sp.getFloat("SELECTED_LONGITUDE", StartActivity.DEFAULT_LONGITUDE);
        }
        // UserLocationを判別し、警戒レベルを算出
        boolean showBadge = false;
        // Only a strictly positive level sets the badge; for example, a level of 0 gives false.
        int level = TyphoonUtil.calclateWarningLevel(typhoonInfos, userLongitude, userLatitude);
        if(level > 0){
            showBadge = true;
        }
        return showBadge;
    }

    @Override
    public void onFileReceiveError() {
       // Errors are only logged; typhoonInfos keeps the last good result and the next timer tick
       // tries again.
       Log.d(getClass().getSimpleName(), "**onFileReceiveError");
    }

    @Override
    public void onFileReceiveTimeout() {
       Log.d(getClass().getSimpleName(), "**onFileReceiveTimeout");
    }

    /**
     * Nothing to do once all files are processed, because fileReceiveComplete already did the
     * work.
     */
    @Override
    public void onAllFileProcessed() {
    }

    /*-----------------------------------------------------------------------------------------
     * TCWファイルの一覧を出力する
     */
    private String[] createFileList(String html){

        // Each occurrence of the finder string marks one data file. The link for it is the nearest
        // preceding "a href=", and the URL runs from 8 characters past it (skipping the text and
        // the opening quote) to the end of the first ".tcw" after it. For example, with "a href="
        // at 100 and ".tcw" at 120, the substring is 108 to 124.
        List<String> filelist = new LinkedList<String>();
        int index = 0;
        // The test is "> 0", so a marker at position 0 is not counted.
        while ( html.indexOf(getString(R.string.finder_jmv_file), index) > 0 ){
            index = html.indexOf(getString(R.string.finder_jmv_file), index);
            int hrefindex = html.lastIndexOf("a href=", index);
            String fileurl = html.substring ( hrefindex + 8,
                    html.indexOf(".tcw", hrefindex) + 4  );
            filelist.add(fileurl);
            Log.d(getClass().getSimpleName(), fileurl);
            // Advancing past the current hit makes the next indexOf find the following marker
            // instead of returning the same position forever.
            index++;
        }

        // Converted to an array because NetworkUtil.loadFiles takes a String array.
        String[] filearray = new String[filelist.size()];
        for (int i = 0; i < filelist.size(); i++) {
            filearray[i] = filelist.get(i);
        }
        return filearray;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same static binder created in onCreate.
        return mBinder;
    }

    /*------------------------------------------------
     * Serviceが「最初に」生成されるとき1度だけ呼ばれる
    　*/
    @Override
    public void onCreate() {
        // The binder is created before the WebView so it is ready when onBind is called.
        mBinder = new BackgroundServiceLocalBinder();
        initializeWebView();

    }

    /*------------------------------------------------
     * データ取得用WebViewの初期化
    　*/
    private void initializeWebView(){
        Log.d(getClass().getSimpleName(), "**initializeWebView");
        // Built on the application context because there is no activity window; the WebView is
        // never shown, only used to load pages.
        webView = new WebView(getApplicationContext());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  // 毎回新規に表示
        webView.getSettings().setLoadsImagesAutomatically(false);       // 画像表示なし
        // JavaScript is required for the javascript: URL injected in onPageFinished and for the
        // bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);               // Local Storage ON

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(getClass().getSimpleName(), "** onPageFinished:" + url);
                // After each page load, this script calls viewSource with the whole DOM as HTML,
                // so content built by scripts on the page is included. The name must match the
                // interface name registered at the end of this method.
                view.loadUrl("javascript:window.BackgroundService.viewSource(document.documentElement.outerHTML);");
            }
            @Override
            public void onPageStarted(WebView view,String url, Bitmap favicon){
                Log.d(getClass().getSimpleName(), "** onPageStarted : " + url );
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d(getClass().getSimpleName(), "** shouldOverrideUrlLoading : " + url );
                // Returning true stops the WebView from following any navigation the page itself
                // starts, so it stays on the URL given to loadUrl.
                return true;
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same rule for API 24 and later, which call this overload instead of the String
                // one.
                Uri uri = request.getUrl();
                Log.d(getClass().getSimpleName(), "** shouldOverrideUrlLoading(N) : " + uri);
                return true;
            }
        };

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        };

        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        // Exposes this service to page scripts as window.BackgroundService; only methods marked
        // @JavascriptInterface, here viewSource, can be called.
        webView.addJavascriptInterface(this, "BackgroundService");
    }

    /*------------------------------------------------
     * Javascriptコールバック
    　*/
    @JavascriptInterface
    public void viewSource(String src) {
        // Called by the WebView's JavaScript bridge, on a background thread rather than the main
        // thread.
        Log.d(getClass().getSimpleName(), "**viewSource SRC = [" + src + "]" );

        // This check only decides what to log; the file list is built either way and may be empty.
        if(src.indexOf(getString(R.string.finder_jmv_file)) > 0){
            Log.d(getClass().getSimpleName(), "**JMV 3.0 Data is found");
            int index = src.indexOf(getString(R.string.finder_jmv_file));
            Log.d(getClass().getSimpleName(), src.substring(Math.max(0, index-100), Math.min(src.length(), index+100)) );
        } else {
            Log.d(getClass().getSimpleName(), "**NO DATA !!");
        }

        // 台風のデータファイルURLをパースする
        String[] filepaths = createFileList(src);

        // Downloads go to the app's files directory, and this service gets the callbacks, ending
        // in fileReceiveComplete on success.
        NetworkUtil.loadFiles(getFilesDir(), filepaths, this, null);
    }

    /*------------------------------------------------
     * バックグランドサービス起動時
    　*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refreshed on every start; pushMessage reads it.
        context = this;
        // Cancelling the old timer stops repeated start commands from stacking several one-minute
        // loops.
        if (timer != null) {
            timer.cancel();
        }
        timerTask = new PeriodicalTimerTask();
        timer = new Timer();
        // The first fetch runs at once, then one runs every 60,000 ms (one minute).
        timer.schedule(timerTask, 0, 1000*60 );

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used here, so a null redelivery does no harm.
        return START_STICKY;
    }

    /*------------------------------------------------
     * 一定間隔でWEBからJTWCのデータを取得する。
    　*/
    private class PeriodicalTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask.run executes on the timer's thread, and a WebView may only be used on the
            // thread that created it, so the load is posted to mHandler.
            mHandler.post( new Runnable() {
                public void run() {
                    Log.d(getClass().getSimpleName(), "**BackgroupdService PeriodicalTimerTask::loadHTML");
                    String jtwcUrl = getResources().getString(R.string.url_jtwc_redirect);
                    Log.d(getClass().getSimpleName(), "**timer run webview loadUrl(jtwcUrl" + jtwcUrl);
                    // Guards against the WebView not yet existing when the task runs.
                    if(webView != null){
                        webView.loadUrl(jtwcUrl);
                    }
                }
            });
        }
    }
    /**
     * Created during construction of the service, so it posts to the thread that built the
     * service, which is also where onCreate builds the WebView.
     */
    Handler mHandler = new Handler();


    /**
     * Maps a TyphoonUtil push code to an image, title and message: 1, 2 and 3 are the 500, 1000
     * and 2000 km approach alerts, 100 is a new storm and 200 is an update.
     */
    private void sendNotification(int type ){

        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ONE_SHOT makes the pending intent usable only once. CLEAR_TOP makes a tap return to
        // an existing StartActivity rather than stack a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // bajitacoのイメージを種類ごとに選ぶ
        int iconId = R.mipmap.ic_launcher;
        int titleId =0;
        int messageId = 0;
        int smallIconId=0;
        switch (type){
            case 1:
                iconId = R.drawable.baji_500;
                titleId = R.string.push_title_approach;
                messageId = R.string.push_message_within_500km;
                smallIconId = R.drawable.taifume_red;
                break;
            case 2:
                iconId = R.drawable.baji_1000;
                titleId = R.string.push_title_approach;
                messageId = R.string.push_message_within_1000km;
                smallIconId = R.drawable.taifume_red;
                break;
            case 3:
                iconId = R.drawable.baji_2000;
                titleId = R.string.push_title_approach;
                messageId = R.string.push_message_within_2000km;
                smallIconId = R.drawable.taifume_red;
                break;
            case 100:
                iconId = R.drawable.baji_hasei;
                titleId = R.string.push_title_new_typhonn;
                messageId = R.string.push_message_new_typhoon;
                smallIconId = R.drawable.taifume_red;
                break;
            case 200:
                iconId = R.drawable.baji_kousin;
                titleId = R.string.push_title_update;
                messageId = R.string.push_message_update;
                smallIconId = R.drawable.taifume_red;
                break;
        }


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), iconId);

        // The vibration pattern waits 0 ms, vibrates 100 ms, pauses 300 ms, then vibrates 1000 ms.
        // The light blinks white, 1000 ms on and 1000 ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIconId)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(titleId))
                .setContentText(getString(messageId))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[] {0,100,300,1000})
                .setLights(Color.WHITE, 1000, 1000);

        // notificationを表示
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Always uses id 0, so each new alert replaces the one already shown instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Posts free text under the app name with fixed icons; it shares id 0 with the level-based
     * notification, so the two replace each other.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.taifume_white)
                .setLargeIcon(largeIcon)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[] {0,100,300,1000})
                .setLights(Color.WHITE, 1000, 1000);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    // 終了処理
    @Override
    public void onDestroy() {
        // Clears the static service reference so it does not outlive this instance.
        if (service != null) {
            service = null;
        }
        if (timer != null) {
            // Stops further ticks; a tick already posted to mHandler may still run once.
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Local binder: a client bound in the same process calls getService to reach this instance
     * directly.
     */
    public class BackgroundServiceLocalBinder extends Binder {
        // get service
        BackgroundService getService() {
            return BackgroundService.this;
        }
    }

}
