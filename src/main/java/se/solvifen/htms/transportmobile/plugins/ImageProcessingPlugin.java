package se.solvifen.htms.transportmobile.plugins;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ImageProcessingPlugin extends CordovaPlugin {

    private final String LOG_TAG = "ImageProcessingPlugin";

    private enum Action{RESIZE(1), ROTATE_LEFT(2), ROTATE_RIGHT(3);
        private int action;
        Action(int action) {this.action = action;}
    }

    @Override
    public boolean execute(String actionCode, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        Log.i(LOG_TAG, "action: " + actionCode);
        
        Bitmap srcBitmap = null;
        Bitmap destBitmap = null;
        Action action;
        // Action strings are matched exactly and case-sensitively; any other string reports
        // "Invalid action" and returns false before args is read.
        if (actionCode.equals("resize")) {
            action = Action.RESIZE;
        } else if (actionCode.equals("rotate-right")) {
            action = Action.ROTATE_RIGHT;
        } else if (actionCode.equals("rotate-left")) {
            action = Action.ROTATE_LEFT;
        } else {
            Log.e(LOG_TAG, "Invalid action: " + actionCode);
            callbackContext.error("Invalid action");
            return false;
        }
        
        String srcImageFile = args.getString(0);

        String filePath;
        try {
            if (srcImageFile.startsWith("content://")) {
                Cursor cursor = cordova.getActivity().getContentResolver().query(Uri.parse(srcImageFile),
                        new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                cursor.moveToFirst();
                srcImageFile = "file://" + cursor.getString(0);
                cursor.close();
            }
            URL url = new URL(srcImageFile);
            filePath = url.getPath();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not open bitmap file", ex);
            callbackContext.error(ex.getMessage());
            return false;
        }
        
        try {
            if (action == Action.RESIZE) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds fills outWidth, outHeight and outMimeType without allocating
                // pixels, so the real size is known before choosing how to decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                int desiredWidth = args.getInt(1);
                int desiredHeight;
                // With only a width given, the height keeps the source aspect ratio: for a
                // 4000x3000 image and width 800, 800/4000*3000 = 600.
                if (args.length() >= 3) {
                    desiredHeight = args.getInt(2);
                } else {
                    desiredHeight = (int) Math.round(desiredWidth*1.0/imageWidth*imageHeight);
                }
                // Only when both sides are smaller than the target is the full image decoded and
                // stretched up, since subsampling cannot help an enlargement.
                if ((imageHeight < desiredHeight) && (imageWidth < desiredWidth)) {
                    srcBitmap = BitmapFactory.decodeFile(filePath);
                    destBitmap = Bitmap.createScaledBitmap(srcBitmap, desiredWidth, desiredHeight, false);
                } else if ((imageHeight == desiredHeight) && (imageWidth == desiredWidth)) {
                    destBitmap = null;
                } else {
                    // Each side's ratio is rounded and the smaller becomes inSampleSize, keeping
                    // the decoded image near or above the target before the final scale: 4000x3000
                    // to 800x600 gives 5 and 5, so 5. A ratio under 0.5 rounds to 0, which the
                    // decoder treats like 1.
                    int sampleSizeH = Math.round((float)imageHeight/desiredHeight);
                    int sampleSizeW = Math.round((float)imageWidth/desiredWidth);
                    int sampleSize = sampleSizeH < sampleSizeW ? sampleSizeH : sampleSizeW;
                    Log.i(LOG_TAG, "imageHeight: " + String.valueOf(imageHeight) + ", imageWidth: " + String.valueOf(imageWidth));
                    Log.i(LOG_TAG, "desiredHeight: " + String.valueOf(desiredHeight) + ", desiredWidth: " + String.valueOf(desiredWidth));
                    Log.i(LOG_TAG, "MimeType: " + options.outMimeType);
                    Log.i(LOG_TAG, "sampleSize: " + String.valueOf(sampleSize));
                    
                    // A fresh Options clears inJustDecodeBounds so this decode returns pixels, now
                    // subsampled.
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    srcBitmap = BitmapFactory.decodeFile(filePath, options);
                    destBitmap = Bitmap.createScaledBitmap(srcBitmap, desiredWidth, desiredHeight, false);
                }
                
            } else if (action == Action.ROTATE_LEFT) {
                // Negative degrees turn the image counter-clockwise; the rotated bitmap has width
                // and height swapped, and filtering is on.
                Matrix m = new Matrix();
                m.postRotate(-90f);
                srcBitmap = BitmapFactory.decodeFile(filePath);
                destBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
                
            } else if (action == Action.ROTATE_RIGHT) {
                Matrix m = new Matrix();
                m.postRotate(90f);
                srcBitmap = BitmapFactory.decodeFile(filePath);
                destBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
            }
            
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not process bitmap file", ex);
            // The decoded source is freed before reporting, since no later stage runs after this
            // return.
            if (srcBitmap != null && !srcBitmap.isRecycled()) {
                srcBitmap.recycle();
            }
            callbackContext.error(ex.getMessage());
            return false;
        }
        
        try {
            // Overwrite the original file with the processed bitmap
            if (destBitmap != null) {
                // The result is always PNG, whatever the source format, and the quality value 100
                // is ignored for lossless PNG; the bytes replace the original file at the same
                // path.
                FileOutputStream out = new FileOutputStream(filePath);
                destBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                destBitmap.recycle();
            }
            // The isRecycled check avoids recycling twice when srcBitmap and destBitmap refer to
            // one object.
            if (srcBitmap != null && !srcBitmap.isRecycled()) {
                srcBitmap.recycle();
            }
            // Success carries no payload; the caller already knows the path because the file was
            // overwritten in place.
            callbackContext.success();
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not write bitmap file", ex);
            callbackContext.error(ex.getMessage());
            return false;
        }
    }
    
}
