package im.crisp.client.internal.chatui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import im.crisp.client.R;
import im.crisp.client.internal.ui.views.CornerWebView;

/**
 * Shows a web page inside the chat, in place of the messages; the header offers the way back.
 */
public final class WebViewFragment extends Fragment {

    /**
     * Bundle key for the URL. It is namespaced with the class name so it cannot collide with other
     * argument keys.
     */
    private static final String ARG_URL = "im.crisp.client.internal.chatui.WebViewFragment.URL";

    /**
     * The no-argument constructor lets the framework recreate this fragment; the URL is restored
     * from the arguments.
     */
    public WebViewFragment() {
    }

    /**
     * The URL goes into the arguments rather than a field, because the framework keeps the
     * arguments when it recreates the fragment.
     */
    public WebViewFragment(@NonNull String url) {
        final Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        setArguments(arguments);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_webview, container, false);
        CornerWebView webView = view.findViewById(R.id.crisp_sdk_webview);
        // Pages opened from the chat are regular sites, which generally need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed in the page stay in this view instead of leaving for a browser.
        webView.setWebViewClient(new WebViewClient());
        final Bundle arguments = getArguments();
        final String url = arguments != null ? arguments.getString(ARG_URL) : null;
        // Without a URL, for example after the no-argument constructor with no arguments set, the
        // view stays blank instead of failing.
        if (url != null) {
            webView.loadUrl(url);
        }
        return view;
    }
}
