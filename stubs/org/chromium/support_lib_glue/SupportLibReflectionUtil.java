// Stand-in for Chromium WebView's support-library glue (part of a renderer, not rebuilt). androidx.webkit
// loads it through WebView.getWebViewClassLoader() (see ChromiumWebViewShadow). It reports the
// WEB_MESSAGE_LISTENER feature, records each WebView's message listeners, and lets a test post a
// message to them as the page would.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    // WebView -> JavaScript object name -> {allowed origin rules, listener}.
    private static final Map<WebView, Map<String, Object[]>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            if ("getSupportedFeatures".equals(method.getName())) {
                // Only WEB_MESSAGE_LISTENER is reported, whereas Chromium's glue reports many
                // features. androidx.webkit therefore treats every other feature as unsupported.
                return new String[] {"WEB_MESSAGE_LISTENER"};
            }
            if (!"createWebView".equals(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            WebView web = (WebView) args[0];
            return (InvocationHandler) (provider, call, params) -> {
                // Any provider call other than addWebMessageListener throws here, while Chromium's
                // provider implements them.
                if (!"addWebMessageListener".equals(call.getName())) {
                    throw new UnsupportedOperationException(call.getName());
                }
                LISTENERS.computeIfAbsent(web, key -> new HashMap<>())
                        .put((String) params[0], new Object[] {params[1], params[2]});
                return null;
            };
        };
    }

    // Posts data as the page at origin would, to the listener of jsObject; it is delivered only when
    // the listener allows that origin. The returned list receives the app's replies as they come.
    public static List<String> post(WebView web, String jsObject, String origin, boolean mainFrame,
            String data) {
        List<String> replies = new ArrayList<>();
        Object[] listener = LISTENERS.getOrDefault(web, Map.of()).get(jsObject);
        // Origins must match a rule string exactly. WebView's allowed origin rules also accept "*"
        // and wildcard subdomains.
        if (listener == null || !Arrays.asList((String[]) listener[0]).contains(origin)) {
            return replies;
        }
        InvocationHandler message = (proxy, method, args) ->
                "getPorts".equals(method.getName()) ? new InvocationHandler[0] : data;
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            if ("getOrCreatePeer".equals(method.getName())) {
                if (peer[0] == null) {
                    peer[0] = ((Callable<?>) args[0]).call();
                }
                return peer[0];
            }
            replies.add((String) args[0]);
            return null;
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
                (InvocationHandler) listener[1]).onPostMessage(web, message, Uri.parse(origin), mainFrame, reply);
        return replies;
    }
}
