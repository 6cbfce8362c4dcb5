/*
 * Receives named game events carrying either a Bundle or a string payload.
 */
package games.spearmint.matchanimal;

import android.os.Bundle;

public interface GameEventsCallback {
    void onNewGameEvent(String event, Bundle data);
    void onNewGameEvent(String event, String data);
}
