package com.lorrolia.laguthomasaryamp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that applies a tint from a color state list and re-applies it whenever its drawable state changes.
 * Uses the TintTypedArray instead of regular TypedArray for tint list
 */
public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        if (null != context)
        {
            try
            {
                // The default style resource is 0.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet,
                        R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources. Otherwise an inline
                // color or list is read directly, and that may be null.
                int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resId != 0)
                    tintList = AppCompatResources.getColorStateList(context, resId);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                // The attributes are recycled before tinting, and the tint applies from
                // construction.
                a.recycle();
                applyTint();
            }
            catch (Resources.NotFoundException e)
            {
                // a missing tint resource leaves the view untinted
            }
        }
    }

    /**
     * This method is called when the drawable state of the image is changed so we
     * re-apply the tint for the new state
     */
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Only a stateful list changes color between states. A single color stays as the filter
        // set at construction.
        if (null != tintList && tintList.isStateful())
            applyTint();
    }

    /**
     * A null tint list removes the color filter. The new mode is kept either way and is used by
     * later state changes.
     */
    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode)
    {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (null != tintList)
        {
            // A color of 0 is used when the list has no entry for the current state.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0),
                    tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    private void applyTint()
    {
        if (null != tintList)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0),
                    tintMode);
    }
}
