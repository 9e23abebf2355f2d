/*
 * The tab activity is set as each child's parent from the manager's own mParent field. Each tab id
 * keeps its ActivityController, so coming back to a tab resumes the same activity instead of
 * building a new one. The Host, Spec, Tabs and Group shadows declare no @Implementation, so every
 * method of those framework classes runs its real code.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's tab screen. Robolectric's own stand-ins for TabHost, TabSpec, TabActivity and
 * ActivityGroup keep the tabs in a list and start no tab activity, so these shadows, named in
 * robolectric.properties, let the framework's real classes run instead. The host can't start a
 * child activity through ActivityThread, so LocalActivityManager starts each tab's activity with
 * Robolectric, as a child of the tab activity, pausing the tab left and resuming the tab chosen.
 */
public class RealTabs {

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class Local {
        @RealObject
        private LocalActivityManager real;
        /**
         * One controller per tab id, kept for the manager's lifetime; controllers are never
         * removed from the map.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        /**
         * The tab activity last resumed; it is null until the first startActivity.
         */
        private ActivityController<? extends Activity> current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> chosen = started.get(id);
            // The tab being left is paused before the chosen one is created or resumed. Choosing
            // the current tab again neither pauses nor resumes it.
            if (chosen != current && current != null) {
                current.pause();
            }
            if (chosen == null) {
                chosen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent);
                // The child's parent is the manager's mParent, so the tab activity's getParent()
                // returns the host.
                shadowOf(chosen.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
                // The first start walks create, start, postCreate and resume in that order; on
                // later choices the cached controller is only resumed.
                chosen.create().start().postCreate(null).resume();
                started.put(id, chosen);
            } else if (chosen != current) {
                chosen.resume();
            }
            current = chosen;
            // TabHost puts the returned window's content into the tab's content area.
            return chosen.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Returns null for an id that was never started.
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }
    }
}
