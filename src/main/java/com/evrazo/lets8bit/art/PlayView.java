package com.evrazo.lets8bit.art;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class PlayView extends View {
    public int image_width;
    public int image_height;
    public float targetScale;
    public boolean chet = true;
    public int targetX;
    public int targetY;
    private long check = 0;
    public Bitmap bitmap;
    public Bitmap interbitmap;
    public Paint bitmapPaint;
    public Paint interbitmapPaint;
    private Paint gridPaint;
    private DisplayMetrics metrics;
    private Resources resources;

    private float scale;
    private float scaleLold;
    private int xold;
    private int yold;
    private int targetXold;
    private int targetYold;
    private int normalScale;          //default view scaling

    private Rect rect;                //picture rect
    private RectF rectF;              //screen rect
    private int width, height;
    private final int bar_size;       //width of control's panel
    private final int offset;         //size of control's panel offset
    private final int bounds;         //size of pre-view border

    private final int minScale;
    private final int maxScale;       //Available view scaling

    public PlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        resources = context.getResources();
        metrics = resources.getDisplayMetrics();
        this.rect = new Rect();
        this.rectF = new RectF();

        this.width = metrics.widthPixels;
        this.height = metrics.heightPixels;

        bar_size = (int) Global.get().panel_width;
        offset = (int) Global.get().panel_offset;
        bounds = Math.min(width, height) / 10;

        loadBitmap();

        gridPaint = new Paint();
        gridPaint.setAntiAlias(false);
        gridPaint.setDither(false);
        gridPaint.setColor(resources.getColor(R.color.grid_color));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeJoin(Paint.Join.MITER);
        gridPaint.setStrokeCap(Paint.Cap.SQUARE);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(false);

        interbitmapPaint = new Paint();
        interbitmapPaint.setAntiAlias(false);
        interbitmapPaint.setDither(false);
        interbitmapPaint.setFilterBitmap(false);

        minScale = 1;
        maxScale = (int) getResources().getDimension(R.dimen.max_grid_size);

        normalizeScale();
        refreshCheck();
    }

    public boolean refreshCheck()
    {
        // check is the time origin for the cross-fade cosine in onDraw, so resetting it restarts
        // the blend from its first phase.
        check = System.currentTimeMillis();
        chet = !chet;
        return chet;
    }

    public void loadBitmap() {
        this.image_width = Global.get().image_width;
        this.image_height = Global.get().image_height;

        normalizeScale();

        System.gc();
    }

    public void scaleUp() {
        if (targetScale < maxScale) {
            float divider = 0.5f;
            if (targetScale < 0.25f) {
                targetScale = 0.25f;
                divider = 0.2f;
            } else if (targetScale < 0.33333f) {
                targetScale = 0.33333f;
                divider = 0.25f;
            } else if (targetScale < 0.5f) {
                targetScale = 0.5f;
                divider = 0.33333f;
            } else if (targetScale < 1.0f) {
                targetScale = 1.0f;
            } else {
                targetScale += 1;
                divider = targetScale - 1.0f;
            }

            // The step is (int)(targetScale / divider), truncated before it is multiplied. For
            // example, going from 2 to 3 gives 3/2 = 1.5, which truncates to 1, so targetX moves
            // by only image_width / 2.
            targetX = (targetX + (int) (targetScale / divider) * image_width / 2);
            targetY = (targetY + (int) (targetScale / divider) * image_height / 2);


        }
    }

    public void scaleDown() {
        if (targetScale > minScale) {
            // At or above minScale the zoom steps down in whole units. Below it, the ladder 1,
            // 0.5, 0.33333, 0.25, 0.2 is used, and 0.2 is the floor.
            targetScale -= 1;
            float divider = targetScale + 1;
            targetX = (targetX - (int) (divider / targetScale) * image_width / 2);
            targetY = (targetY - (int) (divider / targetScale) * image_height / 2);
        } else if (targetScale > 0.2f) {
            float divider = targetScale + 1.0f;
            if (targetScale >= 1.0f) {
                targetScale = 0.5f;
                divider = 1.0f;
            } else if (targetScale >= 0.5f) {
                targetScale = 0.33333f;
                divider = 0.5f;
            } else if (targetScale >= 0.33333f) {
                targetScale = 0.25f;
                divider = 0.33333f;
            } else if (targetScale >= 0.25f) {
                targetScale = 0.2f;
                divider = 0.25f;
            }

            targetX = (targetX - (int) (divider / targetScale) * image_width / 2);
            targetY = (targetY - (int) (divider / targetScale) * image_height / 2);


        }
    }

    public void normalizeScale() {
        // The fit scale is the largest whole scale at which the image fits the visible area,
        // clamped to 1..maxScale. Integer division truncates, so a 100 px image in 250 px of space
        // gives 2.
        normalScale = Math.min(maxScale, Math.max(1, Math.min(getH(false) / image_height, getW(false) / image_width)));
        // A stored scale of 0 means there is no saved view, so a fitted and centered view is
        // computed. Otherwise the saved scale and scroll are restored unchanged.
        if (Global.get().scale == 0) {
            this.targetScale = checkScale(normalScale);
            this.centrScale();
        } else {
            this.targetScale = Global.get().scale;
            this.targetX = Global.get().scrollX;
            this.targetY = Global.get().scrollY;
        }
        this.scale = this.targetScale;
        scrollTo(this.targetX, this.targetY);
    }

    public float checkScale(float scale_x) {
        if (scale_x >= minScale) {
            // Scales of 1 or more round to the nearest integer. For example, 2.6 becomes 3 and 2.4
            // becomes 2.
            int floatfix = (int) (0.5f + scale_x);
            if (scale_x != floatfix)
                scale_x = floatfix;
        } else {

            // Below 1, a scale snaps to the nearest rung of 0.2, 0.25, 0.33333, 0.5 or 1, using the
            // midpoints between rungs as thresholds. For example, 0.3 is below (0.5 + 0.33333) / 2
            // ≈ 0.4167, so it becomes 0.33333.
            if (scale_x < 0.225f) {
                scale_x = 0.2f;

            } else if (scale_x < (0.25f + 0.33333f) / 2) {
                scale_x = 0.25f;

            } else if (scale_x < (0.5f + 0.33333f) / 2) {
                scale_x = 0.33333f;

            } else if (scale_x < (0.5f + 1.0f) / 2) {
                scale_x = 0.5f;

            } else {
                scale_x = 1.0f;
            }
        }
        return scale_x;
    }

    private int getCut(int side) {
        switch (side) {
            case 0:
                return bounds;
            case 1:
                // Side 1 reserves space for the control panel plus its offset on both sides, on
                // top of the preview border.
                return bounds + bar_size + offset * 2;
            case 2:
                // When mode_edit is 0, side 2 keeps only the border. Modes 1 and 2 reserve one or
                // two panel widths.
                return Global.get().mode_edit == 0 ? bounds : bounds + Global.get().mode_edit * bar_size + offset * 2;
            case 3:
                return bounds;
            default:
                return 0;
        }
    }

    private void centrScale() {
        float x0 = getW(false) - image_width * this.targetScale;
        float y0 = getH(false) - image_height * this.targetScale;

        float maxX = this.targetScale * image_width - getW(false);
        float maxY = this.targetScale * image_height - getH(false);

        // Each axis is clamped first so the image cannot scroll past its far edge or beyond the
        // near border and panel cut. The centering step that follows overrides this when the image
        // is smaller than the view.
        this.targetX = (int) (this.targetX > maxX ? maxX : (this.targetX < -getCut(0)) ? -getCut(0) : this.targetX);
        this.targetY = (int) (this.targetY > maxY ? maxY : (this.targetY < -getCut(1)) ? -getCut(1) : this.targetY);

        // image smaller than the view: center it
        if (this.targetScale * image_width < getW(true))
            targetX = (int) (-x0 / 2f - getCut(0));
        if (this.targetScale * image_height < getH(true))
            targetY = (int) (-y0 / 2f - getCut(1));
    }

    public void changeMode()
    {
        Global.get().mode_edit++;
        if (Global.get().mode_edit > 2) Global.get().mode_edit = 0;

        // The view is re-fitted only when the user is still at the fit scale, so a manual zoom
        // survives a mode change.
        if (targetScale == normalScale)
            normalizeScale();
    }


    private int getW(boolean correction) {
        // With correction set, the border is added back on both sides, which gives the full area
        // including the preview margin.
        return width - getCut(0) - getCut(3) + (correction ? bounds * 2 : 0);
    }

    private int getH(boolean correction) {
        return height - getCut(1) - getCut(2) + (correction ? bounds * 2 : 0);
    }



    public void resize() {
        // This maps the current scroll window into image pixels, clamped to the image bounds. The
        // +1 covers a partly visible last pixel column or row.
        int leftCut = (int) Math.max(0, (float) (getScrollX()) / scale);
        int topCut = (int) Math.max(0, (float) (getScrollY()) / (scale));
        int rightCut = (int) Math.min(image_width, (getScrollX() + width) / (scale) + 1);
        int bottomCut = (int) Math.min(image_height, (getScrollY() + height) / (scale) + 1);

        rect.set(leftCut, topCut, rightCut, bottomCut);
        rectF.set(rect);

    }



    public void rotate() {
        metrics = resources.getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        float ns = normalScale;

        normalScale = Math.min(maxScale, Math.max(1, Math.min(getH(true) / image_height, getW(true) / image_width)));
        // Only a view that was at the old fit scale follows the new fit after rotation. A manual
        // zoom is kept.
        if (targetScale == ns)
            targetScale = normalScale;

        targetX = targetX > (targetScale * image_width - getW(true)) ?
                (int) (targetScale * image_width - getW(true)) :
                targetX < -getCut(0) + bounds ? -getCut(0) + bounds : targetX;

        targetY = targetY > (targetScale * image_height - getH(true)) ?
                (int) (targetScale * image_height - getH(true)) :
                targetY < -getCut(1) + bounds ? -getCut(1) + bounds : targetY;

        resize();

        fastDraw();
    }

    public void fastDraw() {
        centrScale();
        scrollTo(targetX, targetY);
        this.scale = this.targetScale;
    }

    public void redraw() {
        // Each frame moves 1/SMOOTH of the remaining distance plus a signum step of 1 px, so the
        // scroll reaches its target instead of creeping toward it forever.
        scrollTo((int) (getScrollX() + (targetX - getScrollX()) / Global.get().SMOOTH + Math.signum(targetX - getScrollX())),
                (int) (getScrollY() + (targetY - getScrollY()) / Global.get().SMOOTH + Math.signum(targetY - getScrollY())));
        scale += (targetScale - scale) / Global.get().SMOOTH;
        resize();
        centrScale();

        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);


            if (Global.get().conf_play_interpolation && ((PlayAct)Global.get().current).play_state)
            {
                        // The layer order flips with chet: interbitmap is drawn under bitmap when
                        // chet is false and over it when chet is true. This pairs with
                        // refreshCheck, which toggles chet each time check is reset.
                        if (interbitmap != null && !chet)
                        {
                            // The two alpha formulas use opposite signs on the same cosine, so one
                            // frame fades out while the other fades in; clamping at 255 keeps each
                            // within the Paint alpha range. For example, at elapsed time 0 with
                            // chet false, the cosine is 1, so this layer gets 255 + 255 = 510,
                            // clamped to 255.
                            interbitmapPaint.setAlpha((int) Math.min(255.0f, 255 - (chet ? +1 : -1) * 255.0f * Math.cos(Math.PI * (System.currentTimeMillis() - check) * Global.get().animation_speed / 10000.0f)));
                            canvas.drawBitmap(interbitmap, rect, rectF, interbitmapPaint);
                        }

                        if (bitmap != null) {
                            interbitmapPaint.setAlpha((int) (Math.min(255.0f, 255 + (255.0f * (chet ? +1 : -1) * Math.cos(Math.PI * (System.currentTimeMillis() - check) * Global.get().animation_speed / 10000.0f)))));
                            canvas.drawBitmap(bitmap, rect, rectF, interbitmapPaint);
                        }

                        if (interbitmap != null && chet)
                        {
                            interbitmapPaint.setAlpha((int) Math.min(255.0f, 255 - (chet ? +1 : -1) * 255.0f * Math.cos(Math.PI * (System.currentTimeMillis() - check) * Global.get().animation_speed / 10000.0f)));
                            canvas.drawBitmap(interbitmap, rect, rectF, interbitmapPaint);
                        }

            } else if (bitmap != null) {
            canvas.drawBitmap(bitmap, rect, rectF, bitmapPaint);
        }

        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {

            final int action = event.getAction();

            int x = (int) event.getX();
            int y = (int) event.getY();

            if (((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
                    || (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
                    && event.getPointerCount() > 0) {
                if (event.getPointerCount() == 2) {
                    // The other pointer's index is derived from the acting one. This only works
                    // when exactly two pointers are down.
                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    int pointerIndex2 = (pointerIndex == 0) ? 1 : 0;
                    // The squared finger distance is stored here, and the ratio of squared
                    // distances is square-rooted on move to get the linear zoom factor.
                    scaleLold = (x - event.getX(pointerIndex2)) * (x - event.getX(pointerIndex2)) + (y - event.getY(pointerIndex2)) * (y - event.getY(pointerIndex2));
                }
                xold = x;
                yold = y;
                targetXold = targetX;
                targetYold = targetY;
                ((PlayAct)Global.get().current).cancelManage();
            }
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && event.getPointerCount() > 0) {

                if (event.getPointerCount() == 2) {

                    // Panning is allowed only on an axis where the scaled image is at least as
                    // large as the view.
                    if ((targetScale) * image_width >= getW(true))
                        targetX = (int) (Math.min((image_width * (targetScale)) - (width - getCut(3)), Math.max(-getCut(0), targetXold + xold - x)));
                    if ((targetScale) * image_height >= getH(true))
                        targetY = (int) (Math.min((image_height * (targetScale)) - (height - getCut(2)), Math.max(-getCut(1), targetYold + yold - y)));
                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    int pointerIndex2 = (pointerIndex == 0) ? 1 : 0;
                    float scaleXY = (x - event.getX(pointerIndex2)) * (x - event.getX(pointerIndex2)) + (y - event.getY(pointerIndex2)) * (y - event.getY(pointerIndex2));
                    // A zero scaleLold here would divide by zero and give Infinity or NaN.
                    float scaleZS = (float) Math.sqrt(scaleXY / scaleLold);

                    if (Math.abs(scaleZS - 1) > 0 && targetScale * scaleZS <= maxScale) {

                        if (targetScale * scaleZS >= minScale) {
                            targetScale *= scaleZS;
                            // Scaling the scroll offset around the touch point keeps the pixel
                            // under the finger fixed while zooming.
                            targetX = (int) ((targetX + x) * scaleZS - x);
                            targetY = (int) ((targetY + y) * scaleZS - y);

                            // The drag anchor is re-based after every zoom step, so the next pan
                            // delta starts from the new position.
                            xold = x;
                            yold = y;
                            targetXold = targetX;
                            targetYold = targetY;


                        } else {
                            // Below minScale the pinch may continue down to 0.2. The factor is
                            // limited to what reaches 0.2, so the scroll follows the clamped scale.
                            scaleZS = Math.max(0.2f / targetScale, scaleZS);
                            targetScale = Math.max(0.2f, targetScale * scaleZS);
                            targetX = (int) ((targetX + x) * scaleZS - x);
                            targetY = (int) ((targetY + y) * scaleZS - y);

                            xold = x;
                            yold = y;
                            targetXold = targetX;
                            targetYold = targetY;



                        }

                    }
                    // Updating the reference distance makes each move apply only the incremental
                    // pinch factor.
                    scaleLold = scaleXY;


                } else {

                    if ((scale) * image_width >= getW(true))
                        targetX = (int) (Math.min(image_width * (scale) - (width - getCut(3)), Math.max(-getCut(0), targetXold + xold - x)));

                    if ((scale) * image_height >= getH(true))
                        targetY = (int) ((Math.min(image_height * (scale) - (height - getCut(2)), Math.max(-getCut(1), targetYold + yold - y))));
                }
            }
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

                {
                    float target = targetScale;

                    // On release the scale snaps to an allowed rung, and the scroll is rescaled
                    // around the last touch point so the snap stays anchored there.
                    targetScale = checkScale(targetScale);

                    targetX = (int) ((targetX + x) * (targetScale / target) - x);
                    targetY = (int) ((targetY + y) * (targetScale / target) - y);
                }
            }

            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
