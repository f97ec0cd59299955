/*
 * Drives a search screen: on start it loads a ranked book list and a set of hot keywords from the
 * server, or from a cache when offline, and as the user types it shows a dropdown mixing earlier
 * queries kept in preferences with suggestions fetched by a background task. A Handler is the hub:
 * a worker thread posts the message that starts the first load, the text watcher posts SEARCH
 * messages that launch SearchTask, and dropdown clicks post SEARCH_CLICK to run the search button.
 * The search button's click handler appends the query to a '#'-joined history string and opens the
 * result list screen. Views are bound in onCreateView and the listeners that need the host
 * activity are attached in onActivityCreated, which must run before any load or text event.
 */
package com.renroro.app.reader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renroro.app.book.R;
import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.constants.Constant;
import com.renroro.app.reader.dao.beans.SearchTop10Info;
import com.renroro.app.reader.http.HttpRequestUrl;
import com.renroro.app.reader.inface.impls.OnLoadingInterface;
import com.renroro.app.reader.model.bean.LabelColumnData;
import com.renroro.app.reader.net.GsonRequest;
import com.renroro.app.reader.net.RequestManager;
import com.renroro.app.reader.ui.BookInfoActivity;
import com.renroro.app.reader.ui.SearchPageActivity;
import com.renroro.app.reader.ui.SearchResultListActivity;
import com.renroro.app.reader.utils.CommonUtil;
import com.renroro.app.reader.utils.LogUtil;
import com.renroro.app.reader.utils.Md5Util;
import com.renroro.app.reader.utils.PreferencesUtils;
import com.renroro.app.reader.utils.StorageUtils;
import com.renroro.app.reader.utils.StringUtils;
import com.renroro.app.reader.view.KeywordsFlow;
import com.renroro.app.reader.widget.ResizeLayout;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPageFragment extends BaseFragment implements View.OnClickListener, OnLoadingInterface, AdapterView.OnItemClickListener {

    final String TAG = SearchPageFragment.class.getSimpleName();

    /**
     * Message.what codes for the handler; LOAD_TOP10 and LOAD_KEYS are matched but do nothing, and
     * any other code, such as the 12 sent at start, runs the default branch.
     */
    final byte SEARCH = 0x01;
    final byte SEARCH_CLICK = 0x02;
    final byte LOAD_TOP10 = 0x03;
    final byte LOAD_KEYS = 0x04;
    /**
     * Preferences key for the search history, stored as one string of queries joined by '#'.
     */
    final String SEARCH_HOSTORY = "search_history";

    /**
     * Hot keywords parsed from the server, static so every instance shares them; it starts empty,
     * so feeding the keyword view adds nothing until parseSearchKey sets it.
     */
    public static String[] keywords = {};
    AutoCompleteTextView actInput;
    ImageButton ibSearch, ibBack, ibClear;
    Button btnRetry, btnGo2BookShelf;
    FrameLayout flInfo, flInput, llKeysRefresh;
    RelativeLayout loadingView;
    KeywordsFlow keywordsFlow;
    ImageButton ibKeysRefresh;
    ProgressBar pbKeysRefresh1;
    /**
     * Format string filled in SearchTask with the URL-encoded query and the client version.
     */
    private final String SEARCH_URL = HttpRequestUrl.SUGGEST;
    /**
     * A Handler built without a Looper runs its messages on the thread that created the fragment,
     * which lets the start-up thread and the text watcher hand work to that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SEARCH:
                search((String) msg.obj);
                break;
            case SEARCH_CLICK:
                ibSearch.performClick();
                hideKeyboard();
                break;
            case LOAD_TOP10:
                break;
            case LOAD_KEYS:
                break;
            default:
                // Reached by the 12 posted from onActivityCreated: shows the spinner and starts
                // the ranked list request.
                showLoading();
                loadTop10();
                break;
            }
        };
    };
    /**
     * True after the resize listener saw the layout shrink, false after it grew or kept its
     * height; the back button reads it.
     */
    boolean isShowSoftInput = true;
    /**
     * Animation duration in milliseconds handed to the keyword view.
     */
    private long durationTime = 1500;
    SearchPageActivity mActivity;
    LinearLayout llContainer, llError, llLoading;
    List<LabelColumnData.Book> top10Data;
    TextView tvTitleInfo, tvSearchTitle;
    /**
     * Backing list for the dropdown; onActivityCreated replaces it and SearchTask swaps in its own
     * list, so an adapter built earlier may still hold an older list.
     */
    private List<Suggest> suggestList = new ArrayList<SearchPageFragment.Suggest>();
    ScrollView sv;
    MyArrayAdapter adapter;

    public SearchPageFragment() {
        super();
    }

    public static SearchPageFragment newInstance() {
        return new SearchPageFragment();
    }

    /**
     * The bundle is ignored; both factories return a fresh instance.
     */
    public static SearchPageFragment newInstance(Bundle bundle) {
        return newInstance();
    }

    /**
     * 填充关键词到视图
     */
    private static void feedKeywordsFlow(KeywordsFlow keywordsFlow,
            String[] arr) {
        // Reads at most KeywordsFlow.MAX entries; a shorter array feeds all it has.
        for (int i = 0; i < KeywordsFlow.MAX && i < arr.length; i++) {
            keywordsFlow.feedKeyword(arr[i]);
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
            Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        View view = null;
        // Without a container the base class supplies the view, and none of the fields below are
        // bound.
        if (container == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            view = inflater.inflate(R.layout.fragment_search_top_page,
                    container, false);
            sv = (ScrollView) view.findViewById(R.id.sv);
            llContainer = (LinearLayout) view.findViewById(R.id.llContainer);
            llLoading = (LinearLayout) view.findViewById(R.id.llLoading);
            llError = (LinearLayout) view.findViewById(R.id.llError);
            flInfo = (FrameLayout) view.findViewById(R.id.flInfo);
            flInput = (FrameLayout) view.findViewById(R.id.flInput);
            tvTitleInfo = (TextView) view.findViewById(R.id.tvTitleInfo);

            // Starts in input mode, with the loading panel visible and the error panel hidden
            // until the first request answers.
            flInfo.setVisibility(View.GONE);
            flInput.setVisibility(View.VISIBLE);

            btnRetry = (Button) view.findViewById(R.id.btnRetry);
            btnGo2BookShelf = (Button) view.findViewById(R.id.btnGo2BookShelf);
            btnRetry.setOnClickListener(this);
            btnGo2BookShelf.setOnClickListener(this);
            btnGo2BookShelf.setVisibility(View.INVISIBLE);

            pbKeysRefresh1 = (ProgressBar) view
                    .findViewById(R.id.pbKeysRefresh1);
            llKeysRefresh = (FrameLayout) view.findViewById(R.id.llKeysRefresh);
            ibKeysRefresh = (ImageButton) view.findViewById(R.id.ibKeysRefresh);
            llKeysRefresh.setOnClickListener(this);

            llError.setVisibility(View.GONE);
            llLoading.setVisibility(View.VISIBLE);

            keywordsFlow = (KeywordsFlow) view.findViewById(R.id.keywordsFlow);
            keywordsFlow.setOnClickListener(this);
            keywordsFlow.setDuration(durationTime);

            ResizeLayout resizaLayout = (ResizeLayout) view.findViewById(R.id.resizaLayout);
            resizaLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
                @Override
                public void OnResize(int w, int h, int oldw, int oldh) {
                    // A shrinking height, for example 1200 to 700, sets the flag; any growth or an
                    // equal height clears it.
                    if (h<oldh) {
                        isShowSoftInput = true;
                    }else{
                        isShowSoftInput = false;
                    }
                }
            });
            // Tapping a keyword copies it into the field, moves the cursor to its end and runs the
            // search button; setText also fires the text watcher, which posts a SEARCH message for
            // suggestions.
            keywordsFlow.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v instanceof TextView){
                        String keyword = ((TextView)v).getText().toString();
                        actInput.setText(keyword);
                        actInput.setSelection(keyword.length());
                        ibSearch.performClick();
                    }
                }
            });
            tvSearchTitle = (TextView) view.findViewById(R.id.tvSearchTitle);

            actInput = (AutoCompleteTextView) view.findViewById(R.id.actInput);
            ibSearch = (ImageButton) view.findViewById(R.id.ibSearch);
            ibClear = (ImageButton) view.findViewById(R.id.ibClear);
            ibBack = (ImageButton) view.findViewById(R.id.ibBack);
            ibClear.setVisibility(View.INVISIBLE);

            ibSearch.setOnClickListener(this);
            ibClear.setOnClickListener(this);
            ibBack.setOnClickListener(this);
            actInput.setOnItemClickListener(this);

            actInput.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.search_keylist_bg_new));
            actInput.setDropDownVerticalOffset(10);
            // A threshold of 0 lets the dropdown open with an empty field, which is how the
            // history list appears on a tap.
            actInput.setThreshold(0);
            // Returns true for every action, so the editor consumes all of them; only the search
            // action starts a search.
            actInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_SEARCH){
                        ibSearch.performClick();
                    }
                	
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be SearchPageActivity; every load and click path then goes
        // through mActivity.
        mActivity = (SearchPageActivity) getActivity();
        actInput.addTextChangedListener(watcher);
        // Any touch on the scroll view hides the keyboard; returning false lets the scroll view
        // still handle the touch.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtil.hideSoftInput(mActivity);
                return false;
            }
        });
        
        actInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // Tapping the field reopens the history dropdown.
        actInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchHistory();
            }
        });
        // Both lists are recreated before the start-up load, so that load fills empty lists.
        suggestList = new ArrayList<Suggest>();
        top10Data = new ArrayList<LabelColumnData.Book>();
        // The worker thread only posts the message; the loading work itself runs on the handler's
        // thread in the default branch.
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(12);
            };
        }.start();
    }

    private void showLoading() {
        llLoading.setVisibility(View.VISIBLE);
        llError.setVisibility(View.GONE);
    }

    private void showError() {
        llLoading.setVisibility(View.GONE);
        llError.setVisibility(View.VISIBLE);
    }

    private void dismissLoadingAndError() {
        llLoading.setVisibility(View.GONE);
        llError.setVisibility(View.GONE);
    }

    /**
     * Builds the ranked list URL from 'all', the user id, the client version and an app key read
     * from manifest meta-data. The MD5 of the unsigned URL is the cache key, so the same user and
     * version read and write the same cache entry.
     */
    private void loadTop10() {
        String reqUrl = String.format(HttpRequestUrl.SEARCH_PAGE_URL, "all", StorageUtils.getUserLoginInfo(getActivity(), "user_id"), CommonUtil.getCverInfo(getActivity()), CommonUtil.getMetaValue(getActivity(), "KONGAD_APPKEY"));
        final String key = Md5Util.getMD5Str(reqUrl);
        // A network type of 0 counts as offline and goes to the cache branch.
        if (mActivity.application.getNetworkType() != 0) {
            executeRequest(new GsonRequest<SearchTop10Info>(
                    CommonUtil.signUrl(reqUrl), SearchTop10Info.class, null,
                    new Response.Listener<SearchTop10Info>() {
                        @Override
                        public void onResponse(SearchTop10Info searchTop10Info) {
                            // Only ret '0000' with a non-empty list is cached and drawn; an empty
                            // list or any other code shows the error panel.
                            if ("0000".equals(searchTop10Info.ret)) {
                                List<LabelColumnData.Book> list = searchTop10Info.topBook2Book();
                                if (list.size() > 0) {
                                    mActivity.application.saveObject(
                                            searchTop10Info, key);
                                    top10Data.clear();
                                    top10Data.addAll(list);
                                    addTop10Item();
                                    dismissLoadingAndError();
                                    // parseSearchKey must run before feedKeywordsFlow so that the
                                    // new MAX and keyword array are used together.
                                    parseSearchKey(searchTop10Info.getHotKeys());
                                    keywordsFlow.rubKeywords();
                                    feedKeywordsFlow(keywordsFlow, keywords);
                                    keywordsFlow.go2Show(KeywordsFlow.ANIMATION_IN);
                                    pbKeysRefresh1.setVisibility(View.INVISIBLE);
                                    ibKeysRefresh.setVisibility(View.VISIBLE);
                                } else {
                                    showError();
                                }
                                // The title is set for any '0000' response, even when the list was
                                // empty and the error panel is showing.
                                tvSearchTitle.setText(searchTop10Info.getHotSearchTitle());
                            } else {
                                showError();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            showError();
                            Toast.makeText(mActivity, "获取失败，请稍候再试",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }));
        } else {
            // Offline, the toast always shows and cached data is drawn if present; the keyword
            // view is not updated on this path.
            Toast.makeText(mActivity, "获取失败，请检查网络",
                    Toast.LENGTH_SHORT).show();

            if (mActivity.application.isExistDataCache(key)) {
                SearchTop10Info searchTop10Info = (SearchTop10Info) mActivity.application.readObject(key);
                top10Data.clear();
                top10Data.addAll(searchTop10Info.topBook2Book());
                addTop10Item();
                dismissLoadingAndError();
                tvSearchTitle.setText(searchTop10Info.getHotSearchTitle());
            } else {
                showError();
            }
        }
    }

    private void loadHotKeys() {
        // Same request as loadTop10 but with 'hotkeys' as the first field, so it has its own cache
        // key; when offline nothing is sent and the refresh controls keep their state.
        String reqUrl = String.format(HttpRequestUrl.SEARCH_PAGE_URL, "hotkeys", StorageUtils.getUserLoginInfo(getActivity(), "user_id"), CommonUtil.getCverInfo(getActivity()), CommonUtil.getMetaValue(getActivity(), "KONGAD_APPKEY"));
        final String key = Md5Util.getMD5Str(reqUrl);
        if (mActivity.application.getNetworkType() != 0) {
            executeRequest(new GsonRequest<SearchTop10Info>(
                    CommonUtil.signUrl(reqUrl), SearchTop10Info.class, null,
                    new Response.Listener<SearchTop10Info>() {
                        @Override
                        public void onResponse(SearchTop10Info searchTop10Info) {
                            if ("0000".equals(searchTop10Info.ret)) {
                                mActivity.application.saveObject(searchTop10Info, key);
                                String keys = searchTop10Info.getHotKeys();
                                if (!TextUtils.isEmpty(keys)) {
                                    parseSearchKey(keys);
                                    keywordsFlow.rubKeywords();
                                    feedKeywordsFlow(keywordsFlow, keywords);
                                    keywordsFlow.go2Show(KeywordsFlow.ANIMATION_IN);
                                    // Restores the refresh icon if a refresh had swapped it for
                                    // the spinner.
                                    if (ibKeysRefresh.getVisibility() != View.VISIBLE) {
                                        pbKeysRefresh1.setVisibility(View.INVISIBLE);
                                        ibKeysRefresh.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // The empty-keys, bad-code and error branches also swap the
                                    // spinner back for the icon, so the spinner stops on every
                                    // answer.
                                    pbKeysRefresh1.setVisibility(View.INVISIBLE);
                                    ibKeysRefresh.setVisibility(View.VISIBLE);
                                }
                            } else {
                                pbKeysRefresh1.setVisibility(View.INVISIBLE);
                                ibKeysRefresh.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Also dismisses the shared loading dialog before restoring the
                            // refresh icon.
                            CommonUtil.getInstance().dismissLoadingDialog();
                            Toast.makeText(mActivity, "获取失败，请稍候再试",
                                    Toast.LENGTH_SHORT).show();
                            pbKeysRefresh1.setVisibility(View.INVISIBLE);
                            ibKeysRefresh.setVisibility(View.VISIBLE);
                        }
                    }));
        }
    }

    /**
     * Expects 'N;k1,k2,...': '6;a,b,c' sets MAX to 6 and keywords to [a, b, c]. Input with no
     * second part, such as '6', sets MAX and then fails on index 1, so keywords keep their old
     * values; a first part that is not a number changes neither.
     */
    private void parseSearchKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            try {
                KeywordsFlow.MAX = Integer.valueOf(key.split(";")[0]);
                keywords = key.split(";")[1].split(",");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inflates one row per book and appends it to llContainer without removing earlier rows; each
     * row's tag holds its index into top10Data, which the click reads back.
     */
    public void addTop10Item() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        for (int i = 0; i < top10Data.size(); i++) {
            View view = inflater.inflate(R.layout.book_no_image_item_layout,
                    null);
            setItemData(top10Data.get(i), view, i, top10Data.size());
            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the source of the visit in the shared application field before
                    // opening the book page.
                    PocketreadingApplication.cc = Constant.CC_SEARCH_PAGE;
                    Intent mIntent = new Intent(getActivity(),
                            BookInfoActivity.class);
                    mIntent.putExtra("bookId", top10Data.get((Integer) view.getTag()).getBookId());
                    getActivity().startActivity(mIntent);
                }
            });
            llContainer.addView(view);
        }
    }

    /**
     * With 10 books, rows 0 to 2 get the first number background and rows 3 to 9 the second, the
     * labels read 1 to 10, and row 9 hides its divider.
     */
    private void setItemData(LabelColumnData.Book book, View view, int position, int count) {
        TextView tvIndex = (TextView) view.findViewById(R.id.tvIndex);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
        TextView tvDes = (TextView) view.findViewById(R.id.tvDes);
        View driver = view.findViewById(R.id.driver);
        if (position < 3) {
            tvIndex.setBackgroundResource(R.drawable.number_bg1);
        } else {
            tvIndex.setBackgroundResource(R.drawable.number_bg2);
        }
        if (position == count - 1) {
            driver.setVisibility(View.INVISIBLE);
        } else {
            driver.setVisibility(View.VISIBLE);
        }
        tvIndex.setText(String.valueOf(position + 1));
        tvName.setText(book.getBookName());
        tvAuthor.setText(book.getBookAuthor());
        tvDes.setText(book.getBookDescription());
    }

    /**
     * Builds a new adapter over the current suggestList, because SearchTask may have replaced the
     * list the old adapter held; nothing is shown when the list is empty.
     */
    public void showPopWindow() {
        if (!suggestList.isEmpty()) {
            adapter = new MyArrayAdapter(
           		 mActivity.application,R.layout.search_result_item, suggestList);
            actInput.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            actInput.showDropDown();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing if the input method service is unavailable.
        if (imm != null) {
            imm.hideSoftInputFromWindow(actInput.getWindowToken(), 0);
        }
    }

    /**
     * 文字变化监听
     */
    TextWatcher watcher = new TextWatcher() {
        // Trimmed text from before the change, compared in afterTextChanged.
        String lastStr = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The clear button shows for any non-empty text, including text made only of spaces.
            if (!TextUtils.isEmpty(s.toString())) {
                ibClear.setVisibility(View.VISIBLE);
            } else {
                ibClear.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            lastStr = s.toString().trim();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String nowStr = s.toString().trim();
            // The current list is cleared first, so an old dropdown empties before new results
            // arrive.
            suggestList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Text that is empty after trimming shows the history. Otherwise a request is posted
            // only when the trimmed text changed: adding a trailing space to 'abc' gives 'abc'
            // both times and sends nothing.
            if (TextUtils.isEmpty(nowStr)) {
                // 显示缓存记录
                showSearchHistory();
            } else {
                if (!nowStr.equals(lastStr)) {
                    Message msg = handler.obtainMessage(SEARCH);
                    msg.obj = nowStr;
                    handler.sendMessage(msg);

                }
            }

        }
    };

    /**
     * Reads the history string, splits it on '#' and drops repeats through Suggest.equals, so
     * 'a#b#a' gives a, b in first-seen order. Entries get an empty id, which makes the adapter
     * draw them in history style and makes a click run a search instead of opening a book.
     */
    protected void showSearchHistory() {
        suggestList.clear();
        String searchHistory = PreferencesUtils.getString(mActivity, SEARCH_HOSTORY);
        if (!TextUtils.isEmpty(searchHistory)) {
            String[] arr = searchHistory.split("#");
            for (int i = 0; i < arr.length; i++) {
                Suggest suggest = new Suggest();
                suggest.setId("");
                suggest.setTitle(arr[i]);
                if(!suggestList.contains(suggest)){
                    suggestList.add(suggest);
                }
            }
            if (!suggestList.isEmpty()) {
                adapter = new MyArrayAdapter(
                		 mActivity.application,R.layout.search_result_item, suggestList);
                 actInput.setAdapter(adapter);
                 actInput.showDropDown();
            }               

        }
        
    }

    /**
     * 把搜索历史中以关键字开头的记录加入提示列表
     * 
     * word 关键字，返回匹配的记录。
     * 
     */
    private List<Suggest> getSuggest(String word) {
        // Case-sensitive prefix match over the '#'-split history, with repeats removed: 'ab#abc#b'
        // and 'ab' give ab, abc. With an empty history the only entry is the empty string, which
        // matches no non-empty word.
        List<Suggest> res = new ArrayList<Suggest>();
        String searchHistory = PreferencesUtils.getString(mActivity, SEARCH_HOSTORY);
        String[] arr = searchHistory.split("#");
        for (int i = 0; i < arr.length; i++) {
            if(arr[i].startsWith(word)){
                Suggest suggest = new Suggest();
                suggest.setId("");
                suggest.setTitle(arr[i]);
                if(!res.contains(suggest)){
                    res.add(suggest);
                }
                
            }
        }
        return res;
    }

    @Override
    public void onDismiss() {
        RequestManager.cancelAll(this);
    }

    @Override
    public void onCancle() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Retry reloads both the ranked list and the keywords.
        case R.id.btnRetry:
            showLoading();
            loadTop10();
            loadHotKeys();
            break;
        case R.id.ibBack:
            // Both branches leave the screen; when the keyboard was last seen open, it is hidden
            // first.
            if(isShowSoftInput){
                CommonUtil.hideSoftInput(mActivity);
                mActivity.exitActivity();
            }else{
                mActivity.exitActivity();
            }
            break;
        case R.id.ibSearch:
            String cotent = actInput.getText().toString().trim();

            // The network check comes before the empty check, so an empty field while offline
            // still gets the network toast.
            if (!CommonUtil.isConnectingToInternet(mActivity)) {
                Toast.makeText(mActivity, "网络异常，请检查网络", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            if (StringUtils.isEmpty(cotent)) {
                Toast.makeText(mActivity, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                actInput.requestFocus();
                return;
            }
            // Appends the query to the history with '#'. Repeats are stored and are removed only
            // when read, and a query containing '#' reads back as several entries.
            String searchHistory = PreferencesUtils.getString(mActivity, SEARCH_HOSTORY);
            if(TextUtils.isEmpty(searchHistory)){
                PreferencesUtils.putString(mActivity, SEARCH_HOSTORY, cotent);
            }else{
                PreferencesUtils.putString(mActivity, SEARCH_HOSTORY, searchHistory+"#"+cotent);
            }
            LogUtil.e(SearchPageFragment.class.getSimpleName(), "SEARCH_HOSTORY:"+PreferencesUtils.getString(mActivity, SEARCH_HOSTORY));
            // The trimmed query goes to the result list under 'searchKey'.
            Intent intent = new Intent(mActivity, SearchResultListActivity.class);
            intent.putExtra("searchKey", cotent);
            startActivityForResult(intent, 100);
            mActivity.overridePendingTransition(R.anim.slide_in_right1,
                    R.anim.slide_out_left1);
            break;
        case R.id.llKeysRefresh:
            if (!CommonUtil.isConnectingToInternet(mActivity)) {
                Toast.makeText(mActivity, "网络异常，请检查网络", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // The spinner replaces the refresh icon until loadHotKeys answers.
            pbKeysRefresh1.setVisibility(View.VISIBLE);
            ibKeysRefresh.setVisibility(View.INVISIBLE);
            loadHotKeys();
            break;
        case R.id.ibClear:
            // Clearing the text fires the watcher, which shows the history dropdown.
            actInput.setText("");
            actInput.requestFocus();
            break;
        default:
            break;
        }
    }

    public void setKeyPress(int keycode) {
        try {
            // Runs the shell command 'input keyevent <code>' as a separate process; an IOException
            // is only printed.
            String keyCommand = "input keyevent " + keycode;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(keyCommand);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        String keyId = "";
        // The index is bounds-checked because suggestList may have been replaced since the
        // dropdown was drawn.
        if(position>=0 && position < suggestList.size()){
            keyId = suggestList.get(position).getId();
        }
        // A non-empty id marks a server suggestion and opens that book. History entries post
        // SEARCH_CLICK, which the handler processes on a later pass of its loop to run the search
        // button and hide the keyboard.
        if(!TextUtils.isEmpty(keyId)){
            Intent mIntent = new Intent(getActivity(),
                    BookInfoActivity.class);
            mIntent.putExtra("bookId", keyId);
            getActivity().startActivity(mIntent);
        }else{
            Message msg = handler.obtainMessage(SEARCH_CLICK);
            msg.obj = view;
            handler.sendMessage(msg);
        }
    }
    
    public void search(String key) {
        // Nothing is fetched when offline, and history matches are gathered only inside the task,
        // so typing offline shows no suggestions.
        if (mActivity.application.getNetworkType() != 0) {
            new SearchTask().execute(key);
        }
    }
    
    class SearchTask extends AsyncTask<String, Void, String> {
        /**
         * Start time in milliseconds, used only for the logged duration.
         */
        Long starTime = 0L;// 记录程序执行时间
        /**
         * Set only after the response parses as JSON; onPostExecute compares it with the field's
         * current text.
         */
        public String resultKey;
        List<Suggest> found = new ArrayList<Suggest>();

        @Override
        protected String doInBackground(String... params) {
            starTime = System.currentTimeMillis();
            LogUtil.e("SearchBookActivity", "start Time:" + starTime);

            String key = params[0];
            HttpClient hClient = new DefaultHttpClient();
            try {
                // Fills the suggest URL with the UTF-8 encoded key and the client version.
                String suggestUrl = String.format(SEARCH_URL, URLEncoder.encode(key, "UTF-8"),CommonUtil.getCverInfo());
                LogUtil.e(TAG, "suggestUrl:" + suggestUrl);
                HttpGet hGet = new HttpGet(suggestUrl);
                ResponseHandler<String> rHandler = new BasicResponseHandler();
                // The task fills its own list, which onPostExecute hands to the UI thread. getSuggest
                // returns the history entries that start with the key. Because it runs before the
                // network call, history matches always come before server results in the dropdown.
                found = getSuggest(key);
                String data = hClient.execute(hGet, rHandler);
                JSONObject jsonObj = new JSONObject(data);
                long endTime = System.currentTimeMillis() - starTime;
                LogUtil.e("SearchBookActivity", "search Time:" + endTime / 1000f);
                LogUtil.e("SearchBookActivity", "jsonObj:" + jsonObj);
                resultKey = key;
                // Server suggestions come only from an array under response.docs; any other shape
                // leaves just the history matches.
                JSONObject spellcheckObj = jsonObj.getJSONObject("response");
                LogUtil.e(SearchPageFragment.class.getSimpleName(), "suggestUrl:"+suggestUrl+"----"+spellcheckObj.toString());
                if (spellcheckObj.has("docs") && (spellcheckObj.get("docs") instanceof JSONArray)) {
                    JSONArray docsArr = spellcheckObj.getJSONArray("docs");
                    if (docsArr != null && docsArr.length() > 0) {
                        TypeToken<List<Suggest>> token = new TypeToken<List<Suggest>>() {};
                        List<Suggest> suggestRes = new Gson().fromJson(docsArr.toString(), token.getType());
                        if (suggestRes != null) {
                            found.addAll(suggestRes);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and the task still returns normally, keeping whatever
                // found already holds.
                Log.w("Error", e.toString());
            } finally {
                // The client is shut down on every path, since each task creates its own.
                hClient.getConnectionManager().shutdown();
            }
            // The result is always null; data reaches onPostExecute through the found and
            // resultKey fields.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Drops stale answers: if the 'ab' task finishes after the field reads 'abc',
            // resultKey differs and nothing changes. If the request failed before resultKey was
            // set, it stays null, so even history matches are not shown.
            if(!found.isEmpty() && actInput.getText().toString().trim().equals(resultKey)){
                suggestList = found;
                showPopWindow();
            }
        }

    }
    /**
     * Dropdown item that Gson fills from each doc's id and title, or that the history code builds
     * with an empty id.
     */
    public static class Suggest {
        private String id;
        private String title;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
        
        /**
         * AutoCompleteTextView puts this text in the field when an item is chosen, and
         * ArrayAdapter's filter matches against it.
         */
        @Override
        public String toString() {
            return title;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Two Suggests are equal when both id and title match; other objects fall back to
            // identity. Both history lists rely on this to drop repeats.
            boolean isEqual = true;
            if(obj instanceof Suggest){
                Suggest suggest = (Suggest)obj;
                isEqual = id.equals(suggest.id)&&title.equals(suggest.title);
            }else{
                isEqual = super.equals(obj);
            }
            return isEqual;
        }
        
    }

    /**
     * Draws history items and server items with different text views inside one row layout.
     */
    public class MyArrayAdapter extends ArrayAdapter<Suggest>{
        private int resourceId;
        public MyArrayAdapter(Context context, int textViewResourceId,
        	List<Suggest> objects) {
        super(context, textViewResourceId, objects);
        this.resourceId = textViewResourceId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A new row is inflated on each call; convertView is not reused.
        	Suggest suggest = getItem(position);
        	View view;
        	LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	view = vi.inflate(resourceId, parent, false);
        	TextView online_user_list_item_textview = (TextView)view.findViewById(R.id.online_user_list_item_textview);
        	TextView online_user_list_item_textview_history = (TextView)view.findViewById(R.id.online_user_list_item_textview_history);
        	// An empty id selects the history text view; any other id selects the suggestion text
        	// view.
        	if(TextUtils.isEmpty(suggest.id)){
        	    online_user_list_item_textview.setVisibility(View.GONE);
        	    online_user_list_item_textview_history.setVisibility(View.VISIBLE);
        	    online_user_list_item_textview_history.setText(suggest.getTitle());
        	}else{
        	    online_user_list_item_textview_history.setVisibility(View.GONE);
        	    online_user_list_item_textview.setVisibility(View.VISIBLE);
        	    online_user_list_item_textview.setText(suggest.getTitle());
        	}
        	
        	// The last row hides its divider line.
        	if(position==getCount()-1){
        	    view.findViewById(R.id.llLine).setVisibility(View.INVISIBLE);
        	}else{
        	    view.findViewById(R.id.llLine).setVisibility(View.VISIBLE);
        	}
        	
        	view.setTag(suggest);
        	// Each row handles its own click using the Suggest in its tag: history entries fill
        	// the field and search, and server entries open the book page by id.
        	view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(v.getTag()!=null && v.getTag() instanceof Suggest){
                        Suggest suggest = (Suggest)v.getTag();
                        if(TextUtils.isEmpty(suggest.id)){
                            actInput.setText(suggest.title);
                            hideKeyboard();
                            ibSearch.performClick();
                        }else{
                            Intent mIntent = new Intent(getActivity(),
                                    BookInfoActivity.class);
                            mIntent.putExtra("bookId", suggest.id);
                            getActivity().startActivity(mIntent);
                        }
                    }
                }
            });
        	return view;
        	}
    }
}
