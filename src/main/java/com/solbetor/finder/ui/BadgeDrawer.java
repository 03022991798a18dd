package com.solbetor.finder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.MickeyMart.finder.R;
import com.solbetor.finder.interfaces.BitmapProvider;

public class BadgeDrawer
{

    /**
     * Shared across all instances and contexts. They are replaced only when found null or
     * recycled.
     */
    private static Bitmap leftBadge;
    private static Bitmap middleBadge;
    private static Bitmap rightBadge;
    private static BadgeDrawer instance;

    private BadgeDrawer(Context context)
    {
        loadBadges(context);
    }

    /**
     * Lazy singleton without synchronisation. The context is used only at first creation; draw
     * loads bitmaps again with its own context.
     */
    public static BadgeDrawer getInstance(Context context)
    {
        if (BadgeDrawer.instance == null)
        {
            BadgeDrawer.instance = new BadgeDrawer(context);
        }
        return BadgeDrawer.instance;
    }

    public void draw(String price, int left, int top, float ratio, Canvas c, Context context)
    {
        // A lone "*" is drawn as the heavy asterisk character instead.
        price = price.equals("*") ? "\u2731" : price;
        loadBadges(context);
        Bitmap lB = scaleBitmap(leftBadge, ratio);
        Bitmap rB = scaleBitmap(rightBadge, ratio);
        Bitmap mB = scaleBitmap(middleBadge, ratio);
        // Moves the start back by the two caps' scaled widths. Example: caps of 10 and 12 px with
        // left 100 give left 78.
        left -= lB.getWidth() + rB.getWidth();
        Rect textBounds = new Rect();
        float density = context.getResources().getDisplayMetrics().density;
        Paint p = createTextPaint(price, textBounds, density);
        // The badge is never narrower than both caps together, even for very short text.
        int width = Math.max(textBounds.right - textBounds.left, lB.getWidth() + rB.getWidth());
        // The taller of text and left cap, less 4 dp. Example: density 2, cap height 40, text
        // height 20 gives 40 - 8 = 32 px.
        int height = (int) (Math.max(textBounds.height(), lB.getHeight()) - (4 * density));
        // Sets the final text size. textBounds still holds the measurement at the Paint's default
        // size, which the width and gap use.
        fitTextSize(p, price, height, density);
        // Subtracts the difference of the cap widths, not their sum. Example: text 30, left cap
        // 12, right cap 10 gives gap 28.
        int gap = textBounds.right - textBounds.left - (lB.getWidth() - rB.getWidth());
        // Centres the text horizontally because the paint aligns CENTER. The floor term is 1 px at
        // density 1 or less and 0 above.
        int startX = (int) (width / 2 + left - Math.floor(1f / density));
        // Subtracting half of descent plus ascent puts the text's vertical middle at height/2.1
        // below top.
        int startY = (int) (height / 2.1 + top - ((p.descent() + p.ascent()) / 2));
        // The middle piece is drawn only when the text is wider than the gap measure. Otherwise
        // the caps meet.
        if (gap > 0)
        {
            c.drawBitmap(scaleBitmapToWidth(mB, gap), lB.getWidth() + left - gap / 2, top, null);
        }
        // Each cap shifts outward by half the gap so the stretched middle fits between them.
        c.drawBitmap(lB, left - gap / 2, top, null);
        c.drawBitmap(rB, width - rB.getWidth() + left + gap / 2, top, null);
        c.drawText(price, startX, startY, p);
    }

    private Paint createTextPaint(String formattedLowestPrice, Rect textBounds, float density)
    {
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        // Measured at the Paint's default text size, before fitTextSize changes it.
        p.getTextBounds(formattedLowestPrice, 0, formattedLowestPrice.length(), textBounds); // Load the text bounds
        p.setTextAlign(Paint.Align.CENTER);
        // The stroke grows with density. With FILL_AND_STROKE it thickens the glyphs.
        p.setStrokeWidth((float) (density * 1.2));
        return p;
    }

    private Bitmap scaleBitmap(Bitmap leftBadge, float ratio)
    {
        int width = (int) (leftBadge.getWidth() * ratio);
        int height = (int) (leftBadge.getHeight() * ratio);
        // Bitmap.createScaledBitmap throws for a zero or negative size, so each side is kept at
        // least 1 px. Example: 50 px times 0.01 gives 0, and 1 is used.
        return Bitmap.createScaledBitmap(leftBadge, width < 1 ? 1 : width, height < 1 ? 1 : height, true);
    }

    private Bitmap scaleBitmapToWidth(Bitmap mB, int newWidth)
    {
        // Only the width changes. It is called only when gap is positive, so newWidth is above
        // zero.
        return Bitmap.createScaledBitmap(mB, newWidth, mB.getHeight(), true);
    }

    private void loadBadges(Context context)
    {
        if (leftBadge == null || leftBadge.isRecycled())
        {
            // The cast throws ClassCastException if the context does not implement BitmapProvider.
            leftBadge = ((BitmapProvider) context).decodeResource(context.getResources(), R.drawable.badge_left, true);
        }

        if (rightBadge == null || rightBadge.isRecycled())
        {
            rightBadge = ((BitmapProvider) context).decodeResource(context.getResources(), R.drawable.badge_right, true);
        }

        if (middleBadge == null || middleBadge.isRecycled())
        {
            middleBadge = ((BitmapProvider) context).decodeResource(context.getResources(), R.drawable.badge_middle, true);
        }
    }

    /**
     * Measures the text at size 100 and then scales the size linearly. Example: desired 32,
     * density 2, measured height 70 gives (32 - 16) * 0.75 / 70 * 100 ≈ 17.1.
     */
    private void fitTextSize(Paint p, String text, float desiredHeight, float density)
    {
        p.setTextSize(100);
        // Narrows the glyphs horizontally to 90 percent for both the measurement and the drawing.
        p.setTextScaleX(0.9f);
        Rect measuredTextBounds = new Rect();
        p.getTextBounds(text, 0, text.length(), measuredTextBounds);
        p.setTextSize((desiredHeight - 8 * density) * 0.75f / (measuredTextBounds.bottom - measuredTextBounds.top) * 100);
    }

}
