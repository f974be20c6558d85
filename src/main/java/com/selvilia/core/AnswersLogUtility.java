package com.selvilia.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Records app events in Crashlytics. Details may be a "name" + token + "value" pair, which is also
 * kept as a custom key, or plain text.
 */
public class AnswersLogUtility
{
    public static final String PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN = "::";

    public static void logEvent(String eventName, String details)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        int split = details == null ? -1 : details.indexOf(PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN);
        if( split >= 0 )
        {
            crashlytics.setCustomKey(details.substring(0, split), details.substring(split + PARAM_NAME_VALUE_PAIR_SPLIT_TOKEN.length()));
        }
        crashlytics.log(eventName + ": " + details);
    }
}
