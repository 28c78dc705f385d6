/*
 * Robolectric tests for GoUtils: parsing go build output into ErrorEntry records, and deciding
 * from the bundled archive's name whether the installed Go version needs updating, where versions
 * compare part by part as numbers.
 */
package com.pridalia.angoide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridalia.angoide.ui.ErrorsFragment.ErrorEntry;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoUtilsTest {
    @Test
    public void parseErrorsReadsGoOutput() {
        File base = new File("/src");
        List<ErrorEntry> errors = GoUtils.parseErrors(base, "Building...\n# command-line-arguments\n"
                + "./a.go:3:5: x: y\nb.go:7: no column\n\nexit status 2\n");
        assertEquals(3, errors.size());
        assertEquals(new File(base, "./a.go"), errors.get(0).file);
        assertEquals(3, errors.get(0).line);
        assertEquals(5, errors.get(0).column);
        assertEquals(" x: y", errors.get(0).description);
        assertEquals(7, errors.get(1).line);
        assertEquals(-1, errors.get(1).column);
        assertEquals(" no column", errors.get(1).description);
        assertNull(errors.get(2).file);
        assertEquals(-1, errors.get(2).line);
        assertEquals("exit status 2", errors.get(2).description);
    }

    @Test
    public void needsUpdateComparesVersionsByNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The archive name found for the test application is the one whose version the checks
        // below compare against.
        assertEquals("go1.19.AnGoIde.zip", GoUtils.findGoArchive(context));
        // With no version saved yet, an update is always needed.
        assertTrue(GoUtils.needsUpdate(context));
        GoUtils.saveInstalledVersion(context, "1.9");
        // "1.9" is older than the archive's 1.19 because 9 < 19 as numbers, though as strings
        // "1.9" would sort after "1.19".
        assertTrue(GoUtils.needsUpdate(context));
        GoUtils.saveInstalledVersion(context, "1.19");
        assertFalse(GoUtils.needsUpdate(context));
        GoUtils.saveInstalledVersion(context, "1.20");
        // An installed 1.20 is newer than the archive's 1.19, so no update is needed.
        assertFalse(GoUtils.needsUpdate(context));
        // The "go" prefix and ".AnGoIde.zip" suffix are stripped, keeping all three version parts.
        assertEquals("1.4.2", GoUtils.extractVersion("go1.4.2.AnGoIde.zip"));
    }
}
