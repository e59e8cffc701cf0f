package com.prirevia.wisuki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the device's camera under Robolectric: Robolectric's camera, whose picture is a JPEG of what it
 * sees (a ball over the sea) at the picture size set in its parameters, where Robolectric's gives no bytes.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(30, 140, 120));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(250, 120, 60));
        canvas.drawCircle(size.width / 3f, size.height / 2f, size.height / 4f, paint);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(bytes.toByteArray(), camera);
    }
}
