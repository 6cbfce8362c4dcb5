/*
 * Holds notification channel ids, the app name, a store page address and a tracking token string.
 */
package games.spearmint.matchanimal;

public class Constants {

    static final String NOTIF_CHANNEL_GENERAL = "general_notif";
    static final String NOTIF_CHANNEL_REWARD = "reward_notif";
    static final String APP_NAME = "Zoo Puzzle";
    static final String MORE_APPS_GPLAY =
            "https://play.google.com/store/apps/developer?id=Example+Developer";
    static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
}
