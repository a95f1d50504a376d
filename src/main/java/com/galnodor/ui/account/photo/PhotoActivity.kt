/*
 * onCreate builds the camera preview and asks for the camera permission when it is missing.
 * onStart, or the granted permission, starts the preview, and onStop stops it. A tap captures
 * asynchronously: success returns the bytes and finishes, while failure shows a message and keeps
 * the camera open for another try. A refused permission ends the screen with RESULT_CANCELED.
 */
package com.galnodor.ui.account.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.mobapps.client.carvip.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.view.CameraView

/** Takes a photo with the camera and returns its JPEG bytes as the extra "result". */
class PhotoActivity : AppCompatActivity() {

    /**
     * Set in onCreate, before any start or capture can reach it.
     */
    var camera: Fotoapparat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        camera = Fotoapparat(this, findViewById<CameraView>(R.id.cameraView))
        findViewById<View>(R.id.photoCaptureButton).setOnClickListener { takePhoto() }
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    override fun onStart() {
        super.onStart()
        // Without permission, the start waits for onRequestPermissionsResult.
        if (hasCameraPermission()) camera?.start()
    }

    override fun onStop() {
        camera?.stop()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_PERMISSION_REQUEST) return
        // An empty result array, as when the request is interrupted, counts as refused.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            camera?.start()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun takePhoto() {
        // The photo arrives later through whenAvailable, so the tap returns at once. Nothing
        // prevents a second tap while one capture is pending.
        camera?.takePicture()?.toPendingResult()?.whenAvailable { photo ->
            if (photo == null) {
                Toast.makeText(this, R.string.activity_profile_photo_error, Toast.LENGTH_SHORT).show()
            } else {
                setResult(Activity.RESULT_OK, Intent().putExtra("result", photo.encodedImage))
                finish()
            }
        }
    }

    companion object {
        private const val CAMERA_PERMISSION_REQUEST = 1
    }
}
