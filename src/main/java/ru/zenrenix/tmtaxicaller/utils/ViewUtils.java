package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ViewUtils
{
    /**
     * VISIBLE or GONE; a null view is left alone.
     */
    public static void setViewVisible(View view, boolean visible)
    {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as setViewVisible; GONE also frees the view's space in the layout.
     */
    public static void setViewVisibleInHorizontalLayout(View view, boolean visible)
    {
        setViewVisible(view, visible);
    }

    public static int dpToPixels(Context context, int dp)
    {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, giving 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the text on the UI thread, so it may be called from any thread.
     */
    public static void setViewText(Activity activity, final TextView view, final String text)
    {
        // Called on the UI thread itself, this runs at once; from any other thread it is queued.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                view.setText(text);
            }
        });
    }
}
