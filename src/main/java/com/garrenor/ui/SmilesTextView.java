/*
 * TextView that renders emoticons through EmoticonUtil and hyperlinks through ChatUtils. It then
 * installs the shared LocalLinkMovementMethod, which fires link clicks and sets linkHit on the
 * view. onTouchEvent clears linkHit before each touch and, while dontConsumeNonUrlClicks is true,
 * returns it, so touches that miss a link fall through to the parent view. The static longClickEd
 * flag is shared by every view and by the movement method, and it stops a link from also firing on
 * the release that ends a long press.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garrenor.emoticon.EmoticonUtil;
import com.garrenor.joke.JokeApplication;
import com.garrenor.lib.ChatUtils;

public class SmilesTextView extends TextView
{
    public SmilesTextView(Context context)
    {
        super(context);
        mContext = context;
    }

    public SmilesTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Replaces the context that is later passed to EmoticonUtil when text is parsed.
     */
    public void setActivity(Activity activty) {
        mContext = activty;
    }

    /**
     * true: every touch is consumed, as a touch on a link is.
     */
    public void setLinkHit(boolean value) {
        // linkHit is cleared again at the start of the next touch, so only the change to
        // dontConsumeNonUrlClicks lasts.
        this.linkHit = value;
        this.dontConsumeNonUrlClicks = !value;
    }

    public void setMultiTextForComment(String content)
    {
        // When emoticon parsing returns null, the raw content is scanned for links instead.
        SpannableString spannableString = EmoticonUtil.parseString2EmoticonSpannableString(mContext, this, content, -1, -1, 1.0F, true);
        CharSequence tempContent;
        if (spannableString != null) {
            tempContent = ChatUtils.getherHyperLink(spannableString);
        } else {
            tempContent = ChatUtils.getherHyperLink(content);
        }

        SpannableString formatedSpannableString = new SpannableString(tempContent);
        // Colours an "@name:" prefix, but the colon must sit at least four characters after the
        // "@". For example, "@abc:hi" puts the colon at 4, so 0..5 ("@abc:") is coloured, while in
        // "@ab:hi" the colon is at 3, which is not greater than 3, so nothing is coloured.
        int startPos = content.indexOf("@");
        if (startPos >= 0) {
            int endpos = content.indexOf(":", startPos + 3);
            if (endpos > startPos + 3) {
                String color = "#325eac";
                // Night mode swaps the blue for a light translucent grey.
                if (JokeApplication.isNightMode()) {
                    color = "#D0F0F0F0";
                }
                formatedSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor(color)), startPos, endpos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(formatedSpannableString);
        // Without this movement method the link spans would never receive clicks and linkHit would
        // never be set.
        setMovementMethod(LocalLinkMovementMethod.getInstance());
    }

    public void setMultiText(String strSet)
    {
        CharSequence temp = null;

        SpannableString smilesSpannableString = EmoticonUtil.parseString2EmoticonSpannableString(mContext, this,strSet, -1, -1, 1.0F, true);
        if (smilesSpannableString != null) {
            temp = ChatUtils.getherHyperLink(smilesSpannableString);
        } else {
            temp = ChatUtils.getherHyperLink(strSet);
        }

        setText(temp);
        setMovementMethod(LocalLinkMovementMethod.getInstance());
    }

    public void setHtmlText(String strSet)
    {
        CharSequence temp = null;
        // The HTML is parsed first, so emoticons and links are found in the rendered text and not
        // in the markup.
        Spanned spanned = Html.fromHtml(strSet);

        SpannableString smilesSpannableString = EmoticonUtil.parseString2EmoticonSpannableString(mContext, this,spanned, -1, -1, 1.0F, true);
        if (smilesSpannableString != null) {
            temp = ChatUtils.getherHyperLink(smilesSpannableString);
        } else {
            temp = ChatUtils.getherHyperLink(spanned);
        }

        setText(temp);
        setMovementMethod(LocalLinkMovementMethod.getInstance());
    }

    /**
     * When true, onTouchEvent reports only link touches as handled; setLinkHit(true) turns this
     * off.
     */
    boolean dontConsumeNonUrlClicks = true;
    /**
     * Written by LocalLinkMovementMethod during super.onTouchEvent when the touch lands on a
     * clickable span.
     */
    boolean linkHit = false;
    Context mContext = null;

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event)
    {
        // Set again by LocalLinkMovementMethod when this touch is on a link.
        linkHit = false;
        // super.onTouchEvent passes the event to the movement method, which may set linkHit before
        // the check below reads it.
        boolean res = super.onTouchEvent(event);
        // Returning false for touches outside links lets an enclosing view, such as a list row,
        // handle them.
        if (dontConsumeNonUrlClicks) {
            return this.linkHit;
        }
        return res;

    };

    /**
     * Static, so a long press on any instance suppresses the next link click on any instance until
     * a DOWN or UP on a link clears it.
     */
    private static boolean longClickEd = false;

    @Override
    public boolean performLongClick() {
        longClickEd = true;
        return super.performLongClick();
    }

    /**
     * Replaces only the first occurrence of destStr and returns str unchanged when destStr is
     * absent. For example, replaceMark("a-b-c", "-", "+") gives "a+b-c". An empty destStr is found
     * at index 0, so srcStr is simply prepended.
     */
    public static String replaceMark(String str, String destStr, String srcStr) {
        int findStation = str.indexOf(destStr);
        int resumStation = 0;
        if (findStation > -1) {
            StringBuffer retVal = new StringBuffer();
            retVal.append(str.substring(resumStation, findStation));
            retVal.append(srcStr);
            resumStation = findStation + destStr.length();
            retVal.append(str.substring(resumStation, str.length()));
            str = retVal.toString();
        }
        return str;
    }

    public static class LocalLinkMovementMethod extends LinkMovementMethod
    {
        /**
         * Created lazily on the first call and shared by every view that uses it.
         */
        static LocalLinkMovementMethod sInstance;

        public static MovementMethod getInstance() {
            return getLocalInstance();
        }

        public static LocalLinkMovementMethod getLocalInstance() {
            if(sInstance == null)
                sInstance = new LocalLinkMovementMethod();

            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            // Only DOWN and UP are treated as possible link taps; MOVE and all other actions go
            // straight to Touch for scrolling.
            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();
            boolean handled = true;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts the touch point into text-layout coordinates. For example, a touch at
                // x=50 with 10 px of total left padding and scrollX 0 maps to x=40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // ChatUtils.TextURLSpan is looked up first; any other ClickableSpan is tried only
                // when none is found at that offset.
                ChatUtils.TextURLSpan[] link = buffer.getSpans(off, off, ChatUtils.TextURLSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // The click fires on UP only if no long press happened since the DOWN, and
                        // the flag is cleared either way.
                        if (longClickEd == false)
                            link[0].onClick(widget);
                        longClickEd = false;
                    }else if (action == MotionEvent.ACTION_DOWN) {
                        longClickEd = false;
                        // Selecting the span's range on DOWN highlights the link while the finger
                        // is down.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    if (widget instanceof SmilesTextView)
                    {
                        ((SmilesTextView) widget).linkHit = true;
                    }
                }else {
                    ClickableSpan[] linkes = buffer.getSpans(off, off, ClickableSpan.class);
                    if (linkes.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            if (longClickEd == false)
                                linkes[0].onClick(widget);
                            longClickEd = false;
                        } else if (action == MotionEvent.ACTION_DOWN) {
                            longClickEd = false;
                            Selection.setSelection(buffer,
                                    buffer.getSpanStart(linkes[0]),
                                    buffer.getSpanEnd(linkes[0]));
                        }
                        if (widget instanceof SmilesTextView) {
                            ((SmilesTextView) widget).linkHit = true;
                        }
                     }else {
                        // A touch outside any link clears the highlight, still lets Touch scroll,
                        // and returns false so the touch is not consumed.
                        Selection.removeSelection(buffer);
                        Touch.onTouchEvent(widget, buffer, event);
                        return false;
                    }
                }
            }
            else {
                // For actions other than DOWN and UP, the result is whatever Touch reports.
                handled = Touch.onTouchEvent(widget, buffer, event);
            }
            return handled;
        }
    }
}
