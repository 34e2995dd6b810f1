/*
 * Tests NetworkUtil.loadFiles against the local HTTP server from JtwcSite, with this class acting
 * as both the receive callback and the progress listener. load() starts the download into a fresh
 * temporary folder, then pumps the main looper through until() until one of the three outcome
 * callbacks sets outcome. The assertions then read the received paths and the progress values that
 * the callbacks collected.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.Launch.until;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.JtwcSite;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest implements NetworkUtil.FileReceiveCallback, NetworkUtil.LoadingProgress {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects every percent passed to update, in call order, so the sequence of steps can be
     * compared as a whole.
     */
    private final List<Integer> progress = new ArrayList<>();
    private List<String> received;
    /**
     * Stays null until fileReceiveComplete, onFileReceiveError or onFileReceiveTimeout runs, which
     * is the condition load() waits for.
     */
    private String outcome;

    private void load(String... urls) {
        NetworkUtil.loadFiles(folder.getRoot(), urls, this, this);
        // until() idles the main looper, polls every 20 ms and throws an AssertionError after 30
        // seconds if no outcome has arrived.
        until(() -> outcome);
    }

    private static String products(String file) {
        // The stub server lays its files out as host/path, so this points at the JTWC products
        // folder on the local server.
        return JtwcSite.get().address() + "/www.metoc.navy.mil/jtwc/products/" + file;
    }

    @Test
    public void filesAreSavedAMissingOneIsSkippedAndProgressIsInPerCent() throws Exception {
        // The middle file is expected to be absent, so only two paths come back. Progress still
        // counts all three URLs: 100*1/3 = 33, 100*2/3 = 66, then 100.
        load(products("wp1616.tcw"), products("wp9916.tcw"), products("wp1716.tcw"));

        assertEquals("complete", outcome);
        assertEquals(2, received.size());
        assertEquals(new File(folder.getRoot(), "wp1616.tcw").getAbsolutePath(), received.get(0));
        assertTrue(Files.readString(Paths.get(received.get(1))).contains("SUBJ:TROPICAL STORM 17W (MEGI)"));
        assertEquals(List.of(33, 66, 100), progress);
    }

    @Test
    public void noFileReceivedIsReportedAsAnError() {
        // Both files are expected to be absent, yet each URL still advances progress: 50, then
        // 100.
        load(products("wp9916.tcw"), products("wp9816.tcw"));
        assertEquals("error", outcome);
        assertEquals(List.of(50, 100), progress);
    }

    @Override
    public void fileReceiveComplete(List<String> filepaths) {
        received = filepaths;
        outcome = "complete";
    }

    @Override
    public void onFileReceiveError() {
        outcome = "error";
    }

    @Override
    public void onFileReceiveTimeout() {
        outcome = "timeout";
    }

    /**
     * Ignored here, because the test's outcome is decided only by the three callbacks above.
     */
    @Override
    public void onAllFileProcessed() {
    }

    @Override
    public void update(int percent) {
        progress.add(percent);
    }
}
