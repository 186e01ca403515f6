/*
 * Stand-in for the web layer's receiving end: keeps every script the bridge evaluates, in order,
 * so the start can read each call's answer (ShadowWebView keeps only the last).
 */
package nl.ralneza.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Web extends ShadowWebView {

    public static final ConcurrentLinkedQueue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> terug) {
        super.evaluateJavascript(script, terug);
        SCRIPTS.add(script);
    }
}
