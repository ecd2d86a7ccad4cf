// Stand-in for the social (beauty circle) SDK LockablePage (not rebuilt): a page that can hold the user on it.
package com.cyberlink.beautycircle.controller.fragment;

public interface LockablePage {
    boolean isLocked();
}
