/*
 * Holds two helpers that keep no state: one reads a display's size into a new Point, and the other
 * decodes a drawable resource and scales it to a given width and height.
 */
package pelrobex.com.docbao24h.Base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;

public class Common {

    public Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The image resource resId scaled to width x height.
     */
    public Drawable ResizeImage(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // The size is used as given, so a width-to-height ratio unlike the source's stretches the
        // image; true turns on filtering while scaling.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return new BitmapDrawable(context.getResources(), resized);
    }
}
