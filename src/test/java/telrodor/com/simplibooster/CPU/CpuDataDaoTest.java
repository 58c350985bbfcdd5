/*
 * Robolectric round-trip tests for CpuDataDao. A CpuReading with filled CpuStats is inserted into
 * CPUDATA, read back by app name and updated. An AppDetail is stored in COLLECTIONDATA and read
 * back with its own fields.
 */
package telrodor.com.simplibooster.CPU;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CpuDataDaoTest {

    @Test
    public void cpuReadingRoundTripAndUpdateById() {
        CpuDataDao dao = new CpuDataDao(RuntimeEnvironment.getApplication());
        dao.initTable(CpuDataDao.TableType.CPUDATA, 5);

        CpuStats stats = new CpuStats();
        // Each second setter call moves the earlier value into the prev field: prev time 1000 and
        // current 61000, prev total 40 and total 100.
        stats.setCurrentTime(1000);
        stats.setCurrentTime(61000);
        stats.setTotalTime(40);
        stats.setTotalTime(100);
        // The updateLoad argument comes back as prevWallTime, while load, average and accumulated
        // all equal the total delta 100 − 40 = 60 after one sample.
        stats.updateLoad(500);
        stats.updateAverageLoad();
        stats.accumulate();
        CpuReading reading = new CpuReading();
        reading.setName("org.example.app");
        reading.setStats(stats);
        reading.setCpuPercent(55.5f);
        reading.setTimestamp(61000);
        dao.insertRecord(null, reading, CpuDataDao.TableType.CPUDATA, 5);

        CpuReading read = dao.loadCpuDataByAppName("org.example.app", 5);
        CpuStats back = read.getStats();
        assertEquals(55.5f, read.getCpuPercent(), 0f);
        assertEquals(61000, read.getTimestamp());
        assertEquals(100, back.getTotalTime());
        assertEquals(40, back.getPrevTotalTime());
        assertEquals(500, back.getPrevWallTime());
        assertEquals(61000, back.getCurrentTime());
        assertEquals(1000, back.getPrevTime());
        assertEquals(60f, back.getDeltaCpu(), 0f);
        assertEquals(60, back.getAccumulated());
        assertEquals(60f, back.getAverageLoad(), 0f);
        assertEquals(1, back.getSampleCount());
        assertEquals(60f, back.getCurrentLoad(), 0f);

        read.setCpuPercent(12f);
        // The loaded reading carries its stored identity, so the update must change exactly one
        // row and the new percent must read back.
        assertEquals(1, dao.updateRecord(read, CpuDataDao.TableType.CPUDATA, 5));
        assertEquals(12f, dao.loadCpuDataByAppName("org.example.app", 5).getCpuPercent(), 0f);
    }

    @Test
    public void collectionRecordsKeepTheirOwnColumns() {
        CpuDataDao dao = new CpuDataDao(RuntimeEnvironment.getApplication());
        dao.initTable(CpuDataDao.TableType.CPUDATA, 5);
        // Both tables are set up, and the COLLECTIONDATA row must still come back as an AppDetail
        // with its own package name and code size.
        dao.initTable(CpuDataDao.TableType.COLLECTIONDATA, 5);
        AppDetail detail = new AppDetail();
        detail.setPackageName("org.example.app");
        detail.setCodeSize(7);
        dao.insertRecord(null, detail, CpuDataDao.TableType.COLLECTIONDATA, 5);

        AppDetail back = (AppDetail) dao.loadRecords(CpuDataDao.TableType.COLLECTIONDATA, 5).get(0);
        assertEquals("org.example.app", back.getPackageName());
        assertEquals(7, back.getCodeSize());
    }
}
