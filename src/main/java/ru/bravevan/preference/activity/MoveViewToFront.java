package ru.bravevan.preference.activity;

/**
 * Removes the task's view from its group and re-adds it at index 0, making it the first child
 * drawn, beneath its siblings.
 */
class MoveViewToFront implements Runnable {
    final ViewReorderTask task;

    MoveViewToFront(ViewReorderTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.group.removeView(task.view);
        task.group.addView(task.view, 0);
    }
}
