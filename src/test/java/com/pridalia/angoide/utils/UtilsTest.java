/*
 * Robolectric tests for the Utils helpers: line and file lookup, tab labels, digit counting,
 * lenient int parsing, the id counter and action bar tab selection. They also check that a
 * CodeHandle survives a Parcel round trip and that handle equality follows the id rather than the
 * file. A SerializablePair must come back from Java serialization equal to the original.
 */
package com.pridalia.angoide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void indexOfLineGivesTheNewlineBeforeTheRow() {
        // Row 0 gives 0; any later row gives the index of the newline ending the row before it, so
        // row 1 gives 1 and row 2 gives 3; a row past the last line gives -1.
        assertEquals(0, Utils.indexOfLine("a\nb\nc", 0));
        assertEquals(1, Utils.indexOfLine("a\nb\nc", 1));
        assertEquals(3, Utils.indexOfLine("a\nb\nc", 2));
        assertEquals(-1, Utils.indexOfLine("a\nb\nc", 3));
    }

    @Test
    public void indexOfFileMatchesSpellingsOfOnePath() {
        // The first handle has no file, so indexOfFile must skip fileless entries without failing.
        ArrayList<CodeHandle> handles = new ArrayList<>(Arrays.asList(
                new CodeHandle(), new CodeHandle(new File("/x/a.go")), new CodeHandle(new File("/x/b.go"))));
        // "/x/../x/./b.go" normalises to "/x/b.go" and matches index 2; a null file matches
        // nothing, even with a fileless handle in the list.
        assertEquals(2, Utils.indexOfFile(handles, new File("/x/../x/./b.go")));
        assertEquals(-1, Utils.indexOfFile(handles, new File("/x/c.go")));
        assertEquals(-1, Utils.indexOfFile(handles, null));
    }

    @Test
    public void tabLabelMarksUnsavedFiles() {
        Context context = RuntimeEnvironment.getApplication();
        // A null file gives "New"; an unsaved file gets "*" before its bare name, not its path.
        assertEquals("New", Utils.getTabLabel(context, null, false));
        assertEquals("*main.go", Utils.getTabLabel(context, new File("/x/main.go"), true));
    }

    @Test
    public void numberHelpersAtTheirEdges() {
        // Zero counts as one digit; the pairs 9/10 and 99999/100000 check the boundaries where the
        // count changes.
        assertEquals(1, Utils.countDigits(0));
        assertEquals(1, Utils.countDigits(9));
        assertEquals(2, Utils.countDigits(10));
        assertEquals(5, Utils.countDigits(99999));
        assertEquals(6, Utils.countDigits(100000));
        assertEquals(10, Utils.countDigits(Integer.MAX_VALUE));
        // A negative value's sign is not counted, so -5 has one digit.
        assertEquals(1, Utils.countDigits(-5));
        assertEquals(12, Utils.parseIntOrDefault("12"));
        // Both unparsable text and null fall back to -1.
        assertEquals(-1, Utils.parseIntOrDefault("x"));
        assertEquals(-1, Utils.parseIntOrDefault(null));
        // The id counter is static state: after setting it to 41, each nextId call returns one
        // more, 42 then 43.
        Utils.setNextId(41);
        assertEquals(42, Utils.nextId());
        assertEquals(43, Utils.nextId());
    }

    @Test
    public void selectActionBarTabSelectsTheTab() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        // The tab listeners do nothing, as only the selected index is checked.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (String name : new String[]{"a.go", "b.go"}) {
            bar.addTab(bar.newTab().setText(name).setTabListener(new ActionBar.TabListener() {
                public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                }

                public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                }

                public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                }
            }));
        }
        // Selecting index 1 picks the "b.go" tab.
        Utils.selectActionBarTab(activity, 1);
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void codeHandlesTravelInParcelsAndAreEqualById() {
        CodeHandle handle = new CodeHandle(new File("/x/a.go"));
        handle.dirty = true;
        Parcel parcel = Parcel.obtain();
        handle.writeToParcel(parcel, 0);
        // The read position must be rewound to the start before the handle can be read back.
        parcel.setDataPosition(0);
        CodeHandle copy = (CodeHandle)CodeHandle.CREATOR.createFromParcel(parcel);
        // The copy equals the original and keeps its file and dirty flag.
        assertEquals(handle, copy);
        assertEquals(handle.file, copy.file);
        assertTrue(copy.dirty);
        assertFalse(copy.hasPersistentInfo);
        // A fresh handle for the same file is not equal, so equality does not follow the file.
        assertNotEquals(handle, new CodeHandle(handle.file));

        PersistentCodeHandle persistent = new PersistentCodeHandle(handle, "info", 7);
        assertEquals(handle.id, persistent.id);
        // The persistent handle copies the id, yet equals still reports the two as different.
        assertNotEquals(handle, persistent);
        assertTrue(persistent.hasPersistentInfo);
        // Clearing drops the flag and the info string but leaves persistentValue at 7.
        persistent.clearPersistentInfo();
        assertFalse(persistent.hasPersistentInfo);
        assertNull(persistent.persistentInfo);
        assertEquals(7, persistent.persistentValue);
    }

    @Test
    public void serializablePairSurvivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The pair holds an enum constant and a string, and the deserialised copy equals a freshly
        // built pair of the same contents.
        new ObjectOutputStream(bytes).writeObject(new SerializablePair<>(GoRunner.Tool.GO, "run /x/a.go"));
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new SerializablePair<>(GoRunner.Tool.GO, "run /x/a.go"), copy);
    }
}
