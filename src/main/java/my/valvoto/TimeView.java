/*
 * Custom View that draws a clock string such as "12:34:56" or "12:34:56 PM" one character at a
 * time, with each digit in a fixed-width cell so the text does not shift as digits change.
 * setDisplayOptions or setTextStyle measures every supported character at a base size of 100.
 * onSizeChanged records the view size and padding. setText then scales the text to fit the width,
 * sums the total text width and invalidates the view. onDraw lays the characters out, can colour
 * the seconds and minutes red, and after the first drawing failure shows a fixed error message
 * instead.
 */
package my.valvoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

import my.secwatchglobal.R;

public class TimeView extends View {

    int width;
    int height;
    int spacingPx;
    int digitWidth;
    /**
     * Percentage of (height + textSize) used as the text baseline in onDraw; the default of 50
     * roughly centres the digits.
     */
    int verticalPercent = 50;
    boolean rightAligned;
    boolean is24Hour;
    boolean hasBackground;
    Drawable background;
    boolean bold;
    Typeface typeface;
    boolean redColorEnabled;

    /**
     * True when the context is a Service; 24-hour mode then reserves four paddings of width
     * instead of two.
     */
    boolean inService;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * baseCharWidths holds widths at baseTextSize and charWidths holds widths at the current
     * textSize, both keyed by the first character of each supportedChars entry.
     */
    HashMap<Character, Integer> baseCharWidths = new HashMap<Character, Integer>();
    HashMap<Character, Integer> charWidths = new HashMap<Character, Integer>();
    int textSize;
    final float baseTextSize = 100f;
    int baseDigitWidth;
    /**
     * The first ten entries must stay the digits, because measureDigits takes the maximum only
     * over indices below 10. A character in the text outside this list makes the width lookup
     * return null, and unboxing that null throws.
     */
    String[] supportedChars = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":", "A", "P", "M", " " };
    int padding;
    int paddingPercent;
    int textWidth;
    int charSpacing;
    String text;
    int textBottom;

    boolean hasError;

    public TimeView(Context context) {
        super(context);
        spacingPx = (int) (5f * context.getResources().getDisplayMetrics().density);
        if (context instanceof android.app.Service)
            inService = true;
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacingPx = (int) (5f * context.getResources().getDisplayMetrics().density);
        if (context instanceof android.app.Service)
            inService = true;
    }

    /**
     * Returns the widest digit truncated to an int and fills the map with every supported
     * character's width at the paint's current size.
     */
    private int measureDigits(HashMap<Character, Integer> widths) {
        widths.clear();
        int maxWidth = 0;
        for (int i = 0; i < supportedChars.length; i++) {
            int width = (int) paint.measureText(supportedChars[i]);
            if (i < 10)
                maxWidth = Math.max(width, maxWidth);
            widths.put(supportedChars[i].charAt(0), width);
        }
        return maxWidth;
    }

    private void updatePaint() {
        paint.setTypeface(typeface);
        paint.setFakeBoldText(bold);
        paint.setTextSize(baseTextSize);
        baseDigitWidth = measureDigits(baseCharWidths);
    }

    /**
     * Scales from base-size measurements to the view width. Example for 24-hour mode: digit 56,
     * colon 28 and spacing 10 give compWidth 336 + 56 + 70 = 462. A width of 1080 with padding 54
     * then gives textSize 100 * 972 / 462 = 210.
     */
    private void recalculateSizes() {
        if (width == 0)
            return;
        if (is24Hour) {
            // width of "12:00:00"
            int compWidth = 6 * baseDigitWidth + 2 * baseCharWidths.get(':') + 7 * charSpacing;
            if (inService) {
                textSize = (int) (baseTextSize * (width - 4 * padding) / compWidth);
            } else {
                textSize = (int) (baseTextSize * (width - 2 * padding) / compWidth);
            }
        } else {
            // width of "12:00:00 AM"
            int compWidth = 6 * baseDigitWidth + (baseDigitWidth / 2) * 2 + 2 * baseCharWidths.get(':') + baseCharWidths.get(' ') + 10 * charSpacing;
            textSize = (int) (baseTextSize * (width - 2 * padding) / compWidth);
        }
        // calculate digit width under new text size
        paint.setTextSize(textSize);
        digitWidth = measureDigits(charWidths);
        // bottom of the font metrics at the new text size
        textBottom = (int) paint.getFontMetrics().bottom;
    }

    /**
     * Leaves the paint at the 20 dp error size; the next successful recalculateSizes restores the
     * clock size.
     */
    void drawErrorText(Canvas canvas, int originalColor) {
        background.draw(canvas);
        final String errstr = getContext().getString(R.string.err2);
        paint.setTextSize(VersionUtil.dpToPx(getContext(), 20f));
        paint.setColor(originalColor);
        float errWidth = paint.measureText(errstr);
        canvas.drawText(errstr, (width - errWidth) / 2, height / 2, paint);
    }

    public void setTextStyle(Typeface typeface, boolean rightAligned, int verticalPercent, int paddingPercent, boolean bold) {
        this.rightAligned = rightAligned;
        this.verticalPercent = verticalPercent;
        this.typeface = typeface;
        this.paddingPercent = paddingPercent;
        this.bold = bold;
        updatePaint();
    }

    /**
     * digitWidth is cleared, and widths at the new typeface are recomputed only when setText next
     * calls recalculateSizes.
     */
    public void setDisplayOptions(Typeface typeface, boolean rightAligned, int verticalPercent, int paddingPercent, boolean bold, int spacingPx,
            boolean is24Hour, Drawable background) {
        this.background = background;
        hasBackground = true;
        digitWidth = 0;
        charSpacing = spacingPx;
        this.bold = bold;
        this.is24Hour = is24Hour;
        this.rightAligned = rightAligned;
        this.verticalPercent = verticalPercent;
        this.typeface = typeface;
        this.paddingPercent = paddingPercent;
        updatePaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasBackground)
            background.draw(canvas);
        canvas.save();
        // Nothing is drawn while the text is empty or not yet measured (textWidth 0), or while
        // MainActivity.fontDirty is set.
        if (text == null || text.length() == 0 || (textWidth == 0) || MainActivity.fontDirty)
            return;
        int originalColor = paint.getColor();
        if (hasError) {
            drawErrorText(canvas, originalColor);
            canvas.restore();
            return;
        }
        try {
            int startX = (width - textWidth) / 2;
            // In 24-hour mode a leading '1' shifts the start left by a quarter or an eighth of a
            // digit cell, depending on alignment.
            if (is24Hour && text.charAt(0) == '1') {
                if (rightAligned)
                    startX -= digitWidth / 4;
                else
                    startX -= digitWidth / 8;
            }
            // Example: height 300, textSize 210 and 50 percent give a baseline of 255.
            int startY = (height + textSize) * verticalPercent / 100;
            // start of the seconds field
            int firstColon = text.lastIndexOf(':') + 1;
            int endColon = text.indexOf(' ', firstColon + 1);
            if (endColon < 0)
                endColon = text.length();
            int second = Integer.parseInt(text.substring(firstColon, endColon));
            // seconds above 49 or at 0 are drawn in red, the minutes too when at 59 or on the hour
            int red1 = -10, red2 = -10;
            if (redColorEnabled && (second > 49 || second == 0)) {
                red1 = firstColon;
                red2 = text.indexOf(':') + 1;
                int minute = Integer.parseInt(text.substring(red2, text.indexOf(':', red2 + 1)));
                if (minute != 59 && (minute != 0 || second != 0)) {
                    red2 = -10;
                }
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int charWidth = charWidths.get(c);
                if (c == ':' || c == ' ') {
                    canvas.drawText(text, i, i + 1, startX, startY, paint);
                    startX += charWidth + charSpacing;
                } else if (c == 'A' || c == 'P') {
                    // 'A' or 'P' shrinks the text and advances half a cell; the size stays small
                    // for the following 'M'.
                    paint.setTextSize(textSize / 2);
                    canvas.drawText(text, i, i + 1, startX, startY, paint);
                    startX += charWidth / 2 + charSpacing / 2;
                } else if (c == 'M') {
                    paint.setTextSize(textSize / 2);
                    canvas.drawText(text, i, i + 1, startX, startY, paint);
                    // 'M' is the final character, so drawing stops after it and the full text size
                    // is restored for the next draw.
                    paint.setTextSize(textSize);
                    break;
                } else {
                    if (i == red1 || i == red1 + 1 || i == red2 || i == red2 + 1)
                        paint.setColor(0xffff3300);
                    if (rightAligned) {
                        // Right alignment pushes narrow digits to the right edge of their cell;
                        // otherwise they are centred in it.
                        canvas.drawText(text, i, i + 1, startX + digitWidth - charWidth, startY, paint);
                    } else {
                        canvas.drawText(text, i, i + 1, startX + (digitWidth - charWidth) / 2, startY, paint);
                    }
                    startX += digitWidth + charSpacing;
                    // The colour returns to the original after the second digit of a red field.
                    if (i == red1 + 1 || i == red2 + 1)
                        paint.setColor(originalColor);
                }
            }
        } catch (Exception ex) {
            // hasError stays set, so every later onDraw shows only the error message. The report
            // includes the failing text and its stack trace.
            hasError = true;
            // report back
            VersionUtil.showErrorReport(getContext(), "onDraw error:" + text + "##\n" + VersionUtil.stackTraceToString(ex), R.string.errormail_title);
            drawErrorText(canvas, originalColor);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (oldw != w || oldh != h) {
            width = w;
            height = h;
            padding = width * paddingPercent / 100;
        }
    }

    public void setH24(boolean value) {
        is24Hour = value;
        recalculateSizes();
    }

    public void setRedColor(boolean value) {
        this.redColorEnabled = value;
    }

    /**
     * Before the first size change, recalculateSizes returns early and charWidths stays empty, so
     * textWidth remains 0 and onDraw draws nothing.
     */
    public void setText(String string) {
        this.text = string;
        if (text == null || text.length() == 0)
            return;
        recalculateSizes();
        if (charWidths.isEmpty()) // not initialized
            return;
        textWidth = 0;
        // Mirrors the advances in onDraw, except that the last digit adds no trailing spacing.
        // Example "12:34:56" with digit 118, colon 59 and spacing 10: 5 * 128 + 118 + 2 * 69 =
        // 896.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = charWidths.get(c);
            if (c == ':' || c == ' ') {
                textWidth += charWidth + charSpacing;
            } else if (c == 'A' || c == 'P') {
                textWidth += charWidth / 2 + charSpacing / 2;
            } else if (c == 'M') {
                textWidth += charWidth / 2;
            } else {
                if (i == (text.length() - 1))// last one
                    textWidth += digitWidth;
                else
                    textWidth += digitWidth + charSpacing;
            }
        }
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

}
