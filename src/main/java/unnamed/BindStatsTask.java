/*
 * Subclass of XMPushService.j holding an XmBindListener; a() returns a fixed label string and b()
 * passes the owner to XmBindListener.notifyState.
 */
package unnamed;

import com.xiaomi.push.service.XMPushService;

public class BindStatsTask extends XMPushService.j {
    public final XmBindListener owner;

    public BindStatsTask(XmBindListener xmBindListener, int eventId) {
        super(eventId);
        this.owner = xmBindListener;
    }

    @Override
    public String a() {
        return "Handling bind stats";
    }

    @Override
    public void b() {
        XmBindListener.notifyState(this.owner);
    }
}
