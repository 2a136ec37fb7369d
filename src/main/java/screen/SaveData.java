/*
 * Wraps two RMS record stores, opened lazily and kept open between calls: one holds 104 game
 * records and the other 10 settings records. Each store is seeded with placeholder records
 * whenever it is found empty. Both access methods take a command code: 0 only opens and seeds, 1
 * reads record src_id, and 2 overwrites it with data. Every failure is swallowed and null is
 * returned.
 */
package screen;

import javax.microedition.rms.RecordStore;

/**
 * 存储数据
 */
public final class SaveData
{
    private RecordStore store;
    private RecordStore settings;
    
    /**
     * 根据标识操作记录的读取和保存
     * @param src_id 记录索引
     * @param data 保存数据
     * @param cmd 操作标识
     */
    public final byte[] accessRecord(int src_id, byte[] data, int cmd)
    {
        try
        {
            // Commands 4 (close) and 3 (close and delete the whole store) run before the store is
            // opened, so they never reseed it.
            if(cmd == 4)
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
                return null;
            }
            else if(cmd == 3)
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
                RecordStore.deleteRecordStore("weilan");
                return null;
            }
            if(store == null)
            {
                store = RecordStore.openRecordStore("weilan", true);
            }
            // Seeds record ids 1–104. Every record is 180 bytes with first byte -1, except record
            // id 14 (loop index 13), which is 360 bytes.
            if(store.getNumRecords() == 0)
            {
                byte[] initData = new byte[180];
                initData[0] = -1;    
                byte[] fastData = new byte[360];
                fastData[0] = -1;
                for(int i = 0;i < 104; i++)
                {
                    if (i == 13)
                    {
                        store.addRecord(fastData, 0, fastData.length);
                    }
                    else
                    {
                        store.addRecord(initData, 0, initData.length);
                    }
                }
            }
            if(cmd == 0)
            {
                return null;
            }
            else if(cmd == 1)
            {
                // src_id is an RMS record id, and these start at 1.
                return store.getRecord(src_id);
            }
            else if(cmd == 2)
            {
                // Replaces the whole record, so its length becomes data.length.
                store.setRecord(src_id, data, 0, data.length);
            }
        }
        catch(Exception err)
        {
        }
        return null;
    }
    
    /**
     * 存储数据
     * @param src_id 记录索引
     * @param data 保存数据
     * @param cmd 操作标识
     */
    public final byte[] accessSettings(int src_id, byte[] data, int cmd)
    {
        try
        {
            // Unlike accessRecord, opening and seeding happen before any command is checked, so
            // even command 4 first opens the store and then closes it.
            if (settings == null)
            {
                settings = RecordStore.openRecordStore("wsh", true);
            }
            if(settings.getNumRecords() == 0)
            {
                initRecords(true);
            }
            
            if(cmd == 0)
            {
                return null;
            }
            else if (cmd == 1)
            {
            	return settings.getRecord(src_id);
            }
            else if (cmd == 2)
            {
                settings.setRecord(src_id, data, 0, data.length);
            }
            else if (cmd == 3)
            {
                // Command 3 resets the records in place instead of deleting the store.
                initRecords(false);
            }
            else if (cmd == 4)
            {
                if(settings != null)
                {
                    settings.closeRecordStore();
                    settings = null;
                }

            }
        }
        catch(Exception err)
        {
        }
        return null;
    }
    
    /**
     * 初始化游戏数据记录
     * @param isFirst true时新增记录，false时重置已有记录（跳过第2条）
     */
    private void initRecords(boolean isFirst) throws Exception
    {
        // Each record is 20 bytes with first byte -1.
        byte[] data = new byte[20];
        data[0] = -1;
        for(int i = 0;i < 10; i++)
        {
            // Record id 2 (i == 1) keeps its content on a reset, while ids 1 and 3–10 are
            // overwritten. A reset assumes all 10 records exist.
            if (isFirst == false && i == 1)
            {
                continue;
            }
            if (isFirst == true)
            {
                settings.addRecord(data, 0, data.length);
            }
            else
            {
                settings.setRecord(i + 1, data, 0, data.length);
            }
        }
    }
}
