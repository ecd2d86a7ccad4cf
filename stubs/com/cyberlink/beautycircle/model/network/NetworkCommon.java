// Stand-in for the social (beauty circle) SDK NetworkCommon (not rebuilt): the list answers of the server.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class NetworkCommon {
    private NetworkCommon() {
    }

    public static class ListResult<T> extends Model {
        public ArrayList<T> items;
    }

    public static class ResultList<T> extends Model {
        public ArrayList<T> results;
        public Integer totalSize;
    }
}
