/*
 * Shows the settings screen: two toggles saved as booleans under TOGGLE_PUSH_KEY and
 * TOGGLE_BADGE_KEY, a button that opens LocationFragment in the fragment container, and a top
 * button that closes the screen. BackgroundService reads the same keys each time downloads
 * complete, so a change takes effect on its next update. The toggles are hidden while the location
 * fragment is opened; showToggleButtons is the public method that makes them visible again.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

public class ConfigActivity extends Activity implements LocationFragment.OnFragmentInteractionListener {

    /**
     * These key strings are shared with BackgroundService; changing them would orphan values users
     * have already stored.
     */
    public static final String TOGGLE_PUSH_KEY = "TOGGLE_PUSH_KEY";
    public static final String TOGGLE_BADGE_KEY = "TOGGLE_BADGE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setupButtons();
    }

    /**
     * Add events to Config Activity Buttons
     *
     */
    private void setupButtons(){

        // Load saved toggle states
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default false matches the default BackgroundService uses when reading these keys.
        boolean togglePush = sp.getBoolean(TOGGLE_PUSH_KEY, false);
        boolean toggleBadge = sp.getBoolean(TOGGLE_BADGE_KEY, false);

        ToggleButton pushToggle = (ToggleButton)findViewById(R.id.push_toggle_button);
        // The saved state is set before the listener is attached, so restoring it does not write
        // the preference back.
        pushToggle.setChecked(togglePush);
        pushToggle.setOnCheckedChangeListener(new PushToggleOnClickListener());

        ToggleButton badgeToggle = (ToggleButton)findViewById(R.id.badge_toggle_button);
        badgeToggle.setChecked(toggleBadge);
        badgeToggle.setOnCheckedChangeListener(new BadgeToggleOnClickListener());

        ImageView registerLocationButton = (ImageView)findViewById(R.id.register_place);
        registerLocationButton.setOnClickListener(new RegisterLocationOnClickListener());

        // Top Icon
        ImageView topButton = (ImageView)findViewById(R.id.top_button);
        topButton.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                // close this screen
                finish();
            }
        }));
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    // Make PUSH&BADGE toggle button visible
    public void showToggleButtons(){
        // Sets both toggles back to VISIBLE after the location fragment has hidden them.
        ToggleButton pushToggle = (ToggleButton)findViewById(R.id.push_toggle_button);
        pushToggle.setVisibility(View.VISIBLE);
        ToggleButton badgeToggle = (ToggleButton)findViewById(R.id.badge_toggle_button);
        badgeToggle.setVisibility(View.VISIBLE);
    }

    /**
     * Register & setting your Location Button
     */
    private class RegisterLocationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.d(getClass().getSimpleName(), "RegisterLocationOnClickListener");

            // Make PUSH&BADGE toggle button invisible. Show these toggle below Fragment
            ToggleButton pushToggle = (ToggleButton)findViewById(R.id.push_toggle_button);
            // INVISIBLE keeps the buttons' space in the layout, so the surrounding views do not
            // shift.
            pushToggle.setVisibility(View.INVISIBLE);
            ToggleButton badgeToggle = (ToggleButton)findViewById(R.id.badge_toggle_button);
            badgeToggle.setVisibility(View.INVISIBLE);

            // Activity上のFragmentコンテナに表示するFragmentを生成
            LocationFragment locationFragment = LocationFragment.newInstance("TOP","param2");
            // FragmentManagerを取得
            FragmentManager fragmentManager = getFragmentManager();
            // FragmentTransactionを取得
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // コンテナに表示するFragmentをセットしてトランザクション実行
            fragmentTransaction.add(R.id.fragmentContainer, locationFragment, "LocationFragment");
            // Uses add, so each click puts another LocationFragment into the container under the
            // same tag; no back stack entry is recorded.
            fragmentTransaction.commit();
        }
    }

    private class PushToggleOnClickListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Saved on every change; commit writes synchronously on the UI thread.
            sp.edit().putBoolean(ConfigActivity.TOGGLE_PUSH_KEY, isChecked).commit();
        }
    }
    private class BadgeToggleOnClickListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sp.edit().putBoolean(ConfigActivity.TOGGLE_BADGE_KEY, isChecked).commit();
        }
    }
}
