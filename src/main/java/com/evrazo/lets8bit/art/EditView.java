/*
 * Holds one layer's pixels as a custom View, draws it zoomed and scrolled with the other layers, a
 * faded previous frame, a reference image, a grid and a floating selection, and turns touches into
 * tool actions on it. Shared editor state lives in Global.get() and the host EditAct: the view
 * reads the tool, overlay modes and settings from there and writes back undo snapshots, picked
 * colours and the saved scale. Two bitmaps of image size do the work: bitmap holds committed
 * pixels and tempbitmap holds a live preview or the floating selection, which touchUp or
 * checkSelection composite into bitmap. onTouchEvent maps screen points to image pixels with
 * refreshTouch and drives touchDown, touchMove and touchUp in that order, while zoom and scroll
 * are set as targets that redraw eases toward. loadBitmap must run before drawing or touch
 * handling, since it creates both bitmaps and their canvases.
 */
package com.evrazo.lets8bit.art;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EditView extends View {

    /**
     * Zoom bounds that scaleDown, checkScale and the pinch gesture clamp to; scale is screen
     * pixels per image pixel, so 0.01 shows one screen pixel per hundred image pixels.
     */
    private final float MINSCALE = 0.01f;
    private final int MAXSCALE = 1000;
    /**
     * Delay of message 10, which touchDown posts; if a second finger lands while it is still
     * pending, onTouchEvent rolls back or drops the stroke that has just begun.
     */
    private final int TOUCH_DELAY = 300;
    /**
     * bitmap is the editable layer that canvas draws into; interbitmap is only read during
     * playback for the crossfade; selbitmap holds the floating selection's pixels, untransformed
     * except for mirroring, and selmatrix places them.
     */
    public Bitmap bitmap, interbitmap, selbitmap;
    /**
     * tempbitmap has the image's size and holds tool previews and the floating selection; it is
     * cleared with eraseColor(0) whenever a preview ends. phantombitmap is the previous animation
     * frame that onDraw shows faded.
     */
    private Bitmap tempbitmap, phantombitmap;
    public Canvas canvas;
    private Canvas tempcanvas;
    /**
     * easyScroll makes one finger pan while tools act at the screen centre; fillAction marks that
     * tempbitmap holds pending work, which for tool 5 means a floating selection exists; gotoprev
     * makes committing a selection return to the previous tool.
     */
    public boolean easyScroll = Global.get().conf_easy_scroll, fillAction, gotoprev;
    /**
     * Largest clean scale at which the whole image fits the free area; normalizeScale and rotate
     * compute it.
     */
    public float normalScale;
    /**
     * Scale actually used for drawing; redraw moves it a step toward targetScale on each call, and
     * fastDraw sets it at once.
     */
    private float scale;
    public float targetScale;  // Целевое значение масштабирования
    /**
     * These are scroll offsets in screen pixels, so image pixel px appears at screen x = px *
     * scale - scrollX; negative values leave a margin left of or above the image.
     */
    public int targetX, targetY;    // Координаты верхнего левого угла целевой позиции на холсте
    /**
     * x and y are in screen pixels; brashX and brashY are the image pixel under them, from
     * refreshTouch, and brashXold/brashYold the previous one, or -1000 as a mark that makes most
     * drawing branches of touchMove do nothing. pixel is a colour read from the reference image, 0
     * for none.
     */
    public int x, y, brashX, brashY, brashXold, brashYold, pixel;  // Текущие координаты касания
    public int image_width, image_height;  // Размеры холста в пикселях
    /**
     * rectRef covers the whole reference bitmap; rectRefF is where refreshRef places it, in view
     * coordinates that scroll with the image.
     */
    Rect rectRef, rectRefF;
    /**
     * Bitmaps of the current frame's other layers with the selected layer left out, so onDraw maps
     * layer i to slot i - 1 for layers above the selected one.
     */
    private Bitmap[] layerbitmap;
    /**
     * Value easyScroll had before play() forced it on; stop() restores it.
     */
    private boolean easyScrollold = Global.get().conf_easy_scroll;
    private int targetXold, targetYold;    // Координаты предыдущей целевой позиции на холсте
    private int xold, yold; // Предыдущие координаты касания
    /**
     * Squared distance between the two fingers at the previous pinch step; 0 marks the first step
     * of a gesture.
     */
    private float scaleLold;
    /**
     * Reset to the image bounds at touchDown; touchMove widens it by half the brush width so
     * points just off the edge still count toward bRectF.
     */
    private Rect image_rect;
    private int width, height;
    /**
     * Index into path for the selection outline; onDraw advances it each frame and wraps after the
     * last entry, which moves the dashes. The constructor also uses it as its loop counter.
     */
    private int phase = 0;
    /**
     * Endpoints of one horizontal and one vertical line spanning the visible image in scaled
     * pixels; resize fills them and onDraw adds each grid line's offset.
     */
    private float[] hor_line = new float[4];
    private float[] ver_line = new float[4];
    /**
     * brush commits pixels to the layer; alpha draws the same shapes on tempbitmap as a preview;
     * gridPaintWide draws the image frame and every conf_grid_cell-th grid line; scrollPaint draws
     * the dashed selection outline.
     */
    private Paint brush, alpha, gridPaint, gridPaintWide, scrollPaint;
    /**
     * bitmapPaintN, L, D, M and A composite layers in normal, LIGHTEN, DARKEN, MULTIPLY and ADD
     * mode, chosen by getPaint; clear erases through CLEAR; magic multiplies the layer onto a
     * stroke in magicSelection.
     */
    public Paint interbitmapPaint, phantomPaint, bitmapPaint, bitmapPaintL, bitmapPaintD, bitmapPaintM, bitmapPaintA, clear, magic;
    /**
     * Handle images for the floating selection; sel_width, taken from sel_5, is used as the size
     * of every handle both when drawing and when hit-testing in touchDown.
     */
    private final Bitmap sel_0, sel_5, sel_19, sel_28, sel_37, sel_46, sel_55, cursor;
    /**
     * Bottom handle that setSelOver composes from a background and an icon of the selection's
     * overlay mode; it is rebuilt whenever that mode changes.
     */
    private Bitmap sel_00;
    /**
     * mode_eraser is fixed to CLEAR; mode_normal follows the current tool's overlay mode and is
     * rebuilt by clearTool and touchUp.
     */
    private PorterDuffXfermode mode_eraser, mode_normal;
    /**
     * but is the selection handle the current touch grabbed, -1 for none, using the codes
     * touchDown assigns and touchMove switches on. selX and selY keep the box position at grab
     * time, and selK divides the drag distance when moving.
     */
    private int sel_width, selX, selY, selK, mActivePointerId, but = -1;
    private boolean play = false;
    /**
     * Time in milliseconds from which onDraw's playback crossfade measures its cosine phase;
     * refreshCheck and startCheck set it.
     */
    private long check = 0;
    /**
     * Set once touchMove has done the once-per-gesture work, such as saving undo or placing the
     * first dot, so it is not repeated on later moves.
     */
    private boolean brashAction;
    private DisplayMetrics metrics;
    private Resources resources;
    private Rect rect;
    private RectF rectF;
    /**
     * bar_size and offset come from Global's panel sizes; bounds, half the longer screen side, is
     * added to every margin in getCut, which lets the image scroll that far past the panels.
     */
    private final int bar_size, offset, bounds;
    private Matrix selmatrix;
    /**
     * Forty dash effects of 20 on, 20 off with phases 0 to 39, one full dash period, made once so
     * onDraw only swaps them to animate the outline.
     */
    private DashPathEffect[] path;
    /**
     * Width of the selection outline; onDraw also draws the outline this far outside the selection
     * edges.
     */
    private final float stroke;
    /**
     * Whether selbitmap is currently mirrored by the mirror handle; returnSelection mirrors it
     * back and clears them.
     */
    private boolean hor_flip = false, ver_flip = false;
    /**
     * Rotation of the floating selection in degrees, applied by calculateSelection about the
     * centre of the selected pixels.
     */
    public float selangle = 0;
    /**
     * Top-left positions, in scrolled view coordinates, of the four handles calculateSelBut places
     * around a selection; touchDown hit-tests touches against them.
     */
    public float sel0X = 0, sel0Y = 0, sel5X = 0, sel5Y = 0, sel55X = 0, sel55Y = 0, sel00X = 0, sel00Y = 0;
    /**
     * bRect is the selection box in image pixels with left and top one pixel before the first
     * selected pixel, so the pixels run from (left + 1, top + 1) to (right, bottom) and number
     * width() - 1 by height() - 1. Drawing tools reuse bRectF as the bounding box of what they
     * have drawn.
     */
    public RectF bRectF = new RectF();
    public Rect bRect = new Rect();
    /**
     * ask_replace_color is set once the dropper's pick has been confirmed; touched is true between
     * touchDown and touchUp; chet true draws interbitmap over bitmap during the playback crossfade
     * and false draws bitmap over interbitmap, and refreshCheck flips it.
     */
    public boolean ask_replace_color = false, already_add_color = false, touched = false, chet = true;
    /**
     * Reads the screen size once, builds every paint with anti-aliasing, dithering and filtering
     * off so pixels stay hard-edged, and loads the handle images. No image bitmaps are made here;
     * loadBitmap must run before drawing or touch input.
     */
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = context.getResources();
        metrics = resources.getDisplayMetrics();
        rect = new Rect();
        rectF = new RectF();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        mode_eraser = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        // The brush transfer mode starts from the overlay mode of the tool active now; clearTool
        // rebuilds it when the tool changes.
        mode_normal = new PorterDuffXfermode(getOverlayMode());
        selmatrix = new Matrix();
        bar_size = (int) Global.get().panel_width;
        offset = (int) Global.get().panel_offset;
        bounds = Math.max(width, height) / 2;
        brush = new Paint();
        brush.setAntiAlias(false);
        brush.setDither(false);
        brush.setFilterBitmap(false);
        // Shapes are filled or only outlined by the tool's fill_shape flag, which clearTool reads
        // again.
        brush.setStyle(getFillShapeStyle());
        brush.setStrokeJoin(Paint.Join.MITER);
        brush.setStrokeCap(Paint.Cap.ROUND);
        // alpha starts as a copy of brush's settings; setGrid and setBrushColor later recolour it.
        alpha = new Paint(brush);
        alpha.setStyle(getFillShapeStyle());
        gridPaint = new Paint();
        gridPaint.setAntiAlias(false);
        gridPaint.setDither(false);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeJoin(Paint.Join.MITER);
        gridPaint.setStrokeCap(Paint.Cap.SQUARE);
        gridPaintWide = new Paint();
        gridPaintWide.setAntiAlias(false);
        gridPaintWide.setDither(false);
        gridPaintWide.setStyle(Paint.Style.STROKE);
        gridPaintWide.setStrokeJoin(Paint.Join.MITER);
        gridPaintWide.setStrokeCap(Paint.Cap.SQUARE);
        path = new DashPathEffect[40];
        while (phase < 40) {
            path[phase] = new DashPathEffect(new float[] { 20, 20 }, phase);
            phase++;
        }
        // The selection_size resource gives the outline width in pixels.
        stroke = getResources().getDimension(R.dimen.selection_size);
        scrollPaint = new Paint();
        scrollPaint.setStyle(Paint.Style.STROKE);
        scrollPaint.setStrokeJoin(Paint.Join.MITER);
        scrollPaint.setStrokeCap(Paint.Cap.SQUARE);
        scrollPaint.setColor(resources.getColor(R.color.selection_color));
        scrollPaint.setPathEffect(path[0]);
        scrollPaint.setStrokeWidth(stroke);
        // setGrid also colours alpha, so alpha must exist before this call.
        setGrid();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(false);
        bitmapPaintN = new Paint();
        bitmapPaintN.setAntiAlias(false);
        bitmapPaintN.setDither(false);
        bitmapPaintN.setFilterBitmap(false);
        bitmapPaintL = new Paint();
        bitmapPaintL.setAntiAlias(false);
        bitmapPaintL.setDither(false);
        bitmapPaintL.setFilterBitmap(false);
        bitmapPaintL.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        bitmapPaintD = new Paint();
        bitmapPaintD.setAntiAlias(false);
        bitmapPaintD.setDither(false);
        bitmapPaintD.setFilterBitmap(false);
        bitmapPaintD.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        bitmapPaintM = new Paint();
        bitmapPaintM.setAntiAlias(false);
        bitmapPaintM.setDither(false);
        bitmapPaintM.setFilterBitmap(false);
        bitmapPaintM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        bitmapPaintA = new Paint();
        bitmapPaintA.setAntiAlias(false);
        bitmapPaintA.setDither(false);
        bitmapPaintA.setFilterBitmap(false);
        bitmapPaintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        interbitmapPaint = new Paint();
        interbitmapPaint.setAntiAlias(false);
        interbitmapPaint.setDither(false);
        interbitmapPaint.setFilterBitmap(false);
        phantomPaint = new Paint();
        phantomPaint.setAntiAlias(false);
        phantomPaint.setDither(false);
        phantomPaint.setFilterBitmap(false);
        clear = new Paint();
        clear.setAntiAlias(false);
        clear.setDither(false);
        clear.setFilterBitmap(false);
        clear.setXfermode(mode_eraser);
        magic = new Paint();
        magic.setAntiAlias(false);
        magic.setDither(false);
        magic.setFilterBitmap(false);
        magic.setColor(resources.getColor(R.color.selection_color));
        magic.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        sel_19 = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_19)).getBitmap();
        sel_28 = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_28)).getBitmap();
        sel_37 = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_37)).getBitmap();
        sel_46 = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_46)).getBitmap();
        sel_5 = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_5)).getBitmap();
        sel_0 = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_0)).getBitmap();
        sel_55 = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_55)).getBitmap();
        cursor = ((BitmapDrawable) resources.getDrawable(R.drawable.image_selector)).getBitmap();
        // sel_width must be set before setSelOver, which composes sel_00 at this size and skips
        // composing when it is 0.
        sel_width = sel_5.getWidth();
        setSelOver();
    }

    /**
     * Builds sel_00 from the sel_00 drawable with an icon for overlay_mode[5] centred on it. The
     * icon is copied and tinted first: drawColor with SRC_IN keeps its alpha and replaces its
     * colour with selection_color. An overlay mode outside 0 to 5 gives no icon, and the plain
     * drawable is used. A 24-pixel icon on a 48-pixel handle sits at (12, 12).
     */
    public void setSelOver() {
        Bitmap sel_bot = ((BitmapDrawable) resources.getDrawable(R.drawable.sel_00)).getBitmap();
        Bitmap sel_mode = null;
        switch (Global.get().overlay_mode[5]) {
            case 0:
                sel_mode = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_bm_normal)).getBitmap();
                break;

            case 1:
                sel_mode = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_bm_overlay)).getBitmap();
                break;

            case 2:
                sel_mode = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_bm_lighten)).getBitmap();
                break;

            case 3:
                sel_mode = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_bm_darken)).getBitmap();
                break;

            case 4:
                sel_mode = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_bm_multiply)).getBitmap();
                break;

            case 5:
                sel_mode = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_bm_add)).getBitmap();
                break;
        }

        if (sel_width > 0 && sel_mode != null) {
            Bitmap overlay = Bitmap.createBitmap(sel_mode.getWidth(), sel_mode.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas temp = new Canvas(overlay);
            temp.drawBitmap(sel_mode, 0, 0, bitmapPaint);
            temp.drawColor(getResources().getColor(R.color.selection_color), PorterDuff.Mode.SRC_IN);
            overlay.prepareToDraw();

            sel_00 = Bitmap.createBitmap(sel_width, sel_width, Bitmap.Config.ARGB_8888);
            temp = new Canvas(sel_00);
            temp.drawBitmap(sel_bot, 0, 0, bitmapPaint);
            temp.drawBitmap(overlay, (sel_width - sel_mode.getWidth()) / 2f, (sel_width - sel_mode.getHeight()) / 2f, bitmapPaint);
            sel_00.prepareToDraw();
        } else sel_00 = sel_bot;
        System.gc();
    }

    /**
     * Starts a new crossfade step: resets the timer onDraw's cosine reads and flips which bitmap
     * is drawn on top, returning the new chet.
     */
    public boolean refreshCheck() {
        check = System.currentTimeMillis();
        return chet = !chet;
    }

    /**
     * Resets the crossfade timer with chet true, so interbitmap is drawn over bitmap; play() calls
     * this when playback begins.
     */
    public void startCheck() {
        check = System.currentTimeMillis();
        chet = true;
    }

    /**
     * Maps the current tool's overlay_mode to a transfer mode: 0 gives SRC, which replaces pixels
     * alpha included, 1 SRC_OVER, 2 LIGHTEN, 3 DARKEN, 4 MULTIPLY, 5 ADD, and any other value SRC.
     * touchUp and checkSelection test for 4 to prepare pixels for MULTIPLY.
     */
    public PorterDuff.Mode getOverlayMode() {
        PorterDuff.Mode res = PorterDuff.Mode.SRC;
        switch (Global.get().overlay_mode[Global.get().tool]) {
            case 1:
                res = PorterDuff.Mode.SRC_OVER;
                break;

            case 2:
                res = PorterDuff.Mode.LIGHTEN;
                break;

            case 3:
                res = PorterDuff.Mode.DARKEN;
                break;

            case 4:
                res = PorterDuff.Mode.MULTIPLY;
                break;

            case 5:
                res = PorterDuff.Mode.ADD;
                break;
        }
        return res;
    }

    public Paint bitmapPaintN;

    /**
     * Paint for a layer blend index, numbered differently from getOverlayMode: 1 is LIGHTEN, 2
     * DARKEN, 3 MULTIPLY, 4 ADD and anything else normal. The paints are shared, so onDraw sets
     * their alpha before each layer.
     */
    public Paint getPaint(int pos) {
        switch (pos) {
            case 1:
                return bitmapPaintL;

            case 2:
                return bitmapPaintD;

            case 3:
                return bitmapPaintM;

            case 4:
                return bitmapPaintA;

            default:
                return bitmapPaintN;
        }
    }

    /**
     * FILL_AND_STROKE when the current tool's fill_shape is set, otherwise STROKE.
     */
    public Paint.Style getFillShapeStyle() {
        Paint.Style style = Paint.Style.STROKE;
        if (Global.get().fill_shape[Global.get().tool])
            style = Paint.Style.FILL_AND_STROKE;
        return style;
    }

    /**
     * Colours the grid paints and alpha from conf_grid_color, with 0 and unknown values using
     * grid_color. Without conf_grid_alpha the thin grid is made opaque by OR-ing 0xff into the
     * alpha byte, which leaves RGB untouched; the wide paint is always opaque and 1.5 times as
     * thick, so thickness 2 gives 3.
     */
    public void setGrid() {
        int color = R.color.grid_color;

        switch (Global.get().conf_grid_color) {
            case 1:
                color = R.color.grid_color_2;
                break;

            case 2:
                color = R.color.grid_color_3;
                break;
        }
        // alpha gets the grid colour here; setBrushColor later replaces it with the brush colour.
        alpha.setColor(resources.getColor(color));

        gridPaint.setColor(resources.getColor(color));
        if (!Global.get().conf_grid_alpha)
            gridPaint.setColor(0xff << 24 | gridPaint.getColor());
        gridPaintWide.setColor(0xff << 24 | resources.getColor(color));

        gridPaint.setStrokeWidth(Global.get().conf_grid_thickness);
        gridPaintWide.setStrokeWidth(Global.get().conf_grid_thickness * 1.5f);
    }

    /**
     * Allocates bitmap and tempbitmap at the image size from Global, copies loaded_bitmap into
     * bitmap when there is one and, unless playing, fits the view with normalizeScale. Failures,
     * out-of-memory included, are reported through InfoBar instead of being thrown.
     */
    public void loadBitmap() {
        try {
            refreshTouch();
            image_width = Global.get().image_width;
            image_height = Global.get().image_height;
            if (image_width > 0 && image_height > 0) {
                DisplayMetrics metrics = ((EditAct) Global.get().current).getResources().getDisplayMetrics();
                // Integer division: a 1080 by 1920 screen and a 64 by 64 image give min(16, 30) =
                // 16; an image larger than the screen still gets 1.
                Global.get().gif_scale = Math.max(1, Math.min(metrics.widthPixels / image_width, metrics.heightPixels / image_height));
            }
            image_rect = new Rect(0, 0, image_width, image_height);
            bitmap = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            if (Global.get().loaded_bitmap != null)
                canvas.drawBitmap(Global.get().loaded_bitmap, 0, 0, bitmapPaint);
            tempbitmap = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
            tempcanvas = new Canvas(tempbitmap);
            if (!play) normalizeScale();
            System.gc();
        } catch (OutOfMemoryError e) {
            InfoBar.create(R.string.error_44, -1);
        } catch (Exception e) {
            InfoBar.create(R.string.error_28, 0);
        }
    }

    /**
     * Loads the current frame's other layers into layerbitmap and the previous frame into
     * phantombitmap for onDraw. Layer files skip the selected layer, whose pixels live in bitmap:
     * with four layers and sel_layer 1, slots 0, 1, 2 get layers 0, 2, 3. The previous frame wraps
     * from frame 0 to the last; with layers shown and hidden-layer mode on it is the selected
     * layer's file, otherwise the whole frame's file.
     */
    public void loadPhantom() {
        try {
            if (Global.get().max_layers > 1) {
                layerbitmap = new Bitmap[Global.get().max_layers - 1];
                for (int i = 0; i < layerbitmap.length; i++) {
                    int pos = i;
                    if (i >= Global.get().sel_layer) pos++;
                    layerbitmap[i] = Global.get().loadBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(pos)), false);
                }
            }

            if (Global.get().conf_phantom_frame > 0 && Global.get().max_anims > 1) {
                int num = Global.get().sel_anim - 1;
                if (num < 0) num = Global.get().max_anims - 1;
                if (Global.get().show_layers && Global.get().max_layers > 1 && Global.get().conf_hide_layers)
                    phantombitmap = Global.get().loadBitmap(Global.get().getTempFile("layer" + Global.get().fillZeros(num) + Global.get().fillZeros(Global.get().sel_layer)), false);
                else phantombitmap = Global.get().loadBitmap(Global.get().getTempFile("bitmap" + Global.get().fillZeros(num)), false);
            } else phantombitmap = null;
            // conf_phantom_frame is a step count of 51 alpha each, so 1 gives 51 and 5 gives 255.
            phantomPaint.setAlpha(Global.get().conf_phantom_frame * 51);
            System.gc();
        } catch (OutOfMemoryError e) {
            InfoBar.create(R.string.error_44, -1);
        }
    }

    /**
     * Restores the undo entry at number + 1: selects its frame and layer in EditAct, replaces
     * bitmap's pixels with the stored copy and restores the stored scroll and scale targets.
     * Nothing is restored when number is negative.
     */
    public void loadUndoBitmap() {
        try {
            loadPhantom();

            if (Global.get().number >= 0) {
                ((EditAct) Global.get().current).chooseFrame(Global.get().targetFrames[Global.get().number + 1]);
                ((EditAct) Global.get().current).chooseLayer(Global.get().targetLayers[Global.get().number + 1]);
                // Clearing first matters because bitmapPaint draws with SRC_OVER, so transparent
                // parts of the stored copy would otherwise let old pixels show through.
                canvas.drawPaint(clear);
                canvas.drawBitmap(Global.get().bitmaps[Global.get().number + 1], 0, 0, bitmapPaint);
                targetX = Global.get().targetXs[Global.get().number + 1];
                targetY = Global.get().targetYs[Global.get().number + 1];
                targetScale = Global.get().targetScales[Global.get().number + 1];
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares two bitmaps byte for byte by copying their raw pixels into buffers of height times
     * rowBytes; bitmaps of different size or row layout give arrays of different length or content
     * and compare unequal.
     */
    public boolean equals(Bitmap v1, Bitmap v2) {
        ByteBuffer buffer1 = ByteBuffer.allocate(v1.getHeight() * v1.getRowBytes());
        v1.copyPixelsToBuffer(buffer1);
        ByteBuffer buffer2 = ByteBuffer.allocate(v2.getHeight() * v2.getRowBytes());
        v2.copyPixelsToBuffer(buffer2);
        return Arrays.equals(buffer1.array(), buffer2.array());
    }

    /**
     * Zooms in one step. Below 1 the formula reduces to three times the old scale capped at 1, so
     * 0.25 becomes 0.75 and 0.5 becomes 1, and centrScale then recentres. From 1 up the scale
     * becomes ceil(1.5 times) capped at MAXSCALE, so 2 becomes 3 and 3 becomes 5, and the offsets
     * are rescaled about the screen centre, returning before centrScale.
     */
    public void scaleUp() {
        float oldScale = targetScale;
        if (oldScale < MAXSCALE) {
            if (oldScale < 1) targetScale = Math.min(1, 1 / ((1 / oldScale) - 1 / oldScale / 1.5f));
            else {
                targetScale = Math.min((float) Math.ceil(oldScale * 1.5f), MAXSCALE);
                // Keeps the image point at the screen centre fixed: with width 1000, targetX 100
                // and scale 2 going to 3, the centre point 600 becomes 900, and 900 - 500 gives
                // targetX 400.
                targetX = (int) (((width / 2) + targetX) * (targetScale / oldScale) - width / 2);
                targetY = (int) (((height / 2) + targetY) * (targetScale / oldScale) - height / 2);
                return;
            }
        }
        centrScale();
    }

    /**
     * Zooms out one step. Above 1 it floors old / 1.5 to no less than 1 (5 to 3, 3 to 2, 2 to 1),
     * keeping the screen centre fixed as scaleUp does; at 1 or below it divides by 2.5 (1 to 0.4,
     * 0.4 to 0.16), not going below MINSCALE. centrScale then recentres or clamps.
     */
    public void scaleDown() {
        float oldScale = targetScale;
        if (oldScale > 1) {
            targetScale = Math.max((float) Math.floor(oldScale / 1.5f), 1);
            targetX = (int) (((width / 2) + targetX) * (targetScale / oldScale) - width / 2);
            targetY = (int) (((height / 2) + targetY) * (targetScale / oldScale) - height / 2);
        } else targetScale = Math.max(MINSCALE, 1 / ((1 / oldScale) + 1.5f / oldScale));
        centrScale();
    }

    public void normalizeScale() {
        normalizeScale(true);
    }

    /**
     * Sets normalScale to the largest clean scale that fits the free area, then either adopts it,
     * centres and stores it through EditAct.saveScale, or restores the scale and scroll saved in
     * Global when Global.scale is non-zero; Global.scale 0 therefore means use the fitted scale.
     * With update the result is applied at once instead of being eased in by redraw.
     */
    public void normalizeScale(boolean update) {
        // getW(true) and getH(true) are the area left between the panels: 1000 by 1600 free pixels
        // and a 64 by 64 image give min(25, 15.6), floored to 15.
        normalScale = checkScale(Math.min((float) getH(true) / (float) image_height, (float) getW(true) / (float) image_width), true);
        if (Global.get().scale == 0) {
            targetScale = normalScale;
            centrScale();
            ((EditAct) Global.get().current).saveScale();
        } else {
            targetScale = Global.get().scale;
            targetX = Global.get().scrollX;
            targetY = Global.get().scrollY;
        }
        if (update) {
            scale = targetScale;
            scrollTo(targetX, targetY);
        }
    }

    /**
     * Snaps a scale to a "clean" value and clamps the result to [MINSCALE, MAXSCALE]. With full=true,
     * values of 1 or more are floored (3.7 gives 3). Values below 1 step down to the next 1/n
     * below them: 0.3 gives 0.25, 0.5 gives 0.5, and 0.005 gives 1/101, which the clamp then lifts
     * to 0.01.
     */
    public float checkScale(float base, boolean full) {
        float newScale = base;

        if (full) {
            if (newScale >= 1) newScale = (float) Math.floor(newScale);
            else {
                for (int i = 100; i >= 1; i--) {
                    if (base < 1f / i) {
                        newScale = 1f / (i + 1);
                        break;
                    }
                }
            }
        } else {
            // Without full, scales of 0.75 and more round to the nearest integer (0.75 and 1.4
            // give 1, 2.5 gives 3), and smaller ones go to the nearest 1/n, the boundary between
            // 1/n and 1/(n - 1) lying at 1/(n - 0.5): 0.3 is below 1/2.5 but not below 1/3.5, so
            // it becomes 1/3, while 0.45 becomes 1/2 and 0.005 becomes 1/100.
            if (newScale >= 0.75f) {
                newScale = Math.round(newScale);
                Log.d("SCALE", "apply " + (int) newScale + ":1");
            } else {
                for (int i = 100; i >= 1; i--) {
                    float limit = 1f / (i - 0.5f);
                    Log.d("SCALE", "i=" + i + " | 1:" + 1f / limit + " > 1:" + (int) (1 / base) + " ?");
                    if (base < limit) {
                        newScale = 1f / i;
                        Log.d("SCALE", "apply 1:" + i);
                        break;
                    }
                }
            }
        }

        return Math.min(MAXSCALE, Math.max(MINSCALE, newScale));
    }

    /**
     * True while EditAct reports playback; any failure, such as the current activity not being an
     * EditAct, counts as not playing.
     */
    private boolean getPlayState() {
        boolean ps = false;
        try {
            ps = (((EditAct) Global.get().current).play_state);
        } catch (Exception ignored) {
        }
        return ps;
    }

    /**
     * True when layers are shown and EditAct's layer panel is visible; any failure counts as
     * false.
     */
    private boolean getLayersState() {
        boolean sl = false;
        try {
            sl = (Global.get().show_layers && ((EditAct) Global.get().current).lay_layers.getVisibility() == View.VISIBLE);
        } catch (Exception ignored) {

        }
        return sl;
    }

    /**
     * Margin in screen pixels kept free on one side: 0 and 3 are the horizontal sides and 1 and 2
     * the vertical ones, 0 and 1 being what normalizeScroll treats as left and top. Each margin is
     * bounds plus the space the panels take there, bar_size per bar in edit modes or offset
     * otherwise, and on the top or right side also the reference image when it is placed beside
     * the image.
     */
    private int getCut(int input) {
        int cut = 0;
        switch (input) {
            case 0:
                cut = bounds;
                // In edit modes outside playback the left margin holds one bar, or two while the
                // layer panel is visible.
                if (Global.get().mode_edit != 0 && !getPlayState())
                    cut += bar_size * (1 + (getLayersState() ? 1 : 0));
                else cut += offset;
                break;

            case 1:
                cut = bounds;
                // In edit modes the top margin holds one bar, and in portrait with a reference
                // that does not fill the frame also the reference, at most half the screen height,
                // since refreshRef places it above the image.
                if (Global.get().mode_edit != 0)
                    if (Global.get().reference != null && !play && width < height && !Global.get().conf_ref_fill_frame)
                        cut += bar_size + (int) Math.min(height / 2, rectRefF.height());
                    else cut += bar_size;
                else cut += offset;
                break;

            case 2:
                cut = bounds;
                // The bottom margin grows with mode_edit: one bar in mode 1, two in mode 2, one
                // fewer during playback.
                if (Global.get().mode_edit != 0)
                    cut += bar_size * (Global.get().mode_edit - (getPlayState() ? 1 : 0));
                else cut += offset;
                break;

            case 3:
                cut = bounds;
                // In landscape the reference sits right of the image, so the right margin holds
                // its width, at most half the screen width.
                if (Global.get().reference != null && !play && width >= height && !Global.get().conf_ref_fill_frame)
                    cut += offset + (int) Math.min(width / 2, rectRefF.width());
                else cut += offset;
                break;
        }
        return cut;
    }

    /**
     * Clamps the targets with normalizeScroll, then centres the image on each axis where it fits
     * the free area, unless easy scrolling with a scroll mode is on outside playback. The bounds
     * parts of getW(false) and getCut cancel, leaving minus the panel margin minus half the spare
     * room: with a 200-pixel left bar, 800 free pixels and a 400-pixel image, targetX is -400, so
     * the image starts 200 pixels past the bar.
     */
    private void centrScale() {
        normalizeScroll(targetX, targetY);
        if (targetScale  * image_width <= getW(true) && (!easyScroll || Global.get().conf_scroll_mode <= 0 || getPlayState()))
            targetX = (int) (-(getW(false) - image_width * targetScale) / 2 - getCut(0));
        if (targetScale * image_height <= getH(true) && (!easyScroll || Global.get().conf_scroll_mode <= 0 || getPlayState()))
            targetY = (int) (-(getH(false) - image_height * targetScale) / 2 - getCut(1));
    }

    /**
     * Centres the image in the free area on both axes whether or not it fits, so a larger image
     * overflows it equally on both sides; rotate uses it after a screen change.
     */
    public void centrScroll() {
        targetX = (int) (-(getW(false) - image_width * targetScale) / 2 - getCut(0));
        targetY = (int) (-(getH(false) - image_height * targetScale) / 2 - getCut(1));
    }

    /**
     * Clamps the offsets so the image can scroll at most bounds pixels past the panels: targetX
     * stays between -getCut(0) and the scaled width minus (width - getCut(3)). Axes where the
     * image fits are left to centrScale, unless easy scrolling with a scroll mode outside playback
     * lets the image move freely within the clamp.
     */
    private void normalizeScroll(float scrollX, float scrollY) {
        if (targetScale * image_width > getW(true) || (easyScroll && Global.get().conf_scroll_mode > 0 && !getPlayState()))
            targetX = (int) Math.min(image_width * targetScale - (width - getCut(3)), Math.max(-getCut(0), scrollX));
        if (targetScale * image_height > getH(true) || (easyScroll && Global.get().conf_scroll_mode > 0 && !getPlayState()))
            targetY = (int) Math.min(image_height * targetScale - (height - getCut(2)), Math.max(-getCut(1), scrollY));
    }

    /**
     * Cycles mode_edit through 0, 1, 2 and back to 0, saves the scale and, if the view was at the
     * fitted scale, clears Global.scale so normalizeScale refits for the new margins instead of
     * restoring the old value. The change is not applied at once; redraw eases toward it.
     */
    public void changeMode() {
        Global.get().mode_edit++;
        if (Global.get().mode_edit > 2) Global.get().mode_edit = 0;
        ((EditAct) Global.get().current).saveScale();
        if (targetScale == normalScale) Global.get().scale = 0;
        normalizeScale(false);
    }

    /**
     * Free width between the side panels. With boundz the bounds parts of both margins are added
     * back, giving the visible free width; without it the result is 2 * bounds smaller, the form
     * the centring formulas need.
     */
    public int getW(boolean boundz) {
        return width - getCut(0) - getCut(3) + (boundz ? bounds * 2 : 0);
    }

    /**
     * Free height between the top and bottom panels, with the same boundz rule as getW.
     */
    public int getH(boolean boundz) {
        return height - getCut(1) - getCut(2) + (boundz ? bounds * 2 : 0);
    }

    /**
     * Sets up brush, which commits pixels, and alpha, which previews them on tempbitmap, for the
     * current tool. In eraser mode (mode_brush 1) brush erases through CLEAR and alpha previews in
     * the grid colour; otherwise brush uses the overlay mode. Brush alpha is the colour's alpha
     * times the tool's brush_alpha percent, so 255 at 60 gives 153. Sizes of 1 or less become
     * width 0, which Android draws as a one-pixel hairline.
     */
    public void setBrushColor(int color) {
        if (Global.get().mode_brush != 1) {
            if (brush.getXfermode() != mode_normal) {
                brush.setXfermode(null);
                brush.setXfermode(mode_normal);
            }
            alpha.setColor(color);
            // The preview also takes the tool's opacity percentage.
            alpha.setAlpha(alpha.getAlpha() * Global.get().brush_alpha[Global.get().tool] / 100);
        } else {
            if (brush.getXfermode() != mode_eraser) {
                brush.setXfermode(null);
                brush.setXfermode(mode_eraser);
            }
            alpha.setColor(resources.getColor(R.color.grid_color));
        }
        brush.setColor(color);
        brush.setAlpha(brush.getAlpha() * Global.get().brush_alpha[Global.get().tool] / 100);
        switch (Global.get().tool) {
            case 0:
            case 7:
                // For tools 0 and 7 brush_shape selects flat BUTT line ends instead of round ones.
                brush.setStrokeCap(Global.get().brush_shape[Global.get().tool] ? Paint.Cap.BUTT : Paint.Cap.ROUND);
                alpha.setStrokeCap(Global.get().brush_shape[Global.get().tool] ? Paint.Cap.BUTT : Paint.Cap.ROUND);
                brush.setStrokeJoin(Paint.Join.MITER);
                alpha.setStrokeJoin(Paint.Join.MITER);
                brush.setStrokeWidth(Global.get().brush_size[Global.get().tool] > 1 ? Global.get().brush_size[Global.get().tool] : 0);
                alpha.setStrokeWidth(Global.get().brush_size[Global.get().tool] > 1 ? Global.get().brush_size[Global.get().tool] : 0);
                break;

            case 1:
            case 6:
                brush.setStrokeCap(Global.get().brush_shape[Global.get().tool] ? Paint.Cap.BUTT : Paint.Cap.ROUND);
                alpha.setStrokeCap(Global.get().brush_shape[Global.get().tool] ? Paint.Cap.BUTT : Paint.Cap.ROUND);
                brush.setStrokeJoin(Global.get().brush_shape[Global.get().tool] ? Paint.Join.MITER : Paint.Join.ROUND);
                alpha.setStrokeJoin(Global.get().brush_shape[Global.get().tool] ? Paint.Join.MITER : Paint.Join.ROUND);
                brush.setStrokeWidth(Global.get().brush_size[Global.get().tool] > 1 ? Global.get().brush_size[Global.get().tool] : 0);
                alpha.setStrokeWidth(Global.get().brush_size[Global.get().tool] > 1 ? Global.get().brush_size[Global.get().tool] : 0);
                break;

            // Tool 5 draws selection bitmaps through brush; a bitmap draw takes only the paint's
            // alpha, so this sets the tool's opacity with SRC_OVER regardless of the chosen
            // colour.
            case 5:
                brush.setColor(Color.WHITE);
                alpha.setColor(Color.WHITE);
                brush.setAlpha(255 * Global.get().brush_alpha[Global.get().tool] / 100);
                brush.setXfermode(null);
                brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                brush.setStrokeWidth(0);
                alpha.setStrokeWidth(0);
                alpha.setColor(Color.WHITE);
                break;

            case 8:
                brush.setStrokeWidth(0);
                alpha.setStrokeWidth(0);
                break;

            // Tool 9 previews its stroke in white, onto which magicSelection multiplies the layer.
            case 9:
                brush.setStrokeWidth(0);
                alpha.setStrokeWidth(0);
                alpha.setColor(Color.WHITE);
                break;

            default:
                brush.setStrokeWidth(0);
                alpha.setStrokeWidth(0);
                break;
        }
    }

    /**
     * Computes the image area visible on screen: left = scrollX / scale clamped to 0 and right =
     * (screen width + scrollX) / scale + 1 clamped to the image width, the + 1 covering a partly
     * visible pixel. With scrollX 100, scale 8 and width 1080, columns 12 to 148 are used. onDraw
     * passes rect and rectF as source and destination, so only this area is copied.
     */
    public void resize() {
        int left = (int) Math.max(0, getScrollX() / scale);
        int top = (int) Math.max(0, getScrollY() / scale);
        int right = (int) Math.min(image_width, (width + getScrollX()) / scale + 1);
        int bottom = (int) Math.min(image_height, (height + getScrollY()) / scale + 1);
        hor_line[0] = left * scale;
        hor_line[1] = 0;
        hor_line[2] = right * scale;
        hor_line[3] = 0;
        ver_line[0] = 0;
        ver_line[1] = top * scale;
        ver_line[2] = 0;
        ver_line[3] = bottom * scale;
        rect.set(left, top, right, bottom);
        rectF.set(rect);
    }

    /**
     * Handles a change of display size such as a rotation: recentres EditAct's cursor and, if the
     * size really changed, recomputes the fitted scale, keeps the view at the fitted scale if it
     * was there, recentres and redraws at once.
     */
    public void rotate() {
        metrics = resources.getDisplayMetrics();
        if (Global.get().current != null && Global.get().current.getLocalClassName().equals("EditAct")) {
            ((EditAct) Global.get().current).cursor.setX((metrics.widthPixels - sel_width) / 2);
            ((EditAct) Global.get().current).cursor.setY((metrics.heightPixels - sel_width) / 2);
        }
        if (width != metrics.widthPixels || height != metrics.heightPixels) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            setGrid();
            float normalizeOld = normalScale;
            normalScale = checkScale(Math.min((float) getH(true) / (float) image_height, (float) getW(true) / (float) image_width), true);
            if (targetScale == normalizeOld) targetScale = normalScale;
            centrScroll();
            // easyScroll is switched off while centring and drawing, so centrScale centres fitting
            // axes and redraw does not replay a touch move, then it is restored from the
            // configuration.
            easyScroll = false;
            resize();
            fastDraw();
            redraw();
            easyScroll = Global.get().conf_easy_scroll;
        }
    }

    /**
     * Builds selmatrix, which draws selbitmap into the selection: a rect-to-rect map stretches it
     * over the selected pixels (left + 1, top + 1) to (right, bottom), then rotates by selangle
     * about bRectF's centre plus 0.5, which is the centre of those pixels. Nothing happens without
     * a floating selection.
     */
    public void calculateSelection() {
        if (selbitmap != null) {
            RectF selRect = new RectF(bRect.left + 1, bRect.top + 1, bRect.right, bRect.bottom);
            RectF newRect = new RectF(0, 0, selbitmap.getWidth(), selbitmap.getHeight());
            selmatrix.reset();
            selmatrix.setRectToRect(newRect, selRect, Matrix.ScaleToFit.FILL);
            selmatrix.postRotate(selangle, bRectF.centerX() + 0.5f, bRectF.centerY() + 0.5f);
        }
    }

    /**
     * Undoes the floating selection's transforms: mirrors selbitmap back if a flip flag is set,
     * restores its own size centred on the current box, resets the angle and redraws it on
     * tempbitmap. A mirror that runs out of memory is skipped silently. touchUp calls this on a
     * double tap of the move area.
     */
    public void returnSelection() {
        try {
            if (hor_flip) {
                Bitmap temp = Bitmap.createBitmap(selbitmap.getWidth(), selbitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tC = new Canvas(temp);
                Matrix matrix = new Matrix();
                matrix.setScale(-1, 1);
                matrix.postTranslate(tC.getWidth(), 0);
                tC.drawBitmap(selbitmap, matrix, bitmapPaint);
                selbitmap = temp;
                hor_flip = !hor_flip;
            }
            if (ver_flip) {
                Bitmap temp = Bitmap.createBitmap(selbitmap.getWidth(), selbitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tC = new Canvas(temp);
                Matrix matrix = new Matrix();
                matrix.setScale(1, -1);
                matrix.postTranslate(0, tC.getHeight());
                tC.drawBitmap(selbitmap, matrix, bitmapPaint);
                selbitmap = temp;
                ver_flip = !ver_flip;
            }
        } catch (OutOfMemoryError e) {

        }
        // The box keeps bRect's border convention: a 10-pixel-wide selbitmap centred at 20 gives l
        // = 15 and r = 26, so its pixels land on 16 to 25.
        int l = bRect.centerX() - (int) Math.ceil((float) selbitmap.getWidth() / 2);
        int t = bRect.centerY() - (int) Math.ceil((float) selbitmap.getHeight() / 2);
        int r = l + selbitmap.getWidth() + 1;
        int b = t + selbitmap.getHeight() + 1;
        tempbitmap.eraseColor(0);
        if (bRect == null) bRect = new Rect();
        if (bRectF == null) bRectF = new RectF();
        bRect.set(l, t, r, b);
        bRectF.set(bRect);
        selangle = 0f;
        selmatrix.reset();
        fillAction = true;
        // Drawn at the first selected pixel, matching the unrotated layout the next
        // calculateSelection builds.
        tempcanvas.drawBitmap(selbitmap, l + 1, t + 1, brush);
    }

    /**
     * Returns the floating selection as it would be committed: stretched and rotated pixels in a
     * bitmap sized to the rotated bounding box, |cos| w + |sin| h by |cos| h + |sin| w. A 10 by 4
     * selection gives 4 by 10 at 90 degrees and 9 by 9 at 45. Without a selection it returns null,
     * and when a size comes out 0 it logs and returns selbitmap untransformed.
     */
    public Bitmap reframeSelection() {
        if (selbitmap != null) {
            calculateSelection();
            int width = bRect.width() - 1;
            int height = bRect.height() - 1;
            double radian = (selangle / 180) * Math.PI;
            int newWidth = (int) (Math.abs(Math.cos(radian) * width) + Math.abs(Math.sin(radian) * height)); // Вычисляем высоту. Принцип аналогичен.
            int newHeight = (int) (Math.abs(Math.cos(radian) * height) + Math.abs(Math.sin(radian) * width));
            if (newWidth <= 0 || newHeight <= 0) {
                Log.e("ERROR", "Wrong frame size calculating! Rotation will not be saved!");
            } else {
                Bitmap rotatedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rotatedBitmap);
                rotatedBitmap.eraseColor(0);
                // selmatrix maps into image coordinates; this shift removes bRect's offset and
                // centres the result, so a 10 by 4 box turned 90 degrees moves (4 - 10) / 2 = 3
                // pixels left and starts at 0.
                selmatrix.postTranslate((newWidth - width) / 2f - bRect.left - 1, (newHeight - height) / 2f - bRect.top - 1);
                canvas.drawBitmap(selbitmap, selmatrix, bitmapPaint);
                return rotatedBitmap;
            }
        }
        return selbitmap;
    }

    /**
     * Commits the floating selection into bitmap through selmatrix with the overlay-mode brush,
     * clears all selection state and returns true; returns false when there is none. For MULTIPLY
     * (overlay_mode[5] 4) selbitmap is rewritten first: transparent pixels become white, which
     * multiplies to no change, and others keep their colour with alpha scaled by brush_alpha[5],
     * because the brush alpha is forced to 255.
     */
    public boolean checkSelection() {
        if (selbitmap != null) {
            calculateSelection();
            if (brush.getXfermode() != mode_normal) {
                brush.setXfermode(null);
                brush.setXfermode(mode_normal);
            }
            if (Global.get().overlay_mode[5] == 4) {
                int width = selbitmap.getWidth();
                int height = selbitmap.getHeight();
                int size = width * height;
                int[] pixels = new int[size];
                brush.setAlpha(255);
                Canvas tempC = new Canvas(selbitmap);
                selbitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int p = 0; p < size; p++) {
                    if (Color.alpha(pixels[p]) == 0) pixels[p] = Color.WHITE;
                    else
                        pixels[p] = Color.argb(Color.alpha(pixels[p]) * Global.get().brush_alpha[5] / 100, Color.red(pixels[p]), Color.green(pixels[p]), Color.blue(pixels[p]));
                }
                selbitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
            canvas.drawBitmap(selbitmap, selmatrix, brush);
            Global.get().resaveUndo(this);
            tempbitmap.eraseColor(0);
            selangle = 0f;
            bRect.setEmpty();
            fillAction = false;
            selbitmap = null;
            if (brush.getXfermode() != mode_normal) {
                brush.setXfermode(null);
                brush.setXfermode(mode_normal);
            }
            ((EditAct) Global.get().current).refreshSelectionButtons(false);
            return true;
        }
        return false;
    }

    /**
     * Pastes bmp centred in the visible image area from resize: with rect 0 to 100 wide and a
     * 20-pixel bitmap it lands at x 40. gotoprev is cleared, so committing it keeps tool 5. A
     * layer whose layer_mode is 5 or more refuses with error_47.
     */
    public void pasteSelection(Bitmap bitmap) {
        if (Global.get().layer_mode[Global.get().sel_layer] < 5) {
            gotoprev = false;
            pasteSelection(bitmap, rect.left + rect.width() / 2 - bitmap.getWidth() / 2, rect.top + rect.height() / 2 - bitmap.getHeight() / 2);
        } else InfoBar.create(R.string.error_47, 0);
    }

    /**
     * Makes selIn the floating selection with its first pixel at (l, t): commits any current
     * selection, switches to tool 5 and sets its opacity and overlay mode, saves undo, then draws
     * selIn on tempbitmap and updates EditAct's selection buttons. Layers with layer_mode 5 or
     * more refuse with error_47.
     */
    public void pasteSelection(Bitmap selIn, int l, int t) {
        if (Global.get().layer_mode[Global.get().sel_layer] < 5) {
            checkSelection();
            fillAction = true;
            // Both values are read before the switch to tool 5, from the tool that made the
            // pixels: opacity is kept only from tool 9, else 100, and the overlay mode is that
            // tool's when gotoprev is set, else 1 (SRC_OVER).
            Global.get().brush_alpha[5] = Global.get().tool == 9 ? Global.get().brush_alpha[9] : 100;
            Global.get().overlay_mode[5] = gotoprev ? Global.get().overlay_mode[Global.get().tool] : 1;
            if (Global.get().tool != 5) ((EditAct) Global.get().current).changeTool(5);
            clearTool(false);
            refreshSelection();
            setSelOver();
            // bRect keeps left and top one pixel before the first selected pixel.
            l--;
            t--;
            int r = l + selIn.getWidth() + 1;
            int b = t + selIn.getHeight() + 1;
            tempbitmap.eraseColor(0);
            if (bRect == null) bRect = new Rect();
            if (bRectF == null) bRectF = new RectF();
            bRect.set(l, t, r, b);
            bRectF.set(bRect);
            selangle = 0f;
            // Undo is saved here, before magicSelection, which calls this method, removes the
            // picked pixels from bitmap.
            Global.get().saveUndo(this);
            selbitmap = selIn;
            fillAction = true;
            calculateSelection();
            tempcanvas.drawBitmap(selbitmap, l + 1, t + 1, brush);
            ((EditAct) Global.get().current).refreshSelectionButtons(true);
        } else InfoBar.create(R.string.error_47, 0);
    }

    /**
     * Replaces the whole layer with selIn: commits any selection, saves undo, clears bitmap and
     * draws selIn at the origin, so anything selIn does not cover becomes transparent.
     */
    public void pasteCanvas(Bitmap selIn) {
        checkSelection();
        Global.get().saveUndo(this);
        bitmap.eraseColor(0);
        canvas.drawBitmap(selIn, 0, 0, bitmapPaint);
        Global.get().resaveUndo(this);
    }

    /**
     * Drops the floating selection without drawing it back; makeSelection already erased its
     * source area, so the pixels are gone and only undo is refreshed. It acts only while tool 5
     * holds a selection.
     */
    public void cutSelection() {
        if (fillAction && Global.get().tool == 5) {
            selbitmap = null;
            tempbitmap.eraseColor(0);
            fillAction = false;
            selangle = 0f;
            bRect.setEmpty();
            Global.get().resaveUndo(this);
            ((EditAct) Global.get().current).refreshSelectionButtons(false);
        }
    }

    /**
     * Selects the whole layer: discards any floating selection, sets bRect to (-1, -1,
     * image_width, image_height), which under the border convention covers every pixel, and lifts
     * it with makeSelection.
     */
    public void fillSelection() {
        if (Global.get().layer_mode[Global.get().sel_layer] < 5) {
            if (Global.get().tool == 5) {
                if (fillAction) cutSelection();
                if (bRect == null) bRect = new Rect();
                if (bRectF == null) bRectF = new RectF();
                bRect.set(-1, -1, image_width, image_height);
                bRectF.set(bRect);
                makeSelection();
            }
        }
    }

    /**
     * Places the four handles that work at any angle along the selection's rotated axes, at half
     * the box size times scale plus 2.5 handle widths from the centre: sel0 at selangle, sel5 at
     * +90, sel55 at -90 and sel00 at +180. The -(sel_width - scale) / 2 term centres a handle on a
     * scaled pixel. With scale 4, a 48-pixel handle and a 20-wide box centred at 30, sel0 at angle
     * 0 lands at -22 + 120 + 160 = 258.
     */
    private void calculateSelBut() {
        sel0X = -(sel_width - scale) / 2f + (int) (bRectF.centerX() * scale + (bRectF.width() / 2f * scale + sel_width * 2.5f) * Math.cos(selangle * Math.PI / 180));
        sel0Y = -(sel_width - scale) / 2f + (int) (bRectF.centerY() * scale + (bRectF.width() / 2f * scale + sel_width * 2.5f) * Math.sin(selangle * Math.PI / 180));
        sel5X = -(sel_width - scale) / 2f + (int) (bRectF.centerX() * scale + (bRectF.height() / 2f * scale + sel_width * 2.5f) * Math.cos((selangle + 90) * Math.PI / 180));
        sel5Y = -(sel_width - scale) / 2f + (int) (bRectF.centerY() * scale + (bRectF.height() / 2f * scale + sel_width * 2.5f) * Math.sin((selangle + 90) * Math.PI / 180));
        sel55X = -(sel_width - scale) / 2f + (int) (bRectF.centerX() * scale + (bRectF.height() / 2f * scale + sel_width * 2.5f) * Math.cos((selangle - 90) * Math.PI / 180));
        sel55Y = -(sel_width - scale) / 2f + (int) (bRectF.centerY() * scale + (bRectF.height() / 2f * scale + sel_width * 2.5f) * Math.sin((selangle - 90) * Math.PI / 180));
        sel00X = -(sel_width - scale) / 2f + (int) (bRectF.centerX() * scale + (bRectF.width() / 2f * scale + sel_width * 2.5f) * Math.cos((selangle + 180) * Math.PI / 180));
        sel00Y = -(sel_width - scale) / 2f + (int) (bRectF.centerY() * scale + (bRectF.width() / 2f * scale + sel_width * 2.5f) * Math.sin((selangle + 180) * Math.PI / 180));
    }

    /**
     * Lifts the area in bRect off the layer as a floating selection: saves undo, copies the pixels
     * into selbitmap, draws the copy on tempbitmap through selmatrix and clears the area in bitmap
     * with the CLEAR paint. Flip flags, angle and gotoprev are reset first. A box too small for
     * selectionExist just resets the selection state.
     */
    private void makeSelection() {
        if (Global.get().layer_mode[Global.get().sel_layer] < 5) {
            tempbitmap.eraseColor(0);
            clearTool(false);
            selangle = 0f;
            gotoprev = false;
            hor_flip = false;
            ver_flip = false;
            if (selectionExist()) {
                try {
                    Global.get().saveUndo(this);
                    RectF selRect = new RectF(bRect.left + 1, bRect.top + 1, bRect.right, bRect.bottom);
                    // Left and top are clamped to 0 but the size is not, so the box must end
                    // inside the image; otherwise createBitmap throws IllegalArgumentException,
                    // which is logged below and resets the selection.
                    selbitmap = Bitmap.createBitmap(bitmap, Math.max(0, (int) selRect.left), Math.max(0, (int) selRect.top), (int) selRect.width(), (int) selRect.height());
                    RectF newRect = new RectF(0, 0, selbitmap.getWidth(), selbitmap.getHeight());
                    selmatrix.reset();
                    selmatrix.setRectToRect(newRect, selRect, Matrix.ScaleToFit.FILL);
                    selmatrix.postRotate(selangle, bRectF.centerX() + 0.5f, bRectF.centerY() + 0.5f);
                    tempcanvas.drawBitmap(selbitmap, selmatrix, brush);
                    fillAction = true;
                    canvas.drawRect(selRect, clear);
                    ((EditAct) Global.get().current).refreshSelectionButtons(true);
                    Log.v("Make selection", String.valueOf(selbitmap.getWidth()) + " x " + selbitmap.getHeight());
                } catch (IllegalArgumentException e) {
                    Log.e("Make selection", "Error!");
                    bRect.setEmpty();
                    fillAction = false;
                }
            } else {
                bRect.setEmpty();
                fillAction = false;
            }
        }
    }

    /**
     * True when bRect is more than one pixel in both directions; under the border convention a
     * width of 2 already holds one selected column.
     */
    public boolean selectionExist() {
        return bRect != null && bRect.width() > 1 && bRect.height() > 1 && !bRect.isEmpty();
    }

    /**
     * Redraws the floating selection on tempbitmap through the current selmatrix so it reflects
     * the current brush.
     */
    public void refreshSelection() {
        if (selectionExist()) {
            tempbitmap.eraseColor(0);
            tempcanvas.drawBitmap(selbitmap, selmatrix, brush);
        }
    }

    /**
     * Turns the stroke drawn by tool 9 into a floating selection of the layer pixels it touched,
     * extended to pixels of the same colours. The layer is multiplied onto tempbitmap, where the
     * white stroke lies, and only pixels whose result keeps some alpha count as picked. Picked
     * pixels are copied into new_pixels and zeroed in old_pixels, the layer's own pixel array.
     */
    public void magicSelection() {
        tempcanvas.drawBitmap(bitmap, 0, 0, magic);
        int[] new_pixels = new int[image_width * image_height], old_pixels = new int[image_width * image_height];
        tempbitmap.getPixels(new_pixels, 0, image_width, 0, 0, image_width, image_height);
        bitmap.getPixels(old_pixels, 0, image_width, 0, 0, image_width, image_height);
        // With fill_shape every picked pixel becomes a seed for a connected fill; without it each
        // distinct colour is listed once, since it is then taken from the whole layer anyway. pos
        // keeps each entry's pixel index.
        List<Integer> colors = new ArrayList<>();
        List<Integer> pos = new ArrayList<>();
        for (int p = 0; p < new_pixels.length; p++) {
            if (Color.alpha(new_pixels[p]) > 0) {
                if (Global.get().fill_shape[Global.get().tool] || (!Global.get().fill_shape[Global.get().tool] && !colors.contains(new_pixels[p]))) {
                    colors.add(new_pixels[p]);
                    pos.add(p);
                }
            }
        }
        // Nothing picked: a stroke ending off the image returns silently, while one on the image
        // clears the preview and shows error_21.
        if (colors.isEmpty()) {
            if (brashX < 0 || brashX >= image_width || brashY < 0 || brashY >= image_height) return;
            tempbitmap.eraseColor(0);
            InfoBar.create(R.string.error_21, 0);
            return;
        }
        // Bounding box of the picked pixels, seeded at the first one; Rect.union with a point
        // moves an edge to that coordinate, so right and bottom end as the last column and row,
        // not one past them.
        Rect square = new Rect(pos.get(0) % image_width, pos.get(0) / image_width, pos.get(0) % image_width + 1, pos.get(0) / image_width + 1);
        for (int c = 0; c < colors.size(); c++) {
            if (Global.get().fill_shape[Global.get().tool]) {
                // Breadth-first fill over 4-connected pixels exactly equal to the seed's colour;
                // zeroing each pixel in old_pixels as it is taken stops it from matching again, so
                // each pixel is taken at most once and the loop ends.
                Queue<wayPoint> points = new LinkedList<>();
                points.offer(new wayPoint(pos.get(c) % image_width, pos.get(c) / image_width, 0));
                while (points.size() > 0) {
                    wayPoint point = points.poll();
                    if (old_pixels[point.x + point.y * image_width] == colors.get(c)) {
                        new_pixels[point.x + point.y * image_width] = colors.get(c);
                        old_pixels[point.x + point.y * image_width] = 0;
                        square.union(point.x, point.y);
                        // Each neighbour is queued with the direction it was reached in, and the
                        // step back to the pixel it came from is skipped; see wayPoint.
                        if (point.y + 1 < image_height && point.way != 2) points.offer(new wayPoint(point.x, point.y + 1, 1));
                        if (point.y - 1 >= 0 && point.way != 1) points.offer(new wayPoint(point.x, point.y - 1, 2));
                        if (point.x + 1 < image_width && point.way != 4) points.offer(new wayPoint(point.x + 1, point.y, 3));
                        if (point.x - 1 >= 0 && point.way != 3) points.offer(new wayPoint(point.x - 1, point.y, 4));
                    }
                }
            } else {
                // Without fill_shape every pixel of this colour anywhere in the layer is taken.
                for (int p = 0; p < old_pixels.length; p++) {
                    if (old_pixels[p] == colors.get(c)) {
                        new_pixels[p] = colors.get(c);
                        old_pixels[p] = 0;
                        square.union(p % image_width, p / image_width);
                    }
                }
            }
        }
        // tempbitmap now holds just the picked pixels at their own positions.
        tempbitmap.setPixels(new_pixels, 0, image_width, 0, 0, image_width, image_height);
        // The + 1 turns the inclusive last column and row into a size: picked columns 3 to 7 give
        // a bitmap 5 pixels wide.
        Bitmap square_bitmap = Bitmap.createBitmap(square.width() + 1, square.height() + 1, Bitmap.Config.ARGB_8888);
        Canvas square_canvas = new Canvas(square_bitmap);
        square_canvas.drawBitmap(tempbitmap, -square.left, -square.top, bitmapPaint);
        // gotoprev makes committing the selection return to the tool used before.
        gotoprev = true;
        pasteSelection(square_bitmap, square.left, square.top);
        // The picked pixels leave the layer only after pasteSelection, whose saveUndo call
        // therefore still sees the layer intact.
        bitmap.setPixels(old_pixels, 0, image_width, 0, 0, image_width, image_height);
    }

    /**
     * Flood-fills from (x, y). The caller passes the seed's current colour as replacementColor;
     * the brush is drawn on the seed to learn what colour it produces there (targetColor), and the
     * seed is set back before the layer is read. Every pixel connected to the seed and equal to
     * the old colour then becomes targetColor. The two colours must differ, or filled pixels would
     * match again and the loop would never end; touchUp refuses such fills first.
     */
    public void fillRegion(int x, int y, int replacementColor) {
        long time = System.currentTimeMillis();
        int targetColor;
        int[] pixels;
        pixels = new int[image_width * image_height];
        // The preview dot on tempbitmap is cleared again at the end.
        tempcanvas.drawPoint(x, y, alpha);
        canvas.drawPoint(x, y, brush);
        targetColor = bitmap.getPixel(x, y);
        bitmap.setPixel(x, y, replacementColor);
        bitmap.getPixels(pixels, 0, image_width, 0, 0, image_width, image_height);
        if (x >= 0 && y >= 0 && x < image_width && y < image_height) {
            Queue<wayPoint> points = new LinkedList<>();
            points.offer(new wayPoint(x, y, 0));
            // With fill_shape diagonal neighbours are queued too, so the fill crosses pixels that
            // touch only at corners; without it the fill is 4-connected.
            if (Global.get().fill_shape[Global.get().tool]) {
                while (points.size() > 0) {
                    wayPoint point = points.poll();
                    if (pixels[point.x + point.y * image_width] == replacementColor) {
                        pixels[point.x + point.y * image_width] = targetColor;
                        if (point.y + 1 < image_height && point.way != 2)
                            points.offer(new wayPoint(point.x, point.y + 1, 1));
                        if (point.y - 1 >= 0 && point.way != 1)
                            points.offer(new wayPoint(point.x, point.y - 1, 2));
                        if (point.x + 1 < image_width && point.way != 4)
                            points.offer(new wayPoint(point.x + 1, point.y, 3));
                        if (point.x - 1 >= 0 && point.way != 3)
                            points.offer(new wayPoint(point.x - 1, point.y, 4));
                        if (point.y + 1 < image_height && point.x + 1 < image_width && point.way != 7)
                            points.offer(new wayPoint(point.x + 1, point.y + 1, 5));
                        if (point.y - 1 >= 0 && point.x + 1 < image_width && point.way != 8)
                            points.offer(new wayPoint(point.x + 1, point.y - 1, 6));
                        if (point.y - 1 >= 0 && point.x - 1 >= 0 && point.way != 5)
                            points.offer(new wayPoint(point.x - 1, point.y - 1, 7));
                        if (point.y + 1 < image_height && point.x - 1 >= 0 && point.way != 6)
                            points.offer(new wayPoint(point.x - 1, point.y + 1, 8));
                    }
                }
            } else {
                while (points.size() > 0) {
                    wayPoint point = points.poll();
                    if (pixels[point.x + point.y * image_width] == replacementColor) {
                        pixels[point.x + point.y * image_width] = targetColor;
                        if (point.y + 1 < image_height && point.way != 2)
                            points.offer(new wayPoint(point.x, point.y + 1, 1));
                        if (point.y - 1 >= 0 && point.way != 1)
                            points.offer(new wayPoint(point.x, point.y - 1, 2));
                        if (point.x + 1 < image_width && point.way != 4)
                            points.offer(new wayPoint(point.x + 1, point.y, 3));
                        if (point.x - 1 >= 0 && point.way != 3)
                            points.offer(new wayPoint(point.x - 1, point.y, 4));
                    }
                }
            }
        }
        bitmap.setPixels(pixels, 0, image_width, 0, 0, image_width, image_height);
        Global.get().resaveUndo(this);
        tempbitmap.eraseColor(0);
        Log.v("FILL TIME", String.valueOf(System.currentTimeMillis() - time) + " ms");
    }

    /**
     * Replaces every pixel of exactly oldC with setC in the layer. The helper returns a new
     * bitmap, so canvas must be rebuilt on it, or later drawing would go into the discarded one.
     */
    public void swapColor(int oldC, int setC) {
        tempcanvas.drawPoint(brashX, brashY, alpha);
        bitmap = swapColor(oldC, setC, bitmap);
        canvas = new Canvas(bitmap);
        Global.get().resaveUndo(this);
        tempbitmap.eraseColor(0);
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of in where each pixel equal to oldC, alpha
     * included, is setC; in is not changed, and colours differing from oldC even in alpha alone
     * stay as they are.
     */
    public Bitmap swapColor(int oldC, int setC, Bitmap in) {
        int width = in.getWidth();
        int height = in.getHeight();
        int[] pixels = new int[width * height];
        int size = width * height;
        in.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < size; i++) {
            if (pixels[i] == oldC) pixels[i] = setC;
        }
        // Задаем новые значения пикселей
        Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        temp.setPixels(pixels, 0, width, 0, 0, width, height);
        return temp;
    }

    /**
     * Replaces the layer with the effect's result and rebuilds canvas on the new bitmap, as
     * swapColor does; undo is refreshed only when conf_all_frames is off.
     */
    public void addFx(int mode) {
        bitmap = addFx(mode, bitmap);
        canvas = new Canvas(bitmap);
        if (!Global.get().conf_all_frames)
            Global.get().resaveUndo(this);
        tempbitmap.eraseColor(0);
    }

    /**
     * Returns a new bitmap with effect mode applied to every pixel of in; an unknown mode returns
     * an unchanged copy. Unless conf_all_frames is set, undo is saved from the view's state before
     * the change.
     */
    public Bitmap addFx(int mode, Bitmap in) {
        int width = in.getWidth();
        int height = in.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        in.getPixels(pixels, 0, width, 0, 0, width, height);
        if (!Global.get().conf_all_frames)
            Global.get().saveUndo(this);
        switch (mode) {
            // Setting HSV saturation to 0 puts the value, the largest channel, in all three: (200,
            // 50, 50) becomes (200, 200, 200), alpha kept.
            case 0: //Grey scale
                for (int i = 0; i < size; i++) {
                    int alph = Color.alpha(pixels[i]);
                    float[] hsv = new float[3];
                    Color.colorToHSV(pixels[i], hsv);
                    hsv[1] = 0;
                    pixels[i] = Color.HSVToColor(alph, hsv);
                }
                break;

            case 1: //Invert
                for (int i = 0; i < size; i++)
                    pixels[i] = Color.argb(Color.alpha(pixels[i]), 255 - Color.red(pixels[i]), 255 - Color.green(pixels[i]), 255 - Color.blue(pixels[i]));
                break;

            // Quantizes alpha to 0 or 255 with the cut at 128, and each colour channel to 0, 127
            // or 255: (c + 65) / 128 is 0 for 0 to 62, 1 for 63 to 190 and 2 for 191 to 255, and
            // 128 * 0 - 1 is clamped to 0.
            case 2: //CS Flexible
                for (int i = 0; i < size; i++)
                    pixels[i] = Color.argb(255 * ((Color.alpha(pixels[i]) + 127) / 255), Math.max(128 * ((Color.red(pixels[i]) + 65) / 128) - 1, 0), Math.max(128 * ((Color.green(pixels[i]) + 65) / 128) - 1, 0), Math.max(128 * ((Color.blue(pixels[i]) + 65) / 128) - 1, 0));
                break;
        }
        Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        temp.setPixels(pixels, 0, width, 0, 0, width, height);
        return temp;
    }

    /**
     * Reapplies the current tool's overlay mode, fill style and colour to brush and alpha and
     * forgets a dropper pixel. With full it also ends the touch, commits a floating selection,
     * clears the preview, the colour-pick flags and bRect; onTouchEvent's multi-touch cancel uses
     * that form, pasteSelection and makeSelection the short one.
     */
    public void clearTool(boolean full) {
        if (full) {
            touched = false;
            refreshTouch();
            checkSelection();
            fillAction = false;
            ask_replace_color = false;
            already_add_color = false;
            if (tempbitmap != null) tempbitmap.eraseColor(0);
            bRect.setEmpty();
        }
        mode_normal = null;
        mode_normal = new PorterDuffXfermode(getOverlayMode());
        brush.setStyle(getFillShapeStyle());
        alpha.setStyle(getFillShapeStyle());
        setBrushColor(Global.get().getColor(Color.WHITE));
        pixel = 0;
    }

    /**
     * Confirms the dropper pick: sets ask_replace_color so later dropper moves pick without
     * asking, takes the reference pixel when one was read and is non-zero, otherwise the layer
     * pixel at brashX/brashY, and returns to the previous tool.
     */
    public void pickOldColor() {
        ask_replace_color = true;
        if (Global.get().reference != null && pixel != 0)
            ((EditAct) Global.get().current).pickColor(pixel);
        else pickColor(brashX, brashY);
        ((EditAct) Global.get().current).setPreviousTool();
    }

    /**
     * Reports the colour at image pixel (dx, dy) and ignores points off the image. When only the
     * selected layer is visible (hidden-layer mode, a single layer or no loaded layers) and its
     * layer_mode is below 5, it reads bitmap; otherwise it saves the frame and reads the bitmap
     * Global.getFrameFromLayers builds for it.
     */
    private void pickColor(int dx, int dy) {
        if (dx >= 0 && dy >= 0 && dx < image_width && dy < image_height) {
            if (((Global.get().show_layers && Global.get().conf_hide_layers) || Global.get().max_layers <= 1 || layerbitmap == null) && Global.get().layer_mode[Global.get().sel_layer] < 5) {
                ((EditAct) Global.get().current).pickColor(bitmap.getPixel(dx, dy));
            } else {
                ((EditAct) Global.get().current).saveCurrentFrame();
                Bitmap temp = Global.get().getFrameFromLayers(Global.get().sel_anim);
                ((EditAct) Global.get().current).pickColor(temp.getPixel(dx, dy));
            }
        }
    }

    /**
     * Enters playback: forces easy scrolling, remembering the old setting, and refits; with
     * conf_play_zoom the target becomes the fitted scale whatever was saved, and the crossfade
     * timer restarts.
     */
    public void play() {
        easyScrollold = easyScroll;
        easyScroll = true;
        ((EditAct) Global.get().current).refreshScrollButton();
        play = true;
        normalizeScale(false);
        if (Global.get().conf_play_zoom)
            targetScale = normalScale;
        startCheck();
    }

    /**
     * Leaves playback: restores easy scrolling and refits. Without conf_play_zoom the current
     * scale is saved first, before normalizeScale reads the saved values.
     */
    public void stop() {
        easyScroll = easyScrollold;
        ((EditAct) Global.get().current).refreshScrollButton();
        play = false;
        if (!Global.get().conf_play_zoom)
            ((EditAct) Global.get().current).saveScale();
        normalizeScale(false);
    }

    /**
     * Applies the targets at once, after centrScale has clamped or centred them, with no easing.
     */
    public void fastDraw() {
        centrScale();
        scrollTo(targetX, targetY);
        scale = targetScale;
    }

    /**
     * One animation step: moves scroll and scale 1/SMOOTH of the way to their targets, so with
     * SMOOTH 4 a scroll from 0 to 100 goes 25, 43, 57 in integer steps, then updates the visible
     * area, reclamps, repositions the reference and requests onDraw. In easy scroll mode a held
     * touch is replayed at the screen centre, so the tool follows the panning.
     */
    public void redraw() {
        scrollTo((getScrollX() + (targetX - getScrollX()) / Math.max(1, Global.get().SMOOTH)), (getScrollY() + (targetY - getScrollY()) / Math.max(1, Global.get().SMOOTH)));
        scale = scale + (targetScale - scale) / Math.max(1, Global.get().SMOOTH);
        resize();
        centrScale();
        refreshRef(false);
        if (easyScroll && Global.get().conf_scroll_mode > 0 && touched) touchMove(true, false);
        invalidate();
    }

    /**
     * Places the reference image for onDraw in view coordinates that scroll with the image but are
     * not scaled: sized to the image's drawn size, above the image in portrait and right of it in
     * landscape, interval pixels away, or over the image when it fills the frame. A 200 by 100
     * reference in portrait beside an image drawn 400 wide gets height 200 and spans -200 -
     * interval to -interval. full remakes rectRef and must have run once.
     */
    public void refreshRef(boolean full) {
        if (Global.get().reference == null)
            return;
        if (full) {
            rectRef = new Rect(0, 0, Global.get().reference.getWidth(), Global.get().reference.getHeight());
            rectRefF = new Rect();
        }
        int width = (int) (image_width * scale);
        int height = (int) (image_height * scale);
        int interval = (int) Global.get().button_padding;
        int ref_width = rectRef.width() * height / rectRef.height();
        int ref_height = rectRef.height() * width / rectRef.width();
        if (Global.get().conf_ref_fill_frame) {
            rectRefF.set(0, 0, width, height);
        } else if (this.width < this.height) {
            rectRefF.set(0, -ref_height - interval, width, -interval);
        } else {
            rectRefF.set(width + interval, 0, width + interval + ref_width, height);
        }
    }

    /**
     * Outside playback draws the reference, the faded previous frame, the layers in order with the
     * selected one from bitmap plus its preview from tempbitmap, the frame and grid, then the
     * selection outline and handles for tool 5 or the touch cursor. During playback only bitmap is
     * drawn, crossfaded with interbitmap when interpolation is on. Image content is drawn with the
     * canvas scaled; overlays come after undoing the scale so their widths stay in screen pixels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The reference is drawn before scaling because rectRefF is already in scaled units.
        if (Global.get().reference != null && !play)
            canvas.drawBitmap(Global.get().reference, rectRef, rectRefF, bitmapPaint);
        canvas.scale(scale, scale);
        if (!play) {
            // The previous frame is hidden when hidden-layer mode is on and the selected layer's
            // layer_mode is 5 or more.
            boolean phantom = phantombitmap != null && !(Global.get().layer_mode[Global.get().sel_layer] >= 5 && Global.get().show_layers && Global.get().conf_hide_layers);
            if (phantom) canvas.drawBitmap(phantombitmap, rect, rectF, phantomPaint);
            // first stays false until a layer has been drawn, so the bottom-most drawn layer
            // always uses the normal paint and blend modes only apply over layers below.
            boolean first = false;
            for (int i = 0; i < Global.get().max_layers; i++) {
                // Layers with layer_mode 5 or more are skipped, and layers at 0 opacity too unless
                // selected.
                if (Global.get().layer_mode[i] < 5 && (Global.get().layer_alpha[i] != 0 || i == Global.get().sel_layer)) {
                    Paint paint = getPaint(first ? Global.get().layer_mode[i] : 0);
                    // Percent to paint alpha: 50 gives 127.
                    paint.setAlpha(Global.get().layer_alpha[i] * 255 / 100);
                    if (i == Global.get().sel_layer) {
                        // When only the selected layer is shown it is drawn plain and opaque
                        // whatever its mode and opacity.
                        if ((Global.get().show_layers && Global.get().conf_hide_layers) || Global.get().max_layers <= 1) {
                            paint = getPaint(0);
                            paint.setAlpha(255);
                        }
                        if (bitmap != null) canvas.drawBitmap(bitmap, rect, rectF, paint);
                        // The preview is drawn right above the selected layer, inside the layer
                        // stack rather than over every layer.
                        if (tempbitmap != null)
                            canvas.drawBitmap(tempbitmap, rect, rectF, bitmapPaint);
                    } else if ((!Global.get().show_layers || !Global.get().conf_hide_layers) && Global.get().max_layers > 1 && layerbitmap != null) {
                        int pos = i;
                        // layerbitmap lacks the selected layer, so layers above it sit one slot
                        // lower: with sel_layer 1, layer 2 is in slot 1.
                        if (i > Global.get().sel_layer) pos--;
                        if (pos < layerbitmap.length && layerbitmap[pos] != null)
                            canvas.drawBitmap(layerbitmap[pos], rect, rectF, paint);
                    }
                    first = true;
                }
            }
            // Undo the scale so frame, grid and handles are drawn in screen pixels.
            canvas.scale(1 / scale, 1 / scale);
            canvas.drawRect(0, 0, image_width * scale, image_height * scale, gridPaintWide);
            // The grid appears once a bold cell of conf_grid_cell pixels spans at least conf_grid
            // screen pixels, and thin lines need a single pixel to reach conf_grid. With conf_grid
            // 8 and cells of 4, zoom 2 shows only every fourth line and zoom 8 shows all.
            if (Global.get().conf_grid > 0 && targetScale * Math.max(Global.get().conf_grid_cell, 1) >= Global.get().conf_grid) {
                // Only visible columns are visited, from the first visible one, at least 1 so the
                // frame edge is skipped, to image_width - 1.
                for (int i = (int) Math.max(1, getScrollX() / scale); i <= (int) Math.min(image_width - 1, (width + getScrollX()) / scale); i++) {
                    boolean bold = (Global.get().conf_grid_cell > 0 && i % Global.get().conf_grid_cell == 0);
                    if (targetScale >= Global.get().conf_grid || bold) {
                        canvas.drawLine(ver_line[0] + i * scale, ver_line[1], i * scale + ver_line[2], ver_line[3], bold ? gridPaintWide : gridPaint);
                    }
                }
                for (int j = (int) Math.max(1, getScrollY() / scale); j <= (int) Math.min(image_height - 1, (height + getScrollY()) / scale); j++) {
                    boolean bold = (Global.get().conf_grid_cell > 0 && j % Global.get().conf_grid_cell == 0);
                    if (targetScale >= Global.get().conf_grid || bold) {
                        canvas.drawLine(hor_line[0], hor_line[1] + j * scale, hor_line[2], j * scale + hor_line[3], bold ? gridPaintWide : gridPaint);
                    }
                }
            }
            if (Global.get().tool == 5) {
                if (selectionExist()) {
                    // Each frame takes the next dash phase and wraps after the last, which makes
                    // the outline move.
                    if (phase < path.length - 1) phase++;
                    else phase = 0;
                    scrollPaint.setPathEffect(path[phase]);
                    // A rotated selection is outlined by turning the canvas about the selected
                    // pixels' centre and back, the same pivot selmatrix uses.
                    if (selangle == 0) {
                        canvas.drawRect((bRectF.left + 1) * scale - stroke, (bRectF.top + 1) * scale - stroke, bRectF.right * scale + stroke, bRectF.bottom * scale + stroke, scrollPaint);
                    } else {
                        canvas.rotate(selangle, (bRectF.centerX() + 0.5f) * scale, (bRectF.centerY() + 0.5f) * scale);
                        canvas.drawRect((bRectF.left + 1) * scale - stroke, (bRectF.top + 1) * scale - stroke, bRectF.right * scale + stroke, bRectF.bottom * scale + stroke, scrollPaint);
                        canvas.rotate(-selangle, (bRectF.centerX() + 0.5f) * scale, (bRectF.centerY() + 0.5f) * scale);
                    }
                }
                if (fillAction) {
                    calculateSelBut();
                    // The eight stretch handles are drawn only at angle 0, matching touchDown,
                    // which hit-tests them only then.
                    if (selangle == 0) {
                        canvas.drawBitmap(sel_28, bRectF.centerX() * scale - (sel_width - scale) / 2, bRectF.bottom * scale + sel_width / 2, bitmapPaint);
                        canvas.drawBitmap(sel_28, bRectF.centerX() * scale - (sel_width - scale) / 2, bRectF.top * scale - (sel_width - scale) - sel_width / 2, bitmapPaint);
                        canvas.drawBitmap(sel_19, bRectF.left * scale - (sel_width - scale) - sel_width / 2, bRectF.bottom * scale + sel_width / 2, bitmapPaint);
                        canvas.drawBitmap(sel_37, bRectF.left * scale - (sel_width - scale) - sel_width / 2, bRectF.top * scale - (sel_width - scale) - sel_width / 2, bitmapPaint);
                        canvas.drawBitmap(sel_37, bRectF.right * scale + sel_width / 2, bRectF.bottom * scale + sel_width / 2, bitmapPaint);
                        canvas.drawBitmap(sel_19, bRectF.right * scale + sel_width / 2, bRectF.top * scale - (sel_width - scale) - sel_width / 2, bitmapPaint);
                        canvas.drawBitmap(sel_46, bRectF.left * scale - (sel_width - scale) - sel_width / 2, bRectF.centerY() * scale - (sel_width - scale) / 2, bitmapPaint);
                        canvas.drawBitmap(sel_46, bRectF.right * scale + sel_width / 2, bRectF.centerY() * scale - (sel_width - scale) / 2, bitmapPaint);
                    }
                    canvas.drawBitmap(sel_5, sel5X, sel5Y, bitmapPaint);
                    canvas.drawBitmap(sel_0, sel0X, sel0Y, bitmapPaint);
                    canvas.drawBitmap(sel_55, sel55X, sel55Y, bitmapPaint);
                    canvas.drawBitmap(sel_00, sel00X, sel00Y, bitmapPaint);
                }
            } else if (touched && !easyScroll && Global.get().conf_show_cursor)
                canvas.drawBitmap(cursor, x + targetX - sel_width / 2, y + targetY - sel_width / 2, bitmapPaint);
        } else {
            // With interpolation, alpha follows the cosine of the time since check, scaled by
            // animation_speed and the current frame's anim_rate. Whichever bitmap chet puts on top
            // starts at alpha 0 and reaches 255 as the cosine falls from 1 to 0, while the one
            // below stays at 255 through that half.
            if (Global.get().conf_play_interpolation) {
                // Crossfade between the current frame and the interpolation frame
                if (interbitmap != null && !chet) {
                    interbitmapPaint.setAlpha((int) Math.min(255, 255 - (chet ? 1 : -1) * 255 * Math.cos((System.currentTimeMillis() - check) * Math.PI * Global.get().animation_speed / Global.get().anim_rate[Math.max(0, ((EditAct) Global.get().current).frame_num - 1)] / 1000)));
                    canvas.drawBitmap(interbitmap, rect, rectF, interbitmapPaint);
                }
                if (bitmap != null) {
                    interbitmapPaint.setAlpha((int) Math.min(255, (chet ? 1 : -1) * 255 * Math.cos((System.currentTimeMillis() - check) * Math.PI * Global.get().animation_speed / Global.get().anim_rate[Math.max(0, ((EditAct) Global.get().current).frame_num - 1)] / 1000) + 255));
                    canvas.drawBitmap(bitmap, rect, rectF, interbitmapPaint);
                }
                if (interbitmap != null && chet) {
                    interbitmapPaint.setAlpha((int) Math.min(255, 255 - (chet ? 1 : -1) * 255 * Math.cos((System.currentTimeMillis() - check) * Math.PI * Global.get().animation_speed / Global.get().anim_rate[Math.max(0, ((EditAct) Global.get().current).frame_num - 1)] / 1000)));
                    canvas.drawBitmap(interbitmap, rect, rectF, interbitmapPaint);
                }
            } else {
                if (bitmap != null) canvas.drawBitmap(bitmap, rect, rectF, bitmapPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Starts a gesture at (x, y), or at the screen centre when quick is set. Quick calls are
     * refused with error_47 on a layer whose layer_mode is 5 or more, except with tool 4. For tool
     * 5 with a floating selection it first finds the handle under the touch and stores its code in
     * but, later tests overriding earlier ones. Each tool then records the start in
     * brashXold/brashYold and sets brashAction and fillAction for touchMove. Last it shows the
     * position and posts message 10, used by onTouchEvent's multi-touch cancel.
     */
    public void touchDown(boolean quick) {
        if (Global.get().layer_mode[Global.get().sel_layer] < 5 || Global.get().tool == 4 || !quick) {
            touched = true;
            int cx = quick ? width / 2 : x, cy = quick ? height / 2 : y;
            refreshTouch();
            if (Global.get().tool == 5 && fillAction) {
                // Hit test: the touch, moved into scrolled coordinates by the target offset, must
                // fall in the sel_width square at the handle's position from calculateSelBut. sel5
                // moves the selection and sets selK to 1, so it follows the finger exactly.
                if ((cx + targetX - sel0X > 0 && cx + targetX - sel0X <= sel_width && cy + targetY - sel0Y > 0 && cy + targetY - sel0Y <= sel_width))
                    but = 0;
                if (cx + targetX - sel5X > 0 && cx + targetX - sel5X <= sel_width && cy + targetY - sel5Y > 0 && cy + targetY - sel5Y <= sel_width) {
                    but = 5;
                    selK = 1;
                }
                if (cx + targetX - sel55X > 0 && cx + targetX - sel55X <= sel_width && cy + targetY - sel55Y > 0 && cy + targetY - sel55Y <= sel_width)
                    but = 55;
                if (cx + targetX - sel00X > 0 && cx + targetX - sel00X <= sel_width && cy + targetY - sel00Y > 0 && cy + targetY - sel00Y <= sel_width)
                    but = 100;
                // Stretch handles exist only at angle 0; each is hit within sel_width of its drawn
                // position, tested first by column (centre, left, right) and then by row.
                if (selangle == 0) {
                    if (Math.abs(bRect.centerX() * scale - (sel_width - scale) / 2 + scale * (bRect.width() % 2) / 2 + sel_width / 2f - cx - targetX) <= sel_width) {
                        if (Math.abs(bRect.bottom * scale + sel_width - cy - targetY) <= sel_width)
                            but = 82;
                        if (Math.abs(bRect.top * scale - (sel_width - scale) - cy - targetY) <= sel_width)
                            but = 28;
                    } else if (Math.abs(bRect.left * scale - (sel_width - scale) - cx - targetX) <= sel_width) {
                        if (Math.abs(bRect.bottom * scale + sel_width / 2f + sel_width / 2f - cy - targetY) <= sel_width)
                            but = 91;
                        if (Math.abs(bRect.top * scale - (sel_width - scale) - cy - targetY) <= sel_width)
                            but = 37;
                        if (Math.abs(bRect.centerY() * scale - (sel_width - scale) / 2 + scale * (bRect.height() % 2) / 2 + sel_width / 2f - cy - targetY) <= sel_width)
                            but = 64;
                    } else if (Math.abs(bRect.right * scale + sel_width / 2f - cx - targetX) <= sel_width) {
                        if (Math.abs(bRect.top * scale - (sel_width - scale) - cy - targetY) <= sel_width)
                            but = 19;
                        if (Math.abs(bRect.bottom * scale + sel_width - cy - targetY) <= sel_width)
                            but = 73;
                        if (Math.abs(bRect.centerY() * scale - (sel_width - scale) / 2 + scale * (bRect.height() % 2) / 2 + sel_width / 2f - cy - targetY) <= sel_width)
                            but = 46;
                    }
                }
                Log.v("BUT", String.valueOf(but));
            }
            switch (Global.get().tool) {
                case 0:
                case 8:
                    // Tools 0 and 8 start a new bounding box of drawn points; tool 0 also replaces
                    // the old preview with a dot at the start.
                    bRectF.setEmpty();
                    if (Global.get().tool == 0) {
                        tempbitmap.eraseColor(0);
                        tempcanvas.drawPoint(brashX, brashY, alpha);
                        brashAction = false;
                        fillAction = false;
                    }
                    bRectF.setEmpty();

                    // When the stroke collects on tempbitmap (no fill_shape, overlay mode not 0,
                    // not erasing), brush draws with SRC so overlapping dabs replace each other
                    // instead of building up opacity; touchUp composites the whole stroke once
                    // with the real overlay mode.
                    if (!Global.get().fill_shape[Global.get().tool] && Global.get().overlay_mode[Global.get().tool] != 0 && Global.get().mode_brush != 1) {
                        brush.setXfermode(null);
                        brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    }
                    // image_rect is reset to the image; touchMove widens it for wide brushes.
                    image_rect.set(0, 0, image_width, image_height);
                    brashXold = brashX;
                    brashYold = brashY;
                    brashAction = false;
                    fillAction = true;
                    break;

                case 1:
                case 6:
                case 7:
                    brashXold = brashX;
                    brashYold = brashY;
                    brashAction = false;
                    fillAction = false;
                    break;

                case 3:
                case 2:
                    brashXold = brashX;
                    brashYold = brashY;
                    // Tools 2 and 3 act on release; this dot only previews the target pixel.
                    tempcanvas.drawPoint(brashXold, brashYold, alpha);
                    fillAction = true;
                    brashAction = false;
                    break;

                case 9:
                    brashXold = brashX;
                    brashYold = brashY;
                    // Tool 9 clamps the start onto the image, while brashXold keeps the unclamped
                    // value.
                    brashX = Math.min(image_width - 1, Math.max(0, brashX));
                    brashY = Math.min(image_height - 1, Math.max(0, brashY));
                    brashAction = false;
                    break;

                case 4:
                    brashXold = brashX;
                    brashYold = brashY;
                    // In eraser mode the dropper refuses with error_16 unless conf_dropper_add is
                    // set.
                    if (Global.get().mode_brush == 1 && !Global.get().conf_dropper_add) {
                        InfoBar.create(R.string.error_16, 0);
                        break;
                    } else {
                        // A touch on the reference reads the colour from the view's drawing cache
                        // at the screen point; any failure gives 0, meaning no colour.
                        if (Global.get().reference != null && rectRefF.contains(targetX + cx, targetY + cy)) {
                            setDrawingCacheEnabled(true);
                            try {
                                pixel = getDrawingCache(true).getPixel(cx, cy);
                            } catch (Exception e) {
                                pixel = 0;
                            }
                        }
                        // When picks must be confirmed, the start is clamped onto the image, where
                        // pickOldColor later reads brashX/brashY.
                        if (!ask_replace_color && Global.get().conf_ask_pick_color && !Global.get().conf_dropper_add) {
                            brashX = Math.min(image_width - 1, Math.max(0, brashX));
                            brashY = Math.min(image_height - 1, Math.max(0, brashY));
                        }
                        brashAction = false;
                    }
                    break;

                case 5:
                    if (fillAction) {
                        // A rotated selection counts as touched within half its diagonal from the
                        // centre, a circle containing the rotated box: a 10 by 6 box gives a
                        // radius of about 5.83.
                        boolean inside_sel = selangle != 0 && Math.sqrt((brashX - bRect.centerX()) * (brashX - bRect.centerX()) + (brashY - bRect.centerY()) * (brashY - bRect.centerY())) <= Math.sqrt(bRectF.width() * bRectF.width() + bRectF.height() * bRectF.height()) / 2.0;
                        if ((selangle == 0 && bRect.contains(brashX, brashY)) || inside_sel) {
                            // A touch inside with no handle hit moves the selection, with
                            // conf_sel_smooth dividing the drag.
                            if (but == -1) {
                                but = 5;
                                selK = Global.get().conf_sel_smooth;
                            }
                        } else if (but != -1) {
                            switch (but) {
                                case 0:
                                    ((EditAct) Global.get().current).setInfo(resources.getString(R.string.rotate));
                                    break;

                                case 19:
                                case 28:
                                case 37:
                                case 46:
                                case 64:
                                case 73:
                                case 82:
                                case 91:
                                    ((EditAct) Global.get().current).setInfo(resources.getString(R.string.stretch));
                                    break;

                                case 55:
                                    ((EditAct) Global.get().current).setInfo(resources.getString(R.string.mirror));
                                    break;
                            }
                        } else {
                            // A touch outside every handle: a second tap while message 11, posted
                            // for 200 ms by the first, is pending commits the selection, returns
                            // to the previous tool when gotoprev asks and ends the gesture. A
                            // first tap posts 11 and also 12, which for 80 ms makes touchMove
                            // ignore moves outside the selection.
                            if (((EditAct) Global.get().current).mHandler.hasMessages(11)) {
                                checkSelection();
                                if (gotoprev) {
                                    gotoprev = false;
                                    ((EditAct) Global.get().current).setPreviousTool();
                                }
                                brashX = Math.min(image_width, Math.max(-1, brashX));
                                brashY = Math.min(image_height, Math.max(-1, brashY));
                                brashXold = brashX;
                                brashYold = brashY;
                                return;
                            } else {
                                ((EditAct) Global.get().current).mHandler.sendEmptyMessageDelayed(11, 200);
                                ((EditAct) Global.get().current).mHandler.sendEmptyMessageDelayed(12, 80);
                            }
                        }
                        // For a selection touch, brashXold/brashYold become the grab offset inside
                        // bRect and selX/selY the box position, which the move in touchMove is
                        // measured from.
                        brashXold = brashX - bRect.left;
                        brashYold = brashY - bRect.top;
                        selX = bRect.left;
                        selY = bRect.top;
                    } else {
                        // Without a selection the start of a new box is clamped to -1 up to the
                        // image size, the range bRect's border convention allows.
                        brashXold = Math.min(image_width, Math.max(-1, brashX));
                        brashYold = Math.min(image_height, Math.max(-1, brashY));
                    }
                    break;
            }
            ((EditAct) Global.get().current).setInfo(brashX, brashY);
            ((EditAct) Global.get().current).mHandler.sendEmptyMessageDelayed(10, TOUCH_DELAY);
        } else {
            InfoBar.create(R.string.error_47, 0);
            ((EditAct) Global.get().current).refreshScrollButton();
        }
    }

    /**
     * Continues the gesture for the current tool; full also ends it through touchUp, and quick
     * makes the tool point the screen centre. Drawing tools do nothing while brashXold/brashYold
     * hold the -1000 mark, set when a gesture began as panning or a fill or swap was refused.
     */
    public void touchMove(boolean quick, boolean full) {
        if (!touched) return;
        int cx = quick ? width / 2 : x, cy = quick ? height / 2 : y;
        switch (Global.get().tool) {
            case 0:
                if (brashXold == -1000 || brashYold == -1000) break;

                // On the first move undo is saved before anything is drawn, and the start dot goes
                // to the layer or to the preview.
                if (!brashAction) {
                    Global.get().saveUndo(this);
                    tempbitmap.eraseColor(0);
                    brashAction = true;
                    fillAction = true;
                    if (Global.get().fill_shape[Global.get().tool] || Global.get().overlay_mode[Global.get().tool] == 0 || Global.get().mode_brush == 1)
                        canvas.drawPoint(brashXold, brashYold, brush);
                    else tempcanvas.drawPoint(brashXold, brashYold, brush);
                }

                // The stroke goes straight to the layer when shapes are filled, the overlay mode
                // is 0 or the brush erases; otherwise it collects on tempbitmap for touchUp.
                if (Global.get().fill_shape[Global.get().tool] || Global.get().overlay_mode[Global.get().tool] == 0 || Global.get().mode_brush == 1) {
                    // Interpolates distance + 1 points from the old position, stopping short of
                    // the new one, where the next move starts: from (0, 0) to (3, 4) gives 6
                    // points at i/6 of the way for i = 0 to 5.
                    float x = brashX - brashXold;
                    float y = brashY - brashYold;
                    int num = (int) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) + 1;
                    float[] pix = new float[num * 2];
                    for (int i = 0; i < num; i++) {
                        pix[i * 2] = brashXold + (x * ((float) i / (float) num));
                        pix[i * 2 + 1] = brashYold + (y * ((float) i / (float) num));
                    }
                    canvas.drawPoints(pix, brush);
                } else {
                    // Points up to half the brush width outside the image still count toward
                    // bRectF, since their paint reaches inside.
                    image_rect.set((int) -brush.getStrokeWidth() / 2, (int) -brush.getStrokeWidth() / 2, (int) (image_width + brush.getStrokeWidth() / 2f), (int) (image_height + brush.getStrokeWidth() / 2f));
                    // Square brushes and strokes meant to become a selection are drawn as
                    // interpolated points so every point can join bRectF; round ones use a line
                    // plus an end dot.
                    if (Global.get().brush_shape[Global.get().tool] || Global.get().brush_into_sel[Global.get().tool]) {
                        float x = brashX - brashXold;
                        float y = brashY - brashYold;
                        int num = (int) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) + 1;
                        float[] pix = new float[num * 2];
                        for (int i = 0; i < num; i++) {
                            pix[i * 2] = brashXold + (x * ((float) i / (float) num));
                            pix[i * 2 + 1] = brashYold + (y * ((float) i / (float) num));
                            if (image_rect.contains((int) pix[i * 2], (int) pix[i * 2 + 1]))
                                if (bRectF.isEmpty())
                                    bRectF.set((int) pix[i * 2], (int) pix[i * 2 + 1], (int) pix[i * 2] + 1, (int) pix[i * 2 + 1] + 1);
                                else
                                    bRectF.union((int) pix[i * 2], (int) pix[i * 2 + 1], (int) pix[i * 2] + 1, (int) pix[i * 2 + 1] + 1);
                        }
                        tempcanvas.drawPoints(pix, brush);
                    } else {
                        tempcanvas.drawLine(brashXold, brashYold, brashX, brashY, brush);
                        tempcanvas.drawPoint(brashX, brashY, brush);
                    }
                    // The end point joins the bounding box whenever it lies in the widened image
                    // area.
                    if (image_rect.contains(brashX, brashY))
                        if (bRectF.isEmpty())
                            bRectF.set(brashX, brashY, brashX + 1, brashY + 1);
                        else
                            bRectF.union(brashX, brashY, brashX + 1, brashY + 1);
                }

                // touchUp runs before brashXold is updated, so its final dot lands on the previous
                // point.
                if (full) touchUp(quick);

                brashXold = brashX;
                brashYold = brashY;
                break;

            // Line tool: each move clears the preview and redraws the whole line from the
            // unchanged start point.
            case 1:
                if (brashXold == -1000 || brashYold == -1000) break;

                if (!brashAction) {
                    Global.get().saveUndo(this);
                    brashAction = true;
                    fillAction = true;
                }

                tempbitmap.eraseColor(0);

                // Hairline adjustments: add_w/add_h move the start one pixel when drawing toward
                // smaller coordinates, and sub_w/sub_h move the end one pixel when drawing toward
                // larger ones, so a drag from x 2 to 5 ends the line at 6.
                boolean add_w = brush.getStrokeWidth() <= 1 && brashX < brashXold;
                boolean add_h = brush.getStrokeWidth() <= 1 && brashY < brashYold;
                boolean sub_w = brush.getStrokeWidth() <= 1 && brashX > brashXold;
                boolean sub_h = brush.getStrokeWidth() <= 1 && brashY > brashYold;
                int newX = brashX;
                int newY = brashY;

                // With fill_shape[1] the line snaps to the slopes 1:2 (26.565 degrees), 1:1 and
                // 2:1 (63.435), each threshold being the midpoint between neighbouring snap
                // angles, 76.718 lying between 63.435 and 90. The length rounds to whole steps of
                // √5 ≈ 2.236 or √2 ≈ 1.414. A drag of (10, 4) lies at 21.8 degrees and snaps to
                // 26.565 with length 5 × 2.236.
                if (Global.get().fill_shape[1]) {
                    int x = brashX - brashXold;
                    int y = brashY - brashYold;
                    double ang = Math.toDegrees(Math.atan(y / (double) x)) + (x < 0 ? 180 : 0);
                    double angle;
                    if (Math.abs(ang) > 54.218 && Math.abs(ang) < 76.718)
                        angle = Math.round(ang / 63.435) * 63.435;
                    else if (Math.abs(ang - 180) > 54.218 && Math.abs(ang - 180) < 76.718)
                        angle = 180 + Math.round((ang - 180) / 63.435) * 63.435;
                    else if (Math.abs(ang) < 35.783)
                        angle = Math.round(ang / 26.565) * 26.565;
                    else if (Math.abs(ang - 180) < 35.783)
                        angle = 180 + Math.round((ang - 180) / 26.565) * 26.565;
                    else angle = Math.round(ang / 45) * 45;
                    double length;
                    if ((Math.abs(ang) > 54.218 && Math.abs(ang) < 76.718) || (Math.abs(ang - 180) > 54.218 && Math.abs(ang - 180) < 76.718) || Math.abs(ang) < 35.783 || Math.abs(ang - 180) < 35.783)
                        length = 2.236 * Math.round(Math.sqrt(x * x + y * y) / 2.236);
                    else length = 1.414 * Math.round(Math.sqrt(x * x + y * y) / 1.414);

                    newX = brashXold + (sub_w ? 1 : 0) + (int) (length * Math.cos(Math.toRadians(angle)));
                    newY = brashYold + (sub_h ? 1 : 0) + (int) (length * Math.sin(Math.toRadians(angle)));
                } else {
                    if (sub_w) newX++;
                    if (sub_h) newY++;
                }
                // A drag that has not moved shows a single dot.
                if (brashX == brashXold && brashY == brashYold)
                    tempcanvas.drawPoint(brashXold, brashYold, alpha);
                else
                    tempcanvas.drawLine(brashXold + (add_w ? 1 : 0), brashYold + (add_h ? 1 : 0), newX, newY, alpha);

                if (full) touchUp(quick);
                break;

            // Fill and swap tools only move their preview dot here; the work happens in touchUp.
            case 2:
                if (!brashAction) {
                    brashAction = true;
                }
                if (fillAction) {
                    tempbitmap.eraseColor(0);
                    tempcanvas.drawPoint(brashX, brashY, alpha);
                    if (full) touchUp(quick);
                }
                break;

            case 3:
                if (!brashAction) {
                    brashAction = true;
                }
                if (fillAction) {
                    tempbitmap.eraseColor(0);
                    tempcanvas.drawPoint(brashX, brashY, alpha);
                    if (full) touchUp(quick);
                }
                break;

            // Dropper: when picks need confirming, the first move shows error_15 once and no
            // colour is taken until pickOldColor sets ask_replace_color; otherwise the colour
            // under the finger is reported on every move, from the reference when the touch is on
            // it.
            case 4:
                if (!brashAction) {
                    brashAction = true;
                    if (!ask_replace_color && Global.get().conf_ask_pick_color && !Global.get().conf_dropper_add)
                        InfoBar.create(R.string.error_15, 4);
                }

                if (!ask_replace_color && Global.get().conf_ask_pick_color && !Global.get().conf_dropper_add) {
                    break;
                }

                if (Global.get().reference != null && rectRefF.contains(targetX + cx, targetY + cy)) {
                    try {
                        pixel = getDrawingCache(true).getPixel(cx, cy);
                    } catch (Exception e) {
                        pixel = 0;
                    }
                    if (pixel != 0) ((EditAct) Global.get().current).pickColor(pixel);
                } else pickColor(brashX, brashY);
                if (full) touchUp(quick);
                break;

            // Selection tool. Without a floating selection a drag spans a new box from the start
            // to the finger, clamped to -1 up to the image size. With one, the grabbed handle
            // decides the change, after which the preview is redrawn through a fresh selmatrix and
            // bRectF is synced to bRect.
            case 5:
                if (brashXold != -1000 && brashYold != -1000) {
                    if (!fillAction) {
                        brashX = Math.min(image_width, Math.max(-1, brashX));
                        brashY = Math.min(image_height, Math.max(-1, brashY));
                        tempbitmap.eraseColor(0);
                        if (bRect == null) bRect = new Rect();
                        if (bRectF == null) bRectF = new RectF();
                        bRect.set(Math.min(brashXold, brashX), Math.min(brashYold, brashY), Math.max(brashXold, brashX), Math.max(brashYold, brashY));
                        bRectF.set(bRect);
                        if (full) touchUp(quick);
                    } else {
                        // Handle distance in image pixels, 1.25 handle widths: 48-pixel handles at
                        // zoom 4 give 15. Because bRectF equals bRect from the previous move, each
                        // stretch sets an edge to the finger position minus or plus this distance,
                        // never closer than 2 to the opposite edge.
                        int but_width = (int) (1.25f * sel_width / targetScale);
                        switch (but) {
                            case -1: // Нажатие вне выделения
                                // While message 12 is pending a move outside is ignored;
                                // afterwards any movement commits the selection, returns to the
                                // previous tool and restarts the gesture there when gotoprev asks,
                                // and ends this gesture.
                                if (((EditAct) Global.get().current).mHandler.hasMessages(12) && fillAction) return;
                                if (brashX != brashXold || brashY != brashYold) {
                                    checkSelection();
                                    if (gotoprev) {
                                        gotoprev = false;
                                        ((EditAct) Global.get().current).setPreviousTool();
                                        touchDown(quick);
                                    }
                                    brashX = Math.min(image_width, Math.max(-1, brashX));
                                    brashY = Math.min(image_height, Math.max(-1, brashY));
                                    brashXold = brashX;
                                    brashYold = brashY;
                                    return;
                                }
                                break;

                            case 0: //Rotate
                                // Angle of the finger about the box centre in image coordinates,
                                // truncated to tenths of a degree, then snapped to a multiple of
                                // 45 within 5 degrees of it, so 43.2 becomes 45; angles within 5
                                // of ±180 become 180.
                                selangle = (int) (Math.toDegrees(Math.atan2((cy + targetY) / targetScale - bRectF.centerY(), (cx + targetX) / targetScale - bRectF.centerX())) * 10) / 10f;
                                if (Math.abs(selangle - Math.round(selangle / 45f) * 45) < 5) {
                                    selangle = Math.round(selangle / 45f) * 45;
                                }
                                if (180 - Math.abs(selangle) < 5)
                                    selangle = 180;
                                break;

                            case 5: //Просто двигаем
                                // The box moves by the finger's travel divided by selK, in integer
                                // steps: grabbed at x 10 with left at 4, a finger at 16 and selK 2
                                // give left 7.
                                bRect.offsetTo(selX - (brashXold - brashX + selX) / selK, selY - (brashYold - brashY + selY) / selK);
                                break;

                            case 19: //Верхний правый угол тянем
                                bRect.right = (int) Math.max(bRect.right + brashX - but_width - bRectF.right, bRectF.left + 2);
                                bRect.top = (int) Math.min(bRect.top + brashY + but_width - bRectF.top, bRectF.bottom - 2);
                                break;

                            case 28: //Верхний по середине тянем
                                bRect.top = (int) Math.min(bRect.top + brashY + but_width - bRectF.top, bRectF.bottom - 2);
                                break;

                            case 37: //Верхний левый угол тянем
                                bRect.left = (int) Math.min(bRect.left + brashX + but_width - bRectF.left, bRectF.right - 2);
                                bRect.top = (int) Math.min(bRect.top + brashY + but_width - bRectF.top, bRectF.bottom - 2);
                                break;

                            case 46: //Правый по середине тянем
                                bRect.right = (int) Math.max(bRect.right + brashX - but_width - bRectF.right, bRectF.left + 2);
                                break;

                            case 55: //Отзеркаливаем
                                try {
                                    // A horizontal drag of more than but_width from the grab point
                                    // mirrors the selection horizontally, and dragging back within
                                    // it mirrors it back; the vertical test does the same for
                                    // rows. Running out of memory shows error_42 and keeps the
                                    // current state.
                                    if (!hor_flip && Math.abs(brashX - brashXold - bRect.left) > but_width || hor_flip && Math.abs(brashX - brashXold - bRect.left) <= but_width) {
                                        Bitmap temp = Bitmap.createBitmap(selbitmap.getWidth(), selbitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas tC = new Canvas(temp);
                                        Matrix matrix = new Matrix();
                                        matrix.setScale(-1, 1);
                                        matrix.postTranslate(tC.getWidth(), 0);
                                        tC.drawBitmap(selbitmap, matrix, bitmapPaint);
                                        selbitmap = temp;
                                        ((EditAct) Global.get().current).setInfo(resources.getString(R.string.horizontally));
                                        hor_flip = !hor_flip;
                                    }
                                    if (!ver_flip && Math.abs(brashY - brashYold - bRect.top) > but_width || ver_flip && Math.abs(brashY - brashYold - bRect.top) <= but_width) {
                                        Bitmap temp = Bitmap.createBitmap(selbitmap.getWidth(), selbitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas tC = new Canvas(temp);
                                        Matrix matrix = new Matrix();
                                        matrix.setScale(1, -1);
                                        matrix.postTranslate(0, tC.getHeight());
                                        tC.drawBitmap(selbitmap, matrix, bitmapPaint);
                                        selbitmap = temp;
                                        ((EditAct) Global.get().current).setInfo(resources.getString(R.string.vertically));
                                        ver_flip = !ver_flip;
                                    }
                                } catch (OutOfMemoryError e) {
                                    InfoBar.create(R.string.error_42, 0);
                                }
                                break;

                            case 64: //Левый по середине тянем
                                bRect.left = (int) Math.min(bRect.left + brashX + but_width - bRectF.left, bRectF.right - 2);
                                break;

                            case 73: //Нижний правый угол тянем
                                bRect.right = (int) Math.max(bRect.right + brashX - but_width - bRectF.right, bRectF.left + 2);
                                bRect.bottom = (int) Math.max(bRect.bottom + brashY - but_width - bRectF.bottom, bRectF.top + 2);
                                break;

                            case 82: //Нижний по середине тянем
                                bRect.bottom = (int) Math.max(bRect.bottom + brashY - but_width - bRectF.bottom, bRectF.top + 2);
                                break;

                            case 91: //Нижний левый угол тянем
                                bRect.left = (int) Math.min(bRect.left + brashX + but_width - bRectF.left, bRectF.right - 2);
                                bRect.bottom = (int) Math.max(bRect.bottom + brashY - but_width - bRectF.bottom, bRectF.top + 2);
                                break;
                        }
                        tempbitmap.eraseColor(0);
                        calculateSelection();
                        tempcanvas.drawBitmap(selbitmap, selmatrix, brush);
                        bRectF.set(bRect);
                    }

                    // When zoomed past the fitted scale and the box reaches past a screen edge,
                    // the view scrolls toward it by 4 / bar_size of the overshoot per move, at
                    // most bar_size pixels, then reclamps: with bar_size 100 a box 50 pixels past
                    // the left edge scrolls 2 pixels.
                    if (targetScale > normalScale && selectionExist() && !quick) {
                        float DXl = bRect.left * targetScale - targetX;
                        float DYt = bRect.top * targetScale - targetY;
                        float DXr = (bRect.right + 1) * targetScale - targetX - width;
                        float DYb = (bRect.bottom + 1) * targetScale - targetY - height;
                        if (DXl < 0) targetX = (int) (targetX + Math.max(DXl / bar_size * 4, -bar_size));
                        if (DYt < 0) targetY = (int) (targetY + Math.max(DYt / bar_size * 4, -bar_size));
                        if (DXr > 0) targetX = (int) (targetX + Math.min(DXr / bar_size * 4, bar_size));
                        if (DYb > 0) targetY = (int) (targetY + Math.min(DYb / bar_size * 4, bar_size));
                        normalizeScroll(targetX, targetY);
                    }
                }
                if (full) touchUp(quick);
                break;

            // Rectangle: the box runs from start to finger, and a filled hairline box extends
            // right and bottom by 1. A wide brush with an axis-aligned drag draws a line, since
            // the box would have no area.
            case 6:
                if (brashXold == -1000 || brashYold == -1000) break;
                if (Global.get().fill_shape[6] && !(brush.getStrokeWidth() > 1))
                    bRectF.set(Math.min(brashXold, brashX), Math.min(brashYold, brashY), Math.max(brashXold, brashX) + 1, Math.max(brashYold, brashY) + 1);
                else
                    bRectF.set(Math.min(brashXold, brashX), Math.min(brashYold, brashY), Math.max(brashXold, brashX), Math.max(brashYold, brashY));

                if (!brashAction) {
                    Global.get().saveUndo(this);
                    brashAction = true;
                    fillAction = true;
                }
                tempbitmap.eraseColor(0);
                if (Global.get().fill_shape[6] && brush.getStrokeWidth() > 1 && (brashXold == brashX || brashYold == brashY))
                    tempcanvas.drawLine(brashXold, brashYold, brashX, brashY, alpha);
                else tempcanvas.drawRect(bRectF, alpha);

                if (full) touchUp(quick);
                break;

            // Oval, like the rectangle and also reading fill_shape[6]; the filled hairline box is
            // inset by 0.01 at the start and extended by 0.99 at the end, spanning nearly whole
            // end pixels.
            case 7:
                if (brashXold == -1000 || brashYold == -1000) break;
                if (Global.get().fill_shape[6] && !(brush.getStrokeWidth() > 1))
                    bRectF.set(Math.min(brashXold, brashX) + 0.01f, Math.min(brashYold, brashY) + 0.01f, Math.max(brashXold, brashX) + 0.99f, Math.max(brashYold, brashY) + 0.99f);
                else
                    bRectF.set(Math.min(brashXold, brashX), Math.min(brashYold, brashY), Math.max(brashXold, brashX), Math.max(brashYold, brashY));

                if (!brashAction) {
                    Global.get().saveUndo(this);
                    brashAction = true;
                    fillAction = true;
                }
                tempbitmap.eraseColor(0);
                if (Global.get().fill_shape[6] && brush.getStrokeWidth() > 1 && (brashXold == brashX || brashYold == brashY))
                    tempcanvas.drawLine(brashXold, brashYold, brashX, brashY, alpha);
                else tempcanvas.drawOval(bRectF, alpha);

                if (full) touchUp(quick);
                break;

            // Spray: tries max(size^1.5, 1) dots per move, 27 for size 9, each drawn with
            // probability 1 / (MAX_INTENSITY - spray_intensity + 1) at a random offset within
            // about size / 2, kept inside a circle of radius size / 2 unless the brush is square
            // or size is 3 or less. Dots centre on the previous point.
            case 8:
                if (brashXold == -1000 || brashYold == -1000) break;

                if (!brashAction) {
                    Global.get().saveUndo(this);
                    brashAction = true;
                    fillAction = true;
                }

                // Dots go straight to the layer under the same conditions as tool 0; otherwise
                // dots on the image go to the preview and grow bRectF.
                if (Global.get().fill_shape[Global.get().tool] || Global.get().overlay_mode[Global.get().tool] == 0 || Global.get().mode_brush == 1) {
                    for (int i = 0; i < Math.max(Math.pow(Global.get().brush_size[Global.get().tool], 1.5), 1); i++) {
                        double ran = Math.random();
                        if ((int) (ran * (Global.get().MAX_INTENSITY - Global.get().spray_intensity + 1)) == 0) {
                            int size = Global.get().brush_size[Global.get().tool];
                            int offX = (int) (Math.random() * size - size / 2);
                            int offY = (int) (Math.random() * size - size / 2);
                            if (Global.get().brush_shape[Global.get().tool] || size <= 3 || Math.sqrt(Math.pow(offX, 2) + Math.pow(offY, 2)) < size / 2)
                                canvas.drawPoint(brashXold + offX, brashYold + offY, brush);
                        }
                    }
                    if (full) touchUp(quick);
                } else {
                    for (int i = 0; i < Math.max(Math.pow(Global.get().brush_size[Global.get().tool], 1.5), 1); i++) {
                        double ran = Math.random();
                        if ((int) (ran * (Global.get().MAX_INTENSITY - Global.get().spray_intensity + 1)) == 0) {
                            int size = Global.get().brush_size[Global.get().tool];
                            int offX = (int) (Math.random() * size - size / 2);
                            int offY = (int) (Math.random() * size - size / 2);
                            if ((Global.get().brush_shape[Global.get().tool] || size <= 3 || Math.sqrt(Math.pow(offX, 2) + Math.pow(offY, 2)) < size / 2) && image_rect.contains(brashXold + offX, brashYold + offY)) {
                                tempcanvas.drawPoint(brashXold + offX, brashYold + offY, brush);
                                if (bRectF.isEmpty())
                                    bRectF.set(brashXold + offX, brashYold + offY, brashXold + offX + 1, brashYold + offY + 1);
                                else
                                    bRectF.union(brashXold + offX, brashYold + offY, brashXold + offX + 1, brashYold + offY + 1);
                            }
                        }
                    }
                    if (full) touchUp(quick);
                }
                brashXold = brashX;
                brashYold = brashY;
                break;

            // Tool 9 only strokes the preview with alpha; touchUp turns that stroke into a
            // selection.
            case 9:
                if (brashXold == -1000 || brashYold == -1000) break;

                if (!brashAction) {
                    tempbitmap.eraseColor(0);
                    brashAction = true;
                    fillAction = true;
                    tempcanvas.drawPoint(brashXold, brashYold, alpha);
                }

                tempcanvas.drawLine(brashXold, brashYold, brashX, brashY, alpha);

                if (full) touchUp(quick);
                brashXold = brashX;
                brashYold = brashY;
                break;
        }
    }

    /**
     * Ends the gesture once: touched is cleared at the start, so later calls return at once. Each
     * tool commits what touchMove prepared on tempbitmap or in bRectF to the layer, refreshes undo
     * and clears the preview.
     */
    public void touchUp(boolean quick) {
        if (!touched) return; else touched = false;
        int cx = quick ? width / 2 : x, cy = quick ? height / 2 : y;

        switch (Global.get().tool) {
            case 0:
                // Strokes drawn straight to the layer get a last dot with SQUARE or ROUND caps.
                if (Global.get().fill_shape[Global.get().tool] || Global.get().mode_brush == 1 || Global.get().overlay_mode[Global.get().tool] == 0) {
                    brush.setStrokeCap(Global.get().brush_shape[Global.get().tool] ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
                    alpha.setStrokeCap(Global.get().brush_shape[Global.get().tool] ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
                    canvas.drawPoint(brashXold, brashYold, brush);
                    Global.get().resaveUndo(this);
                    tempbitmap.eraseColor(0);
                    break;
                }

                // With brush_into_sel the stroke is not committed but cut from tempbitmap, grown
                // by half the brush width around bRectF and clamped to the image, and pasted as a
                // floating selection; gotoprev returns to this tool once it is committed.
                if (Global.get().brush_into_sel[Global.get().tool]) {
                    if (!bRectF.isEmpty()) {
                        int offset = (int) brush.getStrokeWidth() > 1 ? 1 : 0;
                        gotoprev = true;
                        pasteSelection(
                                Bitmap.createBitmap(
                                        tempbitmap,
                                        Math.max(0, (int) bRectF.left - (int) brush.getStrokeWidth() / 2),
                                        Math.max(0, (int) bRectF.top - (int) brush.getStrokeWidth() / 2),
                                        Math.min(image_width - Math.max(0, (int) bRectF.left - (int) brush.getStrokeWidth() / 2), (int) bRectF.width() + (int) brush.getStrokeWidth() - offset),
                                        Math.min(image_height - Math.max(0, (int) bRectF.top - (int) brush.getStrokeWidth() / 2), (int) bRectF.height() + (int) brush.getStrokeWidth() - offset)
                                ),
                                Math.max(0, (int) bRectF.left - (int) brush.getStrokeWidth() / 2),
                                Math.max(0, (int) bRectF.top - (int) brush.getStrokeWidth() / 2));
                    }
                    Global.get().resaveUndo(this);
                    break;
                }

                // Otherwise the collected stroke is composited once with the tool's overlay mode.
                tempcanvas.drawPoint(brashXold, brashYold, brush);
                mode_normal = new PorterDuffXfermode(getOverlayMode());
                if (brush.getXfermode() != mode_normal) {
                    brush.setXfermode(null);
                    brush.setXfermode(mode_normal);
                }
                int size = tempbitmap.getWidth() * tempbitmap.getHeight();
                int[] pixels = new int[size];
                tempbitmap.getPixels(pixels, 0, tempbitmap.getWidth(), 0, 0, tempbitmap.getWidth(), tempbitmap.getHeight());
                // For MULTIPLY (overlay mode 4) empty pixels turn white, which multiplies to no
                // change, and brush alpha is forced to 255. For other modes painted pixels are
                // made fully opaque, so the stroke's opacity comes from the brush alpha alone,
                // applied once to the whole stroke.
                if (Global.get().overlay_mode[Global.get().tool] == 4) {
                    brush.setAlpha(255);
                    for (int p = 0; p < size; p++)
                        if (pixels[p] == 0)
                            pixels[p] = Color.WHITE;
                } else {
                    for (int p = 0; p < size; p++)
                        if (pixels[p] != 0)
                            pixels[p] = pixels[p] | 0xff << 24;
                }
                tempbitmap.setPixels(pixels, 0, tempbitmap.getWidth(), 0, 0, tempbitmap.getWidth(), tempbitmap.getHeight());
                canvas.drawBitmap(tempbitmap, 0, 0, brush);

                // Colour and opacity are restored, since the MULTIPLY branch set alpha to 255.
                brush.setColor(Global.get().getColor(Color.WHITE));
                brush.setAlpha(brush.getAlpha() * Global.get().brush_alpha[Global.get().tool] / 100);

                tempbitmap.eraseColor(0);
                Global.get().resaveUndo(this);
                break;

            // Line commit: the same snapping and hairline shifts as in touchMove give the end
            // point; the line then goes to the layer or, with brush_into_sel and a normal brush,
            // becomes a floating selection.
            case 1:
                int add_w = brush.getStrokeWidth() <= 1 && brashX < brashXold ? 1 : 0;
                int add_h = brush.getStrokeWidth() <= 1 && brashY < brashYold ? 1 : 0;
                int sub_w = brush.getStrokeWidth() <= 1 && brashX > brashXold ? 1 : 0;
                int sub_h = brush.getStrokeWidth() <= 1 && brashY > brashYold ? 1 : 0;
                int newX = brashX;
                int newY = brashY;

                if (Global.get().fill_shape[1]) {
                    int x = brashX - brashXold;
                    int y = brashY - brashYold;
                    double ang = Math.toDegrees(Math.atan(y / (double) x)) + (x < 0 ? 180 : 0);
                    double angle;
                    if (Math.abs(ang) > 54.218 && Math.abs(ang) < 76.718) angle = Math.round(ang / 63.435) * 63.435;
                    else if (Math.abs(ang - 180) > 54.218 && Math.abs(ang - 180) < 76.718)
                        angle = 180 + Math.round((ang - 180) / 63.435) * 63.435;
                    else if (Math.abs(ang) < 35.783) angle = Math.round(ang / 26.565) * 26.565;
                    else if (Math.abs(ang - 180) < 35.783)
                        angle = 180 + Math.round((ang - 180) / 26.565) * 26.565;
                    else angle = Math.round(ang / 45) * 45;

                    double length;
                    if ((Math.abs(ang) > 54.218 && Math.abs(ang) < 76.718) || (Math.abs(ang - 180) > 54.218 && Math.abs(ang - 180) < 76.718) || Math.abs(ang) < 35.783 || Math.abs(ang - 180) < 35.783)
                        length = 2.236 * Math.round(Math.sqrt(x * x + y * y) / 2.236);
                    else length = 1.414 * Math.round(Math.sqrt(x * x + y * y) / 1.414);
                    newX = brashXold + sub_w + (int) (length * Math.cos(Math.toRadians(angle)));
                    newY = brashYold + sub_h + (int) (length * Math.sin(Math.toRadians(angle)));
                } else {
                    newX = brashX + sub_w;
                    newY = brashY + sub_h;
                }

                if (Global.get().brush_into_sel[Global.get().tool] && Global.get().mode_brush != 1 && Global.get().overlay_mode[Global.get().tool] != 0) {
                    int d = (int) brush.getStrokeWidth() / 2;
                    // A zero-length line is a dot, and the box matches it: width 3 spans x - 1 to
                    // x + 2, width 4 spans x - 2 to x + 2, a hairline x to x + 1.
                    int offset = brashX == brashXold && brashY == brashYold ? (brush.getStrokeWidth() > 1 && (brush.getStrokeWidth() % 2 == 0) ? d : d + 1) : d;
                    if (brashX == brashXold && brashY == brashYold)
                        bRectF.set(brashXold - d, brashYold - d, brashXold + offset, brashYold + offset);
                    else
                        bRectF.set(Math.min(brashXold + add_w, newX) - d, Math.min(brashYold + add_h, newY) - d, Math.max(brashXold + add_w, newX) + d, Math.max(brashYold + add_h, newY) + d);
                    // Clamped to the image, because createBitmap needs a region inside tempbitmap.
                    bRectF.set(Math.max(0, bRectF.left), Math.max(0, bRectF.top), Math.min(image_width, bRectF.right), Math.min(image_height, bRectF.bottom));
                    if (!bRectF.isEmpty()) {
                        gotoprev = true;
                        pasteSelection(Bitmap.createBitmap(tempbitmap, (int) bRectF.left, (int) bRectF.top, (int) bRectF.width(), (int) bRectF.height()), (int) bRectF.left, (int) bRectF.top);
                    }
                    Global.get().resaveUndo(this);
                    break;
                }

                if (brashX == brashXold && brashY == brashYold)
                    canvas.drawPoint(brashXold, brashYold, brush);
                else
                    canvas.drawLine(brashXold + add_w, brashYold + add_h, newX, newY, brush);
                Global.get().resaveUndo(this);
                tempbitmap.eraseColor(0);
                break;

            // Fill: the brush is test-drawn on the pixel and undone to see the colour it would
            // give. If that equals the current colour, or when erasing the pixel is already
            // transparent, the fill is refused with error_19 and the -1000 mark stops further
            // moves. Layers under 40000 pixels, such as 200 by 200, are filled here; larger ones
            // go through LoadBar.create(4).
            case 2:
                if (!fillAction) break;
                fillAction = false;
                if (brashX >= 0 && brashY >= 0 && brashX < image_width && brashY < image_height) {
                    int tempPixel = bitmap.getPixel(brashX, brashY);
                    canvas.drawPoint(brashX, brashY, brush);
                    int drawnPixel = bitmap.getPixel(brashX, brashY);
                    bitmap.setPixel(brashX, brashY, tempPixel);

                    if (tempPixel == (Global.get().mode_brush == 1 ? 0 : drawnPixel)) {
                        brashXold = -1000;
                        brashYold = -1000;
                        brashAction = true;
                        tempbitmap.eraseColor(0);
                        InfoBar.create(R.string.error_19, 0);
                        break;
                    }

                    Global.get().saveUndo(this);
                    if (image_width * image_height < 40000) {
                        fillRegion(brashX, brashY, bitmap.getPixel(brashX, brashY));
                    } else LoadBar.create(4);
                } else {
                    // A release off the image does nothing beyond an optional error_18 when
                    // conf_show_nwd is set.
                    brashXold = -1000;
                    brashYold = -1000;
                    brashAction = true;
                    tempbitmap.eraseColor(0);
                    if (Global.get().conf_show_nwd)
                        InfoBar.create(R.string.error_18, 0);
                }
                break;

            // Colour swap: the same test draw gives getC, the old colour, and setC, the new one,
            // both kept in Global. fill_shape hands off to LoadBar.create(47) before undo is
            // saved; otherwise layers under 1,200,000 pixels are swapped here and larger ones
            // through LoadBar.create(5).
            case 3:
                if (!fillAction) break;
                fillAction = false;
                if (brashX >= 0 && brashY >= 0 && brashX < image_width && brashY < image_height) {
                    Global.get().getC = bitmap.getPixel(brashX, brashY);
                    canvas.drawPoint(brashX, brashY, brush);
                    Global.get().setC = bitmap.getPixel(brashX, brashY);
                    bitmap.setPixel(brashX, brashY, Global.get().getC);

                    if (Global.get().getC == (Global.get().mode_brush == 1 ? 0 : Global.get().setC)) {
                        brashXold = -1000;
                        brashYold = -1000;
                        brashAction = true;
                        tempbitmap.eraseColor(0);
                        InfoBar.create(R.string.error_19, 0);
                        break;
                    }
                    if (Global.get().fill_shape[Global.get().tool]) {
                        LoadBar.create(47);
                        break;
                    }

                    Global.get().saveUndo(this);
                    if (image_width * image_height < 1200000)
                        swapColor(Global.get().getC, Global.get().setC);
                    else LoadBar.create(5);
                } else {
                    brashXold = -1000;
                    brashYold = -1000;
                    brashAction = true;
                    tempbitmap.eraseColor(0);
                    if (Global.get().conf_show_nwd)
                        InfoBar.create(R.string.error_18, 0);
                }
                break;

            // Dropper release, once picks need no confirmation: reports the colour under the
            // finger, from the reference when the touch is on it, returns to the previous tool and
            // turns the drawing cache off.
            case 4:
                if (ask_replace_color || !Global.get().conf_ask_pick_color || Global.get().conf_dropper_add) {
                    if (Global.get().reference != null && rectRefF.contains(targetX + cx, targetY + cy)) {
                        try {
                            pixel = getDrawingCache(true).getPixel(cx, cy);
                        } catch (Exception e) {
                            pixel = 0;
                        }
                        if (pixel != 0) ((EditAct) Global.get().current).pickColor(pixel);
                    } else pickColor(brashX, brashY);

                    ((EditAct) Global.get().current).setPreviousTool();
                    pixel = 0;
                    setDrawingCacheEnabled(false);
                }
                break;

            // Selection release: without a floating selection the dragged box is lifted by
            // makeSelection. With one, the sel00 handle opens BrushBar, and a second tap on the
            // move area within 200 ms (message 11 pending) undoes stretch, rotation and mirroring
            // through returnSelection. but is cleared for the next touch.
            case 5:
                if (!fillAction) makeSelection();
                else {
                    if (but == 100) BrushBar.create();
                    if (but == 5) {
                        if (((EditAct) Global.get().current).mHandler.hasMessages(11))
                            returnSelection();
                        else
                            ((EditAct) Global.get().current).mHandler.sendEmptyMessageDelayed(11, 200);
                    }
                }
                but = -1;
                break;

            // Rectangle commit, or with brush_into_sel a floating selection cut from the preview:
            // the box grows by half the brush width at left and top and by that or one more at
            // right and bottom, depending on brush parity and fill, then is clamped to the image.
            case 6:
                if (Global.get().brush_into_sel[Global.get().tool] && Global.get().mode_brush != 1 && Global.get().overlay_mode[Global.get().tool] != 0) {
                    int d = (int) brush.getStrokeWidth() / 2;
                    int offset = Global.get().fill_shape[Global.get().tool] || brush.getStrokeWidth() > 1 ? (brush.getStrokeWidth() % 2 == 0 ? d : d + 1) : d + 1;
                    bRectF.set(Math.max(0, (int) bRectF.left - d), Math.max(0, (int) bRectF.top - d), Math.min(image_width, (int) bRectF.right + offset), Math.min(image_height, (int) bRectF.bottom + offset));
                    if (!bRectF.isEmpty()) {
                        gotoprev = true;
                        pasteSelection(Bitmap.createBitmap(tempbitmap, (int) bRectF.left, (int) bRectF.top, (int) bRectF.width(), (int) bRectF.height()), (int) bRectF.left, (int) bRectF.top);
                    }
                    Global.get().resaveUndo(this);
                    break;
                }

                if (Global.get().fill_shape[6] && brush.getStrokeWidth() > 1 && (brashXold == brashX || brashYold == brashY))
                    canvas.drawLine(brashXold, brashYold, brashX, brashY, brush);
                else canvas.drawRect(bRectF, brush);
                Global.get().resaveUndo(this);
                tempbitmap.eraseColor(0);
                break;

            // Oval commit, with the same brush_into_sel path as the rectangle but growing right
            // and bottom by at least one pixel.
            case 7:
                if (Global.get().brush_into_sel[Global.get().tool] && Global.get().mode_brush != 1 && Global.get().overlay_mode[Global.get().tool] != 0) {
                    int d = (int) brush.getStrokeWidth() / 2;
                    bRectF.set(Math.max(0, (int) bRectF.left - d), Math.max(0, (int) bRectF.top - d), Math.min(image_width, (int) bRectF.right + Math.max(1, d)), Math.min(image_height, (int) bRectF.bottom + Math.max(1, d)));
                    if (!bRectF.isEmpty()) {
                        gotoprev = true;
                        pasteSelection(Bitmap.createBitmap(tempbitmap, (int) bRectF.left, (int) bRectF.top, (int) bRectF.width(), (int) bRectF.height()), (int) bRectF.left, (int) bRectF.top);
                    }
                    Global.get().resaveUndo(this);
                    break;
                }
                if (Global.get().fill_shape[6] && brush.getStrokeWidth() > 1 && (brashXold == brashX || brashYold == brashY))
                    canvas.drawLine(brashXold, brashYold, brashX, brashY, brush);
                else canvas.drawOval(bRectF, brush);
                Global.get().resaveUndo(this);
                tempbitmap.eraseColor(0);
                break;

            // Spray commit follows tool 0: dots drawn straight to the layer only refresh undo,
            // brush_into_sel pastes the dots' bounding box as a selection, and otherwise the
            // collected dots are composited once.
            case 8: {
                if (Global.get().fill_shape[Global.get().tool] || Global.get().mode_brush == 1 || Global.get().overlay_mode[Global.get().tool] == 0) {
                    Global.get().resaveUndo(this);
                    tempbitmap.eraseColor(0);
                    break;
                }

                if (Global.get().brush_into_sel[Global.get().tool]) {
                    if (!bRectF.isEmpty()) {
                        gotoprev = true;
                        pasteSelection(Bitmap.createBitmap(tempbitmap, (int) bRectF.left, (int) bRectF.top, (int) bRectF.width(), (int) bRectF.height()), (int) bRectF.left, (int) bRectF.top);
                    }
                    Global.get().resaveUndo(this);
                    break;
                }

                mode_normal = new PorterDuffXfermode(getOverlayMode());
                if (brush.getXfermode() != mode_normal) {
                    brush.setXfermode(null);
                    brush.setXfermode(mode_normal);
                }
                int sprayCount = tempbitmap.getWidth() * tempbitmap.getHeight();
                int[] sprayPixels = new int[sprayCount];
                tempbitmap.getPixels(sprayPixels, 0, tempbitmap.getWidth(), 0, 0, tempbitmap.getWidth(), tempbitmap.getHeight());
                if (Global.get().overlay_mode[Global.get().tool] == 4) {
                    brush.setAlpha(255);
                    for (int p = 0; p < sprayCount; p++)
                        if (sprayPixels[p] == 0)
                            sprayPixels[p] = Color.WHITE;
                } else {
                    for (int p = 0; p < sprayCount; p++)
                        if (sprayPixels[p] != 0)
                            sprayPixels[p] = sprayPixels[p] | 0xff << 24;
                }
                tempbitmap.setPixels(sprayPixels, 0, tempbitmap.getWidth(), 0, 0, tempbitmap.getWidth(), tempbitmap.getHeight());
                canvas.drawBitmap(tempbitmap, 0, 0, brush);

                brush.setColor(Global.get().getColor(Color.WHITE));
                brush.setAlpha(brush.getAlpha() * Global.get().brush_alpha[Global.get().tool] / 100);

                tempbitmap.eraseColor(0);
                Global.get().resaveUndo(this);
                break;
            }

            // Only a stroke that actually started gets a last dot and goes to magicSelection.
            case 9:
                if (brashAction) {
                    tempcanvas.drawPoint(brashXold, brashYold, alpha);
                    magicSelection();
                }
                break;
        }
    }

    /**
     * Maps the touch point, or the screen centre in easy scroll with a scroll mode, to an image
     * pixel as (screen + target offset) / targetScale: with targetX 100, scale 8 and x 20 the
     * pixel is 15. Truncation toward zero would send -0.5 to 0 like 0.5, so negative values get 1
     * subtracted first, giving -1 and keeping points left of or above the image negative.
     */
    public void refreshTouch() {
        if (easyScroll && Global.get().conf_scroll_mode > 0) {
            float left = (width / 2 + targetX) / targetScale;
            float top = (height / 2 + targetY) / targetScale;
            brashX = (int) (left < 0 ? left - 1 : left);
            brashY = (int) (top < 0 ? top - 1 : top);
        } else {
            float left = (x + targetX) / targetScale;
            float top = (y + targetY) / targetScale;
            brashX = (int) (left < 0 ? left - 1 : left);
            brashY = (int) (top < 0 ? top - 1 : top);
        }
    }

    /**
     * Handles touches only while the current activity is EditAct; if EditAct.isManage() is true
     * the touch just calls cancelManage and is unhandled. Every event goes through refreshTouch.
     * One finger outside easy scrolling drives touchDown, touchMove and touchUp; two fingers pan
     * and pinch-zoom; in easy scroll one finger pans. An IllegalArgumentException, which pointer
     * lookups can throw, leaves the event unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (Global.get().current != null && Global.get().current.getLocalClassName().equalsIgnoreCase("EditAct")) {
                if (((EditAct) Global.get().current).isManage()) {
                    ((EditAct) Global.get().current).cancelManage();
                    return false;
                } else ((EditAct) Global.get().current).showTopPanel();

                int action = event.getAction();
                x = (int) event.getX();
                y = (int) event.getY();
                refreshTouch();
                int actionMasked = action & MotionEvent.ACTION_MASK;

                if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    // A first finger on an editable layer, or with the dropper, starts the tool;
                    // anything else, a second finger or easy scrolling, records the pan origin
                    // instead.
                    if (event.getPointerCount() <= 1 && !easyScroll && (Global.get().layer_mode[Global.get().sel_layer] < 5 || Global.get().tool == 4))
                        touchDown(false);
                    else {
                        if (event.getPointerCount() == 2) scaleLold = 0;
                        xold = x;
                        yold = y;
                        targetXold = targetX;
                        targetYold = targetY;
                        // In easy scroll with a scroll mode, a second tap while message 13 from
                        // the first is pending, within 200 ms, starts a tool touch through
                        // EditAct.touchDown; a first tap posts 13.
                        if (easyScroll && Global.get().conf_scroll_mode > 0 && event.getPointerCount() == 1) {
                            if (((EditAct) Global.get().current).mHandler.hasMessages(13)) {
                                ((EditAct) Global.get().current).touch.setSelected(false);
                                ((EditAct) Global.get().current).touchDown();
                            } else
                                ((EditAct) Global.get().current).mHandler.sendEmptyMessageDelayed(13, 200);
                        }
                        // When the down does not start a stroke, the -1000 mark keeps touchMove's
                        // drawing branches idle.
                        if (!easyScroll || Global.get().conf_scroll_mode == 0 || getPlayState()) {
                            brashXold = -1000;
                            brashYold = -1000;
                        }
                        // The first pointer's id is kept so ACTION_POINTER_UP can tell when it
                        // lifts.
                        mActivePointerId = event.getPointerId(0);
                        if (event.getPointerCount() == 1) ((EditAct) Global.get().current).setInfo(brashX, brashY);
                    }
                }

                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    // One finger drawing only updates the position shown; the stroke advances in
                    // the ACTION_MOVE handling below.
                    if (event.getPointerCount() <= 1 && (brashXold != -1000 || brashYold != -1000) && !easyScroll) {
                        ((EditAct) Global.get().current).setInfo(brashX, brashY);
                    } else if (event.getPointerCount() == 2) {
                        // Two fingers pan by the first finger's travel since the last step,
                        // clamped like normalizeScroll, here also when the image exactly fills the
                        // area.
                        if (targetScale * image_width >= getW(true) || (easyScroll && Global.get().conf_scroll_mode > 0 && !getPlayState()))
                            targetX = (int) Math.min(image_width * targetScale - (width - getCut(3)), Math.max(-getCut(0), targetXold + xold - x));
                        if (targetScale * image_height >= getH(true) || (easyScroll && Global.get().conf_scroll_mode > 0 && !getPlayState()))
                            targetY = (int) Math.min(image_height * targetScale - (height - getCut(2)), Math.max(-getCut(1), targetYold + yold - y));
                        // The pointer index bits name the pointer going up or down and are 0 on a
                        // plain move, so secondIndex is then 1.
                        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        int secondIndex = pointerIndex == 0 ? 1 : 0;
                        // Pinch zoom uses squared finger distances, so the ratio's square root is
                        // the scale factor. The first frame after the second finger lands has
                        // scaleLold 0 and uses a factor of 1. The offset is recomputed so the
                        // image point under the first finger stays put, and is corrected if the
                        // MAXSCALE or MINSCALE clamp cut the scale.
                        float scaleP = (x - event.getX(secondIndex)) * (x - event.getX(secondIndex)) + (y - event.getY(secondIndex)) * (y - event.getY(secondIndex));
                        float scaleL = scaleLold == 0 ? 1 : (float) Math.sqrt(scaleP / scaleLold);
                        float newScale = targetScale * scaleL;
                        float limitScale = Math.min(MAXSCALE, Math.max(MINSCALE, newScale));
                        targetScale = limitScale;
                        targetX = (int) (((targetX + x) * scaleL) * (limitScale / newScale) - x);
                        targetY = (int) (((targetY + y) * scaleL) * (limitScale / newScale) - y);
                        xold = x;
                        yold = y;
                        targetXold = targetX;
                        targetYold = targetY;
                        scaleLold = scaleP;
                    } else {
                        // One finger in easy scroll pans, clamped by normalizeScroll.
                        normalizeScroll(targetXold + xold - x, targetYold + yold - y);
                        ((EditAct) Global.get().current).setInfo(brashX, brashY);
                    }
                }

                // In easy scroll moves and releases are reported as unhandled, a release also
                // going to EditAct.touchUp.
                if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_MOVE) {
                    if (easyScroll) {
                        if (actionMasked == MotionEvent.ACTION_UP)
                            ((EditAct) Global.get().current).touchUp(false);
                        return false;
                    }
                    // With one pointer the tool advances, and a release ends it through
                    // touchMove's full flag.
                    if (event.getPointerCount() == 1) touchMove(false, actionMasked == MotionEvent.ACTION_UP);
                    else
                        switch (Global.get().tool) {
                            // A second finger during a stroke: each tool keeps or drops its stroke
                            // and resets with clearTool(true). Message 10 still pending means the
                            // second finger came within TOUCH_DELAY of touchDown; then a stroke
                            // drawn straight to the layer is committed and undone with loadUndo,
                            // lowering maxNumber by one, while a preview stroke is just cleared.
                            case 0:
                                if (fillAction) {
                                    if (brashAction && (Global.get().fill_shape[Global.get().tool] || Global.get().overlay_mode[Global.get().tool] == 0 || Global.get().mode_brush == 1)) {
                                        touchMove(true, true);
                                        if (((EditAct) Global.get().current).mHandler.hasMessages(10)) {
                                            Global.get().loadUndo(this);
                                            Global.get().maxNumber--;
                                            ((EditAct) Global.get().current).setUndoBut();
                                        }
                                    } else if (!((EditAct) Global.get().current).mHandler.hasMessages(10))
                                        touchMove(true, true);
                                    tempbitmap.eraseColor(0);
                                    Global.get().resaveUndoScale(this);
                                    fillAction = false;
                                }
                                clearTool(true);
                                break;

                            // Line, rectangle and oval commit the shape when the second finger
                            // came after TOUCH_DELAY; otherwise, outside easy scrolling, they
                            // restore the undo state saved by touchMove.
                            case 1:
                                if (fillAction) {
                                    if (!((EditAct) Global.get().current).mHandler.hasMessages(10)) {
                                        touchMove(true, true);
                                    } else if (!easyScroll) {
                                        Global.get().loadUndo(this);
                                        Global.get().maxNumber--;
                                        ((EditAct) Global.get().current).setUndoBut();
                                    }
                                    tempbitmap.eraseColor(0);
                                    Global.get().resaveUndoScale(this);
                                    fillAction = false;
                                }
                                clearTool(true);
                                break;

                            case 6:
                                if (fillAction) {
                                    if (!((EditAct) Global.get().current).mHandler.hasMessages(10)) {
                                        touchMove(true, true);
                                    } else if (!easyScroll) {
                                        Global.get().loadUndo(this);
                                        Global.get().maxNumber--;
                                        ((EditAct) Global.get().current).setUndoBut();
                                    }
                                    tempbitmap.eraseColor(0);
                                    Global.get().resaveUndoScale(this);
                                    fillAction = false;
                                }
                                clearTool(true);
                                break;

                            case 7:
                                if (fillAction) {
                                    if (!((EditAct) Global.get().current).mHandler.hasMessages(10)) {
                                        touchMove(true, true);
                                    } else if (!easyScroll) {
                                        Global.get().loadUndo(this);
                                        Global.get().maxNumber--;
                                        ((EditAct) Global.get().current).setUndoBut();
                                    }
                                    tempbitmap.eraseColor(0);
                                    Global.get().resaveUndoScale(this);
                                    fillAction = false;
                                }
                                clearTool(true);
                                break;

                            case 8:
                                if (fillAction) {
                                    if (brashAction && (Global.get().fill_shape[Global.get().tool] || Global.get().overlay_mode[Global.get().tool] == 0 || Global.get().mode_brush == 1)) {
                                        touchMove(true, true);
                                        if (((EditAct) Global.get().current).mHandler.hasMessages(10)) {
                                            Global.get().loadUndo(this);
                                            Global.get().maxNumber--;
                                            ((EditAct) Global.get().current).setUndoBut();
                                        }
                                    } else if (!((EditAct) Global.get().current).mHandler.hasMessages(10))
                                        touchMove(true, true);
                                    Global.get().resaveUndoScale(this);
                                    fillAction = false;
                                }
                                clearTool(true);
                                break;

                            // Tools with nothing to keep just drop their preview.
                            case 9:
                                if (fillAction) {
                                    fillAction = false;
                                    tempbitmap.eraseColor(0);
                                }
                                clearTool(true);
                                break;

                            case 2:
                            case 3:
                                if (fillAction) {
                                    fillAction = false;
                                    tempbitmap.eraseColor(0);
                                }
                                clearTool(true);
                                break;

                            // The dropper returns to the previous tool; the selection tool keeps
                            // its state.
                            case 4:
                                ((EditAct) Global.get().current).setPreviousTool();
                                break;

                            case 5:
                                break;

                            default:
                                clearTool(true);
                                break;
                        }
                }

                // On release the scale snaps with checkScale(..., false) about the touch point,
                // keeping the image pixel under the finger fixed: from 2.6 to 3 with x 100 and
                // targetX 200, targetX becomes 300 × 3 / 2.6 - 100 ≈ 246. A locked layer also
                // shows error_47 here.
                if (actionMasked == MotionEvent.ACTION_UP) {
                    if (Global.get().layer_mode[Global.get().sel_layer] >= 5 && Global.get().tool != 4 && !easyScroll)
                        InfoBar.create(R.string.error_47, 0);
                    float oldScale = targetScale;
                    float mul = checkScale(oldScale, false);
                    targetScale = mul;
                    targetX = (int) ((targetX + x) * (mul / oldScale) - x);
                    targetY = (int) ((targetY + y) * (mul / oldScale) - y);
                }

                if (actionMasked == MotionEvent.ACTION_POINTER_UP && event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == mActivePointerId) { // Значит прежний указатель вышел из сенсора
                    xold = (int) event.getX(1); // Заменяем его на другой
                    yold = (int) event.getY(1);
                    targetXold = targetX;
                    targetYold = targetY;
                }
                return true;
            }
        } catch (IllegalArgumentException e) {
        }
        return false;
    }

    /**
     * Mouse wheel zoom: a negative vertical scroll value zooms out one step and any other wheel
     * value zooms in one; other generic motion goes to View.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) scaleDown();
                else scaleUp();
                return true;
            }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Queue entry for the flood fills: a pixel and the direction it was reached in, 0 for the
     * seed, 1 to 4 for +y, -y, +x, -x and 5 to 8 for +x+y, +x-y, -x-y, -x+y. A point skips the
     * neighbour in the opposite direction, the pixel it came from; pixels reached again by other
     * paths are still rejected by the colour test.
     */
    private class wayPoint {
        int x, y, way;

        wayPoint(int positionX, int positionY, int origin) {
            x = positionX;
            y = positionY;
            way = origin;
        }
    }
}
