/*
 * Refers to an open source file by a numeric id, with flags for unsaved changes and for extra
 * persistent data, and can travel in a Parcel. Identity rests only on the id, so a handle stays
 * equal to itself even when its file changes. The parcel constructor and writeToParcel share one
 * field order.
 */
package com.pridalia.angoide.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class CodeHandle implements Parcelable {
    public File file;
    public final int id;
    public boolean hasPersistentInfo = false;
    public boolean dirty;

    public CodeHandle() {
        // Takes the next id from Utils and leaves the file null.
        this.id = Utils.nextId();
    }

    protected CodeHandle(File file, int id, boolean dirty) {
        this.file = file;
        this.id = id;
        this.dirty = dirty;
        // This constructor always marks the handle as carrying persistent info.
        this.hasPersistentInfo = true;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; booleans travel as 1 or 0.
     */
    public CodeHandle(Parcel p) {
        file = (File) p.readSerializable();
        id = p.readInt();
        hasPersistentInfo = p.readInt() == 1;
        dirty = p.readInt() == 1;
    }

    public CodeHandle(File file) {
        this();
        this.file = file;
    }

    @Override
    public String toString() {
        return "CodeHandle{" +
                "file=" + file +
                ", id=" + id +
                ", hasPersistentInfo=" + hasPersistentInfo +
                ", dirty=" + dirty +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Objects of different classes never match, so a CodeHandle and a PersistentCodeHandle
        // with the same id are unequal.
        if (o == null || getClass() != o.getClass()) return false;
        CodeHandle that = (CodeHandle) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CodeHandle createFromParcel(Parcel p) {
            return new CodeHandle(p);
        }

        public CodeHandle[] newArray(int size) {
            return new CodeHandle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeSerializable(file);
        p.writeInt(id);
        p.writeInt(hasPersistentInfo ? 1 : 0);
        p.writeInt(dirty ? 1 : 0);
    }

    public void clearPersistentInfo() {
        hasPersistentInfo = false;
    }
}
