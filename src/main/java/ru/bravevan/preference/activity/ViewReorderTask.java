/*
 * Holds an activity, a group and a view for a reorder; run() can be called from any thread and
 * posts MoveViewToFront to the activity's UI thread, because views must be changed on that thread.
 */
package ru.bravevan.preference.activity;

import android.view.View;
import android.view.ViewGroup;

class ViewReorderTask implements Runnable {
    ViewReorderTask(GameplayActivity activity, ViewGroup group, View view) {
        this.activity = activity;
        this.group = group;
        this.view = view;
    }

    final GameplayActivity activity;
    final ViewGroup group;
    final View view;

    @Override
    public void run() {
        activity.runOnUiThread(new MoveViewToFront(this));
    }
}
