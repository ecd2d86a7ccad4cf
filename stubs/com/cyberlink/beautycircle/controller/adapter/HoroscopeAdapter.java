// Stand-in for the social (beauty circle) SDK HoroscopeAdapter (not rebuilt): the horoscope pages and their click listener.
package com.cyberlink.beautycircle.controller.adapter;

import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;

public class HoroscopeAdapter {
    public interface OnItemClickListener {
        void onRelatedPostsClick(Tags.RelatedPosts data);

        void onPostClick(Post post);
    }

    private boolean scrolled;

    public void setScrolled(boolean scrolled) {
        this.scrolled = scrolled;
    }
}
