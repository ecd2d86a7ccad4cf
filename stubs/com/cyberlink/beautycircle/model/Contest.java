// Stand-in for the social (beauty circle) SDK Contest (not rebuilt): contest data.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public final class Contest {
    private Contest() {
    }

    public static class ContestInfo extends Model {
        public String descriptionForPost;
    }

    public static class ContestInfoResult extends Model {
        public ContestInfo result;
    }
}
