/*
 * Pins down VersionUtils. isUpdateAvailable should be true only when the second version is newer
 * than the first, compared number by number. It should be false when either side does not parse.
 * parseVersion should give the shared UNKNOWN instance for unreadable text and keep the three
 * numbers of a version with a suffix.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version rule that the upgrade notice rests on. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {
    @Test
    public void anUpdateIsOnlyANewerVersionComparedPartByPart() {
        assertTrue(VersionUtils.isUpdateAvailable("5.30.0", "5.30.1"));
        assertTrue(VersionUtils.isUpdateAvailable("4.99.99", "5.0.0"));
        // 5.9 against 5.10 is compared as numbers, 9 below 10, even though the text "9" sorts
        // after "10"; the -beta suffix does not stop the parse.
        assertTrue(VersionUtils.isUpdateAvailable("5.9.0-beta", "5.10.0"));
        assertFalse(VersionUtils.isUpdateAvailable("5.30.0", "5.30.0"));
        assertFalse(VersionUtils.isUpdateAvailable("5.31.0", "5.30.9"));
    }

    @Test
    public void unreadableVersionsNeverAskForAnUpdate() {
        assertFalse(VersionUtils.isUpdateAvailable("", "5.30.1"));
        assertFalse(VersionUtils.isUpdateAvailable("5.30", "5.30.1"));
        assertFalse(VersionUtils.isUpdateAvailable("5.30.0", "latest"));
        assertSame(VersionUtils.Version.UNKNOWN, VersionUtils.parseVersion("v5.30.0"));
        assertEquals(new VersionUtils.Version(5, 30, 2), VersionUtils.parseVersion("5.30.2-rc1"));
    }
}
