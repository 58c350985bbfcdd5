/*
 * Builds a compound button by inflating the button_view layout into this RelativeLayout and, when
 * XML attributes are given, styling the inner label, detail label, root layout and its
 * GradientDrawable background from the ButtonView styleable. Clicks on the inner root layout go
 * through notifyClick to whatever ButtonClickListener setClickListener stored. The public setters
 * look the child views up by id on each call, so they work on the inflated views after
 * construction. Text set through applyText is always upper-cased.
 */
package com.telrodor.simplitecapp.GUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nero.tuneitup.R;
import telrodor.com.dispatch.EventDispatcher;

public class ButtonView extends RelativeLayout {
    private Context context = null;
    private EventDispatcher listener = null;
    private ButtonClickListener clickListener = null;

    // Stroke values are kept so that width and color can be set independently
    private int strokeWidth = 0;
    /**
     * Starts as opaque white and is passed to setStroke together with strokeWidth, because
     * GradientDrawable.setStroke needs both values at once.
     */
    private int strokeColor = 0xFFFFFFFF;
    /**
     * Stays -1 unless attribute 7 is read. A negative width means wrap content with resource
     * padding, and a width of 0 or more is used as exact pixels.
     */
    private int buttonWidth = -1;
    // 0x01 marks "no background color set"
    private int backgroundColor = 0x01;

    public ButtonView(Context context) {
        this(context, null); // default
    }

    /**
     * All styling, the click wiring and the default background happen only when attrs is non-null.
     * The one-argument constructor passes null, so such a button gets the inflated layout and
     * nothing else.
     */
    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // is why this.findViewById can find them below and in the setters.
        layoutInflater.inflate(R.layout.button_view, this, true);
        String labelText;
        String detailText;
        GradientDrawable gradientDrawableBackground=null;
        TextView tvLabel = null;
        TextView tvDetailLabel = null;
        RelativeLayout rel =  null;
        LinearLayout llmain = null;

        if (attrs != null)
        {
             //add a custom attr set using our styleable
             TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ButtonView,0,0);

             tvLabel = (TextView)this.findViewById(R.id.textView_btn_text);
             tvDetailLabel = (TextView)this.findViewById(R.id.textView_btn_detailtext);
             rel = (RelativeLayout)this.findViewById(R.id.relLayout_btn_root);
             llmain = (LinearLayout)this.findViewById(R.id.relLayout_btn_textholder);

             // rel is null if the layout has no view with that id, and every later step that
             // touches it or its drawable checks for that first.
             if (rel != null) {
                 Drawable background = rel.getBackground();

                 // Only a GradientDrawable background can be recolored, rounded or stroked. With
                 // any other background, gradientDrawableBackground stays null: cases 12 to 14 and
                 // the default color step after the loop do nothing, and case 10 only stores the
                 // field.
                 if (background instanceof GradientDrawable) {
                     // mutate() so that this button's attributes don't change every button
                     // sharing the drawable
                     gradientDrawableBackground = (GradientDrawable) background.mutate();
                 }
                 // jetzt noch onclick listener
                 rel.setOnClickListener(new View.OnClickListener() {

                     @Override
                     public void onClick(final View v) {
                         //when we click it down, notify
                         notifyClick();
                     }
                 });
             }

             // getIndexCount counts only the attributes actually present. getIndex maps each one
             // to its position in R.styleable.ButtonView, which the case labels match, and any
             // other position, such as 11, falls to default.
             int argumentsCount = typedArray.getIndexCount();


