/*
 * Shows a store web page in an ObservableWebView and links it to native features: loading the page
 * with extra query parameters, reporting bookshelf status back to the page script, and posting
 * comments through a native input bar. onCreate reads the url extra, wires the views and WebView,
 * then calls refreshPageStatus from the base class; pull-to-refresh, retry and a successful
 * comment call it again. The page requests a comment through postcomment, which stores bookid,
 * commentid and replyto in fields that publishComment reads when the comment button is pressed.
 * Horizontal scroll reports hide the input bar and keyboard again.
 */
package com.renroro.app.reader.bookstore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renroro.app.book.R;
import com.renroro.app.reader.dao.DaoColumn;
import com.renroro.app.reader.dao.beans.BookColumn;
import com.renroro.app.reader.http.HttpRequestUrl;
import com.renroro.app.reader.model.bean.BaseType;
import com.renroro.app.reader.net.GsonRequest;
import com.renroro.app.reader.net.RequestManager;
import com.renroro.app.reader.utils.CommonUtil;
import com.renroro.app.reader.utils.LogUtil;
import com.renroro.app.reader.utils.StorageUtils;
import com.renroro.app.reader.utils.Toaster;
import com.renroro.app.reader.utils.ViewTools;
import com.renroro.app.reader.v2.util.DensityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookStoreWebPageActivity extends BaseStoreWebActivity implements ObservableWebView.ObservableScrollListener {
	private ObservableWebView webview;
	public Button btnGo2BookShelf, btnRetry;
	public LinearLayout llError;
	ImageView iv_title_left;
	LinearLayout ll_title_left;
	TextView tv_title_name;
	String url;
	private SwipeRefreshLayout refresh;
	private EditText etInput;
	private Button btnComment;
	/**
	 * Set by postcomment and read by publishComment. commentid is reset to "" when the input is
	 * emptied, so clearing the text turns a reply into a plain comment.
	 */
	String bookid, commentid, replyto;
	private LinearLayout comment_ll;
	/**
	 * Set true when postcomment shows the keyboard and false on scroll, so repeated postcomment
	 * calls open the keyboard only once until the page is scrolled.
	 */
	boolean isShowInputKey = false;
	/**
	 * Queried by changeBookStatus, where a non-null result for an id counts as that book being on
	 * the shelf.
	 */
	DaoColumn daoColumn = new DaoColumn(this, BookColumn.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_webpage_layout);
		getPassData();
		initViews();
		initData();
		refreshPageStatus();
	}

	/**
	 * The url is stored under the "url" extra that getPassData reads back; without it the url
	 * field stays null.
	 */
	public static Intent newIntent(Context context, String url) {
		Intent intent = new Intent(context, BookStoreWebPageActivity.class);
		intent.putExtra("url", url);
		return intent;
	}

	private void initData() {
	}

	private void getPassData() {
		url = getIntent().getStringExtra("url");
	}

	private void initViews() {
		webview = (ObservableWebView) findViewById(R.id.webview);
		webview.setObservableScrollListener(this);
		comment_ll = (LinearLayout) findViewById(R.id.comment_ll);
		etInput = (EditText) findViewById(R.id.etInput);
		etInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The reply label is an image span over a single space, so deleting it or all
				// typed text brings the length to 0 and drops the reply target.
				if (s.toString().length() == 0) {
					commentid = "";
				}
			}
		});
		btnComment = (Button) findViewById(R.id.btnComment);
		btnComment.setOnClickListener(this);

		ll_title_left = (LinearLayout) findViewById(R.id.ll_title_left);

		iv_title_left = (ImageView) findViewById(R.id.iv_title_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		ll_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back walks the WebView history first and closes the screen only when there is
				// nothing left to go back to.
				if (webview.canGoBack()) {
					webview.goBack();
				} else {
					finish();
				}
			}
		});

		llError = (LinearLayout) findViewById(R.id.llError);
		btnRetry = (Button) findViewById(R.id.btnRetry);
		btnGo2BookShelf = (Button) findViewById(R.id.btnGo2BookShelf);

		btnRetry.setOnClickListener(this);
		btnGo2BookShelf.setVisibility(View.GONE);
		btnGo2BookShelf.setOnClickListener(this);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		refresh.setColorSchemeResources(R.color.color800d1a);
		refresh.setProgressViewOffset(false, 0,
				DensityUtil.dip2px(this, 20));
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPageStatus();
			}
		});
		initWebViewSetting();
	}

	private void initWebViewSetting() {
		// 设置webview适应手机屏幕添加
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setAppCacheEnabled(true);
		webview.setVerticalScrollbarOverlay(false);
		webview.setHorizontalScrollbarOverlay(false);
		webview.getSettings().setCacheMode(
				WebSettings.LOAD_DEFAULT);
		webview.clearCache(true);// 每次开启web清除缓存
		webview.clearHistory();// 每次开启web清除历史
		webview.setWebChromeClient(new BaseWebViewChromeClient());
		webview.setWebViewClient(new BaseWebViewClient());

		// Page script reaches the JsListener methods through the global name "Native".
		webview.addJavascriptInterface(new JsListener(), "Native");
	}
	@Override
	protected void setClientInfo() {
		LogUtil.e("BookStore", "setClientInfo()");
		LogUtil.e("BookWebStore", "javascript:window.setClientInfo("
				+ BookStoreHelper.getInstance().getClientInfo() + ")");
		// The client info string is inserted directly as the call argument, so it must already be
		// a valid JavaScript expression such as a JSON object.
		webview.loadUrl("javascript:window.setClientInfo("
				+ BookStoreHelper.getInstance().getClientInfo() + ")");
	}
	@Override
	protected void invisibleErrorPage() {
		llError.setVisibility(View.GONE);
	}
	@Override
	protected void showErrorPage() {
		llError.setVisibility(View.VISIBLE);
	}
	@Override
	public void loadWebData(Map<String, String> urlParamsMap) {
		HashMap<String, String> originaMap = BookStoreHelper.getInstance()
				.getUrlParamsMap(url);
		if (originaMap.containsKey("cver")) {
			urlParamsMap.remove("cver");
		}
		if (originaMap.containsKey("gpid")) {
			urlParamsMap.remove("gpid");
		}
		if (originaMap.containsKey("userId")) {
			urlParamsMap.remove("userId");
		}
		String params = BookStoreHelper.getInstance().createMap2UrlParams(
				urlParamsMap);

		if (!TextUtils.isEmpty(params)) {
			String symbol;
			if (url.contains("?")) {
				symbol = "&";
			} else {
				symbol = "?";
			}
			url += symbol + params;
		}

		webview.loadUrl(url);
	}

	@Override
	protected void loadFinish() {
		// Posted to the UI thread so the refresh spinner can be stopped whatever thread the base
		// class calls this from.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (refresh.isRefreshing()) {
					refresh.setRefreshing(false);
				}
			}
		});
	}

	@Override
	protected void setWebTitle(String title) {
		tv_title_name.setText(title);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRetry:
			refreshPageStatus();
			break;
		case R.id.btnComment:
			// Trimmed text must be at least six characters long. The leading space that carries
			// the reply label is trimmed away, so the label never counts toward the length.
			if (etInput.getText().toString().trim().length() <= 5) {
				Toaster.getInstance(this).toast(this,
						"提示语：您输入的内容不足5个字！", 1000);
				etInput.requestFocus();
			} else {
				if (!CommonUtil.isConnectingToInternet(this)) {
					Toast.makeText(this, "网络异常，请稍候再试", Toast.LENGTH_SHORT).show();
					return;
				}
				// Uses the target stored by the most recent postcomment call.
				publishComment(bookid, commentid, replyto);
			}
			break;
		}
	}

	@Override
	public void postcomment(HashMap<String, String> map) {
		super.postcomment(map);
		comment_ll.setVisibility(View.VISIBLE);
		etInput.requestFocus();
		if (!isShowInputKey) {
			isShowInputKey = true;
			CommonUtil.showSoftInput(etInput);
		}
		bookid = map.get("bookid");
		commentid = TextUtils.isEmpty(map.get("commentid")) ? "" : map
				.get("commentid");
		replyto = map.get("replyto");
		setInputText(replyto);
	}
	/**
	 * Draws the reply label into a drawable, lays it as an ImageSpan over one space, and puts the
	 * cursor at index 1 so typed text follows the label. With no replyto the input is simply
	 * cleared.
	 */
	private void setInputText(String replyto) {
		if (!TextUtils.isEmpty(replyto)) {
			// render the "reply to" prefix as an image span in front of the input
			SpannableString spanString = new SpannableString(" ");
			TextView imgText = new TextView(this);
			imgText.setTextColor(Color.parseColor("#333333"));
			imgText.setText("回复" + replyto + ":");
			imgText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.comment_size));
			Drawable d = ViewTools.getInstance().view2Drawable(imgText);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			spanString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			etInput.setText(spanString);
			etInput.setSelection(1);
		} else {
			etInput.setText("");
		}
		etInput.setFocusable(true);
		etInput.setFocusableInTouchMode(true);
		etInput.requestFocus();
	}

	private void publishComment(String bookid, String commentid, String replyto) {
		String userId = StorageUtils.getUserLoginInfo(this,
				"user_id");
		String reqUrl = "";
		String commentNickname = "";
		// The span holds no real text, so the reply label is added to the sent content here, but
		// only when there is a commentid.
		if (!TextUtils.isEmpty(commentid)) {
			commentNickname = "回复" + replyto + ":";
		}
		try {
			// UTF-8 is a charset every Java runtime must support, so the catch is not reached in
			// practice.
			reqUrl = String.format(HttpRequestUrl.PUBLISH_COMMENT_URL,
					userId,
					bookid,
					URLEncoder.encode(
							commentNickname + etInput.getText().toString().trim(), "utf-8"),
					commentid);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CommonUtil.getInstance().showLoadingDialog("正在发表", this, null, false);
		// Volley delivers both callbacks on the main thread, so they can touch the views directly.
		RequestManager.addRequest(new GsonRequest<BaseType>(CommonUtil.signUrl(reqUrl),
				BaseType.class, null, new Response.Listener<BaseType>() {
					@Override
					public void onResponse(BaseType response) {
						CommonUtil.getInstance().dismissLoadingDialog();
						// Returning here keeps the comment bar visible along with the typed text.
						if (null == response) {
							Toast.makeText(BookStoreWebPageActivity.this, "发表失败，请稍候再试",
									Toast.LENGTH_SHORT).show();
							return;
						}
						// On this code the input is cleared and the page reloaded. Any other code
						// keeps the text and reopens the keyboard for another try.
						if ("0000".equals(response.ret)) {
							etInput.setText("");
							Toast.makeText(BookStoreWebPageActivity.this,
									response.msg, Toast.LENGTH_SHORT).show();
							refreshPageStatus();
						} else {
							Toast.makeText(BookStoreWebPageActivity.this,
									response.msg, Toast.LENGTH_SHORT).show();
							CommonUtil.showSoftInput(etInput);
						}

						// Reached for every non-null response, so the bar closes on both success
						// and a rejected comment.
						comment_ll.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(BookStoreWebPageActivity.this, "发表失败，请稍候再试",
								Toast.LENGTH_SHORT).show();
						CommonUtil.showSoftInput(etInput);
						CommonUtil.getInstance().dismissLoadingDialog();
						etInput.requestFocus();
					}
				}), this);
	}

	@Override
	protected String changeBookStatus(String bookIds) {
		LogUtil.e("bookStore", "changeBookStatus():" + bookIds);
		// When "[" is present, the first and last characters are assumed to be the brackets and
		// are cut off.
		if(bookIds.contains("[")){
			bookIds=bookIds.substring(1, bookIds.length()-1);
		}
		bookIds = bookIds.replaceAll("\"", "");
		String[] bookIdArr;
		JSONArray jsonArray = new JSONArray();
		if (bookIds.contains(",")) {
			bookIdArr = bookIds.split(",");
		} else {
			bookIdArr = new String[] { bookIds };

		}
		for (int i = 0; i < bookIdArr.length; i++) {
			LogUtil.e("bookStore", "bookIdArr[" + i + "]=" + bookIdArr[i]);
			boolean inBookShelf = false;
			if (null != daoColumn.queryById(bookIdArr[i])) {
				inBookShelf = true;
			}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("bookId", bookIdArr[i]);
				jsonObject.put("inBookShelf", inBookShelf);
			} catch (JSONException e) {
			}
			jsonArray.put(jsonObject);
		}
		LogUtil.e("bookStore", "changeBookStatus()-- webview.loadUrl:" + jsonArray.toString());
		return jsonArray.toString();
	}
	@Override
	protected void callJs(String jsString) {
		webview.loadUrl("javascript:window.web.onGetBookStatus(" + jsString
				+ ")");
	}
	@Override
	public void onScrollChangend(int dx, int dy) {
		if (dx != 0) {
			if (comment_ll.getVisibility() == View.VISIBLE) {
				comment_ll.setVisibility(View.GONE);
			}
			CommonUtil.hideSoftInput(this);
			isShowInputKey = false;
		}
	}
}
