package com.elvenia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class GlobalHistoryManagerTest {

    /** The history rows once there are at least count of them, read off the main thread as Room wants. */
    static List<HistoryItemEntity> waitForRows(int count) throws Exception {
        HistoryDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).historyDao();
        List<HistoryItemEntity> rows = null;
        for (int i = 0; i < 100 && (rows == null || rows.size() < count); i++, java.lang.Thread.sleep(50)) {
            rows = Executors.newSingleThreadExecutor().submit(dao::getAllOrderedByTime).get();
        }
        return rows;
    }

    @Test
    public void revisitKeepsOneRowWithTheNewerTime() throws Exception {
        GlobalHistoryManager manager = GlobalHistoryManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addOrUpdateHistory("threads", 7);
        long firstVisit = waitForRows(1).get(0).getVisitTime();
        java.lang.Thread.sleep(5);
        manager.addOrUpdateHistory("threads", 7);
        manager.addOrUpdateHistory("resources", 7);
        List<HistoryItemEntity> rows = waitForRows(2);

        assertEquals(2, rows.size());
        HistoryItemEntity thread = rows.get(0).getType().equals("threads") ? rows.get(0) : rows.get(1);
        assertEquals(7, thread.getItemId());
        assertTrue(thread.getVisitTime() > firstVisit);
    }
}
