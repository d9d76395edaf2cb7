// Stand-in for com.htc.painting.engine.ViewPort (HTC's painting SDK, served by no registry): how
// a stroke group is placed in the painting view. The stand-in view draws in view coordinates and
// does not apply it.
package com.htc.painting.engine;

import android.graphics.RectF;

public abstract class ViewPort {

    public abstract float getOffsetX();

    public abstract float getOffsetY();

    public abstract float getRotatePivotX();

    public abstract float getRotatePivotY();

    public abstract float getRotateDeg();

    public abstract float getScalingPivotX();

    public abstract float getScalingPivotY();

    public abstract float getScaleX();

    public abstract float getScaleY();

    public abstract RectF getRectF();
}
