// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): an ad error, a plain value of code and message.
package com.applovin.mediation;

public class MaxError
{
    private final int m_code;
    private final String m_message;

    public MaxError(int code, String message)
    {
        m_code = code;
        m_message = message;
    }

    public int getCode()
    {
        return m_code;
    }

    public String getMessage()
    {
        return m_message;
    }
}
