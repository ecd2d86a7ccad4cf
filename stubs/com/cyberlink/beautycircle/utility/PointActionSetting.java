// Stand-in for the social (beauty circle) SDK PointActionSetting (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.utility;

public enum PointActionSetting {
    SharePhoto
}
