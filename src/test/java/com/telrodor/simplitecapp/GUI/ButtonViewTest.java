/*
 * Checks ButtonView built from an attribute set. Its two labels come out in capitals, each colour
 * reaches its own view, and a click on the root layout reaches the listener once. Changing one
 * button's background must leave another button's background unchanged.
 */
package com.telrodor.simplitecapp.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.nero.tuneitup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonViewTest {

    /**
     * Builds a ButtonView from attributes as inflation would pass them. Only the label text and
     * the background vary; the detail text and both text colours are fixed.
     */
    private static ButtonView button(Activity activity, String text, String background) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bv00_text, text)
                .addAttribute(R.attr.bv01_detailText, "now")
                .addAttribute(R.attr.bv02_textColor, "#ff112233")
                .addAttribute(R.attr.bv03_detailTextColor, "#ff445566")
                .addAttribute(R.attr.bv10_backgroundColor, background)
                .build();
        return new ButtonView(activity, attrs);
    }

    private static int backgroundColor(ButtonView button) {
        // Reads the colour of the root layout's GradientDrawable from the default of its
        // ColorStateList.
        return ((GradientDrawable) button.findViewById(R.id.relLayout_btn_root).getBackground())
                .getColor().getDefaultColor();
    }

    @Test
    public void showsItsAttributesAndReportsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ButtonView button = button(activity, "Start", "#ff00ff00");

        TextView label = button.findViewById(R.id.textView_btn_text);
        TextView detail = button.findViewById(R.id.textView_btn_detailtext);
        // The text given as Start comes back as START, and now as NOW, so both labels are
        // upper-cased.
        assertEquals("START", button.getText());
        assertEquals("NOW", detail.getText().toString());
        // Setting a detail text leaves the detail label visible.
        assertEquals(View.VISIBLE, detail.getVisibility());
        // Each colour lands on its own label: a swapped styleable order would swap them
        assertEquals(0xff112233, label.getCurrentTextColor());
        assertEquals(0xff445566, detail.getCurrentTextColor());
        assertEquals(0xff00ff00, backgroundColor(button));

        // An array, so the anonymous listener can count through a final reference.
        final int[] clicks = {0};
        button.setClickListener(new ButtonClickListener() {
            @Override
            public void onClick() {
                clicks[0]++;
            }
        });
        button.findViewById(R.id.relLayout_btn_root).performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void buttonsDoNotShareTheirBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ButtonView green = button(activity, "a", "#ff00ff00");
        ButtonView red = button(activity, "b", "#ffff0000");
        // Recolouring one button must not reach the other; if both held one shared drawable, green
        // would turn blue as well.
        red.setButtonBackgroundColor(0xff0000ff);

        assertEquals(0xff00ff00, backgroundColor(green));
        assertNotEquals(backgroundColor(green), backgroundColor(red));
    }
}
