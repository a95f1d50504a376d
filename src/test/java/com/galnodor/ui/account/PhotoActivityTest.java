/*
 * Checks that PhotoActivity, with camera permission granted, finishes with RESULT_OK and returns
 * its capture as JPEG bytes in the "result" extra. Native graphics mode is used so that
 * BitmapFactory actually decodes the returned bytes.
 */
package com.galnodor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.galnodor.ui.account.photo.PhotoActivity;
import com.mobapps.client.carvip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest {

    @Test
    public void theCameraPictureComesBackAsTheResultsImageBytes() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before setup, so the activity starts with camera access.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        activity.findViewById(R.id.photoCaptureButton).performClick();
        // The capture completes through the main looper, so the looper is idled before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] photo = shadowOf(activity).getResultIntent().getByteArrayExtra("result");
        assertEquals("image/jpeg", decodedType(photo));
    }

    private static String decodedType(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header: outMimeType is filled without allocating pixels, and stays null
        // for bytes BitmapFactory does not recognise.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        return options.outMimeType;
    }
}
