/*
 * Keeps a per-key history of eCPM values in default shared preferences as comma-separated strings,
 * trimmed to the most recent entries. It computes the average or the highest value from that
 * history. It also checks whether an active network is connected.
 */
package games.spearmint.matchanimal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Utils {

    /**
     * Preference keys, one history per ad format.
     */
    public static String ECPM_HISTORY_BANNER = "banner_ecpm_history";
    public static String ECPM_HISTORY_MREC = "mrec_ecpm_history";
    public static String ECPM_HISTORY_INTER = "inter_ecpm_history";
    public static String ECPM_HISTORY_RV = "rv_ecpm_history";

    public static void log(String msg){
    }

    /**
     * Appends cpm to the stored list and keeps only the last limit values. For example, with limit
     * 3, "1.0,2.0,3.0" plus 4.0 becomes "2.0,3.0,4.0".
     */
    public static void addHistoricalCPM(Activity activity, String key, double cpm, int limit){
        // Values under 0.01 are never stored, so every stored entry is at least 0.01.
        if(cpm < 0.01f)
            return;

        log("addHistoricalCPM: " + cpm + " - " + key);

        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(activity);
        String currentPref = sharePref.getString(key, "");

        SharedPreferences.Editor edit = sharePref.edit();
        // The first value is stored alone; trimming applies only from the second value on.
        if(TextUtils.isEmpty(currentPref)){
            // new pref
            edit.putString(key, String.valueOf(cpm));
            edit.apply();
        }
        else {
            String newCPM = currentPref + "," + cpm;

            String[] sub = newCPM.split(",");
            int subLen = sub.length;
            StringBuilder temp = new StringBuilder();
            if(subLen > limit){
                for(int i = subLen-limit; i < subLen; i++){
                    temp.append(sub[i]);
                    if(i < subLen-1)
                        temp.append(",");
                }
                newCPM = temp.toString();
            }

            edit.putString(key, newCPM);
            edit.apply();
        }
    }

    /**
     * Returns 0 when there is no history. Otherwise it returns the mean; for example,
     * "1.0,2.0,4.5" gives 7.5/3 = 2.5.
     */
    public static double getHistoricalAverageCPM(Activity activity, String key){
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(activity);
        String currentPref = sharePref.getString(key, "");
        if(TextUtils.isEmpty(currentPref))
            return 0;

        if(!currentPref.contains(",")){
            return Double.parseDouble(currentPref);
        }

        String[] sub = currentPref.split(",");
        double total = 0, item;
        int count = 0;
        for(String a : sub){
            count++;
            item = Double.parseDouble(a);
            total += item;
        }

        return total/count;
    }

    public static double getHistoricalHighestCPM(Activity activity, String key){
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(activity);
        String currentPref = sharePref.getString(key, "");
        if(TextUtils.isEmpty(currentPref))
            return 0;

        if(!currentPref.contains(",")){
            return Double.parseDouble(currentPref);
        }

        String[] sub = currentPref.split(",");
        // Starting max at 0 works because addHistoricalCPM stores no values below 0.01.
        double max = 0, item;
        for(String a : sub){
            item = Double.parseDouble(a);
            if(item > max)
                max = item;
        }

        return max;
    }

    /**
     * Returns false when the service is unavailable, there is no active network, or it is not
     * connected.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
