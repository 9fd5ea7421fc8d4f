package com.ixsatra.app.data.interfaces;

/**
 * Callback interface for banners.
 */
public interface BannerInterface {
    /**
     * Called when the banner is tapped; dismissal is reported through onBannerDismiss instead.
     */
    void onBannerClick();
    void onBannerDismiss();
}
