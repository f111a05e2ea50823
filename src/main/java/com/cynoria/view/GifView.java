package com.cynoria.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a GIF resource at the size set with setShowDimension; the GIF animates where the
 * platform decodes it as an animated drawable.
 */
public class GifView extends ImageView {

    public enum GifImageType {
        WAIT_FINISH
    }

    /**
     * -1 means no size is set. Any value that is not positive makes onMeasure fall back to
     * ImageView's own measuring.
     */
    private int mShowWidth = -1;
    private int mShowHeight = -1;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowDimension(int width, int height) {
        mShowWidth = width;
        mShowHeight = height;
        // Needed so that onMeasure runs again and picks up the new size.
        requestLayout();
    }

    /** The platform decodes the whole GIF before it is shown, so every type shows it finished. */
    public void setGifImageType(GifImageType type) {
    }

    public void setGifImage(int resId) {
        // The old drawable's animation is stopped before it is replaced, so it does not keep
        // running after it is gone from the view.
        erase();
        Drawable gif = getResources().getDrawable(resId);
        setImageDrawable(gif);
        if (gif instanceof Animatable) {
            ((Animatable) gif).start();
        }
    }

    public void erase() {
        Drawable gif = getDrawable();
        if (gif instanceof Animatable) {
            ((Animatable) gif).stop();
        }
        setImageDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sides must be positive. The parent's measure specs are then ignored entirely.
        if (mShowWidth > 0 && mShowHeight > 0) {
            setMeasuredDimension(mShowWidth, mShowHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
