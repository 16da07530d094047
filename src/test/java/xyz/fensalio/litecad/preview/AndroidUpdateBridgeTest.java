/*
 * Checks the app's LiteCadAndroidUpdate message bridge from the page's side. Before each test an
 * HTTPS file server starts over that test's temporary folder, where list writes the version.json
 * manifest it serves. send posts a command through the page's message listener, waits for the
 * first reply and parses it as JSON. The tests check the reply kinds for about, check and open,
 * and the browser intent that an approved open starts.
 */
package xyz.fensalio.litecad.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateBridgeTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new test instance for each method, so this field builds a new MainActivity
     * and WebView for every test.
     */
    private final MainActivityTest page = new MainActivityTest();
    private HttpsServer server;
    private JSONObject manifest;

    @Before
    public void startServer() throws Exception {
        server = UpdateServer.start(folder.getRoot().toPath());
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees port 443 at once, because the next test's start binds the
        // same fixed address.
        server.stop(0);
    }

    @Test
    public void aboutNamesTheInstalledBuild() throws Exception {
        JSONObject reply = send("about");
        assertEquals("about", reply.getString("kind"));
        JSONObject build = reply.getJSONObject("build");
        assertEquals("xyz.fensalio.litecad.preview", build.getString("appId"));
        assertEquals("1.0.0", build.getString("versionName"));
        assertEquals(1, build.getLong("versionCode"));
    }

    @Test
    public void checksAndOpensTheListedUpdate() throws Exception {
        list(2, "2.0.0", "litecad-preview-v2.0.0.apk");
        JSONObject reply = send("check");
        assertEquals("checked", reply.getString("kind"));
        assertEquals(manifest.toString(), reply.getJSONObject("manifest").toString());
        // A name one patch version away from the listed file is refused.
        assertEquals("open-error", send("open:litecad-preview-v2.0.1.apk").getString("kind"));
        assertEquals("opened", send("open:litecad-preview-v2.0.0.apk").getString("kind"));
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://updates.example/downloads/apps/litecad-preview-v2.0.0.apk", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void approvesOnlyANewerBuildUnderItsDerivedName() throws Exception {
        assertEquals("unavailable", send("check").getString("kind"));
        list(1, "1.0.1", "litecad-preview-v1.0.1.apk");
        assertEquals("checked", send("check").getString("kind"));
        // versionCode 1 equals the installed build's, so the update is listed but open is not
        // approved.
        assertEquals("open-error", send("open:litecad-preview-v1.0.1.apk").getString("kind"));
        list(2, "2.0.0", "litecad-preview-2.0.0.apk");
        assertEquals("checked", send("check").getString("kind"));
        // versionCode 2 is newer, but the name lacks the v that the approved name
        // litecad-preview-v2.0.0.apk has in the test above, so open is refused.
        assertEquals("open-error", send("open:litecad-preview-2.0.0.apk").getString("kind"));
        // The same about command, posted as if from a subframe, must leave the reply list empty.
        assertTrue(SupportLibReflectionUtil.post(page.web, "LiteCadAndroidUpdate", MainActivityTest.ORIGIN,
                false, "about").isEmpty());
    }

    /**
     * Overwrites version.json with a one-app manifest. "ab" repeated 32 times gives 64 hex digits,
     * the length of a SHA-256 digest in hex.
     */
    private void list(long versionCode, String versionName, String fileName) throws Exception {
        manifest = new JSONObject().put("apps", new JSONObject().put("litecadPreview", new JSONObject()
                .put("appId", "xyz.fensalio.litecad.preview").put("versionCode", versionCode)
                .put("versionName", versionName).put("sha256", "ab".repeat(32)).put("fileName", fileName)));
        Files.writeString(folder.getRoot().toPath().resolve("version.json"), manifest.toString());
    }

    private JSONObject send(String command) throws Exception {
        return new JSONObject(MainActivityTest.await(page.post("LiteCadAndroidUpdate", command)).get(0));
    }
}
