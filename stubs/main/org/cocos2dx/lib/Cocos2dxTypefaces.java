/*
 * Stand-in for the engine library's font cache, which no registry serves.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;

/**
 * The Typeface for a font name, made once: from the font file of that name when the assets hold
 * one, and by family name otherwise.
 */
public class Cocos2dxTypefaces {
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public static synchronized Typeface get(Context context, String name) {
        Typeface typeface = sTypefaces.get(name);
        if (typeface == null) {
            try {
                context.getAssets().open(name).close();
                typeface = Typeface.createFromAsset(context.getAssets(), name);
            } catch (IOException e) {
                // With no such asset a family name is used; the engine's class throws instead.
                typeface = Typeface.create(name, Typeface.NORMAL);
            }
            sTypefaces.put(name, typeface);
        }
        return typeface;
    }
}
