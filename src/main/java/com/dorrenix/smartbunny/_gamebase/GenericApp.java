package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's application: its state and the trial, whose count of moves is kept in a record store.
 */
public abstract class GenericApp extends Application {
    private static final String TRIAL_STORE = "trial";

    public int maxTrialAction;
    public float playTime;
    public int score;
    /** The resource folder of the level, its images and sounds. */
    public String guiBase = "/res/";

    public final void updateActionCounter() {
        try {
            RecordStore store = RecordStore.openRecordStore(TRIAL_STORE, true);
            int count = actionCount(store) + 1;
            byte[] b = {(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count};
            if (store.getNumRecords() == 0)
                store.addRecord(b, 0, 4);
            else
                store.setRecord(1, b, 0, 4);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public final boolean reachedMaxActionCount() {
        try {
            RecordStore store = RecordStore.openRecordStore(TRIAL_STORE, true);
            int count = actionCount(store);
            store.closeRecordStore();
            return count >= maxTrialAction;
        } catch (RecordStoreException e) {
            // a count that can't be read ends the trial
            return true;
        }
    }

    private static int actionCount(RecordStore store) throws RecordStoreException {
        if (store.getNumRecords() == 0)
            return 0;
        byte[] b = store.getRecord(1);
        return b[0] << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }
}
