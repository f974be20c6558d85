// Stand-in for the AppLovin MAX SDK (ad service not rebuilt here): holds the Size value type used by loaded ads.
package com.applovin.sdk;

public class AppLovinSdkUtils
{
    public static class Size
    {
        private final int m_width;
        private final int m_height;

        public Size(int width, int height)
        {
            m_width = width;
            m_height = height;
        }

        public int getWidth()
        {
            return m_width;
        }

        public int getHeight()
        {
            return m_height;
        }
    }
}
