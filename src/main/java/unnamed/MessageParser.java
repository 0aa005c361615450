/*
 * Turns a push Intent into messages: it reads and decodes the intent's type extra, then offers
 * that type and the intent to each processor registered with PushClient, collecting the non-null
 * results in processor order.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.heytap.msp.push.mode.BaseMode;

import java.util.ArrayList;
import java.util.List;

public abstract class MessageParser implements MessageProcessor {
    public static List<BaseMode> getMessagesFromIntent(Context context, Intent intent) {
        // A null intent yields null rather than a list; with no processors or no matches the
        // result is an empty list.
        if (intent == null) {
            return null;
        }
        // Default kept when the type extra is missing, fails to decode or is not an integer; the
        // exception is logged and parsing continues with this value.
        int type = 4096;
        try {
            type = Integer.parseInt(StringCodec.decode(intent.getStringExtra("type")));
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("MessageParser--getMessageByIntent--Exception:");
            sb.append(e.getMessage());
            PushLog.error(sb.toString());
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("MessageParser--getMessageByIntent--type:");
        sb2.append(type);
        PushLog.debug(sb2.toString());
        List<BaseMode> messages = new ArrayList<>();
        List<MessageProcessor> afters = PushClient.getInstance().getProcessors();
        for (MessageProcessor after : afters) {
            if (after != null) {
                BaseMode message = after.parseMessage(context, type, intent);
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        return messages;
    }
}
