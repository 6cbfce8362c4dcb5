/*
 * Base game activity that keeps a static reference to the live instance and loads the product
 * catalogue from a raw JSON resource into mIProducts during onCreate. BillingActivity relies on
 * that catalogue: its onCreate calls this one first, so the products are loaded before the billing
 * connection starts. It also stores notification text before scheduling, returns keyboard focus to
 * the GL view on resume, and reports device RAM and network country.
 */
package games.spearmint.matchanimal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.axmol.lib.AxmolGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GameActivity extends BaseGameActivity {

    /**
     * Set at the start of onCreate, before super.onCreate, so getActivity already returns this
     * during superclass creation. It is cleared in onDestroy.
     */
    private static GameActivity mGameActivity;
    protected ArrayList<IProduct> mIProducts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mGameActivity = this;
        super.onCreate(savedInstanceState);
        GeneralNotifManager.createNotifChannel(this);
        loadBillingProducts();
    }

    // Reads the product catalogue from res/raw/products
    private void loadBillingProducts() {
        try {
            InputStream is = getResources().openRawResource(R.raw.products);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONArray productsJSONArray = new JSONArray(json);
            for (int p = 0, pn = productsJSONArray.length(); p < pn; p++) {
                JSONObject productJSONObject = productsJSONArray.getJSONObject(p);
                // Ids are 1-based array positions, so the third entry gets id 3. Every entry needs
                // sku, title, consumable, type, price and amount; a missing key throws and ends
                // loading, keeping only the products read before it.
                IProduct iProduct = new IProduct(p + 1, productJSONObject.getString("sku"),
                        productJSONObject.getString("title"), productJSONObject.getBoolean("consumable"),
                        productJSONObject.getString("type"), productJSONObject.getDouble("price"),
                        productJSONObject.getInt("amount"));
                mIProducts.add(iProduct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected IProduct getIProduct(String skuId) {
        for (IProduct iProduct : mIProducts) {
            // Returns the first sku that matches without regard to case, or null when none does.
            if (iProduct.sku.equalsIgnoreCase(skuId)) {
                return iProduct;
            }
        }
        return null;
    }

    public static GameActivity getActivity() {
        return mGameActivity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus back to the GL surface view when another view holds it on resume.
        if (getCurrentFocus() != AxmolGLSurfaceView.getInstance()) {
            AxmolGLSurfaceView.getInstance().requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGameActivity = null;
    }

    public void scheduleNotif(int type, String title, String text, int seconds) {
        // Title, text and type are written to the "<package>_preferences" file before cancelNotif
        // and then scheduleNotif are called.
        SharedPreferences sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName() +
                "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("push_title", title);
        editor.putString("push_txt", text);
        editor.putInt("push_type", type);
        editor.apply();
        GeneralNotifManager.cancelNotif(this);
        GeneralNotifManager.scheduleNotif(this, seconds);
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    // Total device RAM in GiB
    @Override
    public double getDeviceRam() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long totalRAM = memoryInfo.totalMem;
            // Converts bytes to GiB, so 4294967296 bytes gives 4.0. It returns 0 when the activity
            // service is unavailable.
            return (double) totalRAM / (1024 * 1024 * 1024);
        }
        return 0;
    }

    public String getCountry() {
        return getCountryCode(this);
    }

    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = tm.getNetworkCountryIso();
        // Uses the network's ISO country code in upper case, so "us" becomes "US"; an empty code
        // or one that is not two characters gives "".
        if (!TextUtils.isEmpty(countryIso) && countryIso.length() == 2) {
            return countryIso.toUpperCase(Locale.US);
        }
        return "";
    }
}
