package jp.ne.quadabex.jtwctyphoon;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Help screen fragment that inflates fragment_about; HelpActivityTest finds it by the tag
 * "AboutFragment".
 */
public class AboutFragment extends Fragment {

    private static final String TOPIC = "topic";
    private static final String ARG_PARAM2 = "param2";

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param topic Topic of the help screen.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AboutFragment.
     */
    public static AboutFragment newInstance(String topic, String param2) {
        AboutFragment fragment = new AboutFragment();
        // The arguments go in a Bundle instead of fields, so the system still has them when it
        // recreates the fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString(TOPIC, topic);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
