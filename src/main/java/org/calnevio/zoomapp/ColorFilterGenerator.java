/*
 * Builds Android colour filters that rotate hue: an angle in degrees becomes a colour matrix,
 * either wrapped in a new filter or folded into a caller's matrix. A helper clamps a value to a
 * symmetric range.
 */
package org.calnevio.zoomapp;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterGenerator {


    public static ColorFilter adjustHue(float value){
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, value);
        return new ColorMatrixColorFilter(cm);
    }

    public static void adjustHue(ColorMatrix cm, float value) {
        // Degrees become radians; only an exact zero leaves cm untouched, while 360 is still
        // computed as a rotation.
        value = (float) Math.toRadians(value);
        if (value == 0) {
            return;
        }
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        // These luminance weights sum to 1, so the rotation keeps grey pixels grey.
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        float[] mat = new float[] {
                lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                lumR + cosVal * (-lumR)     + sinVal * (0.143f)	, lumG + cosVal * (1 - lumG)	+ sinVal * (0.140f)		, lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                lumR + cosVal * (-lumR) 	+ sinVal * (-(1-lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                0f, 0f, 0f, 1f, 0f,
                0f, 0f, 0f, 0f, 1f };
        // postConcat applies the rotation after whatever cm already does.
        cm.postConcat(new ColorMatrix(mat));
    }

    protected static float cleanValue(float p_val, float p_limit)
    {
        // Clamps to [-p_limit, p_limit]; with limit 180, 200 gives 180 and -250 gives -180.
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

}
