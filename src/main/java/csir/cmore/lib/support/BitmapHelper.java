/*
 * Decodes, encodes, rotates and downsizes Android bitmaps held in image files or byte arrays.
 * readBitmap is the main path: it reads the file's bounds to pick a power-of-two sample size,
 * decodes in RGB_565, then rotates by the EXIF orientation that degreesToRotate reads from the
 * same path. shrinkBitmap fits a bitmap's longer edge to a limit and can apply the same EXIF
 * rotation in one pass. The only shared state is a cached screen width.
 */
package csir.cmore.lib.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
    private static final String TAG = "BitmapHelper";
    /**
     * Cached screen width in pixels. Zero means it has not been read yet, so a device that reports
     * a width of zero is queried again on every call.
     */
    private static int mScreenWidth = 0;
    private static final int DEFAULT_PICTURE_DIMENSION = 440;

    public static int getScreenWidth(Context context) {
        if (mScreenWidth != 0) {
            return mScreenWidth;
        } else {
            // Set before the lookup so that any failure leaves the 440 default in place and caches
            // it.
            mScreenWidth = DEFAULT_PICTURE_DIMENSION;
            try {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                mScreenWidth = metrics.widthPixels;
            } catch (Exception e) {
                // Use default
            }

            return mScreenWidth;
        }
    }

    public static byte[] bitmapToByteArray(Bitmap bmp) {
        // Convert to byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect. The array holds the whole encoded
        // image, not raw pixels.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap byteArrayToBitmap(byte[] image) {
        if (image == null)
            return null;

        // decodeByteArray returns null for data it cannot decode, so callers get null both for
        // null input and for unreadable bytes.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    public static int degreesToRotate(Uri imageToRotateUri) {
        ExifInterface exif = null;

        try {
            // EXIF is read from the URI's path, so this works only when that path names a local
            // file. An IOException is logged and gives 0 degrees.
            exif = new ExifInterface(imageToRotateUri.getPath());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        if (exif == null)
            return 0;

        // A missing orientation tag counts as normal and gives 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return exifOrientationToDegrees(orientation);
    }

    private static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        // Mirrored and transposed orientations, and unknown values, all map to 0, so only plain
        // rotations are corrected.
        return 0;
    }

    public static Bitmap shrinkBitmap(Bitmap bm, int maxLengthOfEdge) {
        return shrinkBitmap(bm, maxLengthOfEdge, 0);
    }

    public static Bitmap shrinkBitmap(Bitmap bm, int maxLengthOfEdge, Uri imageToRotateUri) {
        // The EXIF rotation of the source file is read first, then scaling and rotation happen
        // together.
        return shrinkBitmap(bm, maxLengthOfEdge, degreesToRotate(imageToRotateUri));
    }

    /**
     * Scales down so the longer edge equals maxLengthOfEdge, then rotates. Example: 1000x500 with a
     * limit of 440 gives a rate of 0.44 and a 440x220 result.
     */
    public static Bitmap shrinkBitmap(Bitmap bm, int maxLengthOfEdge, int rotateXDegree) {

        // Returned unchanged only when both edges are already below the limit and no rotation is
        // asked for. With a rotation, a smaller bitmap is only rotated, because rate is capped at
        // 1.
        if (bm == null ||
                ((maxLengthOfEdge > bm.getWidth() && maxLengthOfEdge > bm.getHeight()) && rotateXDegree == 0))
            return bm;

        float rate = 0.0f;

        // The ratio comes from the longer edge. A square uses the width, which gives the same
        // value.
        if (bm.getHeight() > bm.getWidth()) {
            rate = maxLengthOfEdge / (float) bm.getHeight();
        } else {
            rate = maxLengthOfEdge / (float) bm.getWidth();
        }
        // Without this cap, a bitmap under the limit that still needs rotating would be enlarged.
        // For example, 300x200 at a limit of 440 would get a rate of 1.47.
        rate = Math.min(rate, 1.0f);

        Matrix matrix = new Matrix();
        matrix.postScale(rate, rate);
        // Scaling is applied before rotation. createBitmap with filtering applies both and sizes
        // the output to the rotated bounds.
        matrix.postRotate(rotateXDegree);

        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        // The input bitmap is not recycled here. This call only asks the runtime to collect what
        // is no longer referenced.
        System.gc();

        return bm;
    }

    public static Bitmap readBitmap(Uri selectedImage) {
        return readBitmap(selectedImage, 0);
    }

    public static Bitmap readBitmap(Uri selectedImage, int picDimension) {
        Bitmap bm = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            File f = new File(selectedImage.getPath());
            int scale = 1;
            // A picDimension of 0 skips the bounds pass and decodes at full size.
            if (picDimension != 0) {
                // Find the correct scale value. It should be the power of 2.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                int MAX_SIZE = picDimension;
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                scale = 1;
                // Halves both edges until neither exceeds the limit, doubling scale each time. For
                // example, 3000x2000 with a limit of 440 goes to 1500x1000, then 750x500, then
                // 375x250, ending at scale 8.
                while (true) {
                    if (width_tmp > MAX_SIZE || height_tmp > MAX_SIZE) {
                        width_tmp /= 2;
                        height_tmp /= 2;
                        scale *= 2;
                    } else {
                        break;
                    }
                }
                // Half the found scale is used, so the decode stays one step above the limit.
                // Scale 8 gives inSampleSize 4 and about 750x500, while a scale of 1 or 2 decodes
                // at full size.
                if (scale <= 2) {
                    options.inScaled = false;
                } else {
                    options.inSampleSize = scale / 2;
                }
            } else {
                options.inScaled = false;
            }

            InputStream is = null;
            try {
                is = new BufferedInputStream(
                        new FileInputStream(f));
                // Marking the start lets reset rewind the stream for a second decode with default
                // options.
                is.mark(Integer.MAX_VALUE);
                bm = BitmapFactory.decodeStream(is,
                        null, options);
                // A bitmap with an unknown config is decoded again from the start without the
                // custom options.
                if (bm.getConfig() == null) {
                    is.reset();
                    bm = BitmapFactory.decodeStream(is);
                }
            } catch (Exception e) {
                Log.d(TAG, "Error converting picture: " + e.getMessage());
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            try {
                Integer rot;
                // The rotation is read from the same file path after decoding. Any exception in
                // this block is printed and leaves the unrotated bitmap.
                rot = degreesToRotate(selectedImage);
                if (!rot.equals(0)) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rot);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                            bm.getHeight(), matrix, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Reached when closing the stream throws. The result is then null and any decoded
            // bitmap is dropped.
            Log.d(TAG, "Error reading image: " + e.getMessage());
            bm = null;
        }

        return bm;
    }

    public static void clearBitmap(Bitmap bm) {
        // After recycle the pixel memory is released, and the bitmap must not be drawn or read
        // again.
        bm.recycle();
        System.gc();
    }
}
