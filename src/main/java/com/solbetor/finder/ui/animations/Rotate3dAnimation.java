/*
 * Each frame, applyTransformation turns interpolatedTime (0 to 1) into an angle and a Z offset and
 * builds them into the transformation's matrix with the Camera. The matrix is then shifted so the
 * turn pivots on the given centre. initialize replaces the Camera each time the animation is set
 * up.
 */
package com.solbetor.finder.ui.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around its vertical axis through the given centre, moving it away along Z by
 * depthZ. With reverse the view moves away as it turns; otherwise it comes back from that depth.
 */
public class Rotate3dAnimation extends Animation {

    private final float fromDegrees;

    private final float toDegrees;

    private final float centerX;

    private final float centerY;

    private final float depthZ;

    private final boolean reverse;

    private Camera camera = new Camera();

    public Rotate3dAnimation(final float fromDegrees, final float toDegrees, final float centerX, final float centerY, final float depthZ, final boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // Linear interpolation: from 0 to 90 degrees at interpolatedTime 0.5 gives 45.
        final float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's translate and rotate from adding to the previous
        // frame's, so every frame starts from the untouched camera.
        camera.save();
        if (reverse) {
            // The depth grows from 0 at the start to depthZ at the end.
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
        } else {
            // The depth starts at depthZ and falls to 0 at the end.
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Rotates about the centre rather than the view's top left corner.
        matrix.preTranslate(-centerX, -centerY);
        // The pre-translation acts before the camera's transform and the post-translation after
        // it.
        matrix.postTranslate(centerX, centerY);
    }
}
