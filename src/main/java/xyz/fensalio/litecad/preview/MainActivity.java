/*
 * Hosts a full-screen WebView that loads a web app bundled in assets under a fixed https origin,
 * and links it to Android document pickers. Uploads from the page go through onShowFileChooser to
 * an ACTION_OPEN_DOCUMENT picker. DXF saves arrive as JSON web messages; the bytes wait in pending
 * until the user picks a target in ACTION_CREATE_DOCUMENT, then a background thread writes them.
 * onActivityResult routes both results by request code. openReply and saveReply allow one picker
 * at a time, and writing blocks repeat save results during a write. finishSave clears the save
 * state and reports a status string to the page.
 */
package xyz.fensalio.litecad.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Default domain of WebViewAssetLoader, so page URLs are https and served locally.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String ORIGIN = "https://" + HOST;
    /**
     * Limit on the UTF-8 size of a saved DXF: 20,971,520 bytes.
     */
    private static final int MAX_DXF = 20 * 1024 * 1024;
    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static final int OPEN = 4;
    private static final int SAVE = 5;

    private WebView web;
    private ValueCallback<Uri[]> openReply;
    private JavaScriptReplyProxy saveReply;
    /**
     * Bytes waiting for the user to choose a save target; cleared by finishSave.
     */
    private byte[] pending;
    /**
     * True while the background write runs.
     */
    private boolean writing;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A request for /cad/index.html is served from the asset index.html, since the prefix is
        // stripped.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/cad/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClientCompat() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Other URLs return null, so the WebView loads them normally. Local paths with no
                // asset get a 404 instead of going to the network.
                if (!local(request.getUrl())) return null;
                WebResourceResponse response = loader.shouldInterceptRequest(request.getUrl());
                return response != null ? response : new WebResourceResponse(
                        "text/plain", "utf-8", HttpURLConnection.HTTP_NOT_FOUND, "Missing", null, null);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation to anything outside /cad/ on the asset host.
                return !local(request.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                if (openReply != null || saveReply != null) {
                    // While a picker or save is open, the page's request is cancelled with null.
                    // The method still returns true because the callback was used.
                    callback.onReceiveValue(null); return true;
                }
                openReply = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try { startActivityForResult(intent, OPEN); }
                catch (Exception ignored) { openReply = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        // Without this feature, neither the save channel nor the update bridge is installed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            new AndroidUpdateBridge(this).install(web, ORIGIN);
            WebViewCompat.addWebMessageListener(web, "LiteCadAndroid",
                    Collections.singleton(ORIGIN), (view, message, source, isMainFrame, reply) -> {
                        if (!isMainFrame || !HOST.equals(source.getHost()) ||
                                !"https".equals(source.getScheme())) {
                            return;
                        }
                        // Only one picker or save can be pending, so a concurrent request gets
                        // "error".
                        if (saveReply != null || openReply != null) {
                            reply.postMessage("error");
                            return;
                        }
                        try {
                            String raw = message.getData();
                            // Allows 1,024 characters beyond the DXF limit for the JSON envelope.
                            // This is a character count; the byte count is checked below.
                            if (raw == null || raw.length() > MAX_DXF + 1024) {
                                throw new IllegalArgumentException();
                            }
                            JSONObject request = new JSONObject(raw);
                            // Slashes, backslashes and control characters become underscores, so
                            // "a/b.dxf" becomes "a_b.dxf".
                            String name = request.getString("name")
                                    .replaceAll("[\\\\/\\x00-\\x1f]", "_");
                            if (name.length() > 180 || !name.toLowerCase(Locale.ROOT).endsWith(".dxf")) {
                                throw new IllegalArgumentException();
                            }
                            byte[] data = request.getString("data")
                                    .getBytes(StandardCharsets.UTF_8);
                            // Multibyte characters can push a string that passed the raw check
                            // past MAX_DXF bytes here.
                            if (data.length == 0 || data.length > MAX_DXF) {
                                throw new IllegalArgumentException();
                            }
                            // Both are set before the picker starts; if the launch throws, the
                            // catch resets them.
                            pending = data;
                            saveReply = reply;
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/dxf");
                            intent.putExtra(Intent.EXTRA_TITLE, name);
                            startActivityForResult(intent, SAVE);
                        } catch (Exception ignored) {
                            pending = null; saveReply = null; reply.postMessage("error");
                        }
                    });
        }
        web.loadUrl(ORIGIN + "/cad/index.html?mobile=1");
    }

    private static boolean local(Uri uri) {
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
                uri.getPath() != null && uri.getPath().startsWith("/cad/");
    }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode == OPEN && openReply != null) {
            ValueCallback<Uri[]> reply = openReply; openReply = null; Uri[] uris = null;
            if (result == RESULT_OK) {
                uris = WebChromeClient.FileChooserParams.parseResult(result, data);
                // The enhanced for walks the original array, so one non-content URI rejects the
                // whole selection and the page receives null.
                if (uris != null) for (Uri uri : uris) if (!"content".equals(uri.getScheme())) uris = null;
            }
            reply.onReceiveValue(uris);
        } else if (requestCode == SAVE && saveReply != null && !writing) {
            Uri uri = data == null ? null : data.getData();
            if (result != RESULT_OK || uri == null || !"content".equals(uri.getScheme())) {
                finishSave("cancelled"); return;
            }
            // Captured before the thread starts, because finishSave nulls pending.
            byte[] content = pending; writing = true;
            new Thread(() -> {
                String status = "error";
                try {
                    // Mode "wt" truncates any existing content in the chosen document.
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IllegalStateException();
                        output.write(content); output.flush();
                    }
                    status = "written";
                } catch (Exception ignored) {}
                String finalStatus = status;
                // finishSave touches shared fields and the reply, so it is posted back to the UI
                // thread.
                runOnUiThread(() -> finishSave(finalStatus));
            }, "CAD-save").start();
        }
    }

    private void finishSave(String status) {
        // State is cleared before posting, so the page may start a new save as soon as it gets the
        // status.
        JavaScriptReplyProxy reply = saveReply; saveReply = null; pending = null; writing = false;
        if (reply != null && !isDestroyed()) reply.postMessage(status);
    }
}
