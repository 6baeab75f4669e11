/* Stand-in for the native templates' NativeTemplateStyle. */
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public final class NativeTemplateStyle {
  private NativeTemplateStyle() {}

  public static final class Builder {
    /**
     * Ignores the color, unlike the real builder, which keeps it for the built style.
     */
    public Builder withMainBackgroundColor(ColorDrawable color) {
      return this;
    }

    public NativeTemplateStyle build() {
      return new NativeTemplateStyle();
    }
  }
}
