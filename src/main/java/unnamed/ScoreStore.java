/*
 * Keeps the top five scores with their names, plus three progress bytes, and moves them to and
 * from record 1 of the "scores" record store. load reads the bytes, then five entries of an int
 * score, a length byte and that many name bytes. save writes the same layout, replacing record 1,
 * or adding it when the store is empty. insertScore changes only memory, so save must follow for a
 * new entry to last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The high-score table, best first, and the saved progress (bytes[2]: the highest unlocked
 * level), kept in one record of the MIDP record store.
 */
public final class ScoreStore {
    public byte[] bytes = new byte[3];
    public int[] scores = new int[5];
    /**
     * Every name starts as an empty array, so save can write the table before any record has been
     * loaded.
     */
    public byte[][] names = new byte[5][0];

    public void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            // A new store has no records, so the defaults stay in place.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                in.readFully(bytes);
                for (int i = 0; i < 5; i++) {
                    scores[i] = in.readInt();
                    names[i] = new byte[in.readByte()];
                    in.readFully(names[i]);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Scores " + e);
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(data);
            out.write(bytes);
            for (int i = 0; i < 5; i++) {
                out.writeInt(scores[i]);
                out.writeByte(names[i].length);
                out.write(names[i]);
            }
            byte[] record = data.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Scores " + e);
        }
    }

    /** Puts the score in its place in the table; the lowest row drops out. */
    public void insertScore(int score, byte[] name) {
        for (int i = 0; i < 5; i++) {
            // Because the test is >=, a score equal to a stored one goes above it: 40 into 50, 40,
            // 30, 20, 10 lands at row 1 and gives 50, 40, 40, 30, 20.
            if (score >= scores[i]) {
                for (int j = 4; j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
                scores[i] = score;
                names[i] = name;
                return;
            }
        }
    }
}
