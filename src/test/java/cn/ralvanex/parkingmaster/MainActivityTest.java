/*
 * Checks that creating MainActivity under Robolectric ends the app instead of starting the bridge:
 * it must call System.exit(0), finish, kill its process and leave getBridge null. A temporary
 * SecurityManager turns the exit call into an exception so the test JVM keeps running, and the
 * previous manager is restored whatever happens.
 */
package cn.ralvanex.parkingmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Extends SecurityException so checkExit may throw it and carries the requested exit status.
     */
    static class ExitCalled extends SecurityException {
        final int status;
        ExitCalled(int status) { this.status = status; }
    }

    /** No build here is signed with the release key, so the launcher refuses to start. */
    @Test
    @SuppressWarnings("removal")
    public void startRefusesBuildNotSignedWithReleaseKey() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything else, and checkExit throws so System.exit never stops
        // the test runner.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
        Integer exitStatus = null;
        try {
            controller.create();
        } catch (ExitCalled e) {
            exitStatus = e.status;
        } finally {
            System.setSecurityManager(previous);
        }
        MainActivity activity = controller.get();
        // exitStatus stays null unless the exit was intercepted, so this also proves exit was
        // called.
        assertEquals(Integer.valueOf(0), exitStatus);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(activity.getBridge());
    }
}
