/*
 * Shows the main typhoon map screen. Typhoon data from the launching intent is parsed, given JMA
 * pressure and strength by English-name match, and listed in a spinner whose first entry means no
 * selection. Selections from the spinner, from a map icon or from the detail screen's result all
 * end in selectTyphoon or unselectTyphoon. Those redraw the map icons, the dashboard texts and the
 * watch and zoom buttons through updateView. The watched typhoon name and the drawn icon views are
 * static, so every instance of this activity shares them, and the watched name is also kept in the
 * default SharedPreferences.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import net.nend.android.NendAdInterstitial;

/**
 * Spinner positions are one higher than typhoonInfos indices because position 0 holds the default
 * prompt, so every lookup between the two adds or subtracts one.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with startActivityForResult when opening DetailActivity;
     * onActivityResult reacts only to results carrying it.
     */
    public static final int DETAIL_ACTIVITY_REQ_CODE = 99;

    /**
     * Extras key under which the detail screen's result carries the chosen TyphoonInfo as a
     * Serializable.
     */
    public static final String SELECT_IN_DETAIL_KEY = "SELECT_IN_DETAIL_KEY";
    /**
     * Preference key for the watched typhoon's name; the watch-off button stores an empty string
     * there.
     */
    public static final String ONWATCH_KEY  = "ONWATCH_KEY";
    /**
     * Preference key for the launch counter whose parity decides whether an interstitial ad is
     * loaded.
     */
    public static final String AD_COUNT_KEY = "AD_COUNT_KEY";

    /**
     * Earth's equatorial circumference in kilometres.
     */
    public static final float EARTH_CIRCUMHENCE = 40075.0F;
    /**
     * Kilometres per nautical mile.
     */
    public static final float NMILE_TO_KM = 1.852F;
    /**
     * Metres per second per knot; updateDashboard multiplies the knot wind speed by it, so 100 kt
     * is shown as about 51.4.
     */
    public static final float KNOT_TO_METER = 0.51444F;
    /**
     * Metres per foot.
     */
    public static final float FEET_TO_METER = 0.3048F;

    // Longitude at the center of the map image
    // The center of the image is 165°E (equivalent to 195°W)
    public static final int LONGITUDE_OFFSET = 165;

    // Width and height of typhoon icons' layout
    public static final int TYPHOON_ICON_WIDTH = 86;
    /**
     * These sizes are in pixels of a 1200-pixel-wide map; drawTyphoonsOnMap rescales them to the
     * map's actual width.
     */
    public static final int TYPHOON_ICON_HEIGHT = 65;

    // Width and height of typhoon pin icons' layout
    public static final int TYPHOON_PIN_WIDTH = 22;
    public static final int TYPHOON_PIN_HEIGHT = 22;


    // Typhoon icon set to display on the main map
    private static List<ImageView> typhoonIcons = new LinkedList<>();

    // Name of the typhoon on watch
    private static String typhoonOnWatch = "";


    // Standard display height for text size adjustment
    private static int STARNDARD_HEIGHT = 854;

    /**
     * Data file names from the launching intent; stays null when NUM_OF_FILES is zero or absent,
     * which sends onCreate down the empty-list path.
     */
    private String[] files;
    /**
     * Typhoons shown on the map and in the spinner; index k appears at spinner position k+1.
     */
    private ArrayList<TyphoonInfo> typhoonInfos = null;
    /**
     * Currently chosen typhoon, or null while the spinner prompt is selected; selectTyphoon always
     * takes it from typhoonInfos, which the identity check in drawTyphoonsOnMap depends on.
     */
    private TyphoonInfo selectedTyphoon = null;
    /**
     * JMA records from the intent; when null, no pressure or strength is copied onto the typhoons.
     */
    private ArrayList<JMATyphoonInfo> jmaTyphoonInfos = null;

    /**
     * User coordinates from the intent, falling back to StartActivity defaults; used for the
     * warning level and forwarded to DetailActivity.
     */
    private float userLatitude = 0.0f;
    private float userLongitude = 0.0f;

    /**
     * Display height in pixels, read in onCreate and used to scale the dashboard text.
     */
    private int displayHeight = STARNDARD_HEIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.currentTimeMillis();

        setContentView(R.layout.activity_main);

        // Setup AD
        setupAds();

        // Setup click functions on buttons on the bottom menu bar
        setupButtons();


        // Get intent data
        Intent intent = getIntent();
        // With zero files the FILES extra is not read at all.
        int numOfFiles = intent.getIntExtra("NUM_OF_FILES", 0);

        if (numOfFiles > 0) {
            files = getIntent().getStringArrayExtra("FILES");
        }

        // Typhoon informations provided by JMA
        jmaTyphoonInfos = getIntent().getParcelableArrayListExtra("JMA_TYPHOONS");

        // User location
        userLatitude = getIntent().getFloatExtra("USER_LATITUDE_KEY", StartActivity.DEFAULT_LATITUDE);
        userLongitude = getIntent().getFloatExtra("USER_LONGITUDE_KEY", StartActivity.DEFAULT_LONGITUDE);
        Log.d(getClass().getSimpleName(), "User latitude : " + userLatitude + ", longitude : " + userLongitude);

        // Screen size, as standard of adjustment of data placement
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Log.d(getClass().getSimpleName(), "display height = " + size.y);
        displayHeight = size.y;


        // Parse data if there are some file names available
        if (files != null) {

            // Get typhoon informations from the files
            typhoonInfos = TyphoonUtil.analyzeFiles(this, files);
            for (TyphoonInfo typhoonInfo : typhoonInfos) {
                typhoonInfo.getName();

                // Add informations of typhoon, JMA has
                if (jmaTyphoonInfos != null) {
                    // Each typhoon takes values from the first JMA record whose English name it
                    // contains, compared case-insensitively; for example, the name 'TS ALPHA'
                    // contains 'alpha', so a record named 'Alpha' matches.
                    for (JMATyphoonInfo jmaInfo : jmaTyphoonInfos) {
                        // A null name on either side throws inside the comparison; the catch skips
                        // only that JMA record, and the loop goes on with the next one.
                        try {
                            if (typhoonInfo.getName().toLowerCase().contains(
                                    jmaInfo.getEnglishName().toLowerCase())) {
                                typhoonInfo.setStrength(jmaInfo.getStrength());
                                typhoonInfo.setAtmosphere(jmaInfo.getCenterAtom());
                                break;
                            }
                        } catch (NullPointerException e) {
                            // Ignore typhoon which JMA has no information
                            Log.e(getClass().getSimpleName(), "Ignore NPE", e);
                        }
                    }
                }
            }

            // The spinner must be filled before the watched typhoon is selected below, since
            // setSelection indexes into its adapter.
            setupSpinner(typhoonInfos);

            // Get SharedPreferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Restores the watched name so the spinner can start on that typhoon.
            MainActivity.typhoonOnWatch = sp.getString(ONWATCH_KEY, "");
        } else {
            // No file names
            MainActivity.typhoonOnWatch = null;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.getString(ONWATCH_KEY, "");

            // An empty list keeps later loops over typhoonInfos from meeting null; the spinner
            // then holds only the prompt.
            typhoonInfos = new ArrayList<>();
            setupSpinner(typhoonInfos);
        }
        Log.d(getClass().getSimpleName(), "Typhoon on watch : " + MainActivity.typhoonOnWatch);

        // Initialize Spinner
        if ((typhoonInfos != null) && (typhoonOnWatch != null)) {
            // Starts at 1 to skip the prompt entry, so a watched typhoon at list index 2 is
            // selected at spinner position 3; the spinner listener then performs the selection and
            // redraw.
            int i = 1;
            for (TyphoonInfo typhoonInfo : typhoonInfos) {
                // Null names are skipped rather than compared.
                if ((typhoonInfo.getName() != null) && (typhoonInfo.getName().equals(typhoonOnWatch))) {
                    Log.d(getClass().getSimpleName(), "Typhonn on watch is found at " + i);
                    Spinner spinner = (Spinner) findViewById(R.id.spinner);
                    spinner.setSelection(i, true);
                    break;
                }
                i++;
            }
        }

        ImageView blackSheet = (ImageView) findViewById(R.id.black_sheet);
        TextView noSuspectText = (TextView) findViewById(R.id.no_suspect_text);
        // Without typhoons, a dark overlay and a no-suspect message cover the map.
        if ((typhoonInfos == null) || (typhoonInfos.size() == 0)) {
            blackSheet.setVisibility(View.VISIBLE);
            noSuspectText.setVisibility(View.VISIBLE);
        } else {
            blackSheet.setVisibility(View.INVISIBLE);
            noSuspectText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Alternates interstitial ads between launches: the stored counter is read, its parity checked
     * and the incremented value saved, so counts 0, 2 and 4 show an ad while 1 and 3 do not.
     */
    private void setupAds() {
        // Interstitial ad
        boolean showAd = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int nAdCount = sp.getInt(AD_COUNT_KEY, 0);
        if (nAdCount % 2 == 0) {
            showAd = true;
        }
        // commit writes the preference synchronously before execution continues.
        sp.edit().putInt(AD_COUNT_KEY, ++nAdCount).commit();

        // Show the ad on alternate launches
        if (showAd) {
            // Load Ad (API key and spot ID issued by nend)
            NendAdInterstitial.loadAd(getApplicationContext(), "YOUR_NEND_API_KEY", 0);

            // Listen to onCompletionListener
            NendAdInterstitial.setListener(new NendAdInterstitial.OnCompletionListener() {
                @Override
                public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode code) {
                    // Only a successful load shows the ad, and other status codes are ignored;
                    // auto reload is switched off before showing.
                    switch (code) {
                        case SUCCESS:
                            NendAdInterstitial.isAutoReloadEnabled = false;
                            NendAdInterstitial.showAd(MainActivity.this);
                            break;
                    }
                }
            });

        }
        
    }

    /**
     * Builds the adapter with the prompt at position 0, followed by each typhoon name in list
     * order; the listener maps position 0 to unselectTyphoon and position p to list index p-1, so
     * position 1 selects typhoonInfos.get(0).
     */
    private void setupSpinner(List<TyphoonInfo> typhoonInfos) {
        // Setup adapter for spinner (typhoon selector)
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.typhoon_spinner_item);
        adapter.setDropDownViewResource(R.layout.typhoon_spinner_dropdown_item);
        adapter.add(getString(R.string.message_spinner_default));

        for (TyphoonInfo typhoonInfo : typhoonInfos) {
            Log.d(getClass().getSimpleName(), "add " + typhoonInfo.getName() + " to adapter");
            adapter.add(typhoonInfo.getName());
        }

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(
                new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        Spinner spinner = (Spinner) parent;
                        String item = (String) spinner.getSelectedItem();

                        if (position == 0) {
                            unselectTyphoon();
                        } else {
                            selectTyphoon(position - 1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // doing nothing
                    }
                });
    }

    /**
     * Wires the bottom bar: both watch buttons share one listener class, told apart by its
     * boolean, and the link buttons resolve their URL strings here.
     */
    private void setupButtons() {
        ImageView zommButton = (ImageView) findViewById(R.id.zoom_button);
        zommButton.setOnClickListener(new ZoomButtonOnClickListener());

        ImageView watchOnButton = (ImageView) findViewById(R.id.watch_on_button);
        watchOnButton.setOnClickListener(new WatchButtonOnClickListener(true));

        ImageView watchOffButton = (ImageView) findViewById(R.id.watch_off_button);
        watchOffButton.setOnClickListener(new WatchButtonOnClickListener(false));

        ImageView configButton = (ImageView) findViewById(R.id.config_button);
        configButton.setOnClickListener(new ConfigButtonOnClickListener());

        ImageView helpButton = (ImageView) findViewById(R.id.help_button);
        helpButton.setOnClickListener(new HelpButtonOnClickListener());

        ImageView jtwcButton = (ImageView) findViewById(R.id.JTWC_button);
        jtwcButton.setOnClickListener(new LinkButtonOnClickListener(R.string.url_jtwc));

        ImageView jtwcTyphoonButton = (ImageView) findViewById(R.id.JTWC_typhoon_button);
        jtwcTyphoonButton.setOnClickListener(new LinkButtonOnClickListener(R.string.url_jtwc_typhoon));

        ImageView kishochoButton = (ImageView) findViewById(R.id.kishocho_button);
        kishochoButton.setOnClickListener(new LinkButtonOnClickListener(R.string.url_jma));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from DetailActivity are handled, and only when it finished with RESULT_OK.
        switch (requestCode) {
            case DETAIL_ACTIVITY_REQ_CODE:
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK, data is expected to be non-null and to carry the
                    // SELECT_IN_DETAIL_KEY extra.
                    Bundle extras = data.getExtras();
                    TyphoonInfo selectedTyphoon = (TyphoonInfo) extras.getSerializable(SELECT_IN_DETAIL_KEY);
                    Log.d(getClass().getSimpleName(), selectedTyphoon.getName() + " is selected in Detail View");

                    // Update Spinner
                    if (typhoonInfos != null) {
                        // The returned typhoon is found by name, starting at spinner position 1;
                        // setSelection fires the spinner listener, which does the actual selection
                        // and redraw, and when no name matches the selection stays unchanged.
                        int i = 1;
                        for (TyphoonInfo typhoonInfo : typhoonInfos) {
                            if (typhoonInfo.getName().equals(selectedTyphoon.getName())) {
                                Log.d(getClass().getSimpleName(), "Typhonn selected is found at " + i);
                                Spinner spinner = (Spinner) findViewById(R.id.spinner);
                                spinner.setSelection(i, true);
                                break;
                            }
                            i++;
                        }
                    }

                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(getClass().getSimpleName(), "onResume");
        drawWarning();
    }

    /**
     * Maps the level from TyphoonUtil to an image: 0 is none, 1 green, 2 orange and 3 red; any
     * other value, or a null typhoon list, shows the no-caution image.
     */
    private void drawWarning() {
        int warningLevel = 0;
        if (typhoonInfos != null) {
            // Nullptr check
            warningLevel = TyphoonUtil.calclateWarningLevel(typhoonInfos, userLongitude, userLatitude);
        }

        ImageView warningImage = (ImageView) findViewById(R.id.warning_image);
        int image = 0;
        switch (warningLevel) {
            case 0:
                image = R.drawable.no_caution;
                break;
            case 1:
                image = R.drawable.keikai_green;
                break;
            case 2:
                image = R.drawable.keikai_orange;
                break;
            case 3:
                image = R.drawable.keikai_red;
                break;
            default:
                image = R.drawable.no_caution;
        }
        if (image != 0) {
            warningImage.setImageResource(image);
        } else {
            warningImage.setImageBitmap(null);
        }
    }

    //
    // Event handlers for typhoon icons set
    //

    private void unselectTyphoon() {
        // Clearing the selection redraws every icon without blinking, blanks the dashboard values
        // and disables the zoom and watch buttons.
        selectedTyphoon = null;
        Log.d(getClass().getSimpleName(), "unselectTyphoon");
        updateView(selectedTyphoon);
    }

    /**
     * position is a typhoonInfos index, already one lower than the spinner position.
     */
    protected void selectTyphoon(int position) {
        selectTyphoon(typhoonInfos.get(position));
    }

    private void selectTyphoon(TyphoonInfo typhoonInfo) {
        this.selectedTyphoon = typhoonInfo;
        Log.d(getClass().getSimpleName(), "selectTyphoon");
        updateView(selectedTyphoon);
    }

    /**
     * Each selection change refreshes map, dashboard and buttons together, in this order.
     */
    private void updateView(TyphoonInfo typhoonInfo) {
        updateMap(typhoonInfo);
        updateDashboard(typhoonInfo);
        updateButtons(typhoonInfo);
    }

    /**
     * Icons for every typhoon are removed and rebuilt; drawTyphoonsOnMap finds the highlighted one
     * through the selectedTyphoon field.
     */
    private void updateMap(TyphoonInfo typhoonInfo) {

        clearTyphoonIcons();

        ImageView imageView = (ImageView) findViewById(R.id.main_map);

        int top = imageView.getTop();
        int height = imageView.getHeight();
        int left = imageView.getLeft();
        int width = imageView.getWidth();

        Log.d(getClass().getSimpleName(), "Map : width = " + width + ", height = " + height + " at (" + left + "," + top + ")");

        drawTyphoonsOnMap(typhoonInfos);
    }

    /**
     * Animations are detached before the views leave the layout, and the static list is emptied so
     * the next draw starts from nothing.
     */
    private void clearTyphoonIcons() {
        PercentRelativeLayout percentRelativeLayout =
                (PercentRelativeLayout) findViewById(R.id.main_layout);
        for (ImageView typhoonIcon : typhoonIcons) {
            typhoonIcon.setAnimation(null);
            percentRelativeLayout.removeView(typhoonIcon);
        }
        typhoonIcons.clear();
    }

    /**
     * Icon positions come from main_map's current bounds inside main_layout, so they are
     * meaningful only once that view has been laid out.
     */
    private void drawTyphoonsOnMap(List<TyphoonInfo> typhoonInfos) {
        ImageView imageView = (ImageView) findViewById(R.id.main_map);

        int top = imageView.getTop();
        int height = imageView.getHeight();
        int left = imageView.getLeft();
        int width = imageView.getWidth();

        PercentRelativeLayout percentRelativeLayout =
                (PercentRelativeLayout) findViewById(R.id.main_layout);

        // typhoon icons on the map
        int i = 1;
        for (TyphoonInfo typhoonInfo : typhoonInfos) {
            ImageView typhoonIcon = new ImageView(getApplicationContext());
            // Each new icon is recorded in the static list so that clearTyphoonIcons can remove it
            // at the next redraw.
            typhoonIcons.add(typhoonIcon);

            float windVelocity = typhoonInfo.getWindVelocity();

            // Icon colour follows maximum wind in knots: below 34 is white, 34 up to 63 is yellow,
            // and 63 or more is red, so 50 kt gives yellow.
            if (windVelocity < 34) {
                // current max wind velocity is less than 34 kt
                typhoonIcon.setImageResource(R.drawable.taifume_white);
            } else if (windVelocity < 63) {
                // current max wind velocity is less than 63 kt
                typhoonIcon.setImageResource(R.drawable.taifume_yellow);
            } else {
                // current max wind velocity is 63 kt or greater
                typhoonIcon.setImageResource(R.drawable.taifume_red);
            }

            // Scales the 86 by 65 base size from a 1200-pixel map to the actual width using
            // integer division; at width 600 the icon is 43 by 32 pixels (32.5 truncated). Both
            // dimensions scale by width, which keeps the aspect ratio.
            int typhoonIconWidth = width * TYPHOON_ICON_WIDTH / 1200;
            int typhoonIconHeight = width * TYPHOON_ICON_HEIGHT / 1200;

            // The view is added first because addView supplies default layout params, which the
            // next lines then resize.
            percentRelativeLayout.addView(typhoonIcon);
            typhoonIcon.getLayoutParams().width = typhoonIconWidth;
            typhoonIcon.getLayoutParams().height = typhoonIconHeight;

            Position typhoonPos = typhoonInfo.getCurrentPosition();

            float latitude = typhoonPos.getLatitude();
            float longitude = typhoonPos.getLongitude();
            // Shifts longitude so that the map centre at 165° becomes 0, then wraps it into
            // -180..180; for 140 this gives (140-165+360)%360 = 335, then 335-360 = -25, which is
            // west of centre.
            float longitude_on_map =
                    (longitude - LONGITUDE_OFFSET + 360.0f) % 360.0f;
            if (longitude_on_map > 180.0f) {
                longitude_on_map -= 360.0f;
            }

            // One degree spans width/360 pixels from the map's horizontal centre, and the icon is
            // centred by subtracting half its width after the cast; with width 1200, left 0 and
            // -25°, -83.3 + 600 truncates to 516, minus 43 gives 473.
            int x =
                    (int) (longitude_on_map / 360.0f * width + left + width / 2) - typhoonIconWidth / 2;
            // Mercator projection: y = -ln(tan(latitude / 2 + 45°)) scaled to the map width,
            // with the equator placed at 0.652 of the map height
            int y =
                    (int) (-Math.log(Math.tan(Math.toRadians(latitude / 2.0F + 45.0F))) * width / (2 * Math.PI) + height * 0.652 + (top) - typhoonIconHeight / 2);

            // For y, latitude 0 gives ln(tan 45°) = 0, so the icon centre sits 0.652 of the height
            // below top; latitude 30 gives ln(tan 60°) ≈ 0.549, which at width 1200 places it
            // about 105 pixels above that row.
            Log.d(getClass().getSimpleName(), "Longitude = " + longitude + " (" + longitude_on_map + "), Latitude = " + latitude + ", x = " + x + ", y = " + y);
            // setX and setY place the view in pixels relative to its parent, overriding where the
            // layout put it.
            typhoonIcon.setX(x);
            typhoonIcon.setY(y);

            // Visually emphasize icon of the selected typhoon
            if ((selectedTyphoon != null) && (typhoonInfo == selectedTyphoon)) {
                Animation anime = AnimationUtils.loadAnimation(this, R.anim.blink);
                typhoonIcon.setAnimation(anime);
            }

            // Add click event listener
            typhoonIcon.setOnClickListener(new TyphoonIconOnClickListener(i));

            // Position in the spinner adapter
            i++;
        }
    }

    private void updateDashboard(TyphoonInfo typhoonInfo) {

        // Integer arithmetic runs before the float cast: a 1920-pixel display gives 20*1920/854 =
        // 44 (44.96 truncated), and an 854-pixel display gives 20. Sizes are applied below in raw
        // pixels.
        float textSize = (float) (20 * displayHeight / STARNDARD_HEIGHT);

        float size = textSize;
        TextView updateTime = (TextView) findViewById(R.id.update_time);
        updateTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView centerAtomosphereTitle = (TextView) findViewById(R.id.center_pressure_title);
        centerAtomosphereTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView centerAtomosphere = (TextView) findViewById(R.id.center_pressure_text);
        centerAtomosphere.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView strengthTitle = (TextView) findViewById(R.id.strength_title);
        strengthTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView strength = (TextView) findViewById(R.id.strength_text);
        strength.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView windVelocityTitle = (TextView) findViewById(R.id.wind_velocity_title);
        windVelocityTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView windVelocity = (TextView) findViewById(R.id.wind_velocity_text);
        windVelocity.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView waveHeightTitle = (TextView) findViewById(R.id.wave_height_title);
        waveHeightTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        TextView waveHeight = (TextView) findViewById(R.id.wave_height_text);
        waveHeight.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);


        // With null, every value field is cleared while the title labels keep their text.
        if (typhoonInfo == null) {
            updateTime.setText("");
            centerAtomosphere.setText("");
            strength.setText("");
            windVelocity.setText("");
            waveHeight.setText("");
        } else {
            // The update time uses the resource date pattern in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format_main_dashboard));
            sdf.setTimeZone(TimeZone.getDefault());
            String dateString = sdf.format(typhoonInfo.getUpdate());
            updateTime.setText(dateString);

            String text;

            // Display the no-info text if there is no information available from JMA
            if (typhoonInfo.getAtmosphere() != 0) {
                // A zero atmosphere means no JMA record was matched in onCreate, so both pressure
                // and strength show the no-info text.
                text = getString(R.string.format_dashboard_atomosphere);
                centerAtomosphere.setText(String.format(text, typhoonInfo.getAtmosphere()));

                strength.setText(typhoonInfo.getStrength());
            } else {
                centerAtomosphere.setText(R.string.no_info);
                strength.setText(R.string.no_info);
            }

            text = getString(R.string.format_dashboard_velocity);
            // Wind is held in knots and shown in metres per second.
            windVelocity.setText(String.format(text, typhoonInfo.getWindVelocity() * KNOT_TO_METER));

            text = getString(R.string.format_dashboard_wave);
            waveHeight.setText(String.format(text, typhoonInfo.getWaveHeight()));
        }
    }

    /**
     * Zoom is enabled for any selection; watch-on is disabled for the typhoon already watched, and
     * watch-off is enabled only in that case, with drawables marking each state.
     */
    private void updateButtons(TyphoonInfo typhoonInfo) {
        ImageView zoomButton = (ImageView) findViewById(R.id.zoom_button);
        ImageView watchOnButton = (ImageView) findViewById(R.id.watch_on_button);
        ImageView watchOffButton = (ImageView) findViewById(R.id.watch_off_button);

        if (typhoonInfo == null) {
            zoomButton.setEnabled(false);

            watchOnButton.setEnabled(false);
            watchOnButton.setImageResource(R.drawable.kanshi_off);

            watchOffButton.setEnabled(false);
            watchOffButton.setImageResource(R.drawable.kaijyo_off);

        } else {
            zoomButton.setEnabled(true);

            // The selected name is compared with the static watched name, which may be null or
            // empty.
            if (typhoonInfo.getName().equals(typhoonOnWatch)) {
                watchOnButton.setEnabled(false);
                watchOnButton.setImageResource(R.drawable.kanshi_on);

                watchOffButton.setEnabled(true);
                watchOffButton.setImageResource(R.drawable.kaijyo_normal);
            } else {
                watchOnButton.setEnabled(true);
                watchOnButton.setImageResource(R.drawable.kanshi_normal);

                watchOffButton.setEnabled(false);
                watchOffButton.setImageResource(R.drawable.kaijyo_on);
            }
        }
    }

    //
    // Inner Classes for event listener for buttons
    //

    //
    // Event listener class for zoom-in button (more precisely, invoke detail view)
    //
    private class ZoomButtonOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.d(getClass().getSimpleName(), "onTouch");

            // The view is pressed only while the action is ACTION_DOWN, and any later action,
            // moves included, clears it; returning false lets click handling still receive the
            // event.
            view.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
            return false;
        }
    }

    /**
     * Opens DetailActivity for the selected typhoon and waits for its result under
     * DETAIL_ACTIVITY_REQ_CODE; it relies on selectedTyphoon being set, and updateButtons disables
     * this button whenever nothing is selected.
     */
    private class ZoomButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(getClass().getSimpleName(), "onClick");

            Intent intent = new Intent(MainActivity.this,
                    DetailActivity.class);

            intent.putExtra("NUM_OF_FILES", files.length);
            intent.putExtra("USER_LATITUDE_KEY", userLatitude);
            intent.putExtra("USER_LONGITUDE_KEY", userLongitude);

            // The whole list is sent along with only the selected typhoon's name, not its index.
            intent.putParcelableArrayListExtra("TYPHOON_INFOS", typhoonInfos);
            intent.putExtra("SELECTED_TYPHOON", selectedTyphoon.getName());

            startActivityForResult(intent, DETAIL_ACTIVITY_REQ_CODE);

        }
    }

    //
    // Event listener for touch of typhoon icon
    //
    private class TyphoonIconOnClickListener implements View.OnClickListener {

        /**
         * Spinner position of this icon's typhoon, one more than its typhoonInfos index.
         */
        private int position;

        public TyphoonIconOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Selects directly and also moves the spinner, whose listener selects the same typhoon
            // again, before the detail view opens.
            selectTyphoon(position - 1);

            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            spinner.setSelection(position, true);

            Intent intent;

            intent = new Intent(MainActivity.this,
                    DetailActivity.class);

            intent.putExtra("NUM_OF_FILES", files.length);
            intent.putExtra("USER_LATITUDE_KEY", userLatitude);
            intent.putExtra("USER_LONGITUDE_KEY", userLongitude);

            intent.putParcelableArrayListExtra("TYPHOON_INFOS", typhoonInfos);

            intent.putExtra("SELECTED_TYPHOON", selectedTyphoon.getName());

            startActivityForResult(intent, DETAIL_ACTIVITY_REQ_CODE);
        }
    }

    //
    // Event listener class for configuration button
    //
    private class ConfigButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the settings screen without waiting for a result.
            Intent intent = new Intent(MainActivity.this,
                    ConfigActivity.class);
            startActivity(intent);
        }
    }

    //
    // Event listener class for help button
    //
    private class HelpButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this,
                    HelpActivity.class);
            startActivity(intent);
        }
    }

    //
    // Event listener class for watch buttons (watch on/off)
    //
    private class WatchButtonOnClickListener implements View.OnClickListener {
        /**
         * true marks the selected typhoon as watched; false clears the watch.
         */
        private boolean function;

        public WatchButtonOnClickListener(boolean function) {
            this.function = function;
        }

        @Override
        public void onClick(View view) {
            if (function) {
                // Set as on watch
                typhoonOnWatch = selectedTyphoon.getName();
                Toast.makeText(MainActivity.this, R.string.toast_set_watch, Toast.LENGTH_LONG).show();
            } else {
                // Cancel watch
                typhoonOnWatch = "";
                Toast.makeText(MainActivity.this, R.string.toast_unset_watch, Toast.LENGTH_LONG).show();
            }
            Log.d(getClass().getSimpleName(), "Set " + typhoonOnWatch + " as watched in preference");

            // Save settings into SharedPreferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // The static name is saved so that onCreate restores it on the next launch; commit
            // writes synchronously.
            sp.edit().putString(ONWATCH_KEY, typhoonOnWatch).commit();

            // Button states are refreshed at once, swapping which of the two watch buttons is
            // enabled.
            updateButtons(selectedTyphoon);
        }
    }

    //
    // Event listener to launch web browser with given URL
    //
    private class LinkButtonOnClickListener implements View.OnClickListener {
        private String url;
        private int urlStringId;

        public LinkButtonOnClickListener(String url) {
            this.url = url;
        }

        /**
         * The resource string is resolved at construction, so the URL is fixed when setupButtons
         * runs.
         */
        public LinkButtonOnClickListener(int id) {
            this.urlStringId = id;
            this.url = getString(id);
        }

        @Override
        public void onClick(View view) {
            Log.d(getClass().getSimpleName(), "Show " + url);
            // Hands the URL to whatever activity handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

}
