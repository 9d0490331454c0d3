/*
 * Logs the Base64 text of a SHA digest of each signing certificate of the running app, so its key
 * hashes can be read from debug output. Any failure is caught and logged rather than thrown.
 */
package com.cyvalia.race.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookUtils
{
    public static void printKeyHash( Context context )
    {
        try {
            String packageName = context.getApplicationContext().getPackageName();
            // GET_SIGNATURES is what fills info.signatures; without it that array is not
            // populated.
            PackageInfo info = context.getPackageManager().getPackageInfo( packageName, PackageManager.GET_SIGNATURES );
            Logger.debug( "Package Name=" + context.getApplicationContext().getPackageName() );

            for( Signature signature : info.signatures ) {
                // A fresh digest per signature keeps each certificate's hash separate.
                MessageDigest md = MessageDigest.getInstance( "SHA" );
                md.update( signature.toByteArray() );
                // Base64.DEFAULT ends the output with a newline.
                String key = new String( Base64.encode( md.digest(), Base64.DEFAULT ) );

                Logger.debug( "Key Hash=" + key );
            }
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.debug( "Name not found" + e.toString() );
        } catch( NoSuchAlgorithmException e ) {
            Logger.debug( "No such an algorithm" + e.toString() );
        } catch( Exception e ) {
            Logger.debug( "Exception" + e.toString() );
        }
    }
}
