/*
 * Reads facts about the installed package through PackageManager: its name, its label and a digest
 * of its first signing certificate. It also checks whether another package is installed and probes
 * fixed file paths for an su binary. The methods share no state and can be called in any order.
 */
package com.selvilia.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about the installed app and the device. Each method may throw; callers catch.
 */
public class ForwardScoutUtility
{
    /**
     * Checked in order, and the first path that exists ends the scan, so the order only changes
     * how many files are probed.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
    };

    public static String getPackageName(Context context) throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
    }

    public static String getAppLabel(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * Hex SHA-256 digest of the first signing certificate, for example "3a0f...".
     */
    public static String getSignature(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException
    {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // Only the first signature is hashed. A null or empty signatures array makes this line
        // throw, and that exception reaches the caller.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
        StringBuilder hex = new StringBuilder();
        for( byte b : digest )
        {
            // Each byte becomes two lowercase hex digits, for example 10 gives "0a" and -1 gives
            // "ff", so a 32-byte digest yields 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static boolean hasApp(Context context, String packageName)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch( PackageManager.NameNotFoundException notInstalled )
        {
            // Only a missing package is turned into false; any other exception still propagates.
            return false;
        }
    }

    public static boolean isRooted()
    {
        for( String path : SU_PATHS )
        {
            if( new File(path).exists() )
            {
                return true;
            }
        }
        return false;
    }
}
