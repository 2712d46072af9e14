/*
 * Draws an HSV color picker with an alpha bar, and converts between a color and the picker's
 * cursor positions. The cursors are pixel offsets: colorX and colorY on the main area, panelY on
 * the side panel and alphaY on the alpha bar. setColor maps a color to them and getColor maps them
 * back, with Global.get().mode_color choosing whether each axis carries hue, saturation or value.
 * rotate must run first, because it sizes the three offscreen bitmaps that redraw paints gradients
 * into; onDraw only composites those bitmaps and the selector images. The public field panel tells
 * up, down and redraw which control is active or changed.
 */
package com.evrazo.lets8bit.art;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class ColorView extends View {
    private Resources resources;
    private DisplayMetrics metrics;
    
    /**
     * Corner radius of the gradient areas, read from a dimension resource; half of it becomes
     * delta.
     */
    private final float corn;
    private final float barcorn;

    private Paint bitmapPaint;
    private Paint barPaint;
    private Paint alphaPaint;
    private Paint paint;

    private Shader mHueShader;
    private Shader mSatShader;
    private Shader mValShader;
    private Shader mAlphaShader;

    private Bitmap panel_selector;
    private Bitmap image_selector;

    private Matrix image_matrix;
    private Matrix panel_matrix;
    private Matrix alpha_matrix;

    private Bitmap image_bitmap;
    private Bitmap panel_bitmap;
    private Bitmap alpha_bitmap;

    private Canvas image_canvas;
    private Canvas panel_canvas;
    private Canvas alpha_canvas;

    public float colorX;
    public float colorY;
    public float panelY;
    public float alphaY;

    /**
     * Inset of each cursor range from its area's edge, so a cursor travels the area's size minus
     * 2*delta.
     */
    public float delta;

    /**
     * Which control is active or changed: 0 is the alpha bar, 1 the main area and 2 the side
     * panel, while -1 makes redraw rebuild every gradient.
     */
    public byte panel;

    private int width;
    private int height;
    
    /**
     * Size of the main gradient area, computed in rotate and zero until it runs.
     */
    public int image_width;
    public int image_height;
    
    /**
     * Room left of the main area, where the alpha bar is drawn.
     */
    public int image_offset;
    
    /**
     * Last color passed to setColor or computed by getColor; changeMode and rotate re-place the
     * cursors from it, and redraw tints the alpha bar with it.
     */
    private int color;
    
    private int back_color;

    /**
     * Reads the dimensions, the themed background color and the two selector images, and sets up
     * the paints; the bitmaps stay null until rotate.
     */
    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        resources = context.getResources();
        
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        corn = resources.getDimension(R.dimen.but_corn);
        barcorn = resources.getDimension(R.dimen.bar_corn);
        
        delta = corn / 2;
        
        back_color = resources.getColor(Global.get().getTheme(8));
        
        panel_selector = ((BitmapDrawable) resources.getDrawable(R.drawable.panel_selector)).getBitmap();
        image_selector = ((BitmapDrawable) resources.getDrawable(R.drawable.image_selector)).getBitmap();
        
        image_matrix = new Matrix();
        panel_matrix = new Matrix();
        alpha_matrix = new Matrix();
        
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
        
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setDither(true);
        barPaint.setFilterBitmap(true);
        barPaint.setColor(back_color);

        alphaPaint = new Paint();
        alphaPaint.setAntiAlias(true);
        alphaPaint.setDither(true);
        alphaPaint.setFilterBitmap(true);
        // CLEAR mode erases whatever it covers to transparent, so drawing with this paint punches
        // holes instead of painting.
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }
    
    /**
     * Steps the active control one unit toward the top and repaints. A unit is 1/255 of the range
     * on the alpha bar, 1/100 on the main area, and on the side panel 1/360 when it carries hue
     * (mode 1) and 1/100 otherwise; a range of 400 px gives 400/255 ≈ 1.57 px per alpha step.
     * Results clamp at 0.
     */
    public void up() {
        switch (panel) {
            case 0:
                alphaY = Math.min(image_height - delta * 2, Math.max(0, alphaY - ((image_height - delta * 2) / 255)));
                break;
            
            case 1: 
                // colorX is only clamped, not moved, so the horizontal cursor stays in range while
                // stepping vertically.
                colorX = Math.min(image_width - delta * 2 - 1, Math.max(0, colorX));
                colorY = Math.min(image_height - delta * 2 - 1, Math.max(0, colorY - ((image_height - delta * 2) / 100)));
                break;
            
            case 2: 
                panelY = Math.min(image_height - delta * 2, Math.max(0, panelY - ((image_height - delta * 2) / (Global.get().mode_color == 1 ? 360 : 100))));
                break;
        }
        
        redraw();
    }
    
    /**
     * Same steps as up but toward the bottom, clamped at the range end; delta is a float, so the
     * steps are fractional pixels.
     */
    public void down() {
        switch (panel) {
            case 0:
                alphaY = Math.min(image_height - delta * 2, Math.max(0, alphaY + ((image_height - delta * 2) / 255)));
                break;

            case 1:
                colorX = Math.min(image_width - delta * 2 - 1, Math.max(0, colorX));
                colorY = Math.min(image_height - delta * 2 - 1, Math.max(0, colorY + ((image_height - delta * 2) / 100)));
                break;

            case 2:
                panelY = Math.min(image_height - delta * 2, Math.max(0, panelY + ((image_height - delta * 2) / (Global.get().mode_color == 1 ? 360 : 100))));
                break;
        }
        
        redraw();
    }
    
    /**
     * Returns 361 colors for hues 0 through 360 at the given saturation and value; with null
     * positions, LinearGradient spaces them evenly, so hue grows linearly and both ends are red.
     */
    private int[] buildHueColorArray(float s, float v) {
        int[] hue = new int[361];
        
        for (int i = hue.length -1; i >= 0; i--) {
            hue[i] = Color.HSVToColor(new float[] {i, s, v});
        }
        
        return hue;
    }
    
    /**
     * Transparent to opaque black; drawn over the hue row, it darkens toward the gradient end,
     * which is how the main area shows value falling as colorY grows.
     */
    private int[] buildValColorArray() {
        return new int[] {0x00000000, 0xFF000000};
    }
    
    /**
     * Value 1 at the gradient start down to 0 at its end, for a fixed hue and saturation.
     */
    private int[] buildValColorArray(int h, float s) {
        return new int[] {Color.HSVToColor(new float[] {h, s, 1}), Color.HSVToColor(new float[] {h, s, 0})};
    }
    
    /**
     * Saturation 1 at the gradient start down to 0 at its end, for a fixed hue and value.
     */
    private int[] buildSatColorArray(int h, float v) {
        return new int[] {Color.HSVToColor(new float[] {h, 1, v}), Color.HSVToColor(new float[] {h, 0, v})};
    }
    
    /**
     * Transparent to the grey of value v; drawn over the hue row, it fades colors toward that
     * grey, showing saturation falling as colorY grows in mode 2.
     */
    private int[] buildSatColorArray(float v) {
        return new int[] {0x00000000, Color.HSVToColor(new float[] {0, 0, v})};
    }
    
    /**
     * The color's RGB at full opacity down to fully transparent, so the bar shows the color fading
     * out.
     */
    private int[] buildAlphaColorArray(int c) {
        return new int[] {Color.argb(255, Color.red(c), Color.green(c), Color.blue(c)), Color.argb(0, Color.red(c), Color.green(c), Color.blue(c))};
    }
    
    /**
     * Cycles mode_color 2, 1, 0, 2 and so on, re-derives the cursors from the stored color under
     * the new axis mapping, and rebuilds every gradient; panel is -1 because all three areas
     * change. Returns the new mode.
     */
    public byte changeMode() {
        Global.get().mode_color--;
        if (Global.get().mode_color < 0) {
            Global.get().mode_color = 2;
        }

        panel = -1;

        setColor(color);

        redraw();
        
        return Global.get().mode_color;
    }

    /**
     * Reads the cursors back into a color, the inverse of setColor, and stores it in color as a
     * side effect. Alpha is 255 at the top (alphaY 0) and falls to 0 at the bottom; the cast
     * truncates. In mode 0 with image_width 300 and delta 10, the range is 279, so colorX 139.5
     * gives hue 180.
     */
    public int getColor() {
        float hue = 0;
        float saturation = 1;
        float value = 1;

        int alpha = (int) ((1 - alphaY / (image_height - delta * 2)) * 255);

        switch (Global.get().mode_color) {
            case 0:
                // Mode 0: the main area's x is hue and y is value, and the side panel is
                // saturation.
                hue = colorX / (image_width - delta * 2 - 1) * 360;
                saturation = 1 - panelY / (image_height - delta * 2 - 1);
                value = 1 - colorY / (image_height - delta * 2 - 1);
                break;

            case 1:
                // Mode 1: the side panel is hue with 360 at the top, x is saturation and y is
                // value.
                hue = (1 - panelY / (image_height - delta * 2 - 1)) * 360;
                saturation = colorX / (image_width - delta * 2 - 1);
                value = 1 - colorY / (image_height - delta * 2 - 1);
                break;

            case 2:
                // Mode 2: x is hue, y is saturation and the side panel is value.
                hue = colorX / (image_width - delta * 2 - 1) * 360;
                saturation = 1 - colorY / (image_height - delta * 2 - 1);
                value = 1 - panelY / (image_height - delta * 2 - 1);
                break;
        }

        color = Color.HSVToColor(alpha, new float[] {
            hue,
            saturation,
            value
        });

        return color;
    }

    /**
     * Places each cursor from the color's HSV under the current mode, with high values at the top;
     * in mode 1, a half-saturated color with a range of 279 puts colorX at 139.5. Positions are
     * meaningful only once rotate has set the sizes.
     */
    public void setColor(int color) {//Состояние выделенного цвета
        this.color = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Transparency as a fraction, 0 for an opaque color, so opaque colors put the alpha cursor
        // at the top.
        float alpha = (1 - Color.alpha(color) / 255f);
        
        switch (Global.get().mode_color) {
            case 0:
                colorX = (hsv[0] / 360) * (image_width - delta * 2 - 1);
                colorY = (1 - hsv[2]) * (image_height - delta * 2 - 1);
                panelY = (1 - hsv[1]) * (image_height - delta * 2 - 1);
                break;

            case 1:
                colorX = hsv[1] * (image_width - delta * 2 - 1);
                colorY = (1 - hsv[2]) * (image_height - delta * 2 - 1);
                panelY = (1 - (hsv[0] / 360)) * (image_height - delta * 2 - 1);
                break;
                
            case 2:
                colorX = (hsv[0] / 360) * (image_width - delta * 2 - 1);
                colorY = (1 - hsv[1]) * (image_height - delta * 2 - 1);
                panelY = (1 - hsv[2]) * (image_height - delta * 2 - 1);
                break;
                
            // Any other mode value parks the main and side cursors at 0; alphaY is still set
            // below.
            default:
                colorX = 0;
                colorY = 0;
                panelY = 0;
                break;
        }
        
        alphaY = alpha * (image_height - delta * 2 - 1);
    }
    
    /**
     * Recomputes the layout from the display size and Global's measurements, and allocates fresh
     * bitmaps and canvases for the main area, side panel and alpha bar. Bitmap.createBitmap throws
     * if a computed size is not positive. The cursors are then re-placed for the new size from the
     * stored color, and all gradients are rebuilt.
     */
    public void rotate() {
        metrics = resources.getDisplayMetrics();
        
        width = (int) (metrics.widthPixels - Global.get().panel_offset * 2);
        height =(int) (metrics.heightPixels - Global.get().button_size * 3 - Global.get().panel_offset * 8.5);
        
        image_offset = (int) (Global.get().panel_width - Global.get().panel_offset * 2);
        
        // The main area's width leaves image_offset plus button_margins on each side, and
        // panel_offset twice, for the alpha bar and side panel.
        image_width = (int) (width - (Global.get().button_margins + image_offset) * 2 - Global.get().panel_offset * 2);
        image_height = (int) (height - Global.get().button_margins * 4);
        
        image_bitmap = null;
        image_bitmap = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
        
        image_canvas = null;
        image_canvas = new Canvas(image_bitmap);
        
        panel_bitmap = null;
        panel_bitmap = Bitmap.createBitmap((int) Global.get().button_width, height, Bitmap.Config.ARGB_8888);
        
        panel_canvas = null;
        panel_canvas = new Canvas(panel_bitmap);
        
        alpha_bitmap = null;
        alpha_bitmap = Bitmap.createBitmap((int) Global.get().button_width, height, Bitmap.Config.ARGB_8888);
        
        alpha_canvas = null;
        alpha_canvas = new Canvas(alpha_bitmap);
        
        // Set before redraw so that all three bitmaps are repainted, since each was just replaced
        // with blank pixels.
        panel = -1;//Порядок перекраски

        setColor(color);

        redraw();
    }
    
    /**
     * Repositions the three selectors and rebuilds only the gradients that depend on what changed.
     * The main area is rebuilt when panel is 2, the side panel when it is 1, the alpha bar unless
     * it is 0, and all of them when it is -1; invalidate then schedules onDraw.
     */
    public void redraw() {
        image_matrix.reset();
        // Centers the main selector on the cursor, shifted by delta and image_offset into view
        // coordinates.
        image_matrix.setTranslate(delta + colorX + image_offset - image_selector.getWidth() / 2, delta + colorY - image_selector.getHeight() / 2);
        
        panel_matrix.reset();
        // Puts the side selector's right edge at the side panel's left edge, centered vertically
        // on panelY.
        panel_matrix.setTranslate(width - image_offset - Global.get().panel_offset * 2 - panel_selector.getWidth(), delta + panelY - panel_selector.getHeight() / 2);
        
        alpha_matrix.reset();
        // Turns the same selector image 180 degrees about its center and moves it to the alpha
        // bar's right edge at alphaY.
        alpha_matrix.setRotate(180, panel_selector.getWidth() / 2, panel_selector.getHeight() / 2);
        alpha_matrix.postTranslate(Global.get().button_width, delta + alphaY - panel_selector.getHeight() / 2);
        
        switch (Global.get().mode_color) {
            case 0:
                if (image_bitmap != null && (panel == 2 || panel == -1)) {
                    // Mode 0: the hue row is drawn at the side panel's saturation, then darkened
                    // downward by the black overlay.
                    float sat = 1 - panelY / image_height;

                    mHueShader = null;
                    mHueShader = new LinearGradient(0, 0, image_width, 0, buildHueColorArray(sat, 1), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mHueShader);
                    
                    // Where the float drawRoundRect overload is missing, the call throws
                    // NoSuchMethodError and a plain rectangle is drawn instead; the later try
                    // blocks follow the same pattern.
                    try {
                        image_canvas.drawRoundRect(0, 0, image_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        image_canvas.drawRect(0, 0, image_width, image_height, paint);
                    }

                    mSatShader = null;
                    mSatShader = new LinearGradient(0, 0, 0, image_height, buildValColorArray(), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mSatShader);
                    
                    try {
                        image_canvas.drawRoundRect(0, 0, image_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        image_canvas.drawRect(0, 0, image_width, image_height, paint);
                    }
                }

                // The side panel shows saturation from 1 at the top to 0 at the bottom, at the hue
                // and value under the main cursor.
                if (panel_bitmap != null && (panel == 1 || panel == -1)) {
                    // Hue is colorX scaled to 361 and truncated, so colorX 150 of image_width 300
                    // gives 180.
                    int hue = (int) (colorX / image_width * 361);
                    float val = Math.max(0, 1 - colorY / image_height);

                    mValShader = null;
                    mValShader = new LinearGradient(0, 0, 0, image_height, buildSatColorArray(hue, val), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mValShader);
                    
                    try {
                        panel_canvas.drawRoundRect(0, 0, Global.get().button_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        panel_canvas.drawRect(0, 0, Global.get().button_width, image_height, paint);
                    }
                }
                break;

            case 1:
                if (image_bitmap != null && (panel == 2 || panel == -1)) {
                    // Mode 1: the main area shows saturation rising left to right, since the
                    // gradient runs from image_width to 0, at the side panel's hue, then gets the
                    // black value overlay.
                    int hue = (int) ((1 - panelY / image_height) * 361);

                    mValShader = null;
                    mValShader = new LinearGradient(image_width, 0, 0, 0, buildSatColorArray(hue, 1), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mValShader);
                    
                    try {
                        image_canvas.drawRoundRect(0, 0, image_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        image_canvas.drawRect(0, 0, image_width, image_height, paint);
                    }

                    mSatShader = null;
                    mSatShader = new LinearGradient(0, 0, 0, image_height, buildValColorArray(), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mSatShader);
                    
                    try {
                        image_canvas.drawRoundRect(0, 0, image_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        image_canvas.drawRect(0, 0, image_width, image_height, paint);
                    }
                }

                // Mode 1's side panel is a fixed hue bar, from 0 at the bottom to 360 at the top,
                // matching setColor's panelY; it depends on no cursor, so only a full redraw
                // rebuilds it.
                if (panel_bitmap != null && panel == -1) {
                    mHueShader = null;
                    mHueShader = new LinearGradient(0, image_height, 0, 0, buildHueColorArray(1, 1), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mHueShader);
                    
                    try {
                        panel_canvas.drawRoundRect(0, 0, Global.get().button_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        panel_canvas.drawRect(0, 0, Global.get().button_width, image_height, paint);
                    }
                }
                break;
                
            case 2:
                // The value chosen on the side panel sets both the brightness of the hue row
                // and the grey of the overlay.
                float value;
                
                if (image_bitmap != null && (panel == 2 || panel == -1)) {
                    value = Math.max(0, 1 - panelY / image_height);

                    mHueShader = null;
                    mHueShader = new LinearGradient(0, 0, image_width, 0, buildHueColorArray(1, value), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mHueShader);
                    
                    try {
                        image_canvas.drawRoundRect(0, 0, image_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        image_canvas.drawRect(0, 0, image_width, image_height, paint);
                    }

                    // The grey overlay fades colors toward grey at the bottom, so saturation falls
                    // as colorY grows.
                    mSatShader = null;
                    mSatShader = new LinearGradient(0, 0, 0, image_height, buildSatColorArray(value), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mSatShader);
                    
                    try {
                        image_canvas.drawRoundRect(0, 0, image_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        image_canvas.drawRect(0, 0, image_width, image_height, paint);
                    }
                }

                // The side panel shows value from 1 at the top to 0 at the bottom, at the hue and
                // saturation under the main cursor.
                if (panel_bitmap != null && (panel == 1 || panel == -1)) {
                    int hue = (int) (colorX / image_width * 361);
                    float sat = 1 - colorY / image_height;

                    mValShader = null;
                    mValShader = new LinearGradient(0, 0, 0, image_height, buildValColorArray(hue, sat), null, Shader.TileMode.CLAMP);

                    paint.setShader(null);
                    paint.setShader(mValShader);
                    
                    try {
                        panel_canvas.drawRoundRect(0, 0, Global.get().button_width, image_height, corn, corn, paint);
                    } catch (NoSuchMethodError e) {
                        panel_canvas.drawRect(0, 0, Global.get().button_width, image_height, paint);
                    }
                }
                break;
        }
        
        // The alpha bar follows the stored color, so it is skipped only when the alpha cursor
        // itself moved.
        if (alpha_bitmap != null && panel != 0) {
            mAlphaShader = null;
            mAlphaShader = new LinearGradient(0, 0, 0, image_height, buildAlphaColorArray(color), null, Shader.TileMode.CLAMP);

            paint.setShader(null);
            paint.setShader(mAlphaShader);
            
            try {
                // Clears the shape first, because the gradient is partly transparent and would
                // otherwise blend with the previous bar's pixels.
                alpha_canvas.drawRoundRect(0, 0, Global.get().button_width, image_height, corn, corn, alphaPaint);
                alpha_canvas.drawRoundRect(0, 0, Global.get().button_width, image_height, corn, corn, paint);
            } catch (NoSuchMethodError e) {
                alpha_canvas.drawRect(0, 0, Global.get().button_width, image_height, alphaPaint);
                alpha_canvas.drawRect(0, 0, Global.get().button_width, image_height, paint);
            }
        }

        invalidate();
    }
    
    /**
     * Only composites the prepared bitmaps; it builds no gradients. Inside a layer, it fills the
     * themed background and moves the origin into the content area. It then clears a hole where
     * the alpha bar goes, so the bar's transparent end shows what lies beneath. The main area,
     * side panel, alpha bar and three selectors are drawn last.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.saveLayer(0, 0, getWidth(), getHeight(), bitmapPaint);
            canvas.drawRoundRect(0, 0, width, height, barcorn, barcorn, barPaint);

            canvas.translate(Global.get().panel_offset + Global.get().button_margins, Global.get().button_margins * 2);

            canvas.drawRoundRect(0, 0, Global.get().button_width, image_height, corn, corn, alphaPaint);
        } catch (NoSuchMethodError e) {
            canvas.save();
            canvas.drawRect(0, 0, width, height, barPaint);

            canvas.translate(Global.get().panel_offset + Global.get().button_margins, Global.get().button_margins * 2);
            canvas.drawRect(0, 0, Global.get().button_width, image_height, alphaPaint);
        }

        if (image_bitmap != null) {
            canvas.drawBitmap(image_bitmap, image_offset, 0, bitmapPaint);
        }

        if (panel_bitmap != null) {
            // The same x that redraw uses for the side selector's right edge.
            canvas.drawBitmap(panel_bitmap, width - image_offset - Global.get().panel_offset * 2, 0, bitmapPaint);
        }
        
        if (alpha_bitmap != null) {
            canvas.drawBitmap(alpha_bitmap, 0, 0, bitmapPaint);
        }

        if (image_selector != null) {
            canvas.drawBitmap(image_selector, image_matrix, bitmapPaint);
        }
        
        if (panel_selector != null) {
            canvas.drawBitmap(panel_selector, panel_matrix, bitmapPaint);
        }
        
        // The alpha selector reuses panel_selector, placed by alpha_matrix.
        if (panel_selector != null) {
            canvas.drawBitmap(panel_selector, alpha_matrix, bitmapPaint);
        }
        
        // Balances the saveLayer, or the save on the fallback path, and drops the translation.
        canvas.restore();
    }
}
