package com.selvilia.core;

/**
 * Implemented by the app to receive sub-component log messages tagged with a severity.
 */
public interface ILogListener
{
    enum LogSeverity
    {
        DEBUG,
        ERROR,
        WARNING,
        INFORMATION
    }

    void onLogMessage(LogSeverity severity, String message);

    void onLogMessage(String tag, LogSeverity severity, String message, Throwable error);

    void onLogMessage(String tag, LogSeverity severity, String message, boolean shouldShowToast);
}
