/*
 * Helpers for device vibration and for photo files: turning an image upright from its EXIF
 * orientation, and turning an image file into a base64 data URI. uprightImageInPlace decodes the
 * file, reads its orientation through uprightImage, rotates with rotateImage and writes the result
 * back as JPEG. base64EncodeImageFile joins a MIME type taken from the file extension with
 * base64Encode's JPEG bytes. Every member sits in the companion object, so callers use the class
 * directly with no instance.
 */
package com.dalmetro.boxstormmobile.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class AppUtil {

    companion object {

        fun vibrate(context: Context?, duration: Long) {
            val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            // VibrationEffect exists only from API 26, so older devices use the duration-only
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                //deprecated in API 26
                vibrator.vibrate(duration)
            }
        }

        /**
         * Rewrites the file as a JPEG at quality 50 with the EXIF rotation already applied. A file
         * that is no image, or an OutOfMemoryError, gives false; other exceptions propagate.
         */
        fun uprightImageInPlace(file: File): Boolean {
            return try {
                var image = BitmapFactory.decodeFile(file.path) ?: return false
                // The orientation has to be read here, before the FileOutputStream below truncates
                // the file; opening the stream first would leave no EXIF data to read.
                image = uprightImage(image, file.path)
                val fos = FileOutputStream(file.path)
                image.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                fos.flush()
                fos.close()
                true
            } catch (e: OutOfMemoryError) {
                false
            }
        }

        fun base64EncodeImageFile(file: File?): String? {
            return if (file == null) null
            else {
                val mimeType = getMimeType(file)
                // The image is decoded and re-encoded by base64Encode as JPEG at quality 50, not
                // copied byte for byte.
                val base64Image = base64Encode(BitmapFactory.decodeFile(file.path))
                "data:$mimeType;base64,$base64Image"
            }
        }

        private fun uprightImage(image: Bitmap, path: String): Bitmap {
            val ei = ExifInterface(path)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // Only the three plain rotations are handled; mirrored, transposed, normal or missing
            // orientations return the bitmap unchanged.
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(image, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(image, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(image, 270f)
                else -> image
            }
        }

        fun base64Encode(image: Bitmap): String {
            val baos = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos)
            val imageBytes = baos.toByteArray()

            // Base64.DEFAULT wraps its output with line breaks, so the returned string contains
            // newlines.
            val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
            baos.close()
            return encodedImage
        }

        private fun getMimeType(file: File): String {
            // The extension is taken from the file's URI string; an extension with no known type
            // gives an empty MIME type.
            val extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toString())
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
        }

        private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            // createBitmap sizes the result to the rotated bounds, so a 4000x3000 image rotated by
            // 90 comes out 3000x4000; filter true smooths the resampling.
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }
    }

}
