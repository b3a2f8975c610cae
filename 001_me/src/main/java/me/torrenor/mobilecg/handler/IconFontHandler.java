/*
 * Supplies the app's icon typeface, loading it from the TorreNorIcon.ttf asset on first use and
 * reusing the cached Typeface afterward.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.graphics.Typeface;

import me.torrenor.mobilecg.handler.interfaces.IIconFont;

public class IconFontHandler implements IIconFont
{

    Context context;

    private Typeface iconFont = null;

    private static IconFontHandler instance_;
    private IconFontHandler(Context context) {

        // Keeps the application context rather than the one passed in, so the singleton holds no
        // reference to the caller's own context.
        this.context = context.getApplicationContext();
    }
    public static IconFontHandler getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }else
            return instance_;
    }

    public static synchronized IconFontHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new IconFontHandler(context.getApplicationContext());
        }else
            return instance_;
        return instance_;
    }
    
    @Override
    public Typeface getIconFont()
    {
        // The first call reads the asset file, and later calls return the same Typeface.
        if(iconFont == null)
        {
            iconFont = Typeface.createFromAsset(context.getAssets(), "TorreNorIcon.ttf");
        }
        return iconFont;
    }

}
