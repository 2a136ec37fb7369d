/*
 * Keeps a lazily created single instance holding an in-memory list of RecordEntry objects,
 * mirrored to record 1 of the "bill" store through ByteCodec. getInstance must run first: it
 * creates the store and, when the record check fails, seeds it with the one-byte placeholder.
 * saveRecord edits only the list. persist writes the whole list, or the placeholder when it is
 * empty, and load replaces the list from the stored bytes, so edits not followed by persist are
 * lost on the next load.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

final class BillStore {
    private static final byte[] defaultFlag = new byte[]{0x42};
    private Vector records = new Vector();
    private static BillStore instance = null;
   
    static BillStore getInstance() {
        if (instance == null) {
            instance = new BillStore();
            ByteCodec.touchStore("bill");
            if (!ByteCodec.hasRecords("bill",  1)) {
                ByteCodec.appendRecord("bill",  defaultFlag);
            }
        }
        return instance;
    }

    /**
     * 按名称查找记录实体
     *
     * @param name 名称
     * @return 记录实体, 没有则返回null
     */
    protected final RecordEntry findRecord(String name) {
        Enumeration e = this.records.elements();
        while (e.hasMoreElements()) {
            RecordEntry r = (RecordEntry) e.nextElement();
            if (r.getName2().equals(name)) {
                return r;
            }
        }
        return null;
    }
    /**
     * 保存记录实体
     *
     * @param r 记录实体
     */
    protected final void saveRecord(RecordEntry r) {
        // An entry whose level has reached its score is dropped rather than kept; e.g. level 5
        // with score 5 removes it from the list.
        if (r != null && r.getLevel()>= r.getScore()) {
            this.records.removeElement(r);
        }
        else {
            if (this.records.contains(r)) {
                // contains matched by equals, but the stored entry is then looked up by name and
                // overwritten in place with copyFrom, so the list keeps its original object.
                RecordEntry tmpR = this.findRecord(r.getName2());
                tmpR.copyFrom(r);
            }
            else {
                this.records.addElement(r);
            }
        }
    }
/**
 * 写入记录存储
 */
    protected final void persist() {
        if (this.records.isEmpty()) {
            ByteCodec.write("bill", 1, defaultFlag);
        }
        else {
            Enumeration enu = this.records.elements();
            Vector tmpV = new Vector();
            while (enu.hasMoreElements()) {
                RecordEntry re = (RecordEntry) enu.nextElement();
                tmpV.addElement(re.toBytes());
            }
            ByteCodec.write("bill", 1, ByteCodec.packVectors(tmpV));
        }
    }

    /**
     * Load record store.
     */
    protected final void load() {
        try {
            byte[] data = ByteCodec.readRecord("bill",  1);
            // A one-byte record is the placeholder persist writes for an empty list, so the
            // current list is kept as it is.
            if (data.length == 1) {
                return;
            }
            Vector tmpV = ByteCodec.unpackVectors(data);
            Vector vec = new Vector(tmpV.size());
            Enumeration enu = tmpV.elements();
            while (enu.hasMoreElements()) {
                RecordEntry re = new RecordEntry();
                re.fromBytes((byte[]) enu.nextElement());
                vec.addElement(re);
            }
            // The list is swapped only after every entry decoded; an exception during reading or
            // decoding is printed and leaves the previous list in place.
            this.records.removeAllElements();
            this.records = null;
            this.records = vec;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
