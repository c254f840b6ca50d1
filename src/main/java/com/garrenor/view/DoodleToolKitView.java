/*
 * Builds a compound tool button in a RelativeLayout from an ImageView and a TextView, which every
 * constructor creates through initView and places with layout rules. When an AttributeSet is
 * given, styling comes from the doodleToolKit styled attributes. Otherwise the app icon and app
 * name are used. The text_position value is read as bit flags that choose where the text sits
 * around the icon and which of its sides gets the padding. getTextView and getImageView expose
 * both children for later changes.
 */
package com.garrenor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrenor.joke.R;

/**
 * Icon at the top centre (below the label when the label is on top) with a text label placed
 * around it by the textPosition bit flags.
 */
public class DoodleToolKitView extends RelativeLayout {

    /**
     * When true, initView logs the resolved text size, colour and text.
     */
    public final static boolean DEBUG_FLAG = true;
    public final static String TAG = "DoodleToolKitView";

    private ImageView mToolIcon;

    private TextView mToolText;
    /**
     * 字体大小
     */
    int textSize = 13;
    /**
     * 字体颜色
     */
    int textColor = Color.WHITE;
    /**
     * 字体颜色
     */
    ColorStateList textColors;

    /**
     * 显示内容
     */
    String text;
    /**
     * 图标
     */
    Drawable drawable;

    /**
     * 位置
     */

    int position;
    /**
     * Bit masks tested against position: left 1, right 2, top 4, bottom 8. A horizontal and a
     * vertical flag can be combined, e.g. 6 = right|top.
     */
    int left = 0x00000001 << 0;

    int right = 0x00000001 << 1;
    int top = 0x00000001 << 2;
    int bottom = 0x00000001 << 3;
    /**
     * Padding in pixels, applied only to the side of the text that faces the icon. The four fields
     * below receive it according to position.
     */
    int padding;

    int paddingLeft = 0;
    int paddingRight = 0;
    int paddingTop = 0;
    int paddingBottom = 0;

    public DoodleToolKitView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DoodleToolKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DoodleToolKitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Each call creates and adds a new icon and text child, so it runs once, from the constructor.
     */
    public void initView(Context context, AttributeSet attr, int defStyle) {
        mToolIcon = new ImageView(context);
        mToolText = new TextView(context);
        // Fixed ids let the text rules LEFT_OF, RIGHT_OF and BELOW refer to the icon as id 1, and
        // the icon's BELOW rule refer to the text on top as id 2.
        mToolIcon.setId(1);
        mToolText.setId(2);
        RelativeLayout.LayoutParams iconRelativeLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        iconRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams textRelativeLayoutparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (attr != null) {

            Resources.Theme theme = context.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(attr,
                    R.styleable.doodleToolKit, defStyle, 0);
            // Only attributes set in XML are visited. Unset ones keep their field defaults: a 13 px
            // text size, white text, position 0 and padding 0.
            int count = typedArray.getIndexCount();
            for (int i = 0; i < count; i++) {
                switch (typedArray.getIndex(i)) {
                case R.styleable.doodleToolKit_textSize:
                    // Dimensions come back already in pixels. px2sp later turns textSize back into
                    // sp, because TextView.setTextSize expects sp.
                    textSize = typedArray.getDimensionPixelSize(
                            R.styleable.doodleToolKit_textSize, 13);
                    break;
                case R.styleable.doodleToolKit_textColor:
                    textColors = typedArray
                            .getColorStateList(R.styleable.doodleToolKit_textColor);
                    break;

                case R.styleable.doodleToolKit_text:
                    text = typedArray
                            .getString(R.styleable.doodleToolKit_text);
                    break;

                case R.styleable.doodleToolKit_drawable:
                    drawable = typedArray.getDrawable(R.styleable.doodleToolKit_drawable);
                    break;

                case R.styleable.doodleToolKit_text_position:
                    position = typedArray.getInteger(R.styleable.doodleToolKit_text_position, 0x00000001);
                    break;

                case R.styleable.doodleToolKit_image_width:
                    iconRelativeLayoutParams.width = typedArray
                            .getDimensionPixelSize(
                                    R.styleable.doodleToolKit_image_width,
                                    LayoutParams.WRAP_CONTENT);
                    break;

                case R.styleable.doodleToolKit_image_height:
                    iconRelativeLayoutParams.height = typedArray
                            .getDimensionPixelSize(
                                    R.styleable.doodleToolKit_image_height,
                                    LayoutParams.WRAP_CONTENT);
                    break;

                case R.styleable.doodleToolKit_padding:
                    padding = typedArray.getDimensionPixelSize(R.styleable.doodleToolKit_padding, 1);
                    break;
                }

            }

            // Returns the TypedArray to the framework; it must not be read after this.
            typedArray.recycle();
        } else {
            Resources res = context.getResources();
            textSize = 13;
            drawable = res.getDrawable(R.drawable.icon);
            text = res.getString(R.string.app_name);
        }

        if (DEBUG_FLAG) {
            Log.d(TAG, "textSize: " + textSize);
            Log.d(TAG, "textColor: " + textColor);
            Log.d(TAG, "text: " + text);
        }

        // The drawable is set as the background, so it is stretched to the ImageView's bounds,
        // which image_width and image_height can fix.
        mToolIcon.setBackgroundDrawable(drawable);
        mToolIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mToolIcon, iconRelativeLayoutParams);

