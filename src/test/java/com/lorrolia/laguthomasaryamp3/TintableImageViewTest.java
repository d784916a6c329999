/*
 * Inflates the player-controls layout and checks that its play control turns its state-list tint
 * into a colour filter that follows the pressed and enabled states, and that setImageTint replaces
 * or clears that tint.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest
{
    private static PorterDuffColorFilter filter(int color)
    {
        // SRC_IN is the mode the control uses when the tint comes from the layout.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private TintableImageView inflatePlayControl()
    {
        // An activity that has been set up supplies the themed context the layout inflates in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View controls = LayoutInflater.from(activity).inflate(R.layout.player_controls, null);
        return controls.findViewById(R.id.play);
    }

    @Test
    public void controlTakesItsTintFromTheStateListAndFollowsItsState()
    {
        TintableImageView play = inflatePlayControl();
        // Default, pressed and disabled each map to their own colour from the state list.
        assertEquals(filter(0xFF1565C0), play.getColorFilter());
        play.setPressed(true);
        assertEquals(filter(0xFFFF9800), play.getColorFilter());
        play.setPressed(false);
        play.setEnabled(false);
        assertEquals(filter(0xFF9E9E9E), play.getColorFilter());
    }

    @Test
    public void setImageTintReplacesOrClearsTheTint()
    {
        TintableImageView play = inflatePlayControl();
        // A single-colour list gives the same colour in every state. The mode passed here replaces
        // SRC_IN.
        play.setImageTint(ColorStateList.valueOf(0xFF00FF00), PorterDuff.Mode.MULTIPLY);
        play.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY), play.getColorFilter());
        // A null tint removes the filter altogether, not just the colour.
        play.setImageTint(null, PorterDuff.Mode.SRC_IN);
        play.setPressed(false);
        assertNull(play.getColorFilter());
    }
}
