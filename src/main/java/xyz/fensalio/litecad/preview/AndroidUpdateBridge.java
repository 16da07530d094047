/*
 * Lets the page in a WebView read the installed build, check a remote JSON registry for a newer
 * build, and open that build's download link in another app. Messages arrive through a web message
 * listener. A "check" fetches the registry on a background thread, then on the UI thread stores
 * the approved file name in listedUpgrade. A later "open:" command must match that name exactly.
 * The checking and listedUpgrade fields are shared by the listener and that UI-thread step, and
 * each reply is a JSON event built by send.
 */
package xyz.fensalio.litecad.preview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AndroidUpdateBridge {
    /**
     * Reading past this cap throws, so a registry larger than 65,536 bytes is reported as
     * "unavailable".
     */
    private static final int MAX_REGISTRY_BYTES = 64 * 1024;
    private static final String DOWNLOADS =
            "https://updates.example/downloads/apps/";

    private final Activity activity;
    /**
     * Set while a fetch runs, so overlapping checks are dropped.
     */
    private boolean checking;
    /**
     * File name approved by the last completed check; it is null during a check and after a
     * rejected registry.
     */
    private String listedUpgrade;

    AndroidUpdateBridge(Activity activity) {
        this.activity = activity;
    }

    void install(WebView web, String allowedOrigin) {
        WebViewCompat.addWebMessageListener(web, "LiteCadAndroidUpdate",
                Collections.singleton(allowedOrigin), (view, message, source, frame, reply) -> {
                    Uri expected = Uri.parse(allowedOrigin);
                    // Because && binds tighter than ||, the port test is one clause: the port must
                    // be the default (-1) or 443. Messages from subframes or any other scheme or
                    // host are dropped without a reply.
                    if (!frame || !expected.getScheme().equals(source.getScheme()) || !expected.getHost().equals(source.getHost()) || source.getPort() != -1 && source.getPort() != 443) {
                        return;
                    }
                    String command = message.getData();
                    // Missing or oversized commands (over 120 characters) get no reply.
                    if (command == null || command.length() > 120) {
                        return;
                    }
                    if ("about".equals(command)) {
                        send(reply, "about", null);
                    } else if ("check".equals(command)) {
                        // A second check while one runs is ignored; only the first check replies.
                        if (checking) {
                            return;
                        }
                        checking = true;
                        // Clearing here makes any "open:" sent during a check fail with
                        // "open-error".
                        listedUpgrade = null;
                        new Thread(() -> {
                            JSONObject registry;
                            try {
                                registry = readRegistry();
                            } catch (Exception ignored) {
                                // Any failure, whether network, status, content type, size or JSON
                                // parsing, becomes null and is reported as "unavailable".
                                registry = null;
                            }
                            JSONObject finalRegistry = registry;
                            activity.runOnUiThread(() -> {
                                checking = false;
                                // After the activity is destroyed, no reply is sent and
                                // listedUpgrade stays null.
                                if (!activity.isDestroyed()) {
                                    listedUpgrade = approvedFilename(finalRegistry);
                                    // "checked" only means the registry was fetched; the whole
                                    // registry is sent even when approvedFilename rejected it.
                                    send(reply, finalRegistry != null ? "checked" : "unavailable", finalRegistry);
                                }
                            });
                        }, "CAD-update").start();
                    } else if (command.startsWith("open:")) {
                        // For example, "open:litecad-v1.2.3.apk" yields "litecad-v1.2.3.apk".
                        String filename = command.substring(5);
                        if (listedUpgrade == null || !filename.equals(listedUpgrade)) {
                            send(reply, "open-error", null);
                            return;
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(DOWNLOADS + filename));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            activity.startActivity(intent);
                            send(reply, "opened", null);
                        } catch (Exception ignored) {
                            send(reply, "open-error", null);
                        }
                    }
                });
    }

    /**
     * If the lookup fails, this returns an empty object, so callers see no versionCode.
     */
    private JSONObject installed() {
        JSONObject result = new JSONObject();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases use the int versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            result.put("appId", activity.getPackageName())
                    .put("versionName", info.versionName)
                    .put("versionCode", code);
        } catch (Exception ignored) {
        }
        return result;
    }

    // Only a newer, well-formed build listed for this very app yields a file name.
    private String approvedFilename(JSONObject registry) {
        if (registry == null) {
            return null;
        }
        String appId = activity.getPackageName();
        // The package name selects the registry entry: the preview id uses "litecadPreview", the
        // main id uses "litecad", and any other id gets nothing.
        boolean preview = "xyz.fensalio.litecad.preview".equals(appId);
        if (!preview && !"xyz.fensalio.litecad".equals(appId)) {
            return null;
        }
        JSONObject apps = registry.optJSONObject("apps");
        if (apps == null) {
            return null;
        }
        JSONObject info = apps.optJSONObject(preview ? "litecadPreview" : "litecad");
        if (info == null || !appId.equals(info.optString("appId"))) {
            return null;
        }
        String version = info.optString("versionName");
        long current = installed().optLong("versionCode", -1);
        // Example: installed code 41 with entry "1.2.3", code 42 and 64 hex digits passes. Entry
        // code 41 fails because the entry must be strictly newer. The sha256 is checked only for
        // format.
        if (current < 1 || !version.matches("\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}")
                || info.optLong("versionCode", -1) <= current
                || !info.optString("sha256").matches("[0-9a-fA-F]{64}")) {
            return null;
        }
        // A preview build at 1.2.3 expects "litecad-preview-v1.2.3.apk"; the registry's fileName
        // must equal it exactly.
        String expected = "litecad-" + (preview ? "preview-" : "") + "v"
                + version + ".apk";
        return expected.equals(info.optString("fileName")) ? expected : null;
    }

    /**
     * Any failure while building or posting the event is swallowed, so the page gets no message.
     */
    private void send(JavaScriptReplyProxy reply, String type, JSONObject manifest) {
        try {
            JSONObject event = new JSONObject().put("kind", type).put("build", installed());
            if (manifest != null) {
                event.put("manifest", manifest);
            }
            reply.postMessage(event.toString());
        } catch (Exception ignored) {
        }
    }

    private static JSONObject readRegistry() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                DOWNLOADS + "version.json").openConnection();
        // With redirects off, a 3xx response fails the HTTP_OK test below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4500);
        connection.setReadTimeout(4500);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // The prefix test on the lowercased type accepts "application/json; charset=utf-8".
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || connection.getContentType() == null
                    || !connection.getContentType().toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) {
                throw new IllegalStateException();
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Example: at 61,440 bytes, a 4,096-byte read reaches exactly 65,536 and is
                    // kept. Any further byte throws.
                    if (output.size() + count > MAX_REGISTRY_BYTES) {
                        throw new IllegalStateException();
                    }
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every thrown exception.
            connection.disconnect();
        }
    }
}