        mToolText.setText(text);
        // Example: 39 px at a scaledDensity of 3.0 gives 13 sp, which renders back at 39 px.
        mToolText.setTextSize(px2sp(getContext(), textSize));

        // A colour state list from XML takes precedence; otherwise the white default is used.
        if (textColors != null) {
            mToolText.setTextColor(textColors);
        } else {
            mToolText.setTextColor(textColor);
        }

        // left is tested before right, so with both bits set the text goes left of the icon and
        // gets its padding on the right, toward the icon.
        if ((position & left) != 0) {
            textRelativeLayoutparams.addRule(RelativeLayout.LEFT_OF, 1);
            paddingRight = padding;
        } else if ((position & right) != 0) {
            textRelativeLayoutparams.addRule(RelativeLayout.RIGHT_OF, 1);
            paddingLeft = padding;
        } else {
            textRelativeLayoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL,
                    RelativeLayout.TRUE);
        }

        // top takes precedence over bottom. Text on top takes the parent's top and the icon goes
        // below it: above an icon at the parent's top, the text would lie outside the view.
        if ((position & top) != 0) {
            textRelativeLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // Passing 0 clears the ALIGN_PARENT_TOP rule set above, letting BELOW move the icon
            // under the text.
            iconRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            iconRelativeLayoutParams.addRule(RelativeLayout.BELOW, 2);
            paddingBottom = padding;
        } else if ((position & bottom) != 0) {
            textRelativeLayoutparams.addRule(RelativeLayout.BELOW, 1);
            paddingTop = padding;
        } else if ((position & left) != 0 || (position & right) != 0) {
            textRelativeLayoutparams.addRule(
                    RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
        // Example: position 9 (left|bottom) with padding 8 puts the text left of and below the
        // icon, with padding left 0, top 8, right 8 and bottom 0.
        mToolText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        addView(mToolText, textRelativeLayoutparams);
    }

    /**
     * 
     * <p>
     * 将px值转换为sp值，保证文字大小不变
     * </p>
     * 
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2sp(Context context, float pxValue) {
        // scaledDensity includes the user's font scale, so the sp value renders back at about
        // pxValue pixels. Adding 0.5 rounds to the nearest whole number: 40 px / 3.0 = 13.33,
        // giving 13.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public TextView getTextView() {
        return mToolText;
    }

    public ImageView getImageView() {
        return mToolIcon;
    }
}