             for (int i=0; i < argumentsCount; i++)
             {
                  int argumentIndex = typedArray.getIndex(i);

                  switch (argumentIndex)
                  {
                      case 0: // label text
                          labelText  = typedArray.getString(0);
                          applyText(tvLabel, labelText);
                          break;
                      case 1: // detail label text
                          detailText = typedArray.getString(1);
                          applyText(tvDetailLabel, detailText);
                          if (tvDetailLabel != null)
                          {
                              tvDetailLabel.setVisibility(View.VISIBLE);
                          }
                          break;
                      case 2: // label color
                          if (tvLabel != null)
                          {
                              tvLabel.setTextColor(typedArray.getInteger(2, 0xFFFFFFFF));
                          }
                          break;
                      case 3: // detail label color
                          if (tvDetailLabel != null)
                          {
                              tvDetailLabel.setTextColor(typedArray.getInteger(3, 0xFFFFFFFF));
                          }
                          break;
                      case 4: // label text size
                          if (tvLabel != null)
                          {
                              // getDimensionPixelSize has already converted the dimension to
                              // pixels, so the size is applied in PX units rather than being
                              // scaled again. If the value cannot be read, it falls back to 10 px.
                              tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimensionPixelSize(4, 10));
                          }
                          break;
                      case 5: // detail label text size
                          if (tvDetailLabel != null)
                          {
                              tvDetailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimensionPixelSize(5, 10));
                          }
                          break;
                      case 6: // button height
                          if (rel != null)
                          {
                              // The 60 px default applies only if the value cannot be read. The
                              // height replaces the one in rel's existing layout params.
                              int buttonHeight  = typedArray.getDimensionPixelSize(6, 60);
                              setViewHeight(rel, buttonHeight);
                          }
                          break;
                      case 7: // button width
                          if (rel != null)
                          {
                              // A negative result, including the -1 default, gives wrap content
                              // and puts button_border_left_right padding on the text holder's
                              // left and right. A fixed width removes that padding. Whichever of
                              // cases 7 and 9 runs later in this loop decides the holder's final
                              // padding.
                              buttonWidth = typedArray.getDimensionPixelSize(7, -1);
                              if (buttonWidth<0)
                              {
                                  RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) rel.getLayoutParams();
                                  currentParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                  rel.setLayoutParams(currentParams);

                                  if (llmain != null)
                                  {
                                      llmain.setPadding(this.getResources().getDimensionPixelSize(R.dimen.button_border_left_right), 0,this.getResources().getDimensionPixelSize(R.dimen.button_border_left_right),0);
                                  }
                              }
                              else
                              {
                                  RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) rel.getLayoutParams();
                                  currentParams.width = buttonWidth;
                                  rel.setLayoutParams(currentParams);
                                  if (llmain != null)
                                  {
                                      llmain.setPadding(0, 0, 0, 0);
                                  }
                              }
                          }
                          break;
                      case 8: // horizontal margin
                          if (rel != null)
                          {
                              int horizontalMargin  = typedArray.getDimensionPixelSize(8, 0);
                              RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) rel.getLayoutParams();
                              // Only the left and right margins take the value; top and bottom are
                              // reset to 0.
                              currentParams.setMargins(horizontalMargin,0, horizontalMargin,0);
                              rel.setLayoutParams(currentParams);
                          }
                          break;
                      case 9: // horizontal padding
                          if (llmain != null)
                          {
                              int horizontalPadding  = typedArray.getDimensionPixelSize(9, 0);
                              llmain.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                          }
                          break;
                      case 10: // background color
                          // If this reads 0x01, or this case never runs, the sentinel stays in
                          // place and the default color is applied after the loop. That also means
                          // the exact value 0x01 cannot be chosen as a color.
                          backgroundColor = typedArray.getInteger(10, 0x01);
                          if (gradientDrawableBackground != null) {
                              gradientDrawableBackground.setColor(backgroundColor);
                          }
                          break;
                      case 12: // corner radius
                          if (gradientDrawableBackground != null) {
                              // Read as a plain float with no density conversion, so a value of 8
                              // gives 8 px corners.
                              float cornerRadius  = typedArray.getFloat(12, 4);
                              gradientDrawableBackground.setCornerRadius(cornerRadius);
                          }
                          break;

                      case 13: // stroke width
                          if (gradientDrawableBackground != null) {
                              // The width is read as a raw integer in pixels and paired with the
                              // stored strokeColor, which is white unless case 14 ran first. Case
                              // 14 likewise reuses strokeWidth, so the final stroke holds both
                              // values whatever their order.
                              strokeWidth = typedArray.getInteger(13, 0);
                              gradientDrawableBackground.setStroke(strokeWidth, strokeColor);
                              rel.invalidate();
                          }
                          break;
                      case 14: // stroke color
                          if (gradientDrawableBackground != null) {
                              strokeColor = typedArray.getInteger(14, 0xFFFFFFFF);
                              gradientDrawableBackground.setStroke(strokeWidth, strokeColor);
                              rel.invalidate();
                          }
                          break;
                      default: break;
                  }
             }
             // This runs after the whole loop so that an explicit color from case 10 wins.
             // Otherwise the BUTTONBACKGROUND color resource, read through the app context, fills
             // the drawable.
             if (gradientDrawableBackground != null && backgroundColor == 0x01) {
                 backgroundColor = TelrodorApp.getAppContext().getResources().getColor(R.color.BUTTONBACKGROUND);
                 gradientDrawableBackground.setColor(backgroundColor);
             }
             // Returns the TypedArray to the framework; it must not be read after this call.
             typedArray.recycle();
        }
   }

    public ButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    public void setClickListener(ButtonClickListener listener)
    {
        clickListener = listener;
    }

    public void setButtonBackgroundColor(int color)
    {
        // Only values below 1 are applied. As a signed int, every ARGB color whose alpha byte is
        // 0x80 or more is negative (for example 0xFF2196F3), so such colors pass, while 0 and
        // colors with a lower alpha are ignored.
        if (color < 0x01 ) {
            RelativeLayout rel = (RelativeLayout) this.findViewById(R.id.relLayout_btn_root);

            if (rel != null) {
                // mutate() keeps the new color on this button's drawable and off any drawable it
                // shares a state with.
                GradientDrawable gradientDrawableBackground = (GradientDrawable) rel.getBackground().mutate();

                if (gradientDrawableBackground != null) {
                    gradientDrawableBackground.setColor(color);
                }
            }
        }
    }
    /**
     * Returns the label as displayed, so text that came through setText or the label attribute
     * comes back upper-cased.
     */
    public String getText() {
        TextView lbl = (TextView) this.findViewById(R.id.textView_btn_text);
        return lbl.getText().toString();
    }
    public void setText(String title) {
        TextView lbl = (TextView) this.findViewById(R.id.textView_btn_text);
        applyText(lbl, title);
    }
    public void setButtonTextSize(float textSize)
    {
        TextView lbl = (TextView) this.findViewById(R.id.textView_btn_text);

        if (lbl != null)
        {
            // TextView.setTextSize(float) takes scaled sp units, unlike the pixel sizes the XML
            // attributes use.
            lbl.setTextSize(textSize);
        }
    }

    /**
     * Setting detail text also makes the detail label visible, matching case 1 in the constructor.
     */
    public void setDetailText(String title) {
        TextView lbl = (TextView) this.findViewById(R.id.textView_btn_detailtext);
        applyText(lbl, title);

        if (lbl != null)
        {
            lbl.setVisibility(View.VISIBLE);
        }
    }
    public void setButtonTextColor(int textColor)
    {
        // Follows the same below-1 rule as setButtonBackgroundColor. An accepted color goes to
        // both the label and the detail label.
        if (textColor < 0x01) {
            TextView lbl = (TextView) this.findViewById(R.id.textView_btn_text);
            if (lbl != null) {
                lbl.setTextColor(textColor);
            }
            lbl = (TextView) this.findViewById(R.id.textView_btn_detailtext);
            if (lbl != null) {
                lbl.setTextColor(textColor);
            }
        }
    }

    /**
     * Replaces only the height in the view's existing layout params, then reassigns them so the
     * next layout pass uses the new height.
     */
    private void setViewHeight(View v, int newHeight)
    {
        if (v != null)
        {
            ViewGroup.LayoutParams params = v.getLayoutParams();

            params.height = newHeight;
            v.setLayoutParams(params);
        }
    }

    /**
     * Upper-cases the text with the default locale before display, so "Start" becomes "START". A
     * null TextView is skipped.
     */
    private void applyText(TextView textView, String text)
    {
        if (textView != null) {
            text = text.toUpperCase();
            textView.setText(text);
        }
    }

    /**
     * Called from rel's click handler; it does nothing until setClickListener has supplied a
     * listener.
     */
    private void notifyClick()
    {
         if (clickListener != null)
         {
             clickListener.onClick();
         }
    }
}
