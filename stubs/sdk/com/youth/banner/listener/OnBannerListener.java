// Stand-in for com.youth.banner.listener.OnBannerListener (youth5201314 Banner 1.4.x), which no
// registry serves in that version.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
