// Stand-in for the social (beauty circle) SDK ArcMenuPageFragment (not rebuilt): a page that shows the arc menu.
package com.cyberlink.beautycircle.controller.fragment;

public class ArcMenuPageFragment extends PageFragment {
}
