package com.urbanairship;

/**
 * Stand-in for the push SDK (not served here): the options the app passes at take-off. The
 * builder's members keep the names the app calls them by.
 */
public class AirshipConfigOptions
{
    public final String appKey;
    public final String appSecret;
    public final boolean inProduction;
    public final String senderId;
    public final String channelValue;
    public final boolean flag;

    AirshipConfigOptions(b builder)
    {
        appKey = builder.appKey;
        appSecret = builder.appSecret;
        inProduction = builder.inProduction;
        senderId = builder.senderId;
        channelValue = builder.channelValue;
        flag = builder.flag;
    }

    /** Builder. */
    public static class b
    {
        private String appKey;
        private String appSecret;
        private boolean inProduction;
        private String senderId;
        private String channelValue;
        private boolean flag;

        /** App key. */
        public b p0(String value)
        {
            appKey = value;
            return this;
        }

        /** App secret. */
        public b q0(String value)
        {
            appSecret = value;
            return this;
        }

        /** Production flag. */
        public b j0(boolean value)
        {
            inProduction = value;
            return this;
        }

        /** Messaging sender id. */
        public b d0(String value)
        {
            senderId = value;
            return this;
        }

        /** The value the app reads from resource 2131951617. */
        public b e0(String value)
        {
            channelValue = value;
            return this;
        }

        public b Q(boolean value)
        {
            flag = value;
            return this;
        }

        /** Builds the options. */
        public AirshipConfigOptions M()
        {
            return new AirshipConfigOptions(this);
        }
    }
}
