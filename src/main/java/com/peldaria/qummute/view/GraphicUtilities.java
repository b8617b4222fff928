package com.peldaria.qummute.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

public class GraphicUtilities {

    //
    // Constants
    //
    private static final String TAG = "QM_GraphicUtilities";

    /***
     *
     * <p>
     *     Loads the given file from the file system at the given path, crops it to the aspect
     *     ratio of the given {width} and {height}, scales it to that size, and makes sure the
     *     photo is oriented in the correct direction.
     * </p>
     *
     * @param path
     *      The path to the file
     * @param width
     *      The desired width of the photo
     * @param height
     *      The desired height of the photo
     *
     * @return
     *      The created bitmap, if the operation was successful.
     */
    public static Bitmap getScaledBitmap(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path, null);

        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(cropBitmapToAspectRatio(bitmap, (double)width / (double)height), width, height, false);

            int orientation = getImageOrientation(path);

            if (orientation != -1)
                bitmap = ensureBitmapNormalOrientation(bitmap, orientation);
        }

        return bitmap;
    }

    /***
     *
     * <p>
     *     Loads the image at the given URI, crops it to the aspect ratio of the given {width}
     *     and {height}, scales it to that size, and makes sure the photo is oriented in the
     *     correct direction.
     * </p>
     *
     * @param uri
     *      The URI to the file
     * @param width
     *      The desired width of the photo
     * @param height
     *      The desired height of the photo
     *
     * @return
     *      The created bitmap, if the operation was successful.
     */
    public static Bitmap getMediaStoreScaledBitmap(Uri uri, int width, int height, Context context) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {

        }

        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(cropBitmapToAspectRatio(bitmap, (double)width / (double)height), width, height, false);

            int orientation = getMediaStoreImageOrientation(uri, context);

            if (orientation != -1)
                bitmap = ensureBitmapNormalOrientation(bitmap, orientation);
        }

        return bitmap;
    }

    /***
     *
     * <p>
     *     Crops the given bitmap to the given {aspectRatio}.
     * </p>
     *
     * @param bitmap
     *      The bitmap to crop
     * @param aspectRatio
     *      The aspect ratio to crop to.
     *
     * @return
     *      The cropped bitmap.
     */
    public static Bitmap cropBitmapToAspectRatio(Bitmap bitmap, double aspectRatio) {
        int croppedX = 0;
        int croppedY = 0;

        int croppedWidth = bitmap.getWidth();
        int croppedHeight = bitmap.getHeight();

        boolean doCrop = false;

        //
        // Portrait
        //
        if (bitmap.getHeight() > bitmap.getWidth()) {
            croppedHeight = (int)Math.round((double)croppedWidth / aspectRatio);
            croppedY = (bitmap.getHeight() - croppedHeight) / 2;
            doCrop = true;
        }

        //
        // Landscape
        //
        else if (bitmap.getWidth() > bitmap.getHeight()) {
            croppedWidth = (int)Math.round((double)croppedHeight * aspectRatio);
            croppedX = (bitmap.getWidth() - croppedWidth) / 2;
            doCrop = true;
        }

        if (doCrop)
            bitmap = Bitmap.createBitmap(bitmap, croppedX, croppedY, croppedWidth, croppedHeight);

        return bitmap;
    }

    /***
     *
     * <p>
     *     Scales the given {bitmap} to the given {width} and {height}
     * </p>
     *
     * @param bitmap
     *      The bitmap to scale
     * @param width
     *      The width to scale to
     * @param height
     *      The height to scale to
     *
     * @return
     *      The scaled bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }


    /***
     *
     * <p>
     *     Returns the bitmap rotated according to the given EXIF orientation. Flips and
     *     unsupported orientations leave the bitmap unchanged.
     * </p>
     *
     * @param bitmap
     *      The bitmap to assert orientation
     * @param orientation
     *      The orientation to set the bitmap at
     *
     * @return
     *      The oriented bitmap.
     */
    public static Bitmap ensureBitmapNormalOrientation(Bitmap bitmap, int orientation) {
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            boolean doTransformation = true;
            Matrix matrix = new Matrix();

            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                {
                    matrix.preScale(-1, 1);
                    doTransformation = false;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180:
                {
                    matrix.postRotate(180);
                    break;
                }

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                {
                    matrix.preScale(1, -1);
                    doTransformation = false;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_90:
                {
                    matrix.postRotate(90);
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_270:
                {
                    matrix.postRotate(270);
                    break;
                }

                default:
                {
                    doTransformation = false;
                    break;
                }
            }

            if (doTransformation)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /***
     *
     * <p>
     *     Returns the orientation of a photo after loading it as a file.
     * </p>
     *
     * @param filePath
     *      Where the file is located.
     *
     * @return
     *      The orientation of the photo as an integer.
     */
    public static int getImageOrientation(String filePath) {
        int orientation = -1;

        try {
            orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (Exception e) { }

        return orientation;
    }

    /***
     *
     * <p>
     *     Returns the orientation of a photo after loading it as a URI from the MediaStore.
     * </p>
     *
     * @param uri
     *      Where the file is located.
     * @param context
     *      The context to query from.
     *
     * @return
     *      The orientation of the photo as an integer.
     */
    public static int getMediaStoreImageOrientation(Uri uri, Context context) {
        int orientation = -1;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();

                int rotation = cursor.getInt(0);

                cursor.close();
                cursor = null;

                switch (rotation)
                {
                    case 90:   orientation = ExifInterface.ORIENTATION_ROTATE_90;   break;
                    case 180:  orientation = ExifInterface.ORIENTATION_ROTATE_180;  break;
                    case 270:  orientation = ExifInterface.ORIENTATION_ROTATE_270;  break;
                }
            }

        } catch (Exception e) { }

        return orientation;
    }
}
