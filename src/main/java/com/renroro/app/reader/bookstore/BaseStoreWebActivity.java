/*
 * An abstract Activity base for bookstore web pages. Links clicked in the page reach customUrl
 * through BaseWebViewClient; custom-scheme links of the form "app/<action>" go to a matching
 * handler, and any other URL opens in a new BookStoreWebPageActivity. When a book has a bookbid
 * and checkChapterListExit(bookid) is false, addBookShelf and freetrail do not finish at once:
 * they store their map and buttonType and start DownService. downReceiver, registered in onResume
 * and unregistered in onStop, then replays the stored call once that chapter download finishes.
 * Subclasses own the WebView and supply rendering and JavaScript calls through the abstract hooks
 * at the end; JsListener gives page scripts book status and client info.
 */
package com.renroro.app.reader.bookstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.dao.DaoColumn;
import com.renroro.app.reader.dao.beans.BookColumn;
import com.renroro.app.reader.down.service.DownService;
import com.renroro.app.reader.download.DownloadTask;
import com.renroro.app.reader.http.HttpRequestUrl;
import com.renroro.app.reader.http.RequestHttpClient;
import com.renroro.app.reader.model.bean.BaseType;
import com.renroro.app.reader.net.GsonRequest;
import com.renroro.app.reader.net.RequestManager;
import com.renroro.app.reader.response.CommonResponseHandler;
import com.renroro.app.reader.ui.CatalogueListActivity;
import com.renroro.app.reader.ui.TurnPageActivity;
import com.renroro.app.reader.utils.BusinessUtil;
import com.renroro.app.reader.utils.CommonUtil;
import com.renroro.app.reader.utils.LogUtil;
import com.renroro.app.reader.utils.StorageUtils;
import com.renroro.app.reader.utils.Toaster;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Handlers are public and non-final, so subclasses can override actions such as searchBook or
 * share that have no body here.
 */
public abstract class BaseStoreWebActivity extends Activity implements View.OnClickListener{


	/**
	 * Set in onCreate and later read by commitNum for getNetworkType, so commitNum must not run
	 * before onCreate.
	 */
	PocketreadingApplication application;
	
