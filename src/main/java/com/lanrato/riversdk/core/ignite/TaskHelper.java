/*
 * Sorts a task list in place by descending priority, so priorities 1, 5, 3 become 5, 3, 1; a null
 * list or one with fewer than two items is left untouched.
 */
package com.lanrato.riversdk.core.ignite;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskHelper {

    /**
     * Orders tasks by priority, highest first; equal priorities keep their order.
     */
    public static void sortTasks(List<SDKTask> tasks) {
        if (tasks == null || tasks.size() < 2) {
            return;
        }
        Collections.sort(tasks, new Comparator<SDKTask>() {
            @Override
            public int compare(SDKTask t1, SDKTask t2) {
                return t2.getPriority() - t1.getPriority();
            }
        });
    }
}
