package app.core;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    public static volatile ActivityStack instance;

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    /**
     * Static, so every ActivityStack instance shares one stack; the last pushed activity counts as
     * the top.
     */
    public static final Stack<Activity> activities = new Stack<>();

    public static Activity getTopActivity() {
        // Returns null when nothing has been pushed.
        synchronized (activities) {
            Activity activity = null;
            int size = activities.size();
            if (size > 0) {
                activity = activities.get(size - 1);
            }
            return activity;
        }
    }

    public void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * Called as an activity is destroyed, so that a finished screen is neither kept nor returned
     * as the top.
     */
    public void remove(Activity activity) {
        activities.remove(activity);
    }
}
