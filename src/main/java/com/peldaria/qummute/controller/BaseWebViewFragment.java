/*
 * Shows HTML strings in a WebView with JavaScript and DOM storage turned on, and keeps handles to
 * four option-menu items so subclasses can enable or disable them. The menu handles are captured
 * in onPrepareOptionsMenu, and hidden items are set to null so every enable/disable call on them
 * does nothing. Page scripts can push text through the "HTMLOUT" bridge; the text is kept in
 * mShareableContent and read back by getShareableContent. onCreateView must run before
 * updateWebView, since mWebView is only assigned there, and the host activity must be a
 * BottomNavActivity or the cast for the client throws.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaseWebViewClient;
import com.peldaria.qummute.model.WebViewRequest;

public class BaseWebViewFragment extends BaseFragment {

    /**
     * Written on the WebView's JavaScript bridge thread and read by subclasses; null until a page
     * script calls javaScriptCallback.
     */
    private String mShareableContent;
    private WebView mWebView;
    private WebViewRequest mWebViewRequest;
    private MenuItem mPreviousMenuItem;
    private MenuItem mNextMenuItem;
    private MenuItem mShareMenuItem;
    private MenuItem mDeleteMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (WebView) view.findViewById(R.id.webView);
        // Draws the WebView on a hardware layer.
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Exposes the inner object to page scripts under the global name HTMLOUT; only its
        // @JavascriptInterface method can be called from the page.
        mWebView.addJavascriptInterface(new JavaScriptInterfaceObject(), "HTMLOUT");
        mWebView.setWebViewClient(new BaseWebViewClient(getActivity(), (BottomNavActivity) getActivity(), mWebView));

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // findItem returns null when the inflated menu has no such id, so every handle may be null
        // and each enable/disable method checks for it.
        mPreviousMenuItem = menu.findItem(R.id.prev_item);
        mNextMenuItem = menu.findItem(R.id.next_item);
        mShareMenuItem = menu.findItem(R.id.share_item);
        mDeleteMenuItem = menu.findItem(R.id.delete_item);

        // Nullify items that are not visible (and so should not be manipulated).
        if (mPreviousMenuItem != null && !mPreviousMenuItem.isVisible()) {
            mPreviousMenuItem = null;
        }
        if (mNextMenuItem != null && !mNextMenuItem.isVisible()) {
            mNextMenuItem = null;
        }
        if (mShareMenuItem != null && !mShareMenuItem.isVisible()) {
            mShareMenuItem = null;
        }
        if (mDeleteMenuItem != null && !mDeleteMenuItem.isVisible()) {
            mDeleteMenuItem = null;
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.webview_options, menu);
    }

    public void updateWebView(String htmlContent) {
        // Null or empty content is ignored, so the page already loaded stays on screen.
        if (htmlContent != null && htmlContent.length() > 0) {
            mWebView.loadDataWithBaseURL("", htmlContent, "text/html", "UTF-8", null);
        }
    }

    public void enableOptionsMenuItems() {
        enablePreviousMenuItem();
        enableNextMenuItem();
        enableShareMenuItem();
        enableDeleteMenuItem();
    }

    public void disableOptionsMenuItems() {
        disablePreviousMenuItem();
        disableNextMenuItem();
        disableShareMenuItem();
        disableDeleteMenuItem();
    }

    /**
     * Each enable/disable pair also swaps the icon, so the toolbar shows a greyed image for a
     * disabled item rather than relying on the enabled flag alone.
     */
    public void enablePreviousMenuItem() {
        if (mPreviousMenuItem != null) {
            mPreviousMenuItem.setEnabled(true);
            mPreviousMenuItem.setIcon(R.drawable.ic_action_arrow_up);
        }
    }

    public void disablePreviousMenuItem() {
        if (mPreviousMenuItem != null) {
            mPreviousMenuItem.setEnabled(false);
            mPreviousMenuItem.setIcon(R.drawable.ic_action_arrow_up_disabled);
        }
    }

    public void enableNextMenuItem() {
        if (mNextMenuItem != null) {
            mNextMenuItem.setEnabled(true);
            mNextMenuItem.setIcon(R.drawable.ic_action_arrow_down);
        }
    }

    public void disableNextMenuItem() {
        if (mNextMenuItem != null) {
            mNextMenuItem.setEnabled(false);
            mNextMenuItem.setIcon(R.drawable.ic_action_arrow_down_disabled);
        }
    }

    public void enableShareMenuItem() {
        if (mShareMenuItem != null) {
            mShareMenuItem.setEnabled(true);
            mShareMenuItem.setIcon(R.drawable.ic_action_share);
        }
    }

    public void disableShareMenuItem() {
        if (mShareMenuItem != null) {
            mShareMenuItem.setEnabled(false);
            mShareMenuItem.setIcon(R.drawable.ic_action_share_disabled);
        }
    }

    public void enableDeleteMenuItem() {
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setEnabled(true);
            mDeleteMenuItem.setIcon(R.drawable.ic_action_delete);
        }
    }

    public void disableDeleteMenuItem() {
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setEnabled(false);
            mDeleteMenuItem.setIcon(R.drawable.ic_action_delete_disabled);
        }
    }

    public String getShareableContent() {
        return mShareableContent;
    }

    /**
     * Bridge object for page scripts; the method below runs on a WebView background thread, not
     * the UI thread.
     */
    private class JavaScriptInterfaceObject {
        @JavascriptInterface
        public void javaScriptCallback(String shareableContent) {
            mShareableContent = shareableContent;
        }
    }

}
