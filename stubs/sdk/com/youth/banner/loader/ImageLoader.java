// Stand-in for com.youth.banner.loader.ImageLoader (youth5201314 Banner 1.4.x), which no registry
// serves in that version: the app's hook that puts one image into a page's ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
