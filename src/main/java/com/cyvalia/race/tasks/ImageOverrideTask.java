/*
 * Downloads the first given image URL on a background thread through ImageCache with override on,
 * replacing any stored copy of the same file name.
 */
package com.cyvalia.race.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvalia.race.util.ImageCache;

public class ImageOverrideTask extends AsyncTask<String, Void, Void>
{
    private Context mContext;

    public ImageOverrideTask(Context context)
    {
        mContext = context;
    }

    @Override
    protected Void doInBackground( String... params )
    {
        String imgUrl = params[0];

        new ImageCache(mContext).get(imgUrl, true);

        return null;
    }
}
