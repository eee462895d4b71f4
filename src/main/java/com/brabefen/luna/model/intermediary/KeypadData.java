package com.brabefen.luna.model.intermediary;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.Keypad;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A keypad as the database keeps it between syncs, one row per keypad id, with the lock it is
 * paired to. A lock names its keypad by this id (LockData.keypadID).
 */
@Table(database = ModelDatabase.class)
public class KeypadData extends BaseModel {

    @Column
    @PrimaryKey
    String keypadID;

    @Column
    String serialNumber;

    @Column
    String lockID;

    public KeypadData() {
    }

    public KeypadData(Keypad keypad) {
        keypadID = keypad.getID();
        serialNumber = keypad.getSerial();
        lockID = keypad.getLockID();
    }

    public String getKeypadID() {
        return keypadID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLockID() {
        return lockID;
    }
}
