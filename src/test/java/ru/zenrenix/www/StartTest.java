/*
 * Launches the app with Robolectric through AppHost and asserts, via AppHost.shows, that the
 * MainAct content view shows the s_load_settings text; the finally block closes the host even when
 * the assertion fails.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.ui.MainAct;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheLoadingScreen() throws Exception {
        final AppHost host = new AppHost();
        try {
            final MainAct act = (MainAct) host.launch();
            assertTrue(AppHost.shows(act.findViewById(android.R.id.content), act.getString(R.string.s_load_settings)));
        } finally {
            host.close();
        }
    }
}
