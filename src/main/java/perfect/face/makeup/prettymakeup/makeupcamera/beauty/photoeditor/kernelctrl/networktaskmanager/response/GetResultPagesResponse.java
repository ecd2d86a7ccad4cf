/*
 * Parses the list-posts-by-act reply into result groups of articles and lets the reply be stored
 * in a Cache. The cache id depends on the current user id and on the pages given to setPages, so
 * setPages must run before getCacheId or toCache for the id to name those pages. The stored data
 * is the text of the parsed JSON.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class GetResultPagesResponse extends BaseResponse2 implements Cache.Cacheable {

    private Iterable<String> pages;
    private List<ResultListItem> resultList;

    public GetResultPagesResponse(String data) throws IOException, JSONException {
        super(data);
        // For a non-OK status resultList stays null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }

    public void setPages(Iterable<String> pages) {
        this.pages = pages;
    }

    @Override
    public String getCacheId() {
        return buildCacheId(pages);
    }

    /**
     * For user id U and pages [a, b] this gives ListPostByLookAct_U_a_b; with null pages it is
     * ListPostByLookAct_U. Being static, it can compute the id without a response.
     */
    public static String buildCacheId(Iterable<String> pages) {
        StringBuilder builder = new StringBuilder().append("ListPostByLookAct_").append(AccountManager.getUserId());
        if (pages != null) {
            for (String page : pages) {
                builder.append("_").append(page);
            }
        }
        return builder.toString();
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheId();
        cache.type = getClass().getName();
        // lastModified is the time toCache runs, not a time taken from the reply.
        cache.lastModified = new Date();
        cache.data = json.toString();
        return cache;
    }

    public static class ResultListItem extends Model {
        public String action;
        public String actionTip;
        public ArrayList<ArticleItem> items;
    }

    public static class ArticleItem extends Model {
        public String title;
        public String description;
        public String userName;
        public Uri avatar;
        public Uri url;
        public Uri deeplink;
    }
}
