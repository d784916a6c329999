package com.lorrolia.laguthomasaryamp3;

/**
 * Resource ids that the app's views read by name, kept apart from the generated R class.
 */
final class AppResources
{
    static final class StyleableAttrIds
    {
        // Index 0 is the tint attribute.
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
