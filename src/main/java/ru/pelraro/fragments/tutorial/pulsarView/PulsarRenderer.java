/*
 * Holds the shared state of a pulsing ring effect: radii, alpha, stroke, scale, offsets, duration
 * and three animators. Subclasses apply avatar parameters, start the animation and draw. setActive
 * is the only place that changes the active flag. It starts or stops the effect and then tells the
 * listener. Two paints are kept, one for the border and one for erasing.
 */
package ru.pelraro.fragments.tutorial.pulsarView;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import ru.pelraro.fragments.tutorial.AvatarParams;

public abstract class PulsarRenderer {

    private final PulsarListener listener;
    private final Paint clearPaint;

    /**
     * Both radii are plain values here, which subclasses set and read through the final accessors.
     */
    private float currentRadius;
    private float maxRadius;
    private boolean active;
    private int alpha;
    /**
     * The constructor sets this paint's alpha to 0, so the border stays invisible until a subclass
     * raises it.
     */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float strokeWidth;
    private float scale;
    private float offsetX;
    private float offsetY;
    private int duration;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    private ValueAnimator pulseAnimator;

    public PulsarRenderer(PulsarListener handler) {
        borderPaint.setAlpha(0);

        this.listener = handler;
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode erases the destination pixels under whatever this paint draws, which lets a
        // subclass cut a transparent hole into the canvas.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
    }

    public abstract void applyParams(AvatarParams avatarParams);

    public abstract void draw(Canvas canvas);

    public final PulsarListener getListener() {
        return listener;
    }

    /**
     * setActive calls this before it sets the active flag, so isActive() still returns false
     * inside start().
     */
    public abstract void start();

    public final void setCurrentRadius(float currentRadius) {
        this.currentRadius = currentRadius;
    }

    public final float getCurrentRadius() {
        return currentRadius;
    }

    public final void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public final float getMaxRadius() {
        return maxRadius;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public final int getAlpha() {
        return alpha;
    }

    public final Paint getBorderPaint() {
        return borderPaint;
    }

    public final void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public final float getStrokeWidth() {
        return strokeWidth;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final float getScale() {
        return scale;
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public final float getOffsetX() {
        return offsetX;
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public final float getOffsetY() {
        return offsetY;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final int getDuration() {
        return duration;
    }

    public final void setShowAnimator(ValueAnimator showAnimator) {
        this.showAnimator = showAnimator;
    }

    public final ValueAnimator getShowAnimator() {
        return showAnimator;
    }

    public final void setHideAnimator(ValueAnimator hideAnimator) {
        this.hideAnimator = hideAnimator;
    }

    public final ValueAnimator getHideAnimator() {
        return hideAnimator;
    }

    public final void setPulseAnimator(ValueAnimator pulseAnimator) {
        this.pulseAnimator = pulseAnimator;
    }

    public final ValueAnimator getPulseAnimator() {
        return pulseAnimator;
    }

    public final Paint getClearPaint() {
        return clearPaint;
    }

    public void setActive(boolean active) {
        // A repeated call with the same value returns early, so start() and the listener fire only
        // on a real change.
        if (this.active == active) {
            return;
        }
        if (active) {
            start();
            this.active = true;
        } else {
            // offsetY goes back to 0 so the next start begins without a vertical shift, and
            // animators that were never set are skipped.
            this.active = false;
            this.offsetY = 0;
            cancelAnimators();
        }
        // The listener is optional and hears both switching on and switching off.
        if (listener != null) {
            listener.onPulse();
        }
    }

    private void cancelAnimators() {
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

}
