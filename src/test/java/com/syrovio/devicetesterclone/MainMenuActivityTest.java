/*
 * Checks from the launched MainMenuActivity that the diagnostics button opens HomeActivity and the
 * work-order button opens AuthActivity.
 */
package com.syrovio.devicetesterclone;

import static org.junit.Assert.assertTrue;

import com.syrovio.devicetesterclone.stubs.AppHost;
import com.syrovio.devicetesterclone.workorder.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Test
    public void menuOpensDiagnosticsAndWorkOrders() throws Exception {
        AppHost host = new AppHost();
        assertTrue(host.launch() instanceof MainMenuActivity);

        host.current().findViewById(R.id.diagnostics).performClick();
        host.settle();
        assertTrue(host.current() instanceof HomeActivity);

        // Back returns to the menu so the second button can be tapped on the same host.
        host.back();
        host.current().findViewById(R.id.workorder).performClick();
        host.settle();
        assertTrue(host.current() instanceof AuthActivity);
    }
}
