/*
 * Decodes an image file into a Bitmap with default options; the result is null when the file
 * cannot be decoded.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
    public static Bitmap loadBitmap(String fileName) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(fileName, opt);
    }
}
