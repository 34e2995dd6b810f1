/*
 * Shows the help screen, whose buttons open AboutFragment or JTWCFragment in the fragment
 * container, start an email draft, or close the screen. The topic string given to each listener is
 * passed on as the first argument of the fragment's newInstance. The activity implements both
 * fragments' interaction listeners, but their callback does nothing.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class HelpActivity extends AppCompatActivity implements AboutFragment.OnFragmentInteractionListener,
    JTWCFragment.OnFragmentInteractionListener {

    /**
     * OnCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupButtons();
    }


    private void setupButtons(){
        ImageView topButton = (ImageView)findViewById(R.id.top_button);
        topButton.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }));

        ImageView aboutButton = (ImageView)findViewById(R.id.about_appl);
        // "APPL" and "JTWC" are the topic keys handed to the fragments; the second newInstance
        // argument is a fixed literal.
        aboutButton.setOnClickListener(new AboutButtonOnClickListener("APPL"));

        ImageView jtwcButton = (ImageView)findViewById(R.id.remarks_jtwc);
        jtwcButton.setOnClickListener(new JTWCButtonOnClickListener("JTWC"));

        ImageView mailButton = (ImageView)findViewById(R.id.opinion);
        mailButton.setOnClickListener(new MailButtonOnClickListener());
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }



    /**
     * JtwcButtonクリック時の処理
     */
    private class JTWCButtonOnClickListener implements View.OnClickListener {

        /**
         * Fixed at construction and forwarded to JTWCFragment.newInstance on every click.
         */
        private String topic;

        public JTWCButtonOnClickListener(String topic) {
            this.topic = topic;
        }

        @Override
        public void onClick(View view) {
            Log.d(getClass().getSimpleName(), "onClick JTWCButton : " + topic);

            // Activity上のFragmentコンテナに表示するFragmentを生成
            JTWCFragment jtwcFragment = JTWCFragment.newInstance(topic,"param2");

            // FragmentManagerを取得
            FragmentManager fragmentManager = getFragmentManager();

            // FragmentTransactionを取得
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // コンテナに表示するFragmentをセットしてトランザクション実行
            fragmentTransaction.add(R.id.fragmentContainer, jtwcFragment, "JTWCFragment");
            // Added, not replaced, with no back stack entry, so repeated clicks stack fragments in
            // the container.
            fragmentTransaction.commit();
        }
    }


    /**
     * AboutButtonクリック時の処理
     */
    private class AboutButtonOnClickListener implements View.OnClickListener {

        /**
         * Fixed at construction and forwarded to AboutFragment.newInstance on every click.
         */
        private String topic;

        public AboutButtonOnClickListener(String topic) {
            this.topic = topic;
        }

        @Override
        public void onClick(View view) {
            Log.d(getClass().getSimpleName(), "onClick AboutButton : " + topic);

            // Activity上のFragmentコンテナに表示するFragmentを生成
            AboutFragment aboutFragment = AboutFragment.newInstance(topic,"param2");

            // FragmentManagerを取得
            FragmentManager fragmentManager = getFragmentManager();

            // FragmentTransactionを取得
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // コンテナに表示するFragmentをセットしてトランザクション実行
            fragmentTransaction.add(R.id.fragmentContainer, aboutFragment, "AboutFragment");
            // Same add-without-back-stack behaviour as the JTWC button.
            fragmentTransaction.commit();
        }
    }

    // Mailボタンクリック時の処理
    private class MailButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");

            // The recipient and subject both come from string resources, so they can be changed
            // without touching code.
            intent.setData(Uri.parse("mailto:" + getString(R.string.mail_address)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
            try {
                // If no app can handle the mail intent, the exception is only printed and the user
                // sees nothing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }





}
