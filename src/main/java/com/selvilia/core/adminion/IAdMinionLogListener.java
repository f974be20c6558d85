/*
 * Receives adapter log messages tagged with DEBUG, ERROR or INFORMATION severity.
 */
package com.selvilia.core.adminion;

public interface IAdMinionLogListener
{
    enum LogSeverity
    {
        DEBUG,
        ERROR,
        INFORMATION
    }

    void onLogMessage(LogSeverity severity, String message);
}
