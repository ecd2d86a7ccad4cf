// Stand-in for the social (beauty circle) SDK PromoteRegisterEvent (not rebuilt): the register-prompt source kept for analytics.
package com.cyberlink.beautycircle.controller.clflurry;

public final class PromoteRegisterEvent {
    public static String source;

    private PromoteRegisterEvent() {
    }
}
