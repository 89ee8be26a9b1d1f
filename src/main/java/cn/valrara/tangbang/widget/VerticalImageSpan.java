/*
 * An image span that centres its drawable vertically in a line of text, both when it reports the
 * line height it needs and when it draws.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class VerticalImageSpan extends ImageSpan {
    
    public VerticalImageSpan(Drawable drawable) {
        super(drawable);
    }
    
    public VerticalImageSpan(Context context, Bitmap bitmap) {
    	super(context,bitmap);  
    }
    
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = fontHeight / 4;
            int top = drHeight / 2 - centerY;
            int bottom = drHeight / 2 + centerY;
            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }
        return rect.right;
    }
    
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Shifts the drawable so that equal space lies above and below it between top and bottom;
        // for example, top 0, bottom 60 and a drawable bottom of 40 give 10.
        int trnasY = (bottom - top - b.getBounds().bottom) / 2 + top;
        canvas.translate(x, trnasY);
        b.draw(canvas);
        canvas.restore();
    }
}
