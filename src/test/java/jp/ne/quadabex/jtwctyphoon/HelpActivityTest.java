/*
 * Walks the help screen. Each of two buttons shows a fragment, found by its tag, whose text view
 * must match a string resource. The opinion button must start a mail-compose intent whose address
 * and subject come from resources. The looper is idled after each fragment click so the fragment
 * transaction commits before the lookup.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void aboutAndJtwcShowTheirTextAndMailGoesToTheAuthor() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        help.findViewById(R.id.about_appl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup needs the idle above: without it the transaction has not run and no fragment
        // carries this tag yet.
        TextView about = (TextView) help.getFragmentManager().findFragmentByTag("AboutFragment").getView().findViewById(R.id.about_text);
        assertEquals(help.getString(R.string.about_text), about.getText().toString());

        help.findViewById(R.id.remarks_jtwc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView remarks = (TextView) help.getFragmentManager().findFragmentByTag("JTWCFragment").getView().findViewById(R.id.jtwc_text);
        assertEquals(help.getString(R.string.jtwc_remarks_text), remarks.getText().toString());

        help.findViewById(R.id.opinion).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data URI is the mailto scheme followed by the address resource, so a change to that
        // resource changes the recipient.
        assertEquals("mailto:" + help.getString(R.string.mail_address), mail.getDataString());
        assertEquals(help.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
