package com.calnozo.slunc;

/**
 * The app's settings and its generated resource ids, reached through Config.self. self exists from
 * class load on, because static initialisers and the Firebase services read it with no activity
 * open.
 */
public class Config
{
    public static Config self = new Config();

    public static class Constants
    {
        /** API base URL, ending in "/": the system property slunc.domain, else this machine. */
        public final String APP_DOMAIN = System.getProperty("slunc.domain", "http://localhost:8080/");
        /** Prefix of the API header names and of temporary file names. */
        public final String APP_PREFIX = "Slunc";
        public final boolean APP_DEBUG = Boolean.getBoolean("slunc.debug");
        public final String YOUTUBE_API_KEY = System.getProperty("slunc.youtube.key", "");
    }

    /** The generated R classes, read as Config.self.R.id.view and so on. */
    public static class Resources
    {
        public com.calnozo.slunc.R.id id;
        public com.calnozo.slunc.R.layout layout;
        public com.calnozo.slunc.R.string string;
        public com.calnozo.slunc.R.mipmap mipmap;
    }

    public final Constants C = new Constants();
    public final Resources R = new Resources();

    public static void onCreateConfig()
    {
        if (self == null)
            self = new Config();
    }

    /** self stays, since the services and static initialisers may still read it. */
    public static void onDestroyConfig()
    {
    }
}
