// Stand-in for the social (beauty circle) SDK YcsShopFragment (not rebuilt): the shop page, here without a store.
package com.cyberlink.beautycircle.controller.fragment;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.CartHelper;
import com.cyberlink.beautycircle.utility.js.UrlHandler;

public class YcsShopFragment extends PageFragment {
    /** Handles shop urls of a web page; with no store, no url is taken. */
    public static class ShopUrlHandler implements UrlHandler {
        public ShopUrlHandler(String source, CartHelper cartHelper) {
        }

        /** No shop url is handled: there is no store. */
        @Override
        public boolean handle(Uri uri) {
            return false;
        }
    }
}
