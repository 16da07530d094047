// Stand-in for the part of Chromium's WebViewFactoryProvider (a renderer, not rebuilt) that the app
// reaches: the class loader that holds SupportLibReflectionUtil, and the statics' file chooser result.
// Two Robolectric shadows, registered in src/test/resources/robolectric.properties, hand it to
// WebView.getFactory() and WebViewFactory.getProvider(); every other call keeps Robolectric's answer.
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ChromiumWebViewShadow extends ShadowWebView {
    @Implementation
    protected static WebViewFactoryProvider getFactory() {
        WebViewFactoryProvider robolectric = ShadowWebView.getFactory();
        return proxy(WebViewFactoryProvider.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getWebViewClassLoader":
                    // Chromium's provider returns the class loader of the installed WebView
                    // package. Here it is the loader of this stub's own classes, so
                    // androidx.webkit finds the SupportLibReflectionUtil beside it.
                    return SupportLibReflectionUtil.class.getClassLoader();
                case "getStatics":
                    return proxy(WebViewFactoryProvider.Statics.class, (statics, call, params) ->
                            "parseFileChooserResult".equals(call.getName())
                                    ? parseFileChooserResult((int) params[0], (Intent) params[1])
                                    : call.invoke(robolectric.getStatics(), params));
                default:
                    return method.invoke(robolectric, args);
            }
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Uri[] parseFileChooserResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        ClipData clip = intent.getClipData();
        if (clip == null) {
            return intent.getData() == null ? null : new Uri[] {intent.getData()};
        }
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = clip.getItemAt(i).getUri();
        }
        return uris;
    }

    @Implements(WebViewFactory.class)
    public static class Factory {
        @Implementation
        protected static WebViewFactoryProvider getProvider() {
            return getFactory();
        }
    }
}
