package zenvenex.crazysnapphoto.Views;

/** App-wide values. */
public class Glob {

    /** The id that the apps server lists this app's more-apps under. */
    public static String appID = "zenvenex.crazysnapphoto";
}
