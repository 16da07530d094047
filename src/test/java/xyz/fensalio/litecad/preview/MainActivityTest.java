/*
 * Drives MainActivity under Robolectric through its WebView and the clients set on it. The fields
 * build and set up a fresh activity for each test instance, including the instance that
 * AndroidUpdateBridgeTest holds, and take the WebView as the content view's first child. Page
 * messages reach the app through post, and await waits for replies made on other threads. The
 * file-chooser tests call onShowFileChooser with picked::add as the page's callback and return a
 * result with answer.
 */
package xyz.fensalio.litecad.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * The name and DXF text of one save request. The doubled backslashes become JSON \n escapes,
     * which decode to the newlines expected in the written file.
     */
    private static final String PLAN = "{\"name\":\"plan.dxf\",\"data\":\"0\\nSECTION\\n0\\nENDSEC\\n0\\nEOF\\n\"}";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Relies on the WebView being the content view's first child; with another layout this cast or
     * lookup breaks.
     */
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final List<Uri[]> picked = new ArrayList<>();

    @Test
    public void startsOnTheLocalPageOnly() throws Exception {
        assertEquals(ORIGIN + "/cad/index.html?mobile=1", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/assets/index.html")),
                client.shouldInterceptRequest(web, request(ORIGIN + "/cad/index.html")).getData().readAllBytes());
        // A path outside /cad/ on the same origin is not served. True below keeps the WebView off
        // other hosts, while the app's own page still loads.
        assertNull(client.shouldInterceptRequest(web, request(ORIGIN + "/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/cad/index.html?mobile=1")));
        assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);
    }

    @Test
    public void savesADxfWhereThePickerSays() {
        List<String> replies = post("LiteCadAndroid", PLAN);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/dxf", picker.getType());
        assertEquals("plan.dxf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/plan.dxf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals(List.of("written"), await(replies));
        assertEquals("0\nSECTION\n0\nENDSEC\n0\nEOF\n", written.toString(UTF_8));
    }

    @Test
    public void refusesBadOrConcurrentSavesAndReportsCancel() {
        // A .txt name is refused at once, with no picker, so the reply is already there without
        // await.
        assertEquals(List.of("error"), post("LiteCadAndroid", PLAN.replace("plan.dxf", "plan.txt")));
        List<String> replies = post("LiteCadAndroid", PLAN);
        // The first save's picker is still open, so this second request gets error immediately.
        assertEquals(List.of("error"), post("LiteCadAndroid", PLAN));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("cancelled"), replies);
    }

    @Test
    public void handsPickedContentFilesToThePage() {
        Uri first = Uri.parse("content://documents/a.dxf");
        Uri second = Uri.parse("content://documents/b.dxf");
        Intent picker = choose();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        answer(picker, first, second);
        assertArrayEquals(new Uri[] {first, second}, picked.get(0));
    }

    @Test
    public void givesThePageNullForAFileUriOrASecondPicker() {
        Intent picker = choose();
        // While a chooser is open, a second one starts no picker, and the page's callback gets
        // null at once.
        assertNull(choose());
        assertNull(picked.get(0));
        answer(picker, Uri.parse("content://documents/a.dxf"), Uri.parse("file:///sdcard/b.dxf"));
        // One file: URI among content URIs makes the whole answer null, not a shorter list.
        assertNull(picked.get(1));
    }

    List<String> post(String jsObject, String data) {
        // Posts as the main frame from ORIGIN. It is package-private so that
        // AndroidUpdateBridgeTest can call it.
        return SupportLibReflectionUtil.post(web, jsObject, ORIGIN, true, data);
    }

    // The save and update threads reply through runOnUiThread: idle the main looper until they do.
    static List<String> await(List<String> replies) {
        // Runs at most 500 rounds of 10 ms, about five seconds. If nothing arrives, the empty list
        // is returned and the caller's assertion fails.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies;
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl may be called on it. A
        // method returning another type would fail the cast.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private Intent choose() {
        // The params ask for multiple files with no accept types. createIntent gives null, so the
        // intent checked afterwards is one the app built itself.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private void answer(Intent picker, Uri... uris) {
        // The first URI starts the clip and the rest are added to it, so at least one URI is
        // required. The result carries clip data and no data URI.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }
}
