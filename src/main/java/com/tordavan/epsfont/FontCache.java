package com.tordavan.epsfont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache
{
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(String name, String path, Context context)
    {
        // Without a context there are no assets to load from.
        if (context == null) {
            return null;
        }

        // Strip off the folder from the path
        String[] parts = name.split("[\\\\|/]");
        // Only the last segment after a slash, backslash or pipe is kept, so "a/b\\c.ttf" becomes
        // "c.ttf" and serves as the cache key.
        name = parts[parts.length - 1];
        String assetPath = "Fonts/" + name;

        // Get the font from the cache
        Typeface tf = fontCache.get(name);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
            }

            if (tf == null) {
                try {
                    tf = Typeface.createFromFile(path);
                } catch (Exception e) {
                    // A failed file load leaves tf null and returns without caching, so the next
                    // call retries.
                    return tf;
                }
            }

            // A null from createFromFile is cached too; Hashtable rejects null values and throws
            // here.
            fontCache.put(name, tf);
        }

        return tf;
    }
}
