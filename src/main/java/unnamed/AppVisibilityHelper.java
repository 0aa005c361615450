package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Tells when the app goes to the background (onAppHidden) and comes back (onAppShown). */
public class AppVisibilityHelper {
    public interface Listener {
        void onAppHidden();

        void onAppShown();
    }

    private int started;

    public void register(Application application, Listener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (started++ == 0) {
                    listener.onAppShown();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--started == 0) {
                    listener.onAppHidden();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
