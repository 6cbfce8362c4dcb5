/*
 * Provides a connectivity check and a rolling per-key eCPM history kept in SharedPreferences as
 * one comma-separated string of doubles. addHistoricalCPM appends a value and trims the string to
 * the newest max_samples entries. getHistoricalAverageCPM and getHistoricalHighestCPM parse that
 * same string back, so all three depend on that format. The public constants are the keys callers
 * pass as ecpm_name.
 */
package games.spearmint.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class AdsUtils
{
    // preferences keys
    public static String ECPM_HISTORY_BANNER = "banner_ecpm_history";
    public static String ECPM_HISTORY_MREC = "mrec_ecpm_history";
    public static String ECPM_HISTORY_RV = "rv_ecpm_history";
    public static String ECPM_HISTORY_INTER = "inter_ecpm_history";

    public static boolean isNetworkAvailable(Activity activity)
    {
        // The connectivity service may be unavailable, hence the null check before asking for the
        // active network.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) 
        {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // A network that is still connecting also counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    public static void log(String message)
    {
    }

    /**
     * Appends ecpm and keeps only the newest max_samples. Example: history "1.2,0.8,2.0", ecpm
     * 1.5, max_samples 3 gives "1.2,0.8,2.0,1.5"; that is 4 entries, so start_index is 1 and
     * "0.8,2.0,1.5" is stored.
     */
    public static void addHistoricalCPM(SharedPreferences prefs, String ecpm_name, double ecpm, int max_samples)
    {
        // Values below 0.01, including negatives, are dropped, so every stored entry is at least
        // 0.01.
        if (ecpm < 0.01f)
            return; // we don't want to add any 0.00 values

        String ecpm_history = prefs.getString(ecpm_name, "");

        SharedPreferences.Editor prefs_editor = prefs.edit();

        // add the new value to the list
        if (TextUtils.isEmpty(ecpm_history) == true)
        {
            // add the entry
            prefs_editor.putString(ecpm_name, String.valueOf(ecpm));
            prefs_editor.apply();
            return;
        }

        // Concatenating a double uses the same text as String.valueOf, so old and new entries
        // parse the same way.
        String new_value = ecpm_history + "," + ecpm;

        // now trim if necessary
        String[] splits = new_value.split(",", 0);

        int split_len = splits.length; // lets us avoid calculating each iteration
        if (split_len > max_samples)
        {
            int start_index = split_len - max_samples;
            StringBuilder trimmed_ecpm = new StringBuilder();
            for (int i=start_index; i<split_len; i++)
            {
                trimmed_ecpm.append(splits[i]);
                // Commas go only between entries, so the stored string never ends with a comma.
                if (i < split_len - 1)
                    trimmed_ecpm.append(",");
            }

            new_value = trimmed_ecpm.toString();
        }

        // add the entry
        prefs_editor.putString(ecpm_name, new_value);
        // apply writes to disk in the background, but later reads through prefs see the new value
        // at once.
        prefs_editor.apply();
    }

    /**
     * Averages the stored history, or returns 0.0 when none exists. For example, "1.0,2.0,4.5"
     * gives 7.5 / 3 = 2.5.
     */
    public static double getHistoricalAverageCPM(SharedPreferences prefs, String ecpm_name)
    {
        String ecpm_history = prefs.getString(ecpm_name, "");

        if (TextUtils.isEmpty(ecpm_history) == true)
        {
            return 0.0;
        }

        // A single entry has no comma and is parsed directly.
        if (ecpm_history.contains(",") == false)
        {
            return Double.parseDouble(ecpm_history);
        }

        String[] splits = ecpm_history.split(",", 0);
        int count = splits.length;
        double average = 0.0;

        for (String split : splits) {
            average += Double.parseDouble(split);
        }

        return average / count;
    }

    /**
     * Returns the largest stored value, or 0.0 when there is no history.
     */
    public static double getHistoricalHighestCPM(SharedPreferences prefs, String ecpm_name)
    {
        String ecpm_history = prefs.getString(ecpm_name, "");

        if (TextUtils.isEmpty(ecpm_history) == true)
        {
            return 0.0;
        }

        if (ecpm_history.contains(",") == false)
        {
            return Double.parseDouble(ecpm_history);
        }

        String[] splits = ecpm_history.split(",", 0);

        // find the highest value
        double highest = 0.0;
        for (String split : splits) {
            double value = Double.parseDouble(split);
            if (value > highest)
                highest = value;
        }

        return highest;
    }
}
