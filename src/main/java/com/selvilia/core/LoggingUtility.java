package com.selvilia.core;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Writes a message to Logcat under the tag at the severity's level. An error appends its message
 * and stack trace.
 */
public class LoggingUtility
{
    public static void logMessage(String tag, ILogListener.LogSeverity severity, String message, Throwable error, boolean shouldShowToast, Context context)
    {
        if( error != null )
        {
            message += " [Error Message: " + error.getMessage() + "]\n" + Log.getStackTraceString(error);
        }

        if( shouldShowToast && context != null )
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        switch( severity )
        {
            case DEBUG: Log.d(tag, message); break;
            case ERROR: Log.e(tag, message); break;
            case WARNING: Log.w(tag, message); break;
            default: Log.i(tag, message); break;
        }
    }
}
