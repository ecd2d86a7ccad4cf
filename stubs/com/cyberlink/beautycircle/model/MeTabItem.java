// Stand-in for the social (beauty circle) SDK MeTabItem (not rebuilt): the lists of a user's page.
package com.cyberlink.beautycircle.model;

public class MeTabItem {
    public enum MeListMode {
        Unknown
    }
}
