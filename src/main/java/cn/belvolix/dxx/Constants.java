/*
 * Holds the server host that the activities put into every HTTP URL they build.
 */
package cn.belvolix.dxx;

public class Constants {
    public static String URL_BASE = "audio.example";
}
