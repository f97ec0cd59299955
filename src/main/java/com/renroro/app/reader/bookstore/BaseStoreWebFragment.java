/*
 * Hosts the book store web pages in a fragment. Once the host activity exists, it checks for a
 * stored user id and a network connection, then either asks the subclass to load web data with the
 * common parameter map or to show its error page. BaseWebViewClient routes every link the page
 * opens to customUrl. customUrl sends app-scheme URLs with an "app/<action>" path to per-action
 * hooks and opens any other URL in a new BookStoreWebPageActivity. Most hooks are empty for
 * subclasses to fill in, and JsListener exposes methods to page script.
 */
package com.renroro.app.reader.bookstore;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.utils.CommonUtil;
import com.renroro.app.reader.utils.LogUtil;
import com.renroro.app.reader.utils.StorageUtils;
import com.renroro.app.reader.utils.Toaster;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseStoreWebFragment extends Fragment {
    public BaseStoreWebFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the status check as soon as the host activity exists, so the first load or error
        // page needs no other trigger.
        refreshPageStatus();
    }

    /**
     * Both a non-empty stored "user_id" and an active connection are needed; if either is missing
     * the error page is shown and nothing loads. It is public, so it can be called again to retry.
     */
    public void refreshPageStatus() {
        if (!TextUtils.isEmpty(StorageUtils.getUserLoginInfo(PocketreadingApplication.getContext(), "user_id"))
                && CommonUtil.isConnectingToInternet(PocketreadingApplication.getContext())) {
            invisibleErrorPage();
            loadWebData(BookStoreHelper.getInstance().getCommonParamsMap());
        } else {
            showErrorPage();
        }
    }

    public void customUrl(String srcUrl) {
        if (srcUrl.startsWith(BookStoreHelper.SCHEME + ":")) {
            String[] urls = srcUrl.replaceAll(BookStoreHelper.SCHEME + "://", "").split("\\?");
            // An empty array occurs when only "?" characters follow the scheme prefix, since split
            // drops trailing empty strings; such a URL is opened as a plain page.
            if (urls == null || urls.length == 0) {
                startActivity(BookStoreWebPageActivity.newIntent(getActivity(), srcUrl));
                return;
            }
            // Parameters come from the text after the first "?" in the untouched URL, so the
            // scheme prefix does not affect them.
            HashMap<String, String> map = BookStoreHelper.getInstance().getUrlParamsMap(srcUrl);
            LogUtil.e(BookStoreHelper.SCHEME, map.toString());
            // Only the text before the first "?" chooses the action, compared exactly and
            // case-sensitively with "app/" plus an Action constant name.
            String urlAction = urls[0];
            // add to BookShelf
            if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.addtoshelf.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.addtoshelf.name());
                addBookShelf(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.freetrail.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.freetrail.name());
                freetrail(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.openview.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.openview.name());
                openview(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.toast.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.toast.name());
                toast(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.openbrowser.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.openbrowser.name());
                openbrowser(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.reward.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.reward.name());
                reward(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.postcomment.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.postcomment.name());
                postcomment(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.share.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.share.name());
                share(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.download.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.download.name());
                download(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.delfromshelf.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.delfromshelf.name());
                delfromshelf(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.deldownloadedbook.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.deldownloadedbook.name());
                deldownloadedbook(map);
            } else if (urlAction.equals(BookStoreHelper.AppUrl.APP
                    + "/" + BookStoreHelper.AppUrl.Action.openurl.name())) {
                LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.openurl.name());
                openurl(map);
            } else {
                // Unmatched actions, including search, which has no branch here, fall back to
                // opening the URL as a page.
                startActivity(BookStoreWebPageActivity.newIntent(getActivity(), srcUrl));
            }

        } else {
            // URLs without the app scheme open in a new BookStoreWebPageActivity rather than in
            // this WebView.
            startActivity(BookStoreWebPageActivity.newIntent(getActivity(), srcUrl));
        }
    }

    /**
     * Opens the decoded "url" parameter; if it is absent, map.get passes null to newIntent.
     */
    private void openurl(HashMap<String, String> map) {

        startActivity(BookStoreWebPageActivity.newIntent(getActivity(), map.get("url")));
    }

    /**
     * Shows the decoded "msg" parameter, passing 1000 as the duration to Toaster.
     */
    public void toast(HashMap<String, String> map) {
        Toaster.getInstance(PocketreadingApplication.getContext()).toast(PocketreadingApplication.getContext(),
                map.get("msg"), 1000);
    }

    /**
     * This and the following empty hooks do nothing unless a subclass overrides them.
     */
    public void addBookShelf(HashMap<String, String> map) {
    }

    public void freetrail(HashMap<String, String> map) {
    }

    public void openview(HashMap<String, String> map) {
    }

    public void openbrowser(HashMap<String, String> map) {
    }

    public void reward(HashMap<String, String> map) {
    }

    public void postcomment(HashMap<String, String> map) {
    }

    public void share(HashMap<String, String> map) {
    }


    public void download(HashMap<String, String> map) {
    }

    public void delfromshelf(HashMap<String, String> map) {
    }

    public void deldownloadedbook(HashMap<String, String> map) {
    }

    protected abstract void go2LoginPage();

    protected abstract void loadFinish();

    protected abstract void invisibleErrorPage();

    protected abstract void showErrorPage();

    protected abstract void setClientInfo();

    public abstract void loadWebData(Map<String, String> map);

    /**
     * Returning true from shouldOverrideUrlLoading stops the WebView from loading any URL itself,
     * so every in-page navigation goes through customUrl. Load errors switch to the subclass's
     * error page.
     */
    public final class BaseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("BookWebStore", "shouldOverrideUrlLoading-url:" + url);
            customUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.e("BookWebStore", "shouldOverrideUrlLoading-onReceivedError:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
            showErrorPage();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.e("BookWebStore", "onPageStarted-url:" + url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.e("BookWebStore", "onPageFinished-url:" + url);
            super.onPageFinished(view, url);
        }

    }

    public final class JsListener {
        /**
         * @return ClientInfo
         */
        @JavascriptInterface
        public String queryClientInfo() {
            LogUtil.e("BaseStore", "JsListener--queryClientInfo()");
            // The page asking for client info is what marks loading as finished, so loadFinish
            // runs on every query.
            loadFinish();
            return BookStoreHelper.getInstance().getClientInfo();
        }

        @JavascriptInterface
        public void addtoshelf(String data) {
            LogUtil.e("BaseStore", "addtoshelf()" + data);
        }

        /**
         * dom ready
         */
        @JavascriptInterface
        public void domready() {
        }
    }
}
