/* Stand-in for the native templates' TemplateView: an empty slot in the layout, as no ad is served. */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
  public TemplateView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Ignores the ad, unlike the real view.
   */
  public void setNativeAd(NativeAd ad) {}
}
