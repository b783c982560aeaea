/*
 * Turns a cached image file into the bitmap returned to callers, set up through setters that
 * return the builder for chaining. compose either writes a PNG copy under the cache path, hands it
 * to ImageCache.resizeImage with the stored size and corner flag, and reads it back, or, when only
 * corners are set, rounds the bitmap and overwrites the source file.
 */
package com.bridavik.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bridavik.ui.ImageCache;

import java.io.File;
import java.io.FileOutputStream;

public class ImageBuilder
{
    private boolean makeThumb = false;
    /**
     * Width and height stay 0 until setWidthAndHeights runs, and only the thumbnail branch reads
     * them.
     */
    private int width;
    private int height;
    private boolean roundCorners = false;


    /**
     * Any Exception yields null. OutOfMemoryError is not an Exception, so it escapes to the
     * caller, and ImageCache2 catches it there. A file that does not decode also ends as null in
     * the thumbnail branch, because compress is then called on null.
     */
    public Bitmap compose(String cachePath, String name)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(cachePath);
        try
        {
            if (makeThumb)
            {
                File dir = new File(ImageCache2.getCachePath() + name);
                dir.createNewFile();
                FileOutputStream out = new FileOutputStream(dir);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                ImageCache.resizeImage(null, dir.getAbsolutePath(), width, height, roundCorners);
                bitmap = BitmapFactory.decodeFile(dir.getAbsolutePath());
            }
            else
            {
                if (roundCorners)
                {
                    bitmap = ImageCache.getRoundedCornerBitmap(bitmap);
                    // a failed write still returns the rounded bitmap
                    try
                    {
                        FileOutputStream out = new FileOutputStream(cachePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    public ImageBuilder setWidthAndHeights(int width, int height)
    {
        this.width = width;
        this.height = height;
        return this;
    }

    public boolean isMakeThumb()
    {
        return makeThumb;
    }

    public ImageBuilder setMakeThumb(boolean makeThumb)
    {
        this.makeThumb = makeThumb;
        return this;
    }

    public ImageBuilder setRoundCorners(boolean roundCorners)
    {
        this.roundCorners = roundCorners;
        return this;
    }
}
