// Stand-in for the nend ad SDK (not served): no ad network, nothing is loaded or shown.
package net.nend.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the nend ad SDK's interstitial ad, which no registry serves. There is no ad network
 * here: nothing is loaded or shown, and the listener is never called.
 */
public class NendAdInterstitial {

    public static boolean isAutoReloadEnabled = true;

    public enum NendAdInterstitialStatusCode {
        SUCCESS,
    }

    public interface OnCompletionListener {
        void onCompletion(NendAdInterstitialStatusCode code);
    }

    public static void loadAd(Context context, String apiKey, int spotId) {
    }

    public static void setListener(OnCompletionListener listener) {
    }

    public static void showAd(Activity activity) {
    }
}
