// Stand-in for the ad SDK BaseAdParams (not rebuilt): the base of the app's ad parameters.
package com.pfAD;

public class BaseAdParams {
}
