/*
 * A plain view that hides itself at construction on API 21 and above, so it is visible only on
 * older releases.
 */
package com.lanrilor.privacy.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AWShadowView extends View {
    public AWShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setVisibility(GONE);
        }
    }
}
