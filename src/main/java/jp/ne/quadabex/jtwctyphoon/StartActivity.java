/*
 * Gathers typhoon data and the user's position before handing off to MainActivity. onResume loads
 * the JTWC page into a WebView; once the page has finished loading twice, an injected script sends
 * its HTML to viewSource, which uses loadSequence to pick the JTWC parser (0) or the JMA parser
 * (1). The JTWC step extracts .tcw file URLs and passes them to NetworkUtil.loadFiles, whose
 * callbacks then load the JMA page, parse it and call startMainActivity. Alongside this, the
 * permission check and MyLocationListener either get a fix or fall back to default coordinates.
 * The flags filesAreReady and locationIsReady form a rendezvous: whichever side finishes second
 * starts MainActivity, while network failures switch to JMAActivity after a delay.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Receives NetworkUtil's HTML, file, JMA and progress callbacks itself, so each outcome of a
 * loading step is handled by one of the override methods below.
 */
public class StartActivity extends AppCompatActivity implements NetworkUtil.HTMLReceiveCallback, NetworkUtil.FileReceiveCallback, NetworkUtil.JMAReceiveCallback  ,NetworkUtil.LoadingProgress {

    public static final String SELECTED_TYPHOON = "SELECTED_TYPHOON";
    public static final String KEY_SELECTED_LATITUDE = "SELECTED_LATITUDE";
    public static final String KEY_SELECTED_LONGITUDE = "SELECTED_LONGITUDE";
    public static final String KEY_SELECTED_LOCATION = "SELECTED_LOCATION";
    /**
     * SharedPreferences keys for the last position; the location callbacks write them, using the
     * default coordinates below when no usable fix is available.
     */
    public static final String KEY_LAST_LATITUDE = "LAST_LATITUDE";
    public static final String KEY_LAST_LONGITUDE = "LAST_LONGITUDE";

    /**
     * Intent extra keys for the fixed position, sent to MainActivity as floats; they are put only
     * when a real location was obtained, never on the default fallback or after a permission
     * denial.
     */
    public static final String USER_LATITUDE_KEY = "USER_LATITUDE_KEY";
    public static final String USER_LONGITUDE_KEY = "USER_LONGITUDE_KEY";
    /**
     * Extras for MainActivity: the count of received track files and, only when that count is
     * above zero, the array of their paths.
     */
    public static final String NUM_OF_FILES = "NUM_OF_FILES";
    public static final String FILES = "FILES";
    public static final String TYPHOON_INFOS = "TYPHOON_INFOS";
    /**
     * Extra carrying the parsed JMA entries as a parcelable list; it is null when MainActivity is
     * started without reading the JMA page.
     */
    public static final String JMA_TYPHOONS = "JMA_TYPHOONS";
    /**
     * Coordinates written to preferences as the last position whenever location ends without a
     * usable fix.
     */
    public static final float DEFAULT_LATITUDE = 35.5F;
    public static final float DEFAULT_LONGITUDE = 139.5F;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION = 10;
    /**
     * Counts reloads of the JTWC page that came back without the file marker; onResume and the
     * give-up branch in viewSource1 reset it to zero.
     */
    private int no_data_retry_count = 0;
    /**
     * With this limit the page is reloaded up to ten times before loading moves on without track
     * files.
     */
    private static final int MAX_NO_DATA_RETRY = 10;

    private WebView webView;

    private GoogleApiClient mGoogleApiClient;
    private Location location;
    private boolean mResolvingError = false;
    private long lastLocationTime = 0;
    /**
     * One half of the launch rendezvous: true once location handling has ended, whether with a
     * fix, the defaults, a denial or a failure, so MainActivity no longer waits on location.
     */
    private boolean locationIsReady = false;
    /**
     * Other half of the rendezvous, set by startMainActivity and startJMAActivity; the location
     * callbacks launch MainActivity only when this is already true.
     */
    private boolean filesAreReady = false;
    private FusedLocationProviderApi     fusedLocationProviderApi;
    private LocationRequest locationRequest;

    /**
     * Built in onCreate and filled with extras piece by piece, by the location callbacks and by
     * startMainActivity, so whichever path finally launches it carries everything gathered so far.
     */
    Intent startMainActivityIntent = null;
    Intent startJMAActivityIntent = null;
    /**
     * Last fixed position, written by MyLocationListener and copied onto the launch intent; stays
     * zero when no fix is taken.
     */
    private float userLatitude = 0;
    private float userLongitude = 0;

    /**
     * Paths reported by fileReceiveComplete; null until that callback runs, which
     * startMainActivity turns into a zero file count.
     */
    private String[] jtwcFiles;
    /**
     * Selects the parser viewSource applies to the next HTML dump: 0 for the JTWC page, 1 for the
     * JMA page.
     */
    private int loadSequence = 0;

    /**
     * Milliseconds startJMAActivity waits before launching JMAActivity, leaving the busy image and
     * error toast on screen meanwhile.
     */
    public static final long DELAY_FOR_JMA = 5000;


    /**
     * When true, the next onPageFinished reloads the page instead of reading it, so a page loaded
     * with this flag set is fetched twice before its HTML is taken.
     */
    private boolean firstLoad;
    String webViewCookies;

    boolean secondcall = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Both intents are created first because the permission and location callbacks add extras
        // to startMainActivityIntent and may launch it before loading finishes.
        startMainActivityIntent = new Intent(this, MainActivity.class);
        startJMAActivityIntent = new Intent(this, JMAActivity.class);

        // Check the permission for location
        checkPermission();

        setupButtons();
        initializeWebView();


