/*
 * Shows a two-level location picker and saves the choice in the default SharedPreferences. With
 * parent "TOP" it shows nine region buttons, each pushing a new LocationFragment for that region
 * key onto the back stack, plus a button that fetches the device position through the fused
 * location API after a runtime permission check. Any other known region key shows that region's
 * prefecture buttons, each saving a name and coordinates and then popping back. Both paths write
 * SELECTED_LOCATION, SELECTED_LATITUDE and SELECTED_LONGITUDE, and the TOP screen reads
 * SELECTED_LOCATION each time its view is built. The device lookup runs checkPermission, then
 * setupLocationService, then MyLocationListener's connect and onConnected, and on success or
 * connection failure ends in setAquiredLocation, which needs rootView from onCreateView.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocationFragment extends Fragment {
    /**
     * Last device coordinates, written by the location listeners just before they are passed to
     * setAquiredLocation; both start at 0.
     */
    private float userLatitude = 0;
    private float userLongitude = 0;
    /**
     * Set in onCreateView and used by the location callbacks to find the three selectedLocation
     * text views, so a callback that runs before the view exists would get null here.
     */
    private View rootView = null;

    /**
     * Set by setupLocationService. MyAnotherLocationListener disconnects this fragment-level
     * client, while MyLocationListener keeps its own fields of the same names.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest locationRequest;
    private FusedLocationProviderApi fusedLocationProviderApi;

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String PARENT = "parent";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Region keys passed as the parent argument of the child fragment and matched in onCreateView
     * to choose which prefecture buttons to show.
     */
    public static final String HOKKAIDO = "hokkaido";
    public static final String TOHOKU = "tohoku";
    public static final String KANTO = "kanto";
    public static final String SHINETSU = "shinetsu";
    public static final String TOKAI = "tokai";
    public static final String KINKI = "kinki";
    public static final String CHUGOKU = "chugoku";
    public static final String SHIKOKU = "shikoku";
    public static final String KYUSHU = "kyushu";

    /**
     * Fallback position written when the location service connection is suspended or fails. These
     * differ from the 35.0/135.0 defaults used when the LAST_* preferences are missing.
     */
    public static final float DEFAULT_LATITUDE = 35.5F;
    public static final float DEFAULT_LONGITUDE = 139.5F;

    /**
     * Either "TOP" or one of the region keys. It must be non-null before onCreateView, which calls
     * parent.equals without a null check.
     */
    private String parent;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so all inputs travel
     * through setArguments in newInstance.
     */
    public LocationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param parent Parent screen or region key.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LocationFragment.
     */
    public static LocationFragment newInstance(String parent, String param2) {
        Log.d(LocationFragment.class.getSimpleName(), "newInstance");
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        // Read back in onCreate. A null key reaches onCreateView as a null parent and fails there.
        args.putString(PARENT, parent);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getSimpleName(),"onCreate");
        // Without arguments, parent stays null and the first parent.equals in onCreateView throws
        // a NullPointerException.
        if (getArguments() != null) {
            parent = getArguments().getString(PARENT);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(),"onCreateView");
        // Inflate the layout for this fragment
        int viewLayout = R.layout.fragment_location2;
        // The TOP screen and the region screens use different layouts. Both must contain the ids
        // looked up below, such as location_list, header, return_button and top_button.
        if(parent.equals("TOP")){
            viewLayout = R.layout.fragment_location;
        }
        View view = inflater.inflate(viewLayout, container, false);
        rootView = view;
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.location_list);
        ImageView header = (ImageView)view.findViewById(R.id.header);
        // Only the TOP screen has the current-location button. The name and coordinates passed
        // here are read from LAST_LATITUDE and LAST_LONGITUDE, with defaults 35.0 and 135.0, but
        // the click itself only starts checkPermission.
        if(parent.equals("TOP")) {
            ImageView myLocation = (ImageView) view.findViewById(R.id.get_location_button);
            // The same string is stored as SELECTED_LOCATION by setAquiredLocation, and the TOP
            // screen below treats it as meaning "show device coordinates" rather than a prefecture
            // name.
            String defaultCity = "位置情報";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String city = defaultCity;
            float defaultLatitude = 35.0F;
            float latitude = sp.getFloat("LAST_LATITUDE", defaultLatitude);
            float defaultLongitude = 135.0F;
            float longitude = sp.getFloat("LAST_LONGITUDE", defaultLongitude);
            myLocation.setOnClickListener(new LocationOnClickListener3(city, latitude, longitude, view));
        }
        ImageView returnButton = (ImageView)view.findViewById(R.id.return_button);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fmanager = getFragmentManager();
                // For TOP the host must be a ConfigActivity, because of the cast. The fragment
                // removes itself without using the back stack and asks the activity to show its
                // toggle buttons again. Region screens were pushed with addToBackStack, so popping
                // returns to the TOP screen.
                if(parent.endsWith("TOP")) {
                    ConfigActivity activity = (ConfigActivity)getActivity();
                    activity.showToggleButtons();
                    fmanager.beginTransaction().remove(LocationFragment.this).commit();
                }else {
                    fmanager.popBackStack();
                }
            }
        });

        ImageView topButton = (ImageView)view.findViewById(R.id.top_button);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity rather than just this fragment.
                getActivity().finish();
            }
        });
        TextView selectedLocation = (TextView)view.findViewById(R.id.selectedLocation);
        TextView selectedLocation2 = (TextView)view.findViewById(R.id.selectedLocation2);
        TextView selectedLocation3 = (TextView)view.findViewById(R.id.selectedLocation3);
        // Each of the nine slots location0 to location8 gets a region image and a listener that
        // opens the matching region screen. The chosen branch then decides which text view shows
        // the stored selection.
        if(parent.equals("TOP")){
            header.setImageResource(R.drawable.chiten_touroku);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            location0.setImageResource(R.drawable.hokaido_button);
            location0.setOnClickListener(new LocationOnClickListener(HOKKAIDO));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            location1.setImageResource(R.drawable.touhoku_button);
            location1.setOnClickListener(new LocationOnClickListener(TOHOKU));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            location2.setImageResource(R.drawable.kanto_button);
            location2.setOnClickListener(new LocationOnClickListener(KANTO));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            location3.setImageResource(R.drawable.shinetsu_button);
            location3.setOnClickListener(new LocationOnClickListener(SHINETSU));
            ImageView location4 = (ImageView)view.findViewById(R.id.location4);
            location4.setImageResource(R.drawable.toukai_button);
            location4.setOnClickListener(new LocationOnClickListener(TOKAI));
            ImageView location5 = (ImageView)view.findViewById(R.id.location5);
            location5.setImageResource(R.drawable.kinki_button);
            location5.setOnClickListener(new LocationOnClickListener(KINKI));
            ImageView location6 = (ImageView)view.findViewById(R.id.location6);
            location6.setImageResource(R.drawable.chugoku_button);
            location6.setOnClickListener(new LocationOnClickListener(CHUGOKU));
            ImageView location7 = (ImageView)view.findViewById(R.id.location7);
            location7.setImageResource(R.drawable.shikoku_button);
            location7.setOnClickListener(new LocationOnClickListener(SHIKOKU));
            ImageView location8 = (ImageView)view.findViewById(R.id.location8);
            location8.setImageResource(R.drawable.kyusyu_button);
            location8.setOnClickListener(new LocationOnClickListener(KYUSHU));
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String defaultCity = "位置情報";
            // SELECTED_LOCATION is missing on first use, and setAquiredLocation writes the marker
            // string, so both cases take the coordinate branch.
            String selected = sp.getString("SELECTED_LOCATION", defaultCity);
            if(selected.equals(defaultCity)){
                float defaultLatitude = 35.0F;
                // This display reads LAST_LATITUDE and LAST_LONGITUDE, not the SELECTED_*
                // coordinates that setAquiredLocation and the prefecture buttons write.
                float lastLatitude = sp.getFloat("LAST_LATITUDE", defaultLatitude);
                float defaultLongitude = 135.0F;
                float lastLongitude = sp.getFloat("LAST_LONGITUDE", defaultLongitude);
                int formatId = R.string.format_show_location;
                // Only the sign chooses the letter, and the value is formatted unchanged with its
                // sign. For example, -33.9 gives "S" followed by -33.9. A value of exactly 0.0
                // counts as N or E.
                String latdir = lastLatitude >= 0.0F ? "N":"S";
                String londir = lastLongitude >= 0.0F ? "E":"W";
                String locationText = getString(formatId);
                // format_show_location takes four arguments in this order: latitude letter,
                // latitude, longitude letter, longitude.
                locationText = String.format(locationText, latdir,lastLatitude,londir,lastLongitude);
                selectedLocation.setVisibility(View.INVISIBLE);
                selectedLocation2.setVisibility(View.VISIBLE);
                selectedLocation2.setText("位置情報取得");
                selectedLocation3.setVisibility(View.VISIBLE);
                selectedLocation3.setText(locationText);
            }else{
                // A stored prefecture name such as "東京都" shows in selectedLocation.
                // selectedLocation3 is hidden, and selectedLocation2 keeps whatever text the
                // layout gives it.
                selectedLocation.setVisibility(View.VISIBLE);
                selectedLocation.setText(selected);
                selectedLocation2.setVisibility(View.VISIBLE);
                selectedLocation3.setVisibility(View.INVISIBLE);
                selectedLocation3.setText(selected);
            }
        }else if(parent.equals(HOKKAIDO)){
            // Each prefecture button carries a display name and a fixed latitude and longitude,
            // which LocationOnClickListener2 saves when tapped.
            header.setImageResource(R.drawable.chiki_hokaido);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "道北";
            location0.setImageResource(R.drawable.douhoku_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 43.770832F, 142.365F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "道央";
            location1.setImageResource(R.drawable.douou_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 43.061943F, 141.35445F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "道東";
            location2.setImageResource(R.drawable.doutou_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 42.315277F, 140.97362F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "道南";
            location3.setImageResource(R.drawable.dounan_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 41.768612F, 140.72917F));
        }else if(parent.equals(TOHOKU)) {
            header.setImageResource(R.drawable.chiki_tohoku);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "青森県";
            location0.setImageResource(R.drawable.aomori_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 40.816666F, 140.73334F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "岩手県";
            location1.setImageResource(R.drawable.iwate_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 39.703335F, 141.1525F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "宮城県";
            location2.setImageResource(R.drawable.miyagi_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 38.268337F, 140.87195F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "秋田県";
            location3.setImageResource(R.drawable.akita_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 39.718613F, 140.1025F));
            ImageView location4 = (ImageView)view.findViewById(R.id.location4);
            city = "山形県";
            location4.setImageResource(R.drawable.yamagata_button);
            location4.setOnClickListener(new LocationOnClickListener2(city, 38.24028F, 140.36334F));
            ImageView location5 = (ImageView)view.findViewById(R.id.location5);
            city = "福島県";
            location5.setImageResource(R.drawable.fukushima_button);
            location5.setOnClickListener(new LocationOnClickListener2(city, 37.75028F, 140.4675F));
        } else if(parent.equals(KANTO)) {
            header.setImageResource(R.drawable.chiki_kantou);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "東京都";
            location0.setImageResource(R.drawable.tokyo_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 35.689445F, 139.69167F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "神奈川県";
            location1.setImageResource(R.drawable.kanagawa_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 35.447502F, 139.6425F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "埼玉県";
            location2.setImageResource(R.drawable.saitama_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 35.857224F, 139.6489F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "千葉県";
            location3.setImageResource(R.drawable.chiba_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 35.604446F, 140.12306F));
            ImageView location4 = (ImageView)view.findViewById(R.id.location4);
            city = "茨城県";
            location4.setImageResource(R.drawable.ibaraki_button);
            location4.setOnClickListener(new LocationOnClickListener2(city, 36.341667F, 140.44667F));
            ImageView location5 = (ImageView)view.findViewById(R.id.location5);
            city = "栃木県";
            location5.setImageResource(R.drawable.tochigi_button);
            location5.setOnClickListener(new LocationOnClickListener2(city, 36.56528F, 139.88333F));
            ImageView location6 = (ImageView)view.findViewById(R.id.location6);
            city = "群馬県";
            location6.setImageResource(R.drawable.gunma_button);
            location6.setOnClickListener(new LocationOnClickListener2(city, 36.390556F, 139.06027F));
            ImageView location7 = (ImageView)view.findViewById(R.id.location7);
            city = "山梨県";
            location7.setImageResource(R.drawable.yamanashi_button);
            location7.setOnClickListener(new LocationOnClickListener2(city, 35.66389F, 138.56833F));
        }else if(parent.equals(SHINETSU)) {
            header.setImageResource(R.drawable.chiki_shinetsu);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "新潟県";
            location0.setImageResource(R.drawable.nigata_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 37.902225F, 139.22166F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "長野県";
            location1.setImageResource(R.drawable.nagano_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 36.65111F, 138.18083F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "富山県";
            location2.setImageResource(R.drawable.toyama_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 36.69528F, 137.21112F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "石川県";
            location3.setImageResource(R.drawable.ishikawa_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 36.594444F, 136.62555F));
            ImageView location4 = (ImageView)view.findViewById(R.id.location4);
            city = "福井県";
            location4.setImageResource(R.drawable.fukui_button);
            location4.setOnClickListener(new LocationOnClickListener2(city, 36.065002F, 136.22166F));
        }else if(parent.equals(TOKAI)) {
            header.setImageResource(R.drawable.chiki_tokai);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "愛知県";
            location0.setImageResource(R.drawable.aichi_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 35.18F, 136.90639F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "岐阜県";
            location1.setImageResource(R.drawable.gifu_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 35.391113F, 136.72195F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "静岡県";
            location2.setImageResource(R.drawable.sizuoka_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 34.97667F, 138.38278F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "三重県";
            location3.setImageResource(R.drawable.mie_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 34.730003F, 136.5086F));
        }else if(parent.equals(KINKI)){
            header.setImageResource(R.drawable.chiki_kinki);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "大阪府";
            location0.setImageResource(R.drawable.osaka_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 34.68611F, 135.51973F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "兵庫県";
            location1.setImageResource(R.drawable.hyogo_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 34.691113F, 135.18306F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "京都府";
            location2.setImageResource(R.drawable.kyoto_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 35.020836F, 135.75555F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "滋賀県";
            location3.setImageResource(R.drawable.shiga_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 35.00417F, 135.86833F));
            ImageView location4 = (ImageView)view.findViewById(R.id.location4);
            city = "奈良県";
            location4.setImageResource(R.drawable.nara_button);
            location4.setOnClickListener(new LocationOnClickListener2(city, 34.685F, 135.83278F));
            ImageView location5 = (ImageView)view.findViewById(R.id.location5);
            city = "和歌山県";
            location5.setImageResource(R.drawable.wakayama_button);
            location5.setOnClickListener(new LocationOnClickListener2(city, 34.225834F, 135.1675F));
        }else if(parent.equals(CHUGOKU)){
            header.setImageResource(R.drawable.chiki_chugoku);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "鳥取県";
            location0.setImageResource(R.drawable.totori_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 35.503887F, 134.2375F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "島根県";
            location1.setImageResource(R.drawable.shimane_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 35.466667F, 133.05F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "岡山県";
            location2.setImageResource(R.drawable.okayama_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 34.661667F, 133.93472F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "広島県";
            location3.setImageResource(R.drawable.hiroshima_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 34.39639F, 132.45972F));
            ImageView location4 = (ImageView)view.findViewById(R.id.location4);
            city = "山口県";
            location4.setImageResource(R.drawable.yamaguchi_button);
            location4.setOnClickListener(new LocationOnClickListener2(city, 34.18611F, 131.47028F));
        }else if(parent.equals(SHIKOKU)){
            header.setImageResource(R.drawable.chiki_sikoku);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "徳島県";
            location0.setImageResource(R.drawable.tokushima_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 34.06556F, 134.55917F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "香川県";
            location1.setImageResource(R.drawable.kagawa_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 34.34F, 134.04306F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "愛媛県";
            location2.setImageResource(R.drawable.ehime_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 33.841393F, 132.76556F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "高知県";
            location3.setImageResource(R.drawable.kochi_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 33.55945F, 133.53084F));
        }else if(parent.equals(KYUSHU)){
            header.setImageResource(R.drawable.chiki_kyusyu);
            ImageView location0 = (ImageView)view.findViewById(R.id.location0);
            String city = "福岡県";
            location0.setImageResource(R.drawable.fukuoka_button);
            location0.setOnClickListener(new LocationOnClickListener2(city, 33.606113F, 130.41806F));
            ImageView location1 = (ImageView)view.findViewById(R.id.location1);
            city = "佐賀県";
            location1.setImageResource(R.drawable.saga_button);
            location1.setOnClickListener(new LocationOnClickListener2(city, 33.24917F, 130.29944F));
            ImageView location2 = (ImageView)view.findViewById(R.id.location2);
            city = "長崎県";
            location2.setImageResource(R.drawable.nagasaki_button);
            location2.setOnClickListener(new LocationOnClickListener2(city, 32.744724F, 129.87361F));
            ImageView location3 = (ImageView)view.findViewById(R.id.location3);
            city = "熊本県";
            location3.setImageResource(R.drawable.kumamoto_button);
            location3.setOnClickListener(new LocationOnClickListener2(city, 32.789722F, 130.7414F));
            ImageView location4 = (ImageView)view.findViewById(R.id.location4);
            city = "大分県";
            location4.setImageResource(R.drawable.oita_button);
            location4.setOnClickListener(new LocationOnClickListener2(city, 33.238056F, 131.6125F));
            ImageView location5 = (ImageView)view.findViewById(R.id.location5);
            city = "宮崎県";
            location5.setImageResource(R.drawable.miyazaki_button);
            location5.setOnClickListener(new LocationOnClickListener2(city, 31.910835F, 131.42361F));
            ImageView location6 = (ImageView)view.findViewById(R.id.location6);
            city = "鹿児島県";
            location6.setImageResource(R.drawable.kagoshima_button);
            location6.setOnClickListener(new LocationOnClickListener2(city, 31.560001F, 130.55806F));
            ImageView location7 = (ImageView)view.findViewById(R.id.location7);
            city = "沖縄県";
            location7.setImageResource(R.drawable.okinawa_button);
            location7.setOnClickListener(new LocationOnClickListener2(city, 26.212225F, 127.68083F));
        }
        return view;
    }

    /**
     * Performs one device-position lookup. It connects its own GoogleApiClient, and on connection
     * either uses the last known fix or subscribes to updates for up to one minute. Every outcome
     * except a missing permission in onConnected ends by disconnecting.
     */
    private class MyLocationListener
            implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener{
        /**
         * The last fix accepted in onConnected.
         */
        private Location location;
        /**
         * Becomes true only when a connection failure has no resolution. After that,
         * startFusedLocation on this same instance shows a failure toast instead of connecting.
         * Each setupLocationService call builds a fresh instance, so the flag does not carry
         * across taps.
         */
        private boolean mResolvingError = false;
        /**
         * Holds the fix-time value computed in onLocationChanged, which appears in the log output
         * only.
         */
        private long lastLocationTime = 0;
        /**
         * These inner fields shadow the fragment's fields of the same names, so connect,
         * disconnect and the update calls in this class all use the client built in this
         * constructor.
         */
        private LocationRequest locationRequest;
        private FusedLocationProviderApi fusedLocationProviderApi;
        private GoogleApiClient mGoogleApiClient;

        public MyLocationListener() {
            // High-accuracy updates every 1000 ms, with the fastest rate also capped at 1000 ms.
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            fusedLocationProviderApi = LocationServices.FusedLocationApi;
            // This class is registered as both the connection callback and the failure listener,
            // so connect leads to exactly one of onConnected or onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            Log.d(getClass().getSimpleName(),"mGoogleApiClient");
        }

        /**
         * connect is asynchronous, and the result arrives later through onConnected or
         * onConnectionFailed.
         */
        private void startFusedLocation(){
            Log.d("LocationActivity","onStart");
            if(!mResolvingError) {
                mGoogleApiClient.connect();
                Log.d(getClass().getSimpleName(),"Connected to GoogleApiClient");
            }else{
                Log.d(getClass().getSimpleName(),"Connection error to GoogleApiClient");
                Toast.makeText(getActivity(),R.string.toast_message_location_fail, Toast.LENGTH_LONG).show();
            }


        }

        /**
         * Called after a fix is accepted, on suspension or failure, and by the one-minute timer in
         * onConnected.
         */
        private void stopFusedLocation() {
            mGoogleApiClient.disconnect();
            Log.d(getClass().getSimpleName(),"Disconnected to GoogleApiClient");

        }

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.d(getClass().getSimpleName(),"onConnected");

            // Runs only when neither fine nor coarse permission is held. The code logs and returns
            // without a toast, writes no fallback, and does not disconnect the client.
            if (ActivityCompat.checkSelfPermission
                    (getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                Log.d(getClass().getSimpleName(),"No permission");
            }else {
                // getLastLocation can return null when the provider has no cached fix.
                Location currentLocation = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
                long limit = 20000;
                // A non-null fix whose getTime value is above 20000 is used at once. Anything else
                // falls through to live updates.
                if (currentLocation != null && currentLocation.getTime() > limit) {
                    location = currentLocation;
                    userLatitude = (float) location.getLatitude();
                    userLongitude = (float) location.getLongitude();
                    // Saves and shows the fix, then disconnects, since no further updates are
                    // needed.
                    setAquiredLocation(userLatitude, userLongitude, rootView);
                    stopFusedLocation();
                } else {
                    Log.d(getClass().getSimpleName(),"currentLocation == null || currentLocation.getTime() < 20000");
                    if(currentLocation == null){
                        Log.d(getClass().getSimpleName(),"currentLocation == null");
                    }else{
                        Log.d(getClass().getSimpleName(),"currentLocation.getTime() < 20000");
                    }
                    Toast.makeText(getActivity(), R.string.toast_message_wait_for_location, Toast.LENGTH_LONG).show();
                    try {
                        // Fixes are delivered to this listener's onLocationChanged, which saves
                        // the first one and disconnects.
                        fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
                        // Stop the updates after one minute
                        ScheduledExecutorService stopper = Executors.newScheduledThreadPool(1);
                        stopper.schedule(new Runnable() {
                            @Override
                            public void run() {
                                fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, MyLocationListener.this);
                                stopFusedLocation();
                            }
                        }, 60000, TimeUnit.MILLISECONDS);
                        // By default a ScheduledThreadPoolExecutor still runs already-scheduled
                        // delayed tasks after shutdown, so the stop task still fires and the
                        // thread then exits.
                        stopper.shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(getActivity(), R.string.toast_message_exception_for_location, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Subtracts the previous stored value from the new fix time. On the first call with
            // time 1000 the result is 1000 - 0 = 1000; a second fix at 2500 would give 2500 - 1000
            // = 1500.
            lastLocationTime = location.getTime() - lastLocationTime;
            String textLog = new String();
            textLog = textLog + "---------- onLocationChanged \n";
            textLog = textLog + "Latitude=" + String.valueOf(location.getLatitude()) + "\n";
            textLog = textLog + "Longitude=" + String.valueOf(location.getLongitude()) + "\n";
            textLog = textLog + "Accuracy=" + String.valueOf(location.getAccuracy()) + "\n";
            textLog = textLog + "Altitude=" + String.valueOf(location.getAltitude()) + "\n";
            textLog = textLog + "Time=" + String.valueOf(location.getTime()) + "\n";
            textLog = textLog + "Speed=" + String.valueOf(location.getSpeed()) + "\n";
            textLog = textLog + "Bearing=" + String.valueOf(location.getBearing()) + "\n";
            textLog = textLog + "time= " + String.valueOf(lastLocationTime) + " msec \n";
            Log.d(getClass().getSimpleName(),textLog);

            // Whatever fix arrives first is accepted, with no accuracy check, and saved through
            // setAquiredLocation.
            userLatitude = (float) location.getLatitude();
            userLongitude = (float) location.getLongitude();
            setAquiredLocation(userLatitude, userLongitude, rootView);
            stopFusedLocation();
        }


        /**
         * A suspended connection is treated as a failure: the fallback DEFAULT_LATITUDE and
         * DEFAULT_LONGITUDE are saved and shown.
         */
        @Override
        public void onConnectionSuspended(int i) {
            Log.d(getClass().getSimpleName(), "onConnectionSuspended");
            Toast.makeText(getActivity(),R.string.toast_message_location_fail, Toast.LENGTH_LONG).show();
            setAquiredLocation(DEFAULT_LATITUDE,DEFAULT_LONGITUDE, rootView);
            stopFusedLocation();
        }

        /**
         * A repeat failure while mResolvingError is set only logs. Otherwise the client is
         * disconnected and the fallback position is saved and shown. A result that has a
         * resolution still takes the fallback, but leaves the flag false.
         */
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.d(getClass().getSimpleName(), "onConnectionFailed");
            if (mResolvingError) {
                Log.d(getClass().getSimpleName(), "Already attempting to resolve an error");
            } else {
                if (connectionResult.hasResolution()) {
                    Log.d(getClass().getSimpleName(), "connectionResult.hasResolution() is true");
                }else {
                    Log.d(getClass().getSimpleName(), "connectionResult.hasResolution() is false");
                    mResolvingError = true;
                }
                stopFusedLocation();
                Toast.makeText(getActivity(),R.string.toast_message_location_fail, Toast.LENGTH_LONG).show();
                setAquiredLocation(DEFAULT_LATITUDE,DEFAULT_LONGITUDE, rootView);
            }
        }

    }


    /**
     * On a fix, saves and shows the position, then disconnects the fragment-level mGoogleApiClient
     * that setupLocationService built.
     */
    private class MyAnotherLocationListener implements LocationListener{

        public MyAnotherLocationListener(){

        }

        @Override
        public void onLocationChanged(Location location) {
            userLatitude = (float) location.getLatitude();
            userLongitude = (float) location.getLongitude();
            setAquiredLocation(userLatitude, userLongitude, rootView);
            stopFusedLocation();
        }

        /**
         * Disconnects the outer fragment's client, not the client owned by a MyLocationListener.
         */
        private void stopFusedLocation() {
            mGoogleApiClient.disconnect();
            Log.d(getClass().getSimpleName(),"Disconnected to GoogleApiClient");

        }

    }

    /**
     * On the TOP screen, replaces the content of fragmentContainer with a region screen for the
     * stored key. Because the transaction is added to the back stack, the region screen can pop
     * back.
     */
    private class LocationOnClickListener implements View.OnClickListener {
        String location;
        float latitude;
        float longitude;
        public LocationOnClickListener(String location){
            this.location=location;
        }
        @Override
        public void onClick(View v) {
            Log.d(getClass().getSimpleName(),"Replace fragment to "+ location);
            FragmentManager fmanager = getFragmentManager();
            FragmentTransaction transaction = fmanager.beginTransaction();
            // The region key becomes the new fragment's parent argument, and "param2" is stored as
            // its second argument.
            LocationFragment locationFragment = LocationFragment.newInstance(location,"param2");
            transaction.replace(R.id.fragmentContainer, locationFragment,"LocationFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * On a region screen, saves the tapped prefecture's name and coordinates, confirms with a
     * toast, and pops back to the TOP screen.
     */
    private class LocationOnClickListener2 implements View.OnClickListener {
        String location;
        float latitude;
        float longitude;
        public LocationOnClickListener2(String location, float latitude, float longitude){
            this.location=location;
            this.latitude=latitude;
            this.longitude=longitude;
        }
        @Override
        public void onClick(View v) {
            Log.d(getClass().getSimpleName(),"Replace fragment to "+ location);
            int formatId = R.string.toast_set_location;
            String message = getString(formatId);
            // toast_set_location is formatted with a single argument, here the prefecture name.
            message = String.format(message,location);
            Toast.makeText(getActivity().getApplicationContext(),message, Toast.LENGTH_LONG).show();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();

            editor.putString("SELECTED_LOCATION", location);
            editor.putFloat("SELECTED_LATITUDE", latitude);
            editor.putFloat("SELECTED_LONGITUDE", longitude);
            // commit writes synchronously and returns a boolean result, so the values are stored
            // before the pop below rebuilds the TOP screen's view, which reads SELECTED_LOCATION.
            editor.commit();
            FragmentManager fmanager = getFragmentManager();
            fmanager.popBackStack();
        }
    }

    /**
     * Attached to the TOP screen's current-location button. A click starts the permission check
     * and, if permission is held, the device lookup.
     */
    private class LocationOnClickListener3 implements View.OnClickListener {
        String location;
        float latitude;
        float longitude;
        View view;

        public LocationOnClickListener3(String location, float latitude, float longitude, View view){
            this.location=location;
            this.latitude=latitude;
            this.longitude=longitude;
            this.view = view;
        }
        @Override
        public void onClick(View v) {
            Log.d(getClass().getSimpleName(),"Replace fragment to "+ location);
            checkPermission();
        }
    }

    /**
     * Saves a device or fallback position under the marker name "位置情報" and switches the three text
     * views to coordinate mode, matching the TOP screen's layout for that marker. view must be the
     * inflated root from onCreateView, since the text views are looked up in it.
     */
    private void setAquiredLocation(float latitude, float longitude, View view) {
        String location = "位置情報";
        Log.d(getClass().getSimpleName(),"Replace fragment to "+ location);

        int formatId = R.string.toast_set_location;
        String message = getString(formatId);
        // The toast names "現在地" rather than the stored marker string.
        message = String.format(message,"現在地");
        Toast.makeText(getActivity().getApplicationContext(),message, Toast.LENGTH_LONG).show();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();

        // The saved name is always the marker, so on the next build of the TOP view the coordinate
        // branch is chosen, and that branch reads the LAST_* keys.
        editor.putString("SELECTED_LOCATION", location);
        editor.putFloat("SELECTED_LATITUDE", latitude);
        editor.putFloat("SELECTED_LONGITUDE", longitude);
        editor.commit();
        TextView selectedLocation = (TextView)view.findViewById(R.id.selectedLocation);
        TextView selectedLocation2 = (TextView)view.findViewById(R.id.selectedLocation2);
        TextView selectedLocation3 = (TextView)view.findViewById(R.id.selectedLocation3);
        formatId = R.string.format_show_location;
        String latdir = latitude >= 0.0F ? "N":"S";
        String londir = longitude >= 0.0F ? "E":"W";
        String locationText = getString(formatId);
        // Uses the same four-argument format and sign-based letters as the TOP screen. For
        // example, latitude 35.5 and longitude 139.5 give "N" with 35.5 and "E" with 139.5.
        locationText = String.format(locationText, latdir,latitude,londir,longitude);
        selectedLocation.setVisibility(View.INVISIBLE);
        selectedLocation2.setVisibility(View.VISIBLE);
        selectedLocation2.setText("位置情報取得");
        selectedLocation3.setVisibility(View.VISIBLE);
        selectedLocation3.setText(locationText);
    }

    /**
     * Starts a lookup right away if either the fine or coarse permission is held. Otherwise it
     * asks for fine location. The result arrives in onRequestPermissionsResult under request code
     * REQUEST_PERMISSION.
     */
    public void checkPermission() {
        // Either permission lets the lookup start, and onConnected applies the same either-or
        // rule.
        if (ActivityCompat.checkSelfPermission(
                getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            setupLocationService();

        } else {
            // The toast shows before the system dialog, whose result arrives asynchronously.
            Toast.makeText(getActivity(), R.string.toast_message_location_req_permission, Toast.LENGTH_LONG).show();
            requestLocationPermission();

        }
    }

    /**
     * Both branches request the same fine permission with REQUEST_PERMISSION. They differ only in
     * the toast shown first.
     */
    private void requestLocationPermission() {
        // shouldShowRequestPermissionRationale returns true after an earlier denial without "don't
        // ask again". It returns false on the first request and after a permanent denial; in the
        // permanent case the request returns denied without a dialog.
        boolean fineLocation = ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseLocation = ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocation || coarseLocation) {
            Toast.makeText(getActivity(), R.string.toast_message_location_req_permission2, Toast.LENGTH_LONG).show();
            // The Fragment version of requestPermissions sends the result to this fragment's
            // onRequestPermissionsResult, not only to the activity.
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    StartActivity.REQUEST_PERMISSION);

        } else {
            Toast toast = Toast.makeText(getActivity(), R.string.toast_message_cant_execute_without_permission, Toast.LENGTH_LONG);
            toast.show();
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    StartActivity.REQUEST_PERMISSION);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The code must match the code used in requestLocationPermission. Only the first result is
        // checked, because only one permission is requested.
        if (requestCode == StartActivity.REQUEST_PERMISSION) {
            // An interrupted request delivers empty arrays, which the length check treats as a
            // denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), R.string.toast_message_location_permission_granted, Toast.LENGTH_LONG).show();
                // Only a grant starts the lookup. A denial shows a toast and leaves the saved
                // location unchanged.
                setupLocationService();

            }else{
                Toast toast = Toast.makeText(getActivity(), R.string.toast_message_cant_use_location, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Builds the fragment-level request and client, then starts a new MyLocationListener lookup.
     * Each call creates a new listener and a new client, so repeated taps start independent
     * connections.
     */
    private void setupLocationService() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000);
        // The fragment-level request sets its fastest interval to 16 ms, while
        // MyLocationListener's own request uses 1000 ms.
        locationRequest.setFastestInterval(16);

        fusedLocationProviderApi = LocationServices.FusedLocationApi;
        MyLocationListener myLocationListener = new MyLocationListener();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(myLocationListener)
                .addOnConnectionFailedListener(myLocationListener)
                .build();
        Log.d("LocationActivity","mGoogleApiClient");

        // Only the client inside myLocationListener is connected here.
        myLocationListener.startFusedLocation();
    }

    /**
     * Forwards the Uri to the host activity. Between onDetach and the next onAttach, mListener is
     * null and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(getClass().getSimpleName(),"onAttach");
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // fails with a RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(getClass().getSimpleName(),"onDetach");
        // Dropping the reference keeps onButtonPressed from calling a detached activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
