/*
 * Stand-in for ConvenientBanner's Holder (no registry serves ConvenientBanner): makes one page's
 * view and shows that page's item in it.
 */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {

    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
