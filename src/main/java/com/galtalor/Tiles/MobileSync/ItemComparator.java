/*
 * Orders FileInfo items by descending priority, so the highest priority comes first. Equal
 * priorities, or a null on either side, compare as 0. For example, priorities 5 and 3 give -1.
 */
package com.galtalor.Tiles.MobileSync;

import java.util.Comparator;

public class ItemComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return this.compareByPriority((FileInfo)lhs, (FileInfo)rhs);
    }

    public int compareByPriority(FileInfo lhs, FileInfo rhs) {
        int result = 0;
        if (lhs != null && rhs != null) {
            if (lhs.priority > rhs.priority) {
                result = -1;
            } else if (lhs.priority != rhs.priority && lhs.priority < rhs.priority) {
                result = 1;
            }
        }

        return result;
    }
}
