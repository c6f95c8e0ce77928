/*
 * Draws a filled circle with centred white text and an optional outline, sized from the drawable's
 * bounds rather than its intrinsic size. One Builder object implements both builder interfaces, so
 * beginConfig and endConfig only return it under the other type. Settings pile up in its fields
 * until buildRound copies them into an immutable drawable. The same builder can therefore produce
 * several drawables with the same configuration.
 */
package com.beldanix.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A round tile of one colour with a short text (usually a letter) centred on it, and an optional
 * border. Built with builder().beginConfig()...endConfig().buildRound(text, color).
 */
public class TextDrawable extends Drawable {

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);
    }

    public interface IConfigBuilder {
        IConfigBuilder toUpperCase();

        /** Intrinsic width in px. */
        IConfigBuilder width(int width);

        /** Intrinsic height in px. */
        IConfigBuilder height(int height);

        /** Border thickness in px, and its colour. */
        IConfigBuilder withBorder(int thickness, int color);

        IShapeBuilder endConfig();
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder {
        private boolean toUpperCase = false;
        /**
         * -1 means no intrinsic size, so the drawable is sized entirely by the bounds its host
         * gives it.
         */
        private int width = -1;
        private int height = -1;
        private int borderThickness = 0;
        private int borderColor = Color.TRANSPARENT;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IConfigBuilder withBorder(int thickness, int color) {
            borderThickness = thickness;
            borderColor = color;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            // With upper-casing on, text must be non-null. Otherwise null passes through, and draw
            // skips the text.
            return new TextDrawable(toUpperCase ? text.toUpperCase() : text, color, width, height,
                    borderThickness, borderColor);
        }
    }

    private final String mText;
    private final int mWidth;
    private final int mHeight;
    private final int mBorderThickness;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color, int width, int height, int borderThickness, int borderColor) {
        mText = text;
        mWidth = width;
        mHeight = height;
        mBorderThickness = borderThickness;
        mFillPaint.setColor(color);
        // STROKE makes the border paint draw only the outline, at the configured thickness.
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(borderColor);
        mBorderPaint.setStrokeWidth(borderThickness);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        float cx = r.exactCenterX();
        float cy = r.exactCenterY();
        // The circle fits the shorter side. For example, bounds of 100x60 at the origin give
        // radius 30, centred at (50, 30).
        float radius = Math.min(r.width(), r.height()) / 2f;

        canvas.drawCircle(cx, cy, radius, mFillPaint);
        if (mBorderThickness > 0) {
            // A stroke is centred on its path, so the radius is pulled in by half the thickness to
            // keep the border inside the fill. Thickness 4 on radius 30 strokes at 28, covering 26
            // to 30.
            canvas.drawCircle(cx, cy, radius - mBorderThickness / 2f, mBorderPaint);
        }
        if (mText != null && mText.length() > 0) {
            // The text size follows the radius, so the letter scales with the tile: a 30 px radius
            // gives 30 px text.
            mTextPaint.setTextSize(radius);
            // Centre the text vertically on its ascent/descent.
            float y = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            // drawText takes a baseline. With ascent -28 and descent 7, the baseline lands at cy +
            // 10.5, which puts the glyphs' middle on cy.
            canvas.drawText(mText, cx, y, mTextPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        // The same alpha goes to all three paints and replaces the alpha part of each paint's
        // colour. invalidateSelf asks the host to redraw.
        mFillPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mBorderPaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT, because the corners outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
