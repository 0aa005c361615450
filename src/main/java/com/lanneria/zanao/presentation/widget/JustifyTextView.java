/*
 * Draws its text justified to both edges and does not call the TextView's own drawing: onDraw
 * walks the lines the Layout has already broken and hands every wrapped line except the last to
 * drawJustifiedLine, which places the characters one at a time with equal gaps. Lines ending in a
 * newline and the final line are drawn left-aligned. onDraw resets baselineY and viewWidth before
 * its loop and drawJustifiedLine reads both, so it only draws in the right place when called from
 * there.
 */
package com.lanneria.zanao.presentation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 两端对齐。
 */
public class JustifyTextView extends AppCompatTextView {

    public int viewWidth;
    public TextPaint paint;
    /**
     * Baseline of the line being drawn; onDraw starts it at the text size and moves it down one
     * line height per layout line.
     */
    public int baselineY = 0;

    public JustifyTextView(Context context) {
        super(context);
        initPaint();
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public final void drawJustifiedLine(Canvas canvas, String line, float lineWidth) {
        float start = 0;
        if (hasIndent(line)) {
            // 先绘制首行缩进的两个空格
            canvas.drawText("  ", start, baselineY, paint);
            start += StaticLayout.getDesiredWidth("  ", paint);
            line = line.substring(2, line.length());
        }

        // Spare width shared among the gaps after every character but the last; e.g. viewWidth
        // 300, lineWidth 280 and 11 characters give a gap of 2 pixels.
        float gap = (viewWidth - lineWidth) / (line.length() - 1);
        for (int i = 0; i < line.length(); i++) {
            String s = String.valueOf(line.charAt(i));
            float width = StaticLayout.getDesiredWidth(s, paint);

            canvas.drawText(s, start, baselineY, paint);
            start += width + gap;
        }
    }

    public final boolean hasIndent(String line) {
        return line.length() > 3 && line.charAt(0) == ' ' && line.charAt(1) == ' ';
    }

    public final void initPaint() {
        paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
    }

    public final boolean isWrappedLine(String line) {
        if (line.length() == 0) {
            return false;
        }

        // A line the layout wrapped does not end in a newline, which tells wrapped lines apart
        // from ones the text itself breaks.
        return line.charAt(line.length() - 1) != '\n';
    }

    @Override
    public void onDraw(Canvas canvas) {
        baselineY = 0;
        viewWidth = this.getMeasuredWidth();
        baselineY += this.getTextSize();

        String text = this.getText().toString();
        Layout layout = this.getLayout();
        int lineCount = layout.getLineCount();
        for (int lineNum = 0; lineNum < lineCount; lineNum++) {
            int lineStart = layout.getLineStart(lineNum);
            int lineEnd = layout.getLineEnd(lineNum);
            String line = text.substring(lineStart, lineEnd);

            if (isWrappedLine(line)) {
                if (lineNum == (lineCount - 1)) {  // 最后一行，靠左边缘
                    canvas.drawText(line, 0f, baselineY, paint);
                } else {
                    float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, paint);
                    drawJustifiedLine(canvas, line, lineWidth);
                }
            } else {  // 非自动换行的行，直接绘制
                canvas.drawText(line, 0f, baselineY, paint);
            }

            // 换行
            baselineY += this.getLineHeight();
        }
    }
}
