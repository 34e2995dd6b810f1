/*
 * Holds the two sample warning files of the stub site, relative to the working directory, along
 * with the display names their parsing is expected to give. It also builds the Intent MainActivity
 * receives, with the file count, the file paths and a single JMA entry for Malakas.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The sample storms of stubs/site as StartActivity hands them to MainActivity. */
final class Samples {

    static final String MALAKAS = "stubs/site/www.metoc.navy.mil/jtwc/products/wp1616.tcw";
    static final String MEGI = "stubs/site/www.metoc.navy.mil/jtwc/products/wp1716.tcw";
    static final String MALAKAS_NAME = "台風 16W (MALAKAS)";
    static final String MEGI_NAME = "熱帯低気圧(TS) 17W (MEGI)";

    /**
     * The JMA list is always the single Malakas entry, with 935 and its strength, whichever files
     * are passed in.
     */
    static Intent mainIntent(String... files) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(StartActivity.NUM_OF_FILES, files.length);
        intent.putExtra(StartActivity.FILES, files);
        ArrayList<JMATyphoonInfo> jma = new ArrayList<>();
        jma.add(new JMATyphoonInfo("Malakas", "マラカス", 935, "非常に強い"));
        intent.putParcelableArrayListExtra(StartActivity.JMA_TYPHOONS, jma);
        return intent;
    }

    private Samples() {
    }
}
