/*
 * Shows a web page whose URL and title come from the fragment arguments, with a back button that
 * returns to the previous screen. A loader is shown when each page starts loading, if the helper
 * has an activity, and is dismissed when the page finishes.
 */
package com.galdebex.vimo.ui.module.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.VimoAppHelper;

public class WebViewScreen extends VimoBaseScreen {

    public WebViewScreen() {
        this.screenName = "WebViewScreen";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once. Later calls return the cached view without loading the URL
        // again or attaching a new client.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_webview, container, false);
            ImageView btnBack = (ImageView) contentView.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVimoActivity().goBack();
                }
            });

            // Screen Title
            TextView lblScreenTitle = (TextView) contentView.findViewById(R.id.screenTitle);
            lblScreenTitle.setText(getArguments().getString("title"));
            ThemeManager.getManager().setRegularFont(lblScreenTitle);

            WebView webView = (WebView) contentView.findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.loadUrl(getArguments().getString("url"));
            // onPageStarted and onPageFinished pair showLoader with dismiss for each navigation,
            // including redirects and links followed inside the view.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    LoaderManager.dismiss();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // When the helper has no activity the loader is skipped, but onPageFinished
                    // still calls dismiss.
                    if (VimoAppHelper.getHelper().getActivity() != null) {
                        LoaderManager.showLoader(VimoAppHelper.getHelper().getActivity(), VimoAppHelper.getString(R.string.please_wait));
                    }
                }
            });
            // Called after the view is fully set up, so back is enabled only once the page has
            // been requested.
            getVimoActivity().enableBack();
        }
        return contentView;
    }
}
