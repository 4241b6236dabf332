/*
 * Drives the EDFood drop-off search from the home screen. The merchants screen opens the
 * set-location screen, where a typed query lists matching places. Choosing a place stores its
 * coordinates and area in shared preferences, and the set-location screen then reopens the
 * merchants screen. The merchants screen geocodes the stored place into a full address in its
 * drop-off field. The test checks the listed rows, the stored JSON and the final address text.
 */
package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodMerchantsActivity;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodSetLocationActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Choosing a drop-off place for EDFood through the Maps web services stand-in. */
public class MapsPlacesTest extends AppTestBase {

    @Test
    public void placeSearchListsGazetteerPlacesAndGeocodeFillsTheAddress() throws Exception {
        MainActivity main = signIn("+2348010000001", "123456");
        click(main, R.id.fragment_home_layout_button_edfood);
        // EDFood opens only after an asynchronous step, so the started activity is polled.
        waitUntil("EDFood", () -> shadowOf(main).peekNextStartedActivity() != null);
        EDFoodMerchantsActivity merchants = next(main, EDFoodMerchantsActivity.class);
        click(merchants, R.id.edfood_merchants_layout_dropoff);
        EDFoodSetLocationActivity search = next(merchants, EDFoodSetLocationActivity.class);

        RecyclerView results = search.findViewById(R.id.edfood_set_location_recycleview_results);
        // The results list gets its adapter while the screen sets up, so typing waits for it.
        waitUntil("the search box", () -> results.getAdapter() != null);
        type(search, R.id.edfood_set_location_edittext_dropoff, "lekki");
        // At least two rows, one for each of the two place names checked below.
        waitUntil("places", () -> results.getChildCount() >= 2);
        String listed = texts(results);
        assertTrue(listed, listed.contains("Lekki Phase 1") && listed.contains("Admiralty Way"));
        // The list is filtered by the query: a place that doesn't match "lekki" is not listed.
        assertTrue(listed, !listed.contains("Ikeja"));

        results.getChildAt(0).findViewById(R.id.child_set_location_layout_main).performClick();
        // The chosen place is first in the list, and its stored latitude 6.4478 marks that the
        // choice has been saved.
        waitUntil("the chosen place", () -> prefs().getString("key_location_data", "").contains("6.4478"));
        JSONObject dropOff = new JSONObject(prefs().getString("key_location_data", ""));
        assertEquals("6.4478", dropOff.getString("drop_off_lat"));
        assertEquals("NG", dropOff.getString("drop_off_area"));

        waitUntil("back to the merchants", () -> shadowOf(search).peekNextStartedActivity() != null);
        // Intents with no component are implicit; they are skipped until the explicit intent for
        // the merchants screen comes up.
        while (shadowOf(search).peekNextStartedActivity().getComponent() == null) {
            shadowOf(search).getNextStartedActivity(); // the device's location settings: no location here
        }
        EDFoodMerchantsActivity chosen = next(search, EDFoodMerchantsActivity.class);
        // Geocoding is asynchronous, so the address field is read only once the country name is
        // set.
        waitUntil("the geocoded address", () -> "Nigeria".equals(chosen.getCountryName()));
        assertEquals("Lekki Phase 1, Lekki, Lagos, Nigeria",
            ((EditText) chosen.findViewById(R.id.edfood_merchants_edittext_dropoff)).getText().toString());
    }
}
