/*
 * Interface handling a push command, or an intent with its body, within a Context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public interface MessageHandler {
    void handleCommand(Context context, PushCommand command);

    void handleIntent(Context context, Intent intent, String body);
}
