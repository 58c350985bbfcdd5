/*
 * Reads /proc/meminfo and fills a MemInfo with total and free memory in bytes, taken by position
 * from its first two lines.
 */
package telrodor.com.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MemoryInfoReader {

    public static MemInfo readMemInfo() {

        MemInfo memInfo = new MemInfo();

        String[] separated = FileUtils.readFile("/proc/meminfo").split(System.getProperty("line.separator"));

        if (separated.length >= 2) {

            try {

                // split each line into its non-empty fields
                ArrayList<ArrayList<String>> allInfo = new ArrayList<ArrayList<String>>();
                for (int i = 0; i < separated.length; i++) {
                    // Splitting on single spaces leaves empty strings between padded columns.
                    // Removing them turns a line like 'MemTotal:   2048000 kB' into [MemTotal:,
                    // 2048000, kB].
                    ArrayList<String> cropped = (ArrayList<String>) new ArrayList<String>(Arrays.asList(separated[i].split(" ")));
                    cropped.removeAll(Collections.singleton(""));
                    allInfo.add(cropped);
                }

                if (allInfo.size() < 2)
                    return memInfo;

                // Field 1 holds the kB figure, so 2048000 becomes 2,097,152,000 bytes. Any parse
                // or index error is caught below; if only the free line fails, totalBytes keeps
                // its value.
                long total = Long.parseLong(allInfo.get(0).get(1));
                total *= 1024;
                memInfo.totalBytes = total;

                long free = Long.parseLong(allInfo.get(1).get(1));
                free *= 1024;
                memInfo.freeBytes = free;
            }

            catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        return memInfo;
    }
}
