/*
 * Fetches a drawable by resource id through Context.getDrawable, kept in one shared helper.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceUtils
{
    public static Drawable getDrawable(Context context, int id)
    {
        return context.getDrawable(id);
    }
}
