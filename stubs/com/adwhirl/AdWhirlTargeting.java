/*
 * Stand-in for the ad service's targeting (AdWhirl). The ad service is not rebuilt here: keywords go nowhere.
 */
package com.adwhirl;

public class AdWhirlTargeting {
    public static void setKeywords(String keywords) {
    }
}