	/**
	 * Holds the last addBookShelf parameters so downReceiver can call addBookShelf again with the
	 * same map after the chapter download completes.
	 */
	public HashMap<String, String> addBookShelfMap = new HashMap<String, String>();
	/**
	 * Reset to -1 after a replay, so a later unrelated TYPE_DONE broadcast does not run the stored
	 * action a second time.
	 */
	int buttonType = -1;// 1 freetrail 2 bookshelf
	/**
	 * Assigned on every freetrail call, even when the version check then fails, and replayed by
	 * downReceiver when buttonType is 1.
	 */
	public HashMap<String, String> freetrailMap = new HashMap<String, String>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (PocketreadingApplication) getApplicationContext();
	}

	/**
	 * Reloads the page only when a non-empty "user_id" is stored and the device is online; if
	 * either is missing, the error page is shown instead. commitNum calls this after a successful
	 * reward so the page reflects the new state.
	 */
	public void refreshPageStatus(){
		if(!TextUtils.isEmpty(StorageUtils.getUserLoginInfo(PocketreadingApplication.getContext(), "user_id")) 
				&& CommonUtil.isConnectingToInternet(PocketreadingApplication.getContext())){
			invisibleErrorPage();
			loadWebData(BookStoreHelper.getInstance().getCommonParamsMap());
		}else{
			showErrorPage();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here is paired with unregistration in onStop, so DownService results reach
		// this Activity only while it is in the foreground.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(DownService.ACTION);
		registerReceiver(downReceiver, mFilter);
	}

	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Any exception from unregistering is swallowed, for example when the receiver is not
		// currently registered.
		try{
			unregisterReceiver(downReceiver);			
		}catch(Exception e){}
	}

	@Override
	public void onClick(View view) {

	}

	public void customUrl(String srcUrl) {
		if (srcUrl.startsWith(BookStoreHelper.SCHEME + ":")) {
			String[] urls = srcUrl.replaceAll(BookStoreHelper.SCHEME + "://", "").split("\\?");
			// split returns an empty array only when the stripped remainder is made of '?'
			// characters alone; such a URL is opened as a page.
			if (urls == null || urls.length == 0) {
				startActivity(BookStoreWebPageActivity.newIntent(this, srcUrl));
				return;
			}
			HashMap<String, String> map = BookStoreHelper.getInstance().getUrlParamsMap
					(srcUrl);
			LogUtil.e(BookStoreHelper.SCHEME, map.toString());
			String urlAction = urls[0];
			if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.addtoshelf.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.addtoshelf.name());
				addBookShelf(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.freetrail.name())) {
				// freetrail
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.freetrail.name());
				freetrail(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.openview.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.openview.name());
				openview(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.toast.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.toast.name());
				toast(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.openbrowser.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.openbrowser.name());
				openbrowser(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.reward.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.reward.name());
				reward(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.postcomment.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.postcomment.name());
				postcomment(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.share.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.share.name());
				share(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.download.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.download.name());
				download(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.delfromshelf.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.delfromshelf.name());
				delfromshelf(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.deldownloadedbook.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.deldownloadedbook.name());
				deldownloadedbook(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.openurl.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.openurl.name());
				openurl(map);
			} else if (urlAction.equals("app/" + BookStoreHelper.AppUrl.Action.search.name())) {
				LogUtil.e(BookStoreHelper.SCHEME, BookStoreHelper.AppUrl.Action.search.name());
				searchBook(map);
			} else {
				startActivity(BookStoreWebPageActivity.newIntent(this, srcUrl));
			}
		} else {
			startActivity(BookStoreWebPageActivity.newIntent(this, srcUrl));
		}
		return;
	}

	private void openurl(HashMap<String, String> map) {
		startActivity(BookStoreWebPageActivity.newIntent(this, map.get("url")));
	}

	public void searchBook(HashMap<String, String> map) {

	}

	/**
	 * The "msg" value is shown as given, with 1000 passed as the duration argument.
	 */
	public void toast(HashMap<String, String> map) {
		Toaster.getInstance(PocketreadingApplication.getContext()).toast(PocketreadingApplication.getContext(), map.get("msg"), 1000);
	}

	/**
	 * Does nothing unless "version" is exactly "1.0.0". Otherwise it either writes the shelf row
	 * directly or first fetches the chapter list and finishes later through downReceiver.
	 */
	public void addBookShelf(HashMap<String, String> map) {
		String version = map.get("version");
		if (isVersionMatch(version)) {
			String booktype = map.get("booktype");
			String bookid = map.get("bookid");
			String bookauthor = map.get("bookauthor");
			String bookname = map.get("bookname");
			String totalchapters = map.get("totalchapters");
			String bookdescription = map.get("bookdescription");
			String updatedate = map.get("updatedate");
			String bookcoverurl = map.get("bookcoverurl");
			String bookbid = map.get("bookbid");
			String buytype = map.get("buytype");
			// Stored before the branch so the download path can replay this call with the same
			// parameters.
			addBookShelfMap = map;
			// A book without bookbid, or one whose chapter list check passes, is inserted at once;
			// any other book first downloads "111chapter.zip".
			if (TextUtils.isEmpty(bookbid) || BookStoreHelper.getInstance().checkChapterListExit(bookid)) {
				DaoColumn mDaoColumn = new DaoColumn(this, BookColumn.class);
				BookColumn mBookColumn = new BookColumn();
				mBookColumn.setId(bookid);
				// Only books with a bookbid get the "#"-prefixed file format and typeid "1"; the
				// cover image is named by bookbid for those books and by bookid otherwise.
				if(!TextUtils.isEmpty(bookbid))
					mBookColumn.setFile_format("#" + bookbid);
				mBookColumn.setAuthor(bookauthor);
				if(!TextUtils.isEmpty(bookbid)){
					mBookColumn.setTypeid("1");
					mBookColumn.setImgurl(StorageUtils.BOOKSHELF_FILE_ROOT + bookbid + BusinessUtil.book_image_suffix);
				}else{
					mBookColumn.setImgurl(StorageUtils.BOOKSHELF_FILE_ROOT + bookid + BusinessUtil.book_image_suffix);
				}
				mBookColumn.setName(bookname);
				mBookColumn.setChapterPosition(1);
				mBookColumn.setProgress("0%");
				mBookColumn.setProgressPosition(0);
				mBookColumn.setChapter("第1章");
				mBookColumn.setLastReadTime(System.currentTimeMillis());
				mBookColumn.setColumn_bk_05(totalchapters);// 总章节
				mBookColumn.setDes(bookdescription);
				// Remark: buytype "0" gives "1"; any other buytype gives "3" when booktype is "1",
				// else "2". Example: buytype "1" with booktype "2" gives "2".
				if ("0".equals(buytype)) {
					mBookColumn.setRemark("1");
				} else {
					if ("1".equals(booktype)) {
						mBookColumn.setRemark("3");
					} else {
						mBookColumn.setRemark("2");
					}
				}
				mBookColumn.setUpdate(updatedate);
                // Column_bk_04 is "1" only for buytype "0" and "0" for every other value,
                // including a missing one.
                if ("0".equals(buytype)) {
                    mBookColumn.setColumn_bk_04("1");
                } else {
                    mBookColumn.setColumn_bk_04("0");
                }
				mDaoColumn.insert(mBookColumn);
				Toaster.getInstance(PocketreadingApplication.getContext()).toast(this, "收藏成功", 1000);
				// Passes "[bookid]" to the subclass's changeBookStatus and sends the result to the
				// page, so the page can update its button for that book.
				callJs(changeBookStatus("[" + bookid + "]"));
				//同步云端
				new Thread(new Runnable(){
					@Override
					public void run() {
						RequestHttpClient.getInstance().synCloudBook(new CommonResponseHandler(BaseStoreWebActivity.this), 
								BaseStoreWebActivity.this,bookid,"1");
					}
				}).start();
				
				// The destination path repeats the rule used for setImgurl above, so the saved
				// cover lands where the shelf row expects it.
				new DownloadTask(this, null).execute(new String[]{
						bookcoverurl,
						StorageUtils.BOOKSHELF_FILE_ROOT + (TextUtils.isEmpty(bookbid) ? bookid : bookbid) + BusinessUtil.book_image_suffix,
						"1",
						"66"
				});
				return;
			}else{
				CommonUtil.getInstance().showLoadingDialog("收藏中...", this, null);
				buttonType = 2;
				// The book's folder is created before the download so DownService has its target
				// directory; mkdirs also creates missing parents.
				File file = new File(StorageUtils.ONLINE_FILE_ROOT + bookid);
				if(!file.exists()){
					file.mkdirs();
				}
	    		startDown(String.format(HttpRequestUrl.BOOK_CHAPTER_URL_PARAMS,bookid),
						StorageUtils.ONLINE_FILE_ROOT + bookid, "111chapter.zip");
			} 
		} 
	}

	/**
	 * Same two-way split as addBookShelf. The direct branch inserts the book through the
	 * application and opens TurnPageActivity; the other branch downloads the chapter list with
	 * buttonType 1.
	 */
	public void freetrail(HashMap<String, String> map) {
		this.freetrailMap = map;
		String version = map.get("version");
		if (isVersionMatch(version)) {
			String bookid = map.get("bookid");
			String booktype = map.get("booktype");
			String buytype = map.get("buytype");
			String bookbid = map.get("bookbid");
			String bookauthor = map.get("bookauthor");
			String bookname = map.get("bookname");
			String totalchapters = map.get("totalchapters");
			String bookdescription = map.get("bookdescription");
			String updatedate = map.get("updatedate");
			String bookcoverurl = map.get("bookcoverurl");
			if(TextUtils.isEmpty(bookbid) || BookStoreHelper.getInstance().checkChapterListExit(bookid)){
				boolean isChapTotalBuy = false;
				// buytype "0" gives isChapTotalBuy true and status "2"; "1" and any other value,
				// including null, keep false and "3".
				String bookFreeStatus = "3";
				if ("0".equals(buytype)) {
					isChapTotalBuy = true;
					bookFreeStatus = "2";
				} else if ("1".equals(buytype)) {
					isChapTotalBuy = false;
					bookFreeStatus = "3";
				}
				PocketreadingApplication pocketreadingApplication = (PocketreadingApplication) getApplication();
				// Integer.parseInt throws NumberFormatException if "totalchapters" is missing or
				// not numeric, so the reader is not opened.
				pocketreadingApplication.insertBook(bookid, bookname, bookauthor, 1, Integer
								.parseInt(totalchapters), isChapTotalBuy, bookcoverurl,
						false, bookdescription);

				Intent intent = new Intent(getApplicationContext(), TurnPageActivity.class);
				intent.putExtra("bookId", bookid);
				intent.putExtra("bookYiDongId", bookbid);
				intent.putExtra("isYdBook", !TextUtils.isEmpty(bookbid));
				intent.putExtra("bookFreeStatus", bookFreeStatus);
				startActivity(intent);
			}else{
				CommonUtil.getInstance().showLoadingDialog("加载中", this, null);
				buttonType = 1;
				File file = new File(StorageUtils.ONLINE_FILE_ROOT + bookid);
				if(!file.exists()){
					file.mkdirs();
				}
	    		startDown(String.format(HttpRequestUrl.BOOK_CHAPTER_URL_PARAMS,bookid),
						StorageUtils.ONLINE_FILE_ROOT + bookid, "111chapter.zip");
			}
			
		}
	}
	
	
	/**
	 * Only the "chapterslist" view is handled. A missing "view" key throws NullPointerException at
	 * the equals call, and a missing or non-numeric "totalchapters" fails in parseInt.
	 */
	public void openview(HashMap<String, String> map) {
		String version = map.get("version");
		if (isVersionMatch(version)) {
			if (map.get("view").equals("chapterslist")) {
				String bookid = map.get("bookid");
				// The name comes from the "title" key here, while the other handlers read
				// "bookname".
				String bookName = map.get("title");
				String booktype = map.get("booktype");
				String buytype = map.get("buytype");
				String bookbid = map.get("bookbid");
				String bookauthor = map.get("bookauthor");
				String totalchapters = map.get("totalchapters");
				String bookdescription = map.get("bookdescription");
				String updatedate = map.get("updatedate");
				String bookcoverurl = map.get("bookcoverurl");
				boolean isChapTotalBuy = false;
				String bookFreeStatus = "3";
				if ("0".equals(buytype)) {
					isChapTotalBuy = true;
					bookFreeStatus = "2";
				} else if ("1".equals(buytype)) {
					isChapTotalBuy = false;
					bookFreeStatus = "3";
				}
				Intent mIntent = new Intent(this, CatalogueListActivity.class);
				mIntent.putExtra("bookId", bookid);
				mIntent.putExtra("bookYiDongId", bookbid);
				// isYdBook is put only when bookbid is non-empty, so CatalogueListActivity sees no
				// extra at all in the other case.
				if (!TextUtils.isEmpty(bookbid)) {
					mIntent.putExtra("isYdBook", true);
				}
				mIntent.putExtra("bookName", bookName);
				mIntent.putExtra("author", bookauthor);
				mIntent.putExtra("bookCoverUrl", bookcoverurl);
				mIntent.putExtra("bookDes", bookdescription);
				mIntent.putExtra("chapterIndex", 1);
				mIntent.putExtra("maxChapterIndex", Integer.parseInt(totalchapters));
				mIntent.putExtra("isChapTotalBuy", isChapTotalBuy);
				mIntent.putExtra("bookFreeStatus", bookFreeStatus);
				startActivity(mIntent);
			}
		}
	}
	
	/**
	 * Trims the URL and hands it to whichever installed app handles ACTION_VIEW; an empty or
	 * missing url does nothing.
	 */
	public void openbrowser(HashMap<String, String> map) {
		String version = map.get("version");
		if (isVersionMatch(version)) {
			String url = map.get("url");
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url.trim());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}
	
	
	/**
	 * Shows a cancelable confirmation with the amount; only the positive button calls commitNum,
	 * and cancel sends nothing.
	 */
	public void reward(HashMap<String, String> map) {
		String version = map.get("version");
		if (isVersionMatch(version)) {
			final String bookid = map.get("bookid");
			final String amount = map.get("amount");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle("提示");
			builder.setMessage("是否要打赏" + amount + "书豆?");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					commitNum(bookid, amount);
				}
			});
			builder.create().show();
		}
	}
	
	public void postcomment(HashMap<String, String> map) {
		String version = map.get("version");
		if (isVersionMatch(version)) {

		}
	}
	
	public void share(HashMap<String, String> map) {

	}

	public void download(HashMap<String, String> map) {
	}
	
	/**
	 * Removes only the database row and read record; downloaded files are left in place, unlike
	 * deldownloadedbook.
	 */
	public void delfromshelf(HashMap<String, String> map) {
		String bookid = map.get("bookid");
		DaoColumn daoColumn = new DaoColumn(this, BookColumn.class);
		daoColumn.deleteById(bookid);
		callJs(changeBookStatus("[" + bookid + "]"));
		CommonUtil.getInstance().delReadRecord(this,bookid);
	}

	public void deldownloadedbook(HashMap<String, String> map) {
		String bookid = map.get("bookid");
		File bookDir = new File(StorageUtils.ONLINE_FILE_ROOT
				+ bookid);
		// Deletion runs only when the book folder resolves strictly inside ONLINE_FILE_ROOT; a
		// bookid such as "../x" resolves elsewhere and the files are kept. The row, page status
		// and read record are cleared in both cases.
		if (isInsideFolder(new File(StorageUtils.ONLINE_FILE_ROOT), bookDir)) {
			StorageUtils.delete(bookDir);
		}
		DaoColumn daoColumn = new DaoColumn(this, BookColumn.class);
		daoColumn.deleteById(bookid);
		callJs(changeBookStatus("[" + bookid + "]"));
		CommonUtil.getInstance().delReadRecord(this,bookid);
	}
	
	
	/**
	 * Only the exact string "1.0.0" matches; null, "1.0" or "1.0.1" make every version-gated
	 * handler do nothing.
	 */
	private boolean isVersionMatch(String version) {
		return "1.0.0".equals(version);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The added separator stops
	 * the base itself and siblings from matching: with base /a/b, /a/bc and /a/b are false, /a/b/c
	 * is true, and /a/b/../c becomes /a/c and is false. An IOException gives false.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	
	protected void startDown(String downUrl,String path,String fileName){
		Intent intent = new Intent(DownService.START_ACTION);
		// Setting the package limits the START_ACTION intent to a service inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("url",downUrl);
		intent.putExtra("path", path);
		intent.putExtra("fileName", fileName);
		startService(intent);
	}
	
	
	private BroadcastReceiver downReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}

		private void handleIntent(Intent intent) {
			if (null == intent
					|| !intent.getAction().equals(
							DownService.ACTION)) { // 动作检测
				return;
			}
			int type = intent.getIntExtra("type", -1);
			String url = intent.getStringExtra("url");
			switch (type) {
			// Only completion of a chapter-info download, identified by its URL prefix, closes the
			// dialog and replays the pending action; other finished downloads are ignored.
			case DownService.TYPE_DONE:
				// resume the pending action once the chapter list download has finished
				if(!TextUtils.isEmpty(url) && url.startsWith("http://" + HttpRequestUrl.IP_HOST + "/android/book/downloadbookinfo.jsp?bookId=")){
					CommonUtil.getInstance().dismissLoadingDialog();
					// Replay takes place only when a map was stored for the action that started
					// the download; an empty map just clears buttonType.
					if(buttonType == 1 && !freetrailMap.isEmpty()){
						freetrail(freetrailMap);
					}else if (buttonType == 2 && !addBookShelfMap.isEmpty()) {
						addBookShelf(addBookShelfMap);
					}
					buttonType = -1;
				}
				break;
			// Type 9 and TYPE_FAILED only close the loading dialog; buttonType and the stored maps
			// are left unchanged.
			case 9:
			case DownService.TYPE_FAILED:
				CommonUtil.getInstance().dismissLoadingDialog();
				break;
			}
		}
	};
	
	/**
	 * Builds the reward URL from the book id, the stored "user_id" (passed twice), client version
	 * info and the "KONGAD_APPKEY" meta value, then sends it signed by CommonUtil.signUrl. A
	 * getNetworkType of 0 is treated as offline and nothing is sent.
	 */
	private void commitNum(String bookId,String num){
		final String reqUrl = String.format(HttpRequestUrl.REWARD_COMMIT, bookId,
				StorageUtils.getUserLoginInfo(this, "user_id"), num, StorageUtils.getUserLoginInfo(this, "user_id"),
				CommonUtil.getCverInfo(this), CommonUtil.getMetaValue(this, "KONGAD_APPKEY"));
		CommonUtil.getInstance().showLoadingDialog("正在提交打赏，请稍候", this, null, false);
		if (application.getNetworkType() != 0) {
			RequestManager.addRequest(new GsonRequest<BaseType>(CommonUtil.signUrl(reqUrl), BaseType.class, null,
					new Response.Listener<BaseType>() {
						@Override
						public void onResponse(BaseType baseType) {
							CommonUtil.getInstance().dismissLoadingDialog();
							// "0000" shows the server message and reloads the page, "0001" also
							// opens the insufficient-funds prompt, and any other code shows a
							// generic failure; every path closes the loading dialog first.
							if("0000".equals(baseType.ret)){
								Toaster.showToast(BaseStoreWebActivity.this, baseType.msg, 1000);
								refreshPageStatus();
							}else if("0001".equals(baseType.ret)){
								Toaster.showToast(BaseStoreWebActivity.this, baseType.msg, 1000);
								CommonUtil.showMoneyNotEnough(BaseStoreWebActivity.this);
							}else {
								Toaster.showToast(BaseStoreWebActivity.this, "打赏失败，请稍候再试", 1000);
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							CommonUtil.getInstance().dismissLoadingDialog();
							Toaster.showToast(BaseStoreWebActivity.this, "打赏失败，请稍候再试", 1000);
						}}
					), this);
		}else{
			Toast.makeText(this, "获取失败，请检查网络", Toast.LENGTH_SHORT).show();
			CommonUtil.getInstance().dismissLoadingDialog();
		}
	}
	
	/**
	 * shouldOverrideUrlLoading always returns true, so the WebView never loads a clicked URL
	 * itself: every link goes through customUrl, which opens plain links in a new
	 * BookStoreWebPageActivity.
	 */
	public final class BaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			LogUtil.e("BookWebStore", "shouldOverrideUrlLoading-url:" + url);
			customUrl(url);
			return true;
		}

		/**
		 * Any load error swaps in the subclass's error page.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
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
	
	/**
	 * Forwards each page title to setWebTitle, letting the subclass show it.
	 */
	public final class BaseWebViewChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			setWebTitle(title);
		}
	}
	

	
	public final class JsListener {
		@JavascriptInterface
		public String queryBookStatus(String bookIds) {
			LogUtil.e("BaseStore", "JsListener--queryBookStatus()" + bookIds);
			return changeBookStatus(bookIds);
		}

		@JavascriptInterface
		public void domready() {
			LogUtil.e("BaseStore", "JsListener--domready()");
		}

		@JavascriptInterface
		public String queryClientInfo() {
			// A page asking for client info also signals, through loadFinish, that its load is
			// complete.
			LogUtil.e("BaseStore", "JsListener--queryClientInfo()");
			loadFinish();
			return BookStoreHelper.getInstance().getClientInfo();
		}
	}
	
	/**
	 * Hooks each subclass must supply: loading data into its WebView, showing or hiding the error
	 * page, running JavaScript with callJs, and building the status string for a list of book ids.
	 */
	public abstract void loadWebData(Map<String, String> map);
	protected abstract void loadFinish();
	protected abstract void showErrorPage();
	protected abstract void invisibleErrorPage();
	protected abstract void callJs(final String result);
	protected abstract void setClientInfo();
	protected abstract void setWebTitle(String title);
	protected abstract String changeBookStatus(String bookIds);
	
	
	
}
