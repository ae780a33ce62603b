/*
 * Makes an 80x80 JPEG thumbnail from one image file and writes it to another. Both arguments are
 * URLs whose path parts are used as file paths. The source is decoded in full and scaled without
 * filtering to a fixed square, then compressed to the destination. Only the create action is
 * handled.
 */
package se.solvifen.htms.transportmobile.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ThumbnailPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        Log.i("ThumbnailPlugin", "action: " + action);
        if (action.equals("create")) {
            String srcImageFile = args.getString(0);
            String destImageFile = args.getString(1);
            try {
                URL url = new URL(srcImageFile);
                String filePath = url.getPath();
                URL destUrl = new URL(destImageFile);
                String destFilePath = destUrl.getPath();
                // The whole image is decoded at full resolution before scaling, and the fixed
                // 80x80 size ignores the source aspect ratio, so non-square images are stretched
                // or squashed.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                Log.i("ThumbnailPlugin", filePath + " -> " + destFilePath);
                // Create the new bitmap object for the thumbnail image. 
                Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
                
                // Store the thumbnail bitmap to a file
                FileOutputStream out = new FileOutputStream(destFilePath);
                // The thumbnail is always JPEG at quality 100, whatever extension the destination
                // name has.
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                callbackContext.success();
                return true;
                
            } catch (Exception ex) {
                // Any exception from URL parsing, decoding, scaling or writing lands here, and
                // execute returns false.
                Log.e("ThumbnailPlugin", ex.getMessage(), ex);
                return false;
            }
            
        } else {
            Log.e("ThumbnailPlugin", "Invalid action: " + action);
            return false;
        }
    }
    
}
