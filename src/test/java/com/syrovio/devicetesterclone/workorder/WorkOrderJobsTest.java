/*
 * Runs the work-order screens under Robolectric against `WorkOrderServer`, which `setUp` starts
 * fresh with a new `AppHost` for each test and `tearDown` stops. Most tests log in from the main
 * menu, then check the lists, forms and the app's `sharedPrefs` values. The helpers all read from
 * `host.current()`. `tap` clicks and settles, while `waitUntil` polls in 20 ms steps for up to 5
 * s. `count` returns -1 when a list or its adapter is missing, so a missing list differs from an
 * empty one.
 */
package com.syrovio.devicetesterclone.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovio.devicetesterclone.MainMenuActivity;
import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.stubs.AppHost;
import com.syrovio.devicetesterclone.stubs.WorkOrderServer;
import com.syrovio.devicetesterclone.workorder.fragments.ClientSelectFragment;
import com.syrovio.devicetesterclone.workorder.fragments.EditWorkOrderFragment;
import com.syrovio.devicetesterclone.workorder.models.Client;
import com.syrovio.devicetesterclone.workorder.models.WorkOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The work-order jobs, through the app's activities and fragments, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobsTest {
    /**
     * Holds the order in which `fillForm` takes its values: client id, type id, address, VIN,
     * model, plate and notes.
     */
    private static final int[] FORM = { R.id.clientid_value, R.id.typeid_value, R.id.address_value, R.id.vin_value,
            R.id.vehicle_model_value, R.id.registration_plate_value, R.id.notes_value };

    /**
     * Opens the preference file the app writes its login data to; mode 0 is `MODE_PRIVATE`.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", 0);
    private WorkOrderServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = WorkOrderServer.start();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInListsTheUsersOrdersNewestFirst() {
        logIn("tech123");
        // Both the list and the stored role must show up, since either may come first.
        waitUntil(() -> count(R.id.workOrderList) == 2 && prefs.contains("user_role"));
        assertFalse(prefs.getString("token", "").isEmpty());
        assertEquals("1", prefs.getString("user_id", null));
        assertEquals("technician", prefs.getString("user_role", null));
        // Newest first: order 3 is listed above order 1.
        assertEquals(3, order(0).getWorkOrderID());
        assertEquals(1, order(1).getWorkOrderID());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        logIn("wrong");
        // Waits for any toast, then checks that its text is the server's reply.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof AuthActivity);
        assertEquals("", prefs.getString("token", ""));
    }

    @Test
    public void storedTokenSkipsLoginOnlyWhileValid() {
        // `commit` writes at once, so the stale token is in place before the login screen reads
        // it.
        prefs.edit().putString("token", "token-of-an-earlier-run").commit();
        openLogin();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof AuthActivity);

        logIn("tech123");
        waitUntil(() -> host.current() instanceof UserHomeActivity);
        // After a good login, opening the login screen again goes straight on to the home screen.
        host.launch(new Intent(host.current(), AuthActivity.class));
        waitUntil(() -> host.current() instanceof UserHomeActivity);
    }

    @Test
    public void addWorkOrderPicksAClientThenSavesTheForm() {
        logIn("tech123");
        waitUntil(() -> count(R.id.workOrderList) == 2 && prefs.contains("user_id"));
        tap(R.id.addWorkOrderBtn);
        WorkorderCreation creation = (WorkorderCreation) host.current();
        // "LOGIS" in upper case still finds "Adriatic Logistics", so the filter ignores case.
        clientsAreListedAndFiltered("LOGIS", "Adriatic Logistics");

        tap(R.id.nextFragment);
        waitUntil(() -> creation.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof EditWorkOrderFragment);
        tap(R.id.previousFragment);
        // Going back reloads the client list with all three clients, not the filtered one.
        waitUntil(() -> creation.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof ClientSelectFragment
                && count(R.id.clientsList) == 3);
        tap(R.id.nextFragment);
        waitUntil(() -> view(R.id.clientid_value) != null);

        fillForm("2", "1", "Quay 7", "VIN4", "Caddy", "RI-400-DD", "GPS only");
        tap(R.id.createWorkOrderData);
        waitUntil(() -> host.current() instanceof UserHomeActivity && count(R.id.workOrderList) == 3);
        // The new order gets id 4 and comes first, being the newest.
        assertEquals(4, order(0).getWorkOrderID());
        assertEquals(2, order(0).getClientID());
        assertEquals("Caddy", order(0).getVehicle_model());
    }

    @Test
    public void clientSelectActivityListsAndFiltersClients() {
        logIn("tech123");
        waitUntil(() -> host.current() instanceof UserHomeActivity);
        host.launch(new Intent(host.current(), ClientSelectActivity.class));
        clientsAreListedAndFiltered("bus", "City Bus Company");

        // With the server stopped, the creation screen gets no clients, so `count` reports -1 for
        // a missing list or adapter.
        server.stop();
        host.launch(new Intent(host.current(), WorkorderCreation.class));
        ((SearchView) view(R.id.searchClients)).setQuery("bus", false);
        assertEquals(-1, count(R.id.clientsList));
    }

    @Test
    public void tappedOrderOpensReadOnlyAndLogoutClearsTheToken() {
        logIn("tech123");
        // Waits for the rows to be laid out too, since `getChildAt(0)` needs a row view.
        waitUntil(() -> count(R.id.workOrderList) == 2 && ((ListView) view(R.id.workOrderList)).getChildCount() == 2);
        ((ListView) view(R.id.workOrderList)).getChildAt(0).performClick();
        host.settle();
        assertTrue(host.current() instanceof EditWorkOrder);
        assertEquals("Sprinter", text(R.id.vehicle_model_value));
        assertEquals("3", text(R.id.clientid_value));
        // A tapped order opens read-only: fields are disabled and the create button is gone.
        assertFalse(view(R.id.notes_value).isEnabled());
        assertEquals(View.GONE, view(R.id.createWorkOrderData).getVisibility());

        host.back();
        tap(R.id.logoutBtn);
        assertTrue(host.current() instanceof MainMenuActivity);
        // The null default shows the token key is kept with an empty value rather than removed.
        assertEquals("", prefs.getString("token", null));
    }

    @Test
    public void editWorkOrderWithoutAnOrderCreatesOneAndRefreshShowsIt() throws Exception {
        logIn("tech123");
        waitUntil(() -> count(R.id.workOrderList) == 2 && prefs.contains("user_id"));
        UserHomeActivity home = (UserHomeActivity) host.current();
        // Opened with no order passed in, the form is editable and saving creates a new order.
        host.launch(new Intent(home, EditWorkOrder.class));
        assertTrue(view(R.id.clientid_value).isEnabled());
        fillForm("1", "2", "Depot 2", "VIN5", "Actros", "OS-500-EE", "");
        tap(R.id.createWorkOrderData);
        // Saving opens a new home activity; the older one stays behind it.
        waitUntil(() -> host.current() instanceof UserHomeActivity && host.current() != home);

        // Reads the private listener field of the androidx `SwipeRefreshLayout` and calls
        // `onRefresh` on the older home screen, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.workorderRefreshSwipe))).onRefresh();
        ListView homeList = home.findViewById(R.id.workOrderList);
        waitUntil(() -> homeList.getAdapter().getCount() == 3);
        assertEquals("Actros", ((WorkOrder) homeList.getAdapter().getItem(0)).getVehicle_model());
    }

    @Test
    public void badNumberInTheFormCreatesNothing() {
        logIn("tech123");
        waitUntil(() -> count(R.id.workOrderList) == 2 && prefs.contains("user_id"));
        host.launch(new Intent(host.current(), EditWorkOrder.class));
        // An empty type id leaves the screen open, and no order is created.
        fillForm("2", "", "Quay 7", "VIN6", "Golf", "ZG-600-FF", "");
        tap(R.id.createWorkOrderData);
        host.waitFor(500);
        assertTrue(host.current() instanceof EditWorkOrder);

        host.launch(new Intent(host.current(), WorkorderCreation.class));
        tap(R.id.nextFragment);
        waitUntil(() -> view(R.id.clientid_value) != null);
        // An empty client id is refused the same way in the two-step creation flow.
        fillForm("", "1", "Quay 7", "VIN6", "Golf", "ZG-600-FF", "");
        tap(R.id.createWorkOrderData);
        host.waitFor(500);
        assertTrue(host.current() instanceof WorkorderCreation);

        host.launch(new Intent(host.current(), UserHomeActivity.class));
        waitUntil(() -> ((ListView) view(R.id.workOrderList)).getAdapter() != null);
        // A freshly loaded home list still has the two orders, so neither bad form was saved.
        assertEquals(2, count(R.id.workOrderList));
    }

    /** Menu -> Work orders. */
    private void openLogin() {
        host.launch();
        tap(R.id.workorder);
    }

    /**
     * The username is always "tech"; only the password differs between tests.
     */
    private void logIn(String password) {
        openLogin();
        ((EditText) view(R.id.inputUsername)).setText("tech");
        ((EditText) view(R.id.inputPassword)).setText(password);
        tap(R.id.loginBtn);
    }

    private void clientsAreListedAndFiltered(String search, String found) {
        waitUntil(() -> count(R.id.clientsList) == 3);
        ((SearchView) view(R.id.searchClients)).setQuery(search, false);
        waitUntil(() -> count(R.id.clientsList) == 1);
        assertEquals(found, ((Client) ((ListView) view(R.id.clientsList)).getAdapter().getItem(0)).getName());
    }

    private void fillForm(String... values) {
        // At least as many values as `FORM` has fields are needed, or the loop indexes past the
        // end.
        for (int i = 0; i < FORM.length; i++) {
            ((EditText) view(FORM[i])).setText(values[i]);
        }
    }

    private void waitUntil(BooleanSupplier done) {
        // At most 250 steps of 20 ms, 5 s in all; the check after the loop passes if the last step
        // made it true.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            host.waitFor(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void tap(int id) {
        // Settling lets any activity or fragment started by the click come up before the next
        // lookup.
        view(id).performClick();
        host.settle();
    }

    private <T extends View> T view(int id) {
        return host.current().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int count(int listId) {
        ListView list = view(listId);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        return adapter == null ? -1 : adapter.getCount();
    }

    private WorkOrder order(int position) {
        return (WorkOrder) ((ListView) view(R.id.workOrderList)).getAdapter().getItem(position);
    }
}
