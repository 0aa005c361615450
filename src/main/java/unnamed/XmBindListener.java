/*
 * Follows one bind attempt of the push service and reports its outcome as a stats event. register
 * adds the listener to the manager and keeps the service's connection info. The manager then calls
 * a on each state change, and each call posts a BindStatsTask to the service. reportBindResult
 * unregisters and sends one event describing the first state left from binding.
 */
package unnamed;

import com.xiaomi.push.ft;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.bf;

public class XmBindListener implements bf.b.a {
    public XMPushService service;
    public bf.c state;
    public int reason;
    public bf.b manager;
    public ConnectionInfo config;
    public boolean hasBound = false;

    public XmBindListener(XMPushService pushService, bf.b manager) {
        this.service = pushService;
        // Starts in binding, the state whose first exit a() records.
        this.state = bf.c.binding;
        this.manager = manager;
    }

    public static void notifyState(XmBindListener connectivityChangeListener) {
        connectivityChangeListener.reportBindResult();
    }

    @Override
    public void a(bf.c oldState, bf.c newState, int reasonCode) {
        // Only the first transition out of the binding state is recorded.
        if (!this.hasBound && oldState == bf.c.binding) {
            this.state = newState;
            this.reason = reasonCode;
            this.hasBound = true;
        }

        this.service.a(new BindStatsTask(this, 4));
    }

    public void register() {
        this.manager.i(this);
        // Captured at registration; its endpoint goes into the reported event.
        this.config = this.service.a_13();
    }

    public final void unregister() {
        this.manager.n(this);
    }

    public final void reportBindResult() {
        com.xiaomi.push.fu event = null;
        // Unregistering first means no further state changes are recorded once the report starts.
        unregister();
        if (this.hasBound) {
            // Reason 11 is not reported.
            if (this.reason == 11) {
                return;
            }

            event = com.xiaomi.push.b.e().a();
            switch (this.state) {
                case unbind:
                    if (this.reason == 17) {
                        event.b = ft.BIND_TCP_READ_TIMEOUT.a();
                        break;
                    } else if (this.reason == 21) {
                        event.b = ft.BIND_TIMEOUT.a();
                        break;
                    } else {
                        try {
                            ConnectionParser.ConnectionResult connectionResult = ConnectionParser.parse(com.xiaomi.push.b.f().a());
                            event.b = connectionResult.statsType.a();
                            event.r(connectionResult.detail);
                            break;
                        } catch (NullPointerException e) {
                            event = null;
                            break;
                        }
                    }
                case binded:
                    event.b = ft.BIND_SUCCESS.a();
                    break;
                // Other states send the event without setting b.
                default:
                    break;
            }

            if (event != null) {
                event.l(this.config.getEndpoint());
                event.v(this.manager.b_3);
                event.c = 1;
                try {
                    // The (byte) cast keeps the low eight bits, so "300" becomes 44; a non-numeric
                    // value leaves the field as it was.
                    event.c((byte) Integer.parseInt(this.manager.h));
                } catch (NumberFormatException e) {
                }

                com.xiaomi.push.b.e().i(event);
            }
        }
    }
}
