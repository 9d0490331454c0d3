/*
 * Downloads images into the app's private files directory and returns the local path, reusing a
 * file already stored under the same name unless override is set. The file name is the URL's last
 * path segment, so that segment alone is the cache key; on a download error the partial file is
 * deleted and null is returned.
 */
package com.cyvalia.race.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageCache {

    protected Context mContext;

    public ImageCache( Context context ) {
        mContext = context;
    }

    public String get( String imageUrl ) {
        return get( imageUrl, false );
    }

    public String get( String imageUrl, boolean override ) {
        String uriFile = null;

        // A null or empty URL gives no name, and null is returned without any network access.
        String fileName = getFileName( imageUrl );
        if ( fileName != null ) {
            File image = new File( mContext.getFilesDir(), fileName );
            if ( image.exists() ) {
                if ( override == false ) {
                    return image.getPath();
                } else {
                    // Removing the old file first makes the download below replace it.
                    image.delete();
                }
            }

            FileOutputStream imgStream = null;
            InputStream in = null;
            try {
                imgStream = new FileOutputStream( image );
                byte[] buffer = new byte[ 1024 ];

                URL url = new URL( imageUrl );
                URLConnection connection = url.openConnection();
                in = connection.getInputStream();

                int read = 0;
                // read returns -1 only at end of stream, so the loop copies every chunk, including
                // short ones, with the exact count read.
                while (( read = in.read( buffer, 0, buffer.length ) ) >= 0 ) {
                    imgStream.write( buffer, 0, read );
                }

                // Set only after the whole body is copied, so an IOException leaves the result
                // null.
                uriFile = image.getPath();
            } catch( IOException e ) {
                Logger.error( "Image Loader IO exception." + e.toString() );
                image.delete();
            } finally {
                if ( imgStream != null ) {
                    try {
                        imgStream.close();
                    } catch( IOException e ) {
                        Logger.error( "Fail close file. " + e.toString() );
                    }
                }
                if ( in != null ) {
                    try {
                        in.close();
                    } catch( IOException e ) {
                        Logger.error( "Fail close image stream " + e.toString() );
                    }
                }
            }
        }

        return uriFile;
    }

    protected String getFileName( String imageUrl ) {
        String fileName = null;
        if ( imageUrl != null && !TextUtils.isEmpty( imageUrl ) ) {
            String[] chunks = imageUrl.split( "/" );
            // Example: a URL ending in /img/car.png splits on slashes and yields car.png.
            fileName = chunks[ chunks.length - 1 ];
        }

        return fileName;
    }

}