        // A start is attempted only when no BackgroundService is found running; the start intent
        // is stored in BackgroundService's static field before startService is called.
        if (!isServiceRunning()) {
            BackgroundService.service = new Intent(getApplicationContext(), BackgroundService.class);
            startService(BackgroundService.service);
        }


    }

    /**
     * Scans the running-service list, requested with no size cap, and returns true at the first
     * entry whose class name equals BackgroundService's; an empty list gives false.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> listServiceInfo = manager.getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;

        for(ActivityManager.RunningServiceInfo curr : listServiceInfo) {
            if(curr.service.getClassName().equals(BackgroundService.class.getName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }



    /**
     * With fine location already granted, location setup begins at once; otherwise the answer
     * arrives later in onRequestPermissionsResult.
     */
    public void checkPermission(){

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupLocationService();
        } else {
            requestLocationPermission();
        }

    }

    /**
     * Both branches send the same request; only when the platform reports no rationale to show (a
     * first request, or further prompts blocked by the user) is a warning toast shown first.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);

        } else {

            Toast toast = Toast.makeText(this,
                    "許可されないとアプリが実行できません",
                    Toast.LENGTH_SHORT);
            toast.show();

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
        }
    }

    /**
     * On a grant, location setup starts. On denial or an empty result array, locationIsReady is
     * forced true so loading alone decides the launch, and MainActivity starts at once if files
     * were already done; no user coordinates are put on the intent in that case.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupLocationService();
            } else {
                Toast toast = Toast.makeText(this,
                        "位置情報を使用できません。",
                        Toast.LENGTH_SHORT);
                toast.show();
                locationIsReady = true;
                if (filesAreReady) {
                    startActivity(startMainActivityIntent);
                    finish();
                }
            }
        }
    }




    /**
     * The location actually used comes through MyLocationListener, whose constructor builds its
     * own request and client; startFusedLocation connects that client and its callbacks drive the
     * rest.
     */
    private void setupLocationService() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);     // 取得精度の設定
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(16);
        fusedLocationProviderApi = LocationServices.FusedLocationApi;

        MyLocationListener locationListener = new MyLocationListener();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(locationListener)
                .addOnConnectionFailedListener(locationListener)
                .build();
        Log.d("LocationActivity", "mGoogleApiClient");

        locationListener.startFusedLocation();
    }

    /**
     * The test button reruns HTML extraction on whatever page the WebView currently shows, as
     * TestOnClickListener does below.
     */
    private void setupButtons() {
        Button testButton = (Button)findViewById(R.id.test);
        testButton.setOnClickListener(new TestOnClickListener());
    }

    /**
     * Progress callback from NetworkUtil, forwarded to the percentage label.
     */
    @Override
    public void update(int percent) {
        updateProgress(percent);
    }



    private void initializeWebView() {

        webView = (WebView)findViewById(R.id.webView);

        // Disabling the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Only the page source is read, so images are not fetched.
        webView.getSettings().setLoadsImagesAutomatically(false);
        // JavaScript must stay enabled: the HTML is pulled out by a javascript: URL that calls
        // back into this activity.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);


        // Exposes this activity's @JavascriptInterface methods to page scripts as
        // window.StartActivity, the name the injected javascript: URLs call.
        webView.addJavascriptInterface(this, "StartActivity");

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(getClass().getSimpleName(), "onPageFinished:" + url);

                // First finish of a page: reload and wait for the second finish. onResume and
                // fileReceiveComplete set firstLoad, while the retries in viewSource1 and the file
                // error paths do not, so those pages are read on their first finish.
                if (firstLoad) {
                    firstLoad = false;
                    view.reload();
                    return;
                }

                // Serializes the whole document and hands it to viewSource; that call arrives on
                // the WebView's JavaScript bridge thread, not the UI thread.
                view.loadUrl("javascript:window.StartActivity.viewSource(document.documentElement.outerHTML);");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(getClass().getSimpleName(), "onPageStarted : " + url);
            }

            // Returning true cancels each navigation reported here, so the WebView stays on the
            // URL given to loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading : " + url);
                return true;
            }

            // API 24 and later form of the same veto; the request's URL is read only for the log.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading(N) : " + uri);
                return true;
            }
        };

        // Page progress is ignored; the visible percentage comes from NetworkUtil's update
        // callback.
        WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };



        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);



    }

    /**
     * Entry point for the injected script. It dispatches on loadSequence, so the value must be set
     * before each loadUrl whose page is to be parsed: onResume sets 0, while fileReceiveComplete
     * and the file error callbacks set 1.
     */
    @JavascriptInterface
    public void viewSource(String src) {
        if (loadSequence == 0) {
            // JTWC Original
            viewSource1(src);
        } else {
            // JMA
            viewSource2(src);
        }
    }

    /**
     * Parses the JTWC page. When the file marker from the string resources is present, the listed
     * .tcw URLs are collected and passed to NetworkUtil.loadFiles with the app's files directory,
     * and its callbacks continue the chain. Without the marker, the page is reloaded up to
     * MAX_NO_DATA_RETRY times, then MainActivity is started with whatever jtwcFiles holds and no
     * JMA data.
     */
    public void viewSource1(String src) {
        Log.d(getClass().getSimpleName(), "viewSource1 SRC = [" + src + "]");

        if (src.indexOf(getString(R.string.finder_jmv_file)) > 0) {
            Log.d(getClass().getSimpleName(), "JMV 3.0 Data is found");
            int index = src.indexOf(getString(R.string.finder_jmv_file));
            // Logs the 200 characters around the first marker occurrence.
            Log.d(getClass().getSimpleName(), src.substring(index-100, index+100));

            String[] filepaths = createFileList(src);
            getFilesDir();

            NetworkUtil.loadFiles(getFilesDir(), filepaths, this, this);
        } else {
            Log.d(getClass().getSimpleName(), "NO DATA !!");
            Log.d(getClass().getSimpleName(), "no_data_regry_count = " + no_data_retry_count);
            // On this path the counter runs from 0 to 9, giving ten reloads; the eleventh empty
            // page takes the else branch.
            if (no_data_retry_count < MAX_NO_DATA_RETRY) {
                no_data_retry_count+=1;
                Handler mHandler = new android.os.Handler();
                // The reload is posted to the main looper because this runs on the JavaScript
                // bridge thread and WebView methods must be called on the UI thread. firstLoad is
                // already false, so the reloaded page is read on its first finish.
                mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String jtwcUrl = getResources().getString(R.string.url_jtwc_redirect);
                        webView.loadUrl(jtwcUrl);
                    }
                });
            } else {
                // Gives up: on a first pass jtwcFiles is still null, which startMainActivity turns
                // into NUM_OF_FILES 0.
                no_data_retry_count = 0;
                startMainActivity(jtwcFiles, null);
            }
        }
    }


    /**
     * Parses the JMA page into typhoon entries, possibly none, and passes them with the stored
     * JTWC files to startMainActivity, the normal end of the loading chain.
     */
    public void viewSource2(String src){
        Log.d(getClass().getSimpleName(), "viewSource2 SRC = [" + src + "]");

        ArrayList<JMATyphoonInfo> infos = parseJMATyphoonPage(src);
        startMainActivity(jtwcFiles, infos);
    }

    /**
     * Restarts the whole loading chain on every resume: progress is shown, the JTWC parser is
     * selected, the retry count is cleared and firstLoad is set, so the JTWC page is loaded,
     * reloaded and then read.
     */
    @Override protected void onResume() {

        super.onResume();

        String jtwcUrl = getResources().getString(R.string.url_jtwc_redirect);
        Log.d(getClass().getSimpleName(), "onResume webview loadUrl(jtwcUrl" + jtwcUrl);

        showProgress();
        loadSequence = 0;

        no_data_retry_count = 0;

        firstLoad = true;
        webView.loadUrl(jtwcUrl);
    }

    /**
     * Shows the message, spinner and percentage; the rotate animation is loaded again and attached
     * to the spinner on each call.
     */
    protected void showProgress() {
        TextView downloadMessage = (TextView)findViewById(R.id.loading_message);
        downloadMessage.setVisibility(View.VISIBLE);

        ImageView downloadIndicator = (ImageView)findViewById(R.id.progress_bar);
        downloadIndicator.setVisibility(View.VISIBLE);

        final Animation anime = AnimationUtils.loadAnimation(this, R.anim.rotate);
        downloadIndicator.setAnimation(anime);

        TextView loadingPercentage = (TextView)findViewById(R.id.progress_percent);
        loadingPercentage.setVisibility(View.VISIBLE);
    }

    /**
     * Counterpart of showProgress; INVISIBLE hides the same three views while keeping their space
     * in the layout.
     */
    protected void hideProgress() {

        Log.d(getClass().getSimpleName(), "hideProgress");

        TextView downloadMessage = (TextView)findViewById(R.id.loading_message);
        downloadMessage.setVisibility(View.INVISIBLE);

        ImageView downloadIndicator = (ImageView)findViewById(R.id.progress_bar);
        downloadIndicator.setVisibility(View.INVISIBLE);

        TextView loadingPercentage = (TextView)findViewById(R.id.progress_percent);
        loadingPercentage.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the integer into the resource format string with String.format and makes the label
     * visible again in case hideProgress ran earlier.
     */
    protected void updateProgress(int percent) {
        TextView loadingPercentage = (TextView)findViewById(R.id.progress_percent);
        loadingPercentage.setVisibility(View.VISIBLE);

        String format = getResources().getString(R.string.format_progress_percent);
        String formatedString = String.format(format, percent);

        Log.d(getClass().getSimpleName(), "percent = " + formatedString);
        loadingPercentage.setText(formatedString);
    }

    /**
     * Error display: shows the server-busy image plus a long toast with the load-error message.
     */
    protected void showbusy() {
        ImageView imageView = (ImageView)findViewById(R.id.server_busy);
        imageView.setVisibility(View.VISIBLE);
        Toast.makeText(this, R.string.message_load_error, Toast.LENGTH_LONG).show();
    }


    protected void hidebusy() {
        ImageView imageView = (ImageView)findViewById(R.id.server_busy);
        imageView.setVisibility(View.INVISIBLE);
    }



    /**
     * Handles HTML fetched by NetworkUtil rather than by the WebView; unlike viewSource1 it never
     * retries, and it passes the extracted list, possibly empty, straight to
     * NetworkUtil.loadFiles.
     */
    @Override
    public void htmlReceiveComplete(String html) {
        Log.d(getClass().getSimpleName(), "HTML load completed");

        if (html.indexOf(getString(R.string.finder_jmv_file)) > 0) {
            Log.d(getClass().getSimpleName(), "JMV 3.0 Data is found");
        } else {
            Log.d(getClass().getSimpleName(), "NO DATA !!");
        }
        String[] filepaths = createFileList(html);
        NetworkUtil.loadFiles(getFilesDir(), filepaths, this, this);

    }


    private String[] createFileList() {
        // 試験用
        String[] testFileList = {
                "http://files.example/wp-content/jtwc_test/jtwc2/wp2016.tcw",
                "http://files.example/wp-content/jtwc_test/jtwc2/ep1916.tcw",
                "http://files.example/wp-content/jtwc_test/jtwc2/ep1816.tcw"
        };

        return testFileList;
    }

    // example
    //                        <td class="TableNormal01"><font face="Wingdings">uD</font>
//&nbsp;<a href="http://metocph.nmci.navy.mil/jmv3ex/imagery/b/cea/wp012016/initial/dev/carq/wp012016.tcw">Carq</a>&nbsp;&nbsp;
//<a href="http://metocph.nmci.navy.mil/jmv3ex/imagery/b/cea/wp012016/initial/dev/odms/wp012016.tcw">ODMS</a>&nbsp;&nbsp;
//<a href="http://metocph.nmci.navy.mil/jmv3ex/imagery/b/cea/wp012016/initial/dev/ports/wp012016.tcw">Ports</a>
//</td>
    private String[] createFileList(String html) {

        // Collects one URL per marker occurrence, so repeats are kept and page order is preserved.
        List<String> filelist = new LinkedList<String>();
        int index = 0;
        // Runs while another marker occurs from the current position on; index++ below moves the
        // search one character past the current match so it is not found again.
        while(html.indexOf(getString(R.string.finder_jmv_file), index)> 0) {
            index = html.indexOf(getString(R.string.finder_jmv_file), index);
            int hrefindex = html.lastIndexOf("a href=", index);
            // The nearest preceding a href= is used; hrefindex + 8 skips a href= and its opening
            // quote, and the end index is the next .tcw plus 4, so the extension is kept. In the
            // sample above, the Carq anchor gives the text from http through wp012016.tcw.
            String fileurl = html.substring(hrefindex + 8, html.indexOf(".tcw", hrefindex) + 4);
            filelist.add(fileurl);

            Log.d(getClass().getSimpleName(), fileurl);
            index++;
        }

        // Copies the list into an array, the form NetworkUtil.loadFiles takes; no match gives an
        // empty array.
        String[] filearray = new String[filelist.size()];
        for(int i = 0; i < filelist.size(); i++) {
            filearray[i] = filelist.get(i);
        }

        return filearray;
    }

    /**
     * Scrapes the JMA page by plain string search. The base, main and infotable markers must
     * appear in that order, each searched after the previous one, and any missing one returns an
     * empty list. The fields of each entry are then found by searching forward through the whole
     * page from the current position, not within the entry.
     */
    public ArrayList<JMATyphoonInfo> parseJMATyphoonPage(String html) {
        ArrayList<JMATyphoonInfo> typhoons = new ArrayList<JMATyphoonInfo>();

        int index = html.indexOf("div id=\"base\"");
        if (index > 0) {
            Log.d(getClass().getSimpleName(), "id=base found");
        } else {
            return typhoons;
        }

        index = html.indexOf("div id=\"main\"", index+1);
        if (index > 0) {
            Log.d(getClass().getSimpleName(), "id=main found");
        } else {
            return typhoons;
        }

        index = html.indexOf("class=\"infotable\"", index+1);
        if (index > 0) {
            Log.d(getClass().getSimpleName(), "class=infotable found");
        } else {
            return typhoons;
        }

        // Each typhoon entry is looked up after its own typhoonInfo marker
        int infoIndex = html.indexOf("class=\"typhoonInfo\"", index+1);
        while (infoIndex > 0) {
            Log.d(getClass().getSimpleName(), "class=typhoonInfo found");
            index = html.indexOf("台風第", infoIndex+1);

            if (index > 0) {
                Log.d(getClass().getSimpleName(), "Typhoon number is found");
                int index2 = html.indexOf("号", index+1);
                // The number sits between the three-character prefix and the counter character:
                // for the prefix, then 5, then the counter, index+3 lands on 5 and index2 on the
                // counter, giving "5".
                String typhoonNumber = html.substring(index+3, index2);
                Log.d(getClass().getSimpleName(), "Typhoon number is " + typhoonNumber);

                // The name is the text inside the next ASCII parentheses; an entry with no opening
                // parenthesis after its number is skipped.
                index = html.indexOf("(", index2+1);
                if (index > 0) {
                    Log.d(getClass().getSimpleName(), "Typhoon name is found");
                    index2 = html.indexOf(")", index+1);
                    String typhoonName = html.substring(index+1, index2);
                    Log.d(getClass().getSimpleName(), "Typhoon name is " + typhoonName);

                    // Strength is the cell after its label cell; index+4 skips the opening <td>.
                    index =  html.indexOf("<td>強さ</td>", index2+1);
                    index = html.indexOf("<td>", index+1);
                    index2 = html.indexOf("</td>", index+1);
                    String strength = html.substring(index+4, index2);
                    Log.d(getClass().getSimpleName(), "Strength = " + strength);

                    // The pressure cell ends with hPa</td>, so only the number is taken:
                    // <td>990hPa</td> gives "990".
                    index =  html.indexOf("<td>中心気圧</td>", index2+1);
                    index = html.indexOf("<td>", index+1);
                    index2 = html.indexOf("hPa</td>", index+1);
                    String atm = html.substring(index+4, index2);
                    Log.d(getClass().getSimpleName(), "atm = " + atm);

                    // Text that is not a plain integer makes Integer.parseInt throw
                    // NumberFormatException out of this method.
                    int atmosphere = Integer.parseInt(atm);

                    // The JTWC spelling is stored beside the JMA name; it is null when the name is
                    // not in the table.
                    String stwcName = getJTWCName(typhoonName);

                    JMATyphoonInfo jmaTyphoonInfo = new JMATyphoonInfo(stwcName, typhoonName, atmosphere, strength);
                    typhoons.add(jmaTyphoonInfo);
                }
            }

            // The next entry is searched after the current marker, not after the fields just read.
            infoIndex = html.indexOf("class=\"typhoonInfo\"", infoIndex+1);
        }

        return typhoons;
    }


    /**
     * Maps a JTWC spelling to its katakana form. The table is rebuilt on every call, and the
     * lookup is exact, so an unknown name or different capitalization returns null.
     */
    public String getJMAName(String JTWCName) {

        Map<String, String> map = new HashMap<String, String>() {
            {
                put("Damrey", "ダムレイ");
                put("Haikui", "ハイクイ");
                put("Kirogi", "キロギー");
                put("Kai-tak", "カイタク");
                put("Tembin", "テンビン");
                put("Bolaven", "ボラヴェン");
                put("Sanba", "サンバ");
                put("Jelawat", "ジェラワット");
                put("Ewiniar", "イーウィニャ");
                put("Maliksi", "マリクシ");
                put("Gaemi", "ケーミー");
                put("Prapiroon", "プラピルーン");
                put("Maria", "マリア");
                put("Son-Tinh", "ソンティン");
                put("Ampil", "アンピル");
                put("Wukong", "ウーコン");
                put("Sonamu", "ソナムー");
                put("Shanshan", "サンサン");
                put("Yagi", "ヤギ");
                put("Leepi", "リーピ");
                put("Bebinca", "バビンカ");
                put("Rumbia", "ルンビア");
                put("Soulik", "ソーリック");
                put("Cimaron", "シマロン");
                put("Jebi", "チェービー");
                put("Mangkhut", "マンクット");
                put("Utor", "ウトア");
                put("Trami", "チャーミー");
                put("Kong-rey", "コンレイ");
                put("Yutu", "イートゥー");
                put("Toraji", "トラジー");
                put("Man-yi", "マンニィ");
                put("Usagi", "ウサギ");
                put("Pabuk", "パブーク");
                put("Wutip", "ウーティップ");
                put("Sepat", "セーパット");
                put("Fitow", "フィートウ");
                put("Danas", "ダナス");
                put("Nari", "ナーリー");
                put("Wipha", "ウィパー");
                put("Francisco", "フランシスコ");
                put("Lekima", "レキマー");
                put("Krosa", "クローサ");
                put("Haiyan", "ハイエン");
                put("Podul", "ポードル");
                put("Lingling", "レンレン");
                put("Kajiki", "カジキ");
                put("Faxai", "ファクサイ");
                put("Peipah", "ペイパー");
                put("Tapah", "ターファー");
                put("Mitag", "ミートク");
                put("Hagibis", "ハギビス");
                put("Neoguri", "ノグリー");
                put("Rammasun", "ラマスーン");
                put("Matmo", "マットゥモ");
                put("Halong", "ハーロン");
                put("Nakri", "ナクリー");
                put("Fengshen", "フンシェン");
                put("Kalmaegi", "カルマエギ");
                put("Fung-wong", "フォンウォン");
                put("Kammuri", "カンムリ");
                put("Phanfone", "ファンフォン");
                put("Vongfong", "ヴォンフォン");
                put("Nuri", "ヌーリ");
                put("Sinlaku", "シンラコウ");
                put("Hagupit", "ハグピート");
                put("Jangmi", "チャンミー");
                put("Mekkhala", "メーカラー");
                put("Higos", "ヒーゴス");
                put("Bavi", "バービー");
                put("Maysak", "メイサーク");
                put("Haishen", "ハイシェン");
                put("Noul", "ノウル");
                put("Dolphin", "ドルフィン");
                put("Kujira", "クジラ");
                put("Chan-hom", "チャンホン");
                put("Linfa", "リンファ");
                put("Nangka", "ナンカー");
                put("Soudelor", "ソウデロア");
                put("Molave", "モラヴェ");
                put("Goni", "コーニー");
                put("Atsani", "アッサニー");
                put("Etau", "アータウ");
                put("Vamco", "ヴァムコー");
                put("Krovanh", "クロヴァン");
                put("Dujuan", "ドゥージェン");
                put("Mujigae", "ムジゲ");
                put("Choi-wan", "チョーイワン");
                put("Koppu", "コップ");
                put("Champi", "チャンパー");
                put("In-fa", "インファ");
                put("Melor", "メーロー");
                put("Nepartak", "ニパルタック");
                put("Lupit", "ルピート");
                put("Mirinae", "ミリネ");
                put("Nida", "ニーダ");
                put("Omais", "オーマイス");
                put("Conson", "コンソン");
                put("Chanthu", "チャンスー");
                put("Dianmu", "ディアンムー");
                put("Mindulle", "ミンドゥル");
                put("Lionrock", "ライオンロック");
                put("Kompasu", "コンパス");
                put("Namtheun", "ナムセーウン");
                put("Malou", "マーロウ");
                put("Meranti", "ムーランティ");
                put("Rai", "ライ");
                put("Malakas", "マラカス");
                put("Megi", "メーギー");
                put("Chaba", "チャバ");
                put("Aere", "アイレー");
                put("Songda", "ソングダー");
                put("Sarika", "サリカー");
                put("Haima", "ハイマー");
                put("Meari", "メアリー");
                put("Ma-on", "マーゴン");
                put("Tokage", "トカゲ");
                put("Nock-ten", "ノックテン");
                put("Muifa", "ムイファー");
                put("Merbok", "マールボック");
                put("Nanmadol", "ナンマドル");
                put("Talas", "タラス");
                put("Noru", "ノルー");
                put("Kulap", "クラー");
                put("Roke", "ロウキー");
                put("Sonca", "ソンカー");
                put("Nesat", "ネサット");
                put("Haitang", "ハイタン");
                put("Nalgae", "ナルガエ");
                put("Banyan", "バンヤン");
                put("Hato", "ハト");
                put("Pakhar", "パカー");
                put("Sanvu", "サンヴー");
                put("Mawar", "マーワー");
                put("Guchol", "グチョル");
                put("Talim", "タリム");
                put("Doksuri", "トクスリ");
                put("Khanun", "カーヌン");
                put("Vicente", "ヴェセンティ");
                put("Saola", "サオラー");
            }
        };

        return map.get(JTWCName);
    }

    /**
     * Reverse table from katakana to JTWC spelling, also built on every call; many keys end in a
     * tab, which the lookup below allows for.
     */
    public String getJTWCName(String JMAName) {

        Map<String, String> map = new HashMap<String, String>() {
            {
                put("ダムレイ\t", "Damrey");
                put("ハイクイ\t", "Haikui");
                put("キロギー\t", "Kirogi");
                put("カイタク\t", "Kai-tak");
                put("テンビン\t", "Tembin");
                put("ボラヴェン", "Bolaven");
                put("サンバ", "Sanba");
                put("ジェラワット", "Jelawat");
                put("イーウィニャ", "Ewiniar");
                put("マリクシ\t", "Maliksi");
                put("ケーミー\t", "Gaemi");
                put("プラピルーン", "Prapiroon");
                put("マリア", "Maria");
                put("ソンティン", "Son-Tinh");
                put("アンピル", "Ampil");
                put("ウーコン\t", "Wukong");
                put("ソナムー\t", "Sonamu");
                put("サンサン\t", "Shanshan");
                put("ヤギ", "Yagi");
                put("リーピ", "Leepi");
                put("バビンカ", "Bebinca");
                put("ルンビア\t", "Rumbia");
                put("ソーリック", "Soulik");
                put("シマロン\t", "Cimaron");
                put("チェービー", "Jebi");
                put("マンクット", "Mangkhut");
                put("ウトア", "Utor");
                put("チャーミー", "Trami");
                put("コンレイ\t", "Kong-rey");
                put("イートゥー", "Yutu");
                put("トラジー\t", "Toraji");
                put("マンニィ", "Man-yi");
                put("ウサギ", "Usagi");
                put("パブーク", "Pabuk");
                put("ウーティップ", "Wutip");
                put("セーパット", "Sepat");
                put("フィートウ", "Fitow");
                put("ダナス", "Danas");
                put("ナーリー\t", "Nari");
                put("ウィパー\t", "Wipha");
                put("フランシスコ", "Francisco");
                put("レキマー\t", "Lekima");
                put("クローサ\t", "Krosa");
                put("ハイエン\t", "Haiyan");
                put("ポードル", "Podul");
                put("レンレン\t", "Lingling");
                put("カジキ", "Kajiki");
                put("ファクサイ", "Faxai");
                put("ペイパー", "Peipah");
                put("ターファー", "Tapah");
                put("ミートク", "Mitag");
                put("ハギビス\t", "Hagibis");
                put("ノグリー\t", "Neoguri");
                put("ラマスーン", "Rammasun");
                put("マットゥモ", "Matmo");
                put("ハーロン\t", "Halong");
                put("ナクリー\t", "Nakri");
                put("フンシェン", "Fengshen");
                put("カルマエギ", "Kalmaegi");
                put("フォンウォン", "Fung-wong");
                put("カンムリ", "Kammuri");
                put("ファンフォン", "Phanfone");
                put("ヴォンフォン", "Vongfong");
                put("ヌーリ", "Nuri");
                put("シンラコウ", "Sinlaku");
                put("ハグピート", "Hagupit");
                put("チャンミー", "Jangmi");
                put("メーカラー", "Mekkhala");
                put("ヒーゴス\t", "Higos");
                put("バービー\t", "Bavi");
                put("メイサーク", "Maysak");
                put("ハイシェン", "Haishen");
                put("ノウル", "Noul");
                put("ドルフィン", "Dolphin");
                put("クジラ", "Kujira");
                put("チャンホン", "Chan-hom");
                put("リンファ\t", "Linfa");
                put("ナンカー\t", "Nangka");
                put("ソウデロア", "Soudelor");
                put("モラヴェ\t", "Molave");
                put("コーニー\t", "Goni");
                put("アッサニー", "Atsani");
                put("アータウ\t", "Etau");
                put("ヴァムコー", "Vamco");
                put("クロヴァン", "Krovanh");
                put("ドゥージェン", "Dujuan");
                put("ムジゲ", "Mujigae");
                put("チョーイワン", "Choi-wan");
                put("コップ", "Koppu");
                put("チャンパー", "Champi");
                put("インファ\t", "In-fa");
                put("メーロー\t", "Melor");
                put("ニパルタック", "Nepartak");
                put("ルピート", "Lupit");
                put("ミリネ", "Mirinae");
                put("ニーダ", "Nida");
                put("オーマイス", "Omais");
                put("コンソン\t", "Conson");
                put("チャンスー", "Chanthu");
                put("ディアンムー", "Dianmu");
                put("ミンドゥル", "Mindulle");
                put("ライオンロック", "Lionrock");
                put("コンパス", "Kompasu");
                put("ナムセーウン", "Namtheun");
                put("マーロウ\t", "Malou");
                put("ムーランティ", "Meranti");
                put("ライ", "Rai");
                put("マラカス\t", "Malakas");
                put("メーギー\t", "Megi");
                put("チャバ", "Chaba");
                put("アイレー\t", "Aere");
                put("ソングダー", "Songda");
                put("サリカー\t", "Sarika");
                put("ハイマー\t", "Haima");
                put("メアリー\t", "Meari");
                put("マーゴン\t", "Ma-on");
                put("トカゲ", "Tokage");
                put("ノックテン", "Nock-ten");
                put("ムイファー", "Muifa");
                put("マールボック", "Merbok");
                put("ナンマドル", "Nanmadol");
                put("タラス", "Talas");
                put("ノルー", "Noru");
                put("クラー", "Kulap");
                put("ロウキー\t", "Roke");
                put("ソンカー\t", "Sonca");
                put("ネサット\t", "Nesat");
                put("ハイタン\t", "Haitang");
                put("ナルガエ\t", "Nalgae");
                put("バンヤン\t", "Banyan");
                put("ハト", "Hato");
                put("パカー", "Pakhar");
                put("サンヴー\t", "Sanvu");
                put("マーワー\t", "Mawar");
                put("グチョル\t", "Guchol");
                put("タリム", "Talim");
                put("トクスリ\t", "Doksuri");
                put("カーヌン\t", "Khanun");
                put("ヴェセンティ", "Vicente");
                put("サオラー\t", "Saola");
            }
        };

        String jtwcName = map.get(JMAName);
        // A miss is retried with a tab appended: "ダムレイ" misses, then "ダムレイ\t" gives "Damrey",
        // while "サンバ" hits directly. A name in neither form returns null.
        if (jtwcName == null) {
            // Some keys carry a trailing tab
            jtwcName = map.get(JMAName + "\t");
        }
        return jtwcName;
    }


    /**
     * HTML fetch failure (and the timeout below) ends the normal chain: progress is hidden, the
     * busy state is shown, and JMAActivity starts after DELAY_FOR_JMA.
     */
    @Override
    public void onHtmlReceiveError() {

        hideProgress();
        showbusy();
        startJMAActivity();

    }

    /**
     * Same handling as onHtmlReceiveError.
     */
    @Override
    public void onHtmlReceiveTimeout() {

        hideProgress();
        showbusy();
        startJMAActivity();

    }

    /**
     * Only hides the progress views; launching stays with viewSource2.
     */
    @Override
    public void JMAReceiveComplete(String html, String[] files, ArrayList<JMATyphoonInfo> typhoonInfos) {

        Log.d(getClass().getSimpleName(), "JMA load completed");
        hideProgress();
    }

    /**
     * A JMA fetch failure or timeout switches to JMAActivity the same way the HTML errors do.
     */
    @Override
    public void onJMAReceiveError() {


        hideProgress();
        showbusy();
        startJMAActivity();

    }

    @Override
    public void onJMAReceiveTimeout() {

        hideProgress();
        showbusy();
        startJMAActivity();

    }



    /**
     * Second stage of the chain: the received paths are copied into jtwcFiles in list order,
     * loadSequence switches to the JMA parser and firstLoad is set, so the JMA page is loaded,
     * reloaded and its HTML reaches viewSource2.
     */
    @Override
    public void fileReceiveComplete(List<String> filepaths) {

        String[] files = new String[filepaths.size()];

        int i = 0;
        for(String filepath : filepaths) {
            Log.d(getClass().getSimpleName(), "File received : " + filepath);
            files[i] = filepath;
            i++;
        }

        jtwcFiles = files;

        String jmaUrl = getResources().getString(R.string.url_jma);
        loadSequence = 1;
        firstLoad = true;
        webView.loadUrl(jmaUrl);

    }

    /**
     * Marks loading done and puts the file extras: NUM_OF_FILES and FILES when there is at least
     * one path, only NUM_OF_FILES 0 for null or empty. The launch happens here only if location is
     * already settled; otherwise a later location callback may launch the same intent.
     */
    private void startMainActivity(String[] files, ArrayList<JMATyphoonInfo> jmaTyphoonInfos) {
        Log.d(getClass().getSimpleName(), "startMainActivity");

        filesAreReady = true;
        if(files != null && files.length > 0) {
            startMainActivityIntent.putExtra(NUM_OF_FILES, files.length);
            startMainActivityIntent.putExtra(FILES, files);
        } else {
            startMainActivityIntent.putExtra(NUM_OF_FILES, 0);
        }

        // The JMA list is put even when it is null.
        startMainActivityIntent.putParcelableArrayListExtra(JMA_TYPHOONS, jmaTyphoonInfos);


        if (locationIsReady) {
            Log.d(getClass().getSimpleName(), "locationIsRead");
            startActivity(startMainActivityIntent);
            finish();
        } else {
            Log.d(getClass().getSimpleName(), "location Is NOT Read");
        }

    }

    /**
     * Sets filesAreReady, hides progress and, after DELAY_FOR_JMA (5000 ms), starts JMAActivity
     * and finishes, without checking locationIsReady; the Handler posts on the calling thread's
     * looper.
     */
    private void startJMAActivity() {
        Log.d(getClass().getSimpleName(), "startJMAActivity");

        filesAreReady = true;
        hideProgress();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(getClass().getSimpleName(), "postDelayed");
                startActivity(startJMAActivityIntent);
                finish();
            }
        }, DELAY_FOR_JMA);
    }

    /**
     * Only logged; the chain continues from fileReceiveComplete.
     */
    @Override
    public void onAllFileProcessed() {
        Log.d(getClass().getSimpleName(), "onAllFileProcessed");

    }

    /**
     * A download failure still moves on to the JMA page with loadSequence 1; firstLoad is not set,
     * so that page is read on its first finish. On API 21 and 22 (LOLLIPOP, LOLLIPOP_MR1) the JMA
     * page is skipped and MainActivity gets whatever jtwcFiles holds, null unless an earlier pass
     * set it, and no JMA list.
     */
    @Override
    public void onFileReceiveError() {

        Log.d(getClass().getSimpleName(), "onFileReceiveError");

        hideProgress();

        String jmaUrl = getResources().getString(R.string.url_jma);
        loadSequence = 1;

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
            webView.loadUrl(jmaUrl);
        } else {
            startMainActivity(jtwcFiles, null);
        }

    }

    /**
     * Same flow as onFileReceiveError, for a timeout.
     */
    @Override
    public void onFileReceiveTimeout() {
        hideProgress();

        String jmaUrl = getResources().getString(R.string.url_jma);
        loadSequence = 1;

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
            webView.loadUrl(jmaUrl);
        } else {
            startMainActivity(jtwcFiles, null);
        }
    }


    private void showServerStatus(int statusCode) {



    }


    /**
     * Holds its own client and request and handles the location outcomes. The fix, no-fix and
     * failure paths set locationIsReady, the fix paths also put coordinates on
     * startMainActivityIntent, and MainActivity is launched from here when filesAreReady is
     * already true.
     */
    private class MyLocationListener implements
            GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener,
            LocationListener
    {

        private GoogleApiClient      mGoogleApiClient;
        /**
         * Set once a connection failure offers no resolution; after that, startFusedLocation shows
         * a toast instead of connecting, and further failures are only logged.
         */
        private boolean              mResolvingError = false;
        private LocationRequest      locationRequest;
        private FusedLocationProviderApi fusedLocationProviderApi;
        private Location location;
        private long lastLocationTime = 0;

        /**
         * Builds a high-accuracy request with a 1000 ms interval and fastest interval, and a
         * client that reports connection events to this object; nothing connects until
         * startFusedLocation.
         */
        public MyLocationListener() {


            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);     // 取得精度の設定
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            fusedLocationProviderApi = LocationServices.FusedLocationApi;

            mGoogleApiClient = new GoogleApiClient.Builder(StartActivity.this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            Log.d(getClass().getSimpleName(), "mGoogleApiClient");

        }


        /**
         * Connects the client; the outcome arrives in onConnected or onConnectionFailed.
         */
        private void startFusedLocation(){
            Log.d("LocationActivity", "onStart");
            if (!mResolvingError) {
                mGoogleApiClient.connect();
                Log.d(getClass().getSimpleName(), "Connected to GoogleApiClient");
            } else {
                Log.d(getClass().getSimpleName(), "Connection error to GoogleApiClient");
                Toast.makeText(StartActivity.this, R.string.toast_message_location_fail, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Called once a location outcome is settled, closing the client.
         */
        private void stopFusedLocation(){
            mGoogleApiClient.disconnect();
            Log.d(getClass().getSimpleName(), "Disconnected to GoogleApiClient");
        }


        /**
         * Uses the last known location instead of waiting for updates. Without fine or coarse
         * permission only a log line is written and locationIsReady stays false.
         */
        @Override
        public void onConnected(Bundle bundle) {
            Log.d(getClass().getSimpleName(), "onConnected");

            if (ActivityCompat.checkSelfPermission(StartActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(StartActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(getClass().getSimpleName(), "No permission");
            } else {

                Location currentLocation = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
                // getTime() is milliseconds since the epoch, so this accepts a non-null fix only
                // when its time is above 20000.
                if (currentLocation != null && currentLocation.getTime() > 20000) {
                    location = currentLocation;
                    String textLog = new String();
                    textLog += "---------- onConnected \n";
                    textLog += "Latitude=" + String.valueOf(location.getLatitude()) + "\n";
                    textLog += "Longitude=" + String.valueOf(location.getLongitude()) + "\n";
                    textLog += "Accuracy=" + String.valueOf(location.getAccuracy()) + "\n";
                    textLog += "Altitude=" + String.valueOf(location.getAltitude()) + "\n";
                    textLog += "Time=" + String.valueOf(location.getTime()) + "\n";
                    textLog += "Speed=" + String.valueOf(location.getSpeed()) + "\n";
                    textLog += "Bearing=" + String.valueOf(location.getBearing()) + "\n";

                    Log.d(getClass().getSimpleName(), textLog);

                    // Coordinates are narrowed to float for the extras and preferences; commit
                    // writes synchronously before a possible launch.
                    userLatitude = (float) location.getLatitude();
                    userLongitude = (float) location.getLongitude();
                    locationIsReady = true;
                    stopFusedLocation();

                    startMainActivityIntent.putExtra(USER_LATITUDE_KEY, userLatitude);
                    startMainActivityIntent.putExtra(USER_LONGITUDE_KEY, userLongitude);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putFloat(KEY_LAST_LATITUDE, userLatitude);
                    edit.putFloat(KEY_LAST_LONGITUDE, userLongitude);

                    edit.commit();

                    if (filesAreReady) {
                        Log.d(getClass().getSimpleName(), "filesAreReady, start Main Activity Intent");
                        startActivity(startMainActivityIntent);
                        finish();
                    } else {
                        Log.d(getClass().getSimpleName(), "files Are NOT Ready, start Main Activity Intent");
                    }

                } else {
                    Log.d(getClass().getSimpleName(), "currentLocation == null || currentLocation.getTime() < 20000");
                    if (currentLocation == null) {
                        Log.d(getClass().getSimpleName(), "currentLocation == null");
                    } else {
                        Log.d(getClass().getSimpleName(), "currentLocation.getTime() < 20000");
                    }



                    // No usable fix: location is still settled so the launch is not blocked, and
                    // the default coordinates are stored as the last position; no coordinate
                    // extras are added.
                    locationIsReady = true;
                    stopFusedLocation();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putFloat(KEY_LAST_LATITUDE, DEFAULT_LATITUDE);
                    edit.putFloat(KEY_LAST_LONGITUDE, DEFAULT_LONGITUDE);

                    edit.commit();

                    if (filesAreReady) {
                        startActivity(startMainActivityIntent);
                        finish();
                    }
                }
            }


        }

        /**
         * Same settle-and-launch steps as a successful onConnected, for a delivered location.
         * lastLocationTime becomes this fix's time minus its previous value, so on the first call
         * it equals the fix time; it is only logged.
         */
        @Override
        public void onLocationChanged(Location location) {

            lastLocationTime = location.getTime() - lastLocationTime;

            String textLog = new String();
            textLog += "---------- onLocationChanged \n";
            textLog += "Latitude=" + String.valueOf(location.getLatitude()) + "\n";
            textLog += "Longitude=" + String.valueOf(location.getLongitude()) + "\n";
            textLog += "Accuracy=" + String.valueOf(location.getAccuracy()) + "\n";
            textLog += "Altitude=" + String.valueOf(location.getAltitude()) + "\n";
            textLog += "Time=" + String.valueOf(location.getTime()) + "\n";
            textLog += "Speed=" + String.valueOf(location.getSpeed()) + "\n";
            textLog += "Bearing=" + String.valueOf(location.getBearing()) + "\n";
            textLog += "time= " + String.valueOf(lastLocationTime) + " msec \n";

            Log.d(getClass().getSimpleName(), textLog);

            userLatitude = (float) location.getLatitude();
            userLongitude = (float) location.getLongitude();
            locationIsReady = true;
            stopFusedLocation();

            startMainActivityIntent.putExtra(USER_LATITUDE_KEY, userLatitude);
            startMainActivityIntent.putExtra(USER_LONGITUDE_KEY, userLongitude);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
            SharedPreferences.Editor edit = sp.edit();
            edit.putFloat(KEY_LAST_LATITUDE, userLatitude);
            edit.putFloat(KEY_LAST_LONGITUDE, userLongitude);
            edit.commit();

            if (filesAreReady) {
                startActivity(startMainActivityIntent);
                finish();
            }

        }

        /**
         * Only shows a toast; locationIsReady is left unchanged, so location is not settled here.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(getClass().getSimpleName(), "onConnectionSuspended");
            Toast.makeText(StartActivity.this, R.string.toast_message_location_fail, Toast.LENGTH_LONG).show();
        }

        /**
         * A repeat failure after an unresolvable one is only logged. Otherwise location is settled
         * with the default coordinates and a toast, whether or not a resolution exists;
         * hasResolution only decides whether mResolvingError is set.
         */
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.d(getClass().getSimpleName(), "onConnectionFailed");
            if(mResolvingError){
                Log.d(getClass().getSimpleName(), "Already attempting to resolve an error");
            }else{
                if(connectionResult.hasResolution()){
                    Log.d(getClass().getSimpleName(), "connectionResult.hasResolution() is true");
                }else{
                    Log.d(getClass().getSimpleName(), "connectionResult.hasResolution() is false");
                    mResolvingError = true;
                }

                locationIsReady = true;
                Toast.makeText(StartActivity.this, R.string.toast_message_location_fail, Toast.LENGTH_LONG).show();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
                SharedPreferences.Editor edit = sp.edit();
                edit.putFloat(KEY_LAST_LATITUDE, DEFAULT_LATITUDE);
                edit.putFloat(KEY_LAST_LONGITUDE, DEFAULT_LONGITUDE);

                edit.commit();

                if (filesAreReady) {
                    startActivity(startMainActivityIntent);
                    finish();
                }
            }

        }
    }

    /**
     * Re-enables JavaScript and injects the same extraction script, so the current page's HTML is
     * parsed by whichever step loadSequence selects.
     */
    private class TestOnClickListener implements View.OnClickListener {



        @Override
        public void onClick(View view) {

            Log.d(getClass().getSimpleName(), "TestOnClickListener");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("javascript:window.StartActivity.viewSource(document.documentElement.outerHTML);");

        }


    }

}
