package com.renvovia.pbso.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvovia.pbso.BuildConfig;

/**
 * Drawer item showing the privacy policy page; links open inside the same WebView.
 */
public class PrivacyPolicyFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(BuildConfig.PRIVACY_POLICY_URL);
        return webView;
    }
}
