// Stand-in for the ad SDK PFADInitParam (not rebuilt): the parameters of an ad request.
package com.pfAD;

public class PFADInitParam {
    public static PFADInitParam create() {
        return new PFADInitParam();
    }
}
