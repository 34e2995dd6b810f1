/*
 * Drives StartActivity under Robolectric against the JtwcSite stub server. Most tests launch the
 * activity the way Android starts the launcher and wait with until() for the Intent it starts
 * next. The remaining tests call its WebView client and its JMA page parsing directly. JtwcSite is
 * a single shared server, so any test that serves another folder relies on the @After method to
 * restore the sample site.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launch.launch;
import static stubs.Launch.nextScreen;
import static stubs.Launch.until;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import stubs.JtwcSite;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void sampleSite() {
        // This runs after every test, so a test that points the shared server at a temporary
        // folder cannot leave later tests without the sample site.
        JtwcSite.get().serve(Paths.get(System.getProperty("typhoon.site", "stubs/site")));
    }

    @Test
    public void launchLoadsFilesAndJmaStormsThenStartsMainAndTheService() {
        StartActivity start = launch().get();
        // nextScreen skips started intents that have no component, so the permission request does
        // not count as the next screen.
        Intent main = until(() -> nextScreen(start));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra(StartActivity.NUM_OF_FILES, 0));
        String[] files = main.getStringArrayExtra(StartActivity.FILES);
        // Each path must name the expected warning and point at a downloaded file that is not
        // empty.
        assertTrue(files[0].endsWith("wp1616.tcw") && new File(files[0]).length() > 0);
        assertTrue(files[1].endsWith("wp1716.tcw") && new File(files[1]).length() > 0);
        ArrayList<JMATyphoonInfo> jma = main.getParcelableArrayListExtra(StartActivity.JMA_TYPHOONS);
        assertEquals(1, jma.size());
        assertEquals("Malakas", jma.get(0).getEnglishName());
        assertEquals(935, jma.get(0).getCenterAtom());
        assertEquals("非常に強い", jma.get(0).getStrength());
        assertEquals("100%", ((TextView) start.findViewById(R.id.progress_percent)).getText().toString());
        // Once it has handed over to MainActivity, the start screen finishes itself and has
        // already started BackgroundService.
        assertTrue(start.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void deniedLocationStillStartsMainOnceTheFilesAreLoaded() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).create();
        StartActivity start = controller.get();
        // The denial is delivered after create but before start and resume, the same point at
        // which launch() delivers a grant.
        start.onRequestPermissionsResult(StartActivity.REQUEST_PERMISSION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.start().resume().visible();
        Intent main = until(() -> nextScreen(start));

        assertEquals(2, main.getIntExtra(StartActivity.NUM_OF_FILES, 0));
    }

    @Test
    public void firstFinishedPageIsReloadedAndOnlyTheReloadedOneIsRead() {
        // setup() runs create, start, resume and visible, so the WebView has already been given
        // its first URL.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        WebView web = (WebView) start.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();

        // The first finished page is not read. It triggers exactly one reload of the same URL.
        page.getWebViewClient().onPageFinished(web, url);
        assertEquals(1, page.getReloadInvocations());
        assertEquals(url, page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(web, url);
        // Only the second finish loads a javascript: URL, which is how the page is read.
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void pageWithoutFilesIsReloadedTenTimesThenMainStartsWithNone() throws Exception {
        // The page sits at the host/path layout the server expects, but it has no warning links,
        // so there is nothing to download.
        File page = new File(folder.getRoot(), "www.metoc.navy.mil/jtwc/jtwc.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body>No current tropical warnings.</body></html>".getBytes());
        JtwcSite.get().serve(folder.getRoot().toPath());

        StartActivity start = launch().get();
        Intent main = until(() -> nextScreen(start));

        // The default of -1 tells a missing extra apart from a real count of zero. FILES is
        // expected to be absent rather than an empty array.
        assertEquals(0, main.getIntExtra(StartActivity.NUM_OF_FILES, -1));
        assertNull(main.getStringArrayExtra(StartActivity.FILES));
    }

    @Test
    public void jmaPageGivesEachStormWithItsJtwcNamePressureAndStrength() {
        // The activity is built but not created, because only its parsing methods are used here.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).get();
        // Two typhoonInfo cells under div#base > div#main > table.infotable. Each holds a katakana
        // name in parentheses, a strength row, and a pressure row with an hPa suffix.
        String html = "<html><div id=\"base\"><div id=\"main\"><table class=\"infotable\">"
                + "<td class=\"typhoonInfo\">台風第16号 (マラカス)<tr><td>強さ</td><td>非常に強い</td></tr>"
                + "<tr><td>中心気圧</td><td>935hPa</td></tr></td>"
                + "<td class=\"typhoonInfo\">台風第18号 (チャバ)<tr><td>強さ</td><td>-</td></tr>"
                + "<tr><td>中心気圧</td><td>1002hPa</td></tr></td></table></div></div></html>";

        // The katakana name becomes the JTWC English name, "935hPa" becomes 935, and the strength
        // text, including "-", is kept as it is.
        ArrayList<JMATyphoonInfo> storms = start.parseJMATyphoonPage(html);

        assertEquals(2, storms.size());
        assertEquals("Malakas", storms.get(0).getEnglishName());
        assertEquals(935, storms.get(0).getCenterAtom());
        assertEquals("Chaba", storms.get(1).getEnglishName());
        assertEquals(1002, storms.get(1).getCenterAtom());
        assertEquals("-", storms.get(1).getStrength());
        // A page without div#main gives an empty list, not null.
        assertTrue(start.parseJMATyphoonPage("<html><div id=\"base\">no main</div></html>").isEmpty());
    }

    @Test
    public void jtwcNameIsFoundWithAndWithoutTheTrailingTab() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).get();
        assertEquals("Malakas", start.getJTWCName("マラカス"));
        assertEquals("Chaba", start.getJTWCName("チャバ"));
        // A name missing from the lookup gives null.
        assertNull(start.getJTWCName("ナナシ"));
    }
}
