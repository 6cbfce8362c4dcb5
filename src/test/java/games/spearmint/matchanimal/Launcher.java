/*
 * Plays the native game's part against PlatformActivity from a session script: run loads the
 * product catalogue into the billing library's store, makes fullscreen ads last 3 s, starts the
 * activity, then for each line that is neither blank nor begins with # splits it into words with
 * ARGUMENT, invokes the matching public JniManager method through call and prints the result.
 * After startup and after every call, runClock advances the main looper 5 s and prints only what
 * appeared since its previous run, using printedLogs, printedAlerts and printedNotifications as
 * cursors kept across calls.
 */
package games.spearmint.matchanimal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.applovin.sdk.AppLovinSdk;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts PlatformActivity as Android would, then plays the native game's part: makes the JniManager
 * calls of a session file (-Dsession=FILE), one a line, and prints each call, its result, and the log
 * lines written, alerts shown and notifications posted meanwhile. Run it with the start command in the
 * README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * A word is either the text inside single quotes (group 1, which may hold spaces or be empty)
     * or a run of non-space characters (group 2); scheduleNotif 1 'Lives full' Back 60 gives five
     * words.
     */
    private static final Pattern ARGUMENT = Pattern.compile("'([^']*)'|(\\S+)");
    /**
     * Index of the first log line not yet printed; it only grows, because the shadow log keeps
     * every line from the start.
     */
    private int printedLogs = 0;
    private int printedAlerts = 0;
    /**
     * Compared by identity: the notification manager returns every notification posted so far, and
     * each is printed only the first time it is seen.
     */
    private final Set<Notification> printedNotifications = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void run() throws Exception {
        // The store sells the catalogue's products; a fullscreen ad stays open for 3 s.
        JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/res/raw/products"))));
        for (int p = 0; p < products.length(); p++) {
            JSONObject product = products.getJSONObject(p);
            // Prices in dollars become micros: 0.99 times 1,000,000 rounds to 990000.
            BillingClient.addStoreProduct(product.getString("sku"), Math.round(product.getDouble("price") * 1000000), "USD");
        }
        AppLovinSdk.adDurationMillis = 3000;
        // An alarm that falls due in a clock run is delivered, as Android does, to its receiver.
        ShadowAlarmManager.setAutoSchedule(true);

        System.out.println("== start PlatformActivity");
        Robolectric.buildActivity(PlatformActivity.class).setup();
        runClock();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            List<String> words = new ArrayList<>();
            Matcher matcher = ARGUMENT.matcher(line.trim());
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            // A word beginning with # marks the whole line as a comment.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("== " + line.trim());
            Object result = call(words.get(0), words.subList(1, words.size()));
            System.out.println("-> " + result);
            runClock();
        }
    }

    private static Object call(String name, List<String> arguments) throws Exception {
        // The first public method matching both name and argument count is used; getMethods gives
        // no fixed order, so with two overloads of equal count the one chosen is not fixed.
        for (Method method : JniManager.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != arguments.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String argument = arguments.get(i);
                // int, long and boolean words are parsed and anything else is passed as a String;
                // a non-numeric word for a number throws NumberFormatException, and any word other
                // than "true" in any case becomes false.
                if (types[i] == int.class) {
                    values[i] = Integer.parseInt(argument);
                } else if (types[i] == long.class) {
                    values[i] = Long.parseLong(argument);
                } else if (types[i] == boolean.class) {
                    values[i] = Boolean.parseBoolean(argument);
                } else {
                    values[i] = argument;
                }
            }
            // Static call with no target; a void method returns null, printed as "-> null".
            return method.invoke(null, values);
        }
        throw new IllegalArgumentException("JniManager has no " + name + " taking " + arguments.size() + " arguments");
    }

    private void runClock() {
        // Five seconds per step let delayed callbacks, and alarms falling due in that span, run
        // before anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            System.out.println("   " + item.tag + ": " + item.msg);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; printedAlerts < dialogs.size(); printedAlerts++) {
            // The cursor passes over every shown dialog, but only alert dialogs are printed, with
            // their message.
            if (dialogs.get(printedAlerts) instanceof AlertDialog) {
                System.out.println("   Alert: " + shadowOf((AlertDialog) dialogs.get(printedAlerts)).getMessage());
            }
        }
        NotificationManager notificationManager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // add returns false for a notification already printed, so it is skipped.
            if (printedNotifications.add(notification)) {
                System.out.println("   Notification: title '" + shadowOf(notification).getContentTitle()
                        + "', text '" + shadowOf(notification).getContentText() + "'");
            }
        }
    }
}
