/*
 * Holds static settings and shared state for the more-apps feature, which any code in the process
 * can read or change.
 */
package smile.voiceselfiecamera.moreapps;

import java.util.ArrayList;

public class Apis {
    public static String Host = "http://moreapps.example/diversity/service/app_link/";
    public static String GLOB_ID="YOUR_APP_ID";
    public static String DEVICE_ID = "";
    public static String APIKEY = "YOUR_API_KEY";

    /**
     * Starts empty, and every caller shares this one list.
     */
    public static ArrayList<MoreHolder> apps_list=new ArrayList<MoreHolder>();
    public static String PRIVACY_POLICY="";
    public static String MORE_APPS="";

}
