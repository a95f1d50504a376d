package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.fotoapparat.result.Photo;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Fotoapparat camera library: there is no camera device here, so a picture
 * taken while the camera runs is a small plain image made on the device (JPEG); one taken while
 * it is stopped fails, as on a phone.
 */
public final class Fotoapparat {

    private boolean started;

    public Fotoapparat(Context context, CameraView view) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public PhotoResult takePicture() {
        if (!started) {
            return new PhotoResult(null);
        }
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(70, 130, 180));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return new PhotoResult(new Photo(jpeg.toByteArray(), 0));
    }
}
