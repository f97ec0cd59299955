/*
 * Singleton helpers for the book store pages. It builds the common query parameters (version,
 * channel, user id, platform), joins a map into a query string, parses a URL's query into a
 * decoded map, and locates a book's chapter list file. SCHEME, the custom URL scheme the fragment
 * checks, comes from the application id suffix, while AppUrl.APP and the Action names form the
 * "app/<action>" paths.
 */
package com.renroro.app.reader.bookstore;

import com.renroro.app.reader.PocketreadingApplication;
import com.renroro.app.reader.utils.CommonUtil;
import com.renroro.app.reader.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BookStoreHelper {

    public static final String SCHEME = CommonUtil.getInstance().getSingleBookApplicationIdSuffix();
    /**
     * Created eagerly during class initialization, so getInstance never returns null.
     */
    private static BookStoreHelper ourInstance = new BookStoreHelper();

    public static BookStoreHelper getInstance() {
        return ourInstance;
    }

    private BookStoreHelper() {
    }

    /**
     * @return client info
     */
    public String getClientInfo() {
        return new ClientInfo().toString();
    }

    /**
     * Builds a new map on each call, reading the current stored user id each time.
     */
    public Map<String, String> getCommonParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("cver", CommonUtil.getCverInfo(PocketreadingApplication.getContext()));

        paramsMap.put("gpid", CommonUtil.getChannel(PocketreadingApplication.getContext()));
        paramsMap.put("userId", StorageUtils.getUserLoginInfo(PocketreadingApplication.getContext(), "user_id"));
        paramsMap.put("platform", "android");
        return paramsMap;
    }


    /**
     * Joins entries as key=value pairs separated by "&" without encoding them, in the map's
     * iteration order. For a HashMap that order is unspecified: {a=1, b=2} gives "a=1&b=2" or
     * "b=2&a=1".
     */
    public String createMap2UrlParams(Map<String, String> map) {

        String map2UrlParams;
        // An empty map returns "" here; otherwise the substring below would be called with an end
        // index of -1.
        if (map.isEmpty()) {
            map2UrlParams = "";
        } else {
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
            StringBuffer mapBuffer = new StringBuffer();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                mapBuffer.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
            // Drops the trailing "&" that the loop adds after the last pair.
            map2UrlParams = mapBuffer.toString().substring(0, mapBuffer.toString().length() - 1);
        }
        return map2UrlParams;
    }

    public boolean checkChapterListExit(String bookId) {
        File file = new File(getChapterAllPath(bookId));
        return file.exists();
    }

    public String getChapterAllPath(String bookId) {
        // No separator is added between ONLINE_FILE_ROOT and bookId, so the root must end with
        // one.
        return StorageUtils.ONLINE_FILE_ROOT + bookId + "/bookinfoall.txt";
    }

    /**
     * parse url "?" params to params map
     */
    public HashMap<String, String> getUrlParamsMap(String url) {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] urls = url.split("\\?");
        // A URL without "?" yields an empty map. Only urls[1] is read, so a second "?" and
        // everything after it are lost.
        if (urls == null || urls.length == 0 || urls.length <= 1) {
            return map;
        }
        String[] params = urls[1].split("&");
        for (int i = 0; i < params.length; i++) {
            // A value containing "=" is cut at it: "k=a=b" stores k as "a". A bare "=" splits to
            // an empty array and is skipped.
            String[] keyValues = params[i].split("=");
            if (keyValues == null || keyValues.length == 0) {
                continue;
            }
            // a key without "=" or with an empty value gets an empty value
            String rawValue = keyValues.length > 1 ? keyValues[1] : "";
            String value;
            try {
                // Decoding turns "+" into a space and %XX escapes into characters, so "msg=a+b"
                // stores "a b".
                value = URLDecoder.decode(rawValue, "utf-8");
            } catch (UnsupportedEncodingException e) {
                value = rawValue;
            }
            map.put(keyValues[0], value);
        }
        return map;
    }

    public static class BookStatus {
        public String bookId;
        public boolean inBookShelf;
    }

    static class URL {

    }

    public static class AppUrl {

        public static final String APP = "app";


        /**
         * Constant names are lowercase because customUrl compares them, through name(), directly
         * with the URL path.
         */
        enum Action {
            toast, addtoshelf, freetrail, openview, openbrowser, reward, postcomment, share, download, delfromshelf, deldownloadedbook, openurl, search
        }

        public Action action;

    }
}
