/*
 * Copies a CodeHandle's file, id and dirty flag and attaches a string and a number; clearing drops
 * the string and the persistent flag.
 */
package com.pridalia.angoide.utils;

public class PersistentCodeHandle extends CodeHandle {
    public String persistentInfo;
    public int persistentValue;

    public PersistentCodeHandle(CodeHandle handle, String info, int value) {
        super(handle.file, handle.id, handle.dirty);
        this.persistentInfo = info;
        this.persistentValue = value;
    }

    @Override
    public final void clearPersistentInfo() {
        super.clearPersistentInfo();
        persistentInfo = null;

    }
}
