// Stand-in for the TouchImageView library (com.ortiz.touch), which no registry here serves: an
// image view with no pinch zoom, enough for the screens that show a picture in it.
package com.ortiz.touch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
