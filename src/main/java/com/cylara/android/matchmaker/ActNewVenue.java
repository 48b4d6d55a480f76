/*
 * Collects the details of a new venue and submits them as JSON. onCreate prefills the name from
 * the venueName extra, builds the type labels and prepares the map and an API client.
 * centerOnCurrentLocation moves the camera at most once, when a fix is available. a(LatLng) and
 * c(marker) place the venue marker and switch the layout between a map-only view and a split view
 * through setMapWeights. The type dialog edits a copy of selectedTypes, and the submit menu item
 * checks the marker, name and types before building the request body and starting
 * VenueCreateThread.
 */
package com.cylara.android.matchmaker;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.c$5;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the venue type field; the other interfaces supply the a(...)
 * and c(...) overrides further down.
 */
public class ActNewVenue extends BaseActivity implements
        View.OnClickListener, com.google.android.gms.common.api.k, com.google.android.gms.common.api.j,
        com.google.android.gms.maps.f, com.google.android.gms.maps.g
{
    /**
     * Type keys sent under "types". Index i pairs with venueTypeLabelIds[i] and selectedTypes[i],
     * so the arrays must keep the same order, and venueTypeLabelIds must be at least as long,
     * because onCreate indexes it by venueTypes.length.
     */
    private static final String venueTypes[] = {
            "bar",
            "restaurant",
            "cafe",
            "establishment",
            "food",
            "bowling_alley",
            "night_club",
            "university",
            "shopping_mall",
    };

    /**
     * An entry of 0 yields an empty label in onCreate instead of a getString call.
     */
    private static final int venueTypeLabelIds[] = {
            R.string.Bar,
            R.string.Restaurant,
            R.string.Cafe,
            R.string.Establishment,
            R.string.Food,
            R.string.BowlingAlley,
            R.string.NightClub,
            R.string.University,
            R.string.ShoppingMall,
    };

    /**
     * Committed type choices, all false at start; submit requires at least one true entry and
     * sends the matching keys.
     */
    boolean selectedTypes[] = new boolean[venueTypes.length];
    /**
     * Working copy edited by the open type dialog; it stays null until the dialog is first opened.
     */
    boolean pendingTypeSelection[];

    private String typeLabels[];

    private com.google.android.gms.maps.c map;
    /**
     * Null until a(LatLng) places a marker; submit refuses to proceed while it is null.
     */
    private com.google.android.gms.maps.model.d venueMarker;

    private com.google.android.gms.common.api.h apiClient;
    /**
     * Set once the camera has moved to a fix, so later centering calls do nothing.
     */
    private boolean locationCentered = false;
    /**
     * True while the instructions panel is visible; it decides whether a(LatLng) shows the
     * instructions or positions the marker.
     */
    private boolean instructionsShown = false;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        setContentView(R.layout.actnewvenue);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String venueName = getIntent().getStringExtra("venueName");
        // Without a venueName extra the screen closes at once, before any map or client is set up.
        if (venueName == null)
        {
            finish();
            return;
        }

        EditText edit = (EditText) findViewById(R.id.placename);
        edit.setText(venueName);

        typeLabels = new String[venueTypes.length];
        for (int i = 0; i < venueTypes.length; ++i)
        {
            int id = venueTypeLabelIds[i];
            typeLabels[i] = id != 0 ? getString(id) : "";
        }

        findViewById(R.id.venuetype).setOnClickListener(this);

        SupportMapFragment frag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        map = frag.a();

        // Every marker and camera step below dereferences map, so a missing map closes the
        // activity instead.
        if (map == null)
        {
            finish();
            return;
        }

        map.a(true);

        // Registers this activity as a listener directly on the map delegate
        try
        {
            map.a.a(new c$5(map, this));
        }
        catch (RemoteException e)
        {
            throw new com.google.android.gms.maps.model.e(e);
        }

        map.a(this);

        apiClient = new com.google.android.gms.common.api.i(this).a(com.google.android.gms.location.g.a)
                .a((com.google.android.gms.common.api.j) this).a((com.google.android.gms.common.api.k) this).a();

        // If apiClient is null, or e() or f() holds, centering is tried at once; otherwise b() is
        // called. a(Bundle) also calls centerOnCurrentLocation, so centering can happen from that
        // path too.
        if (apiClient == null || apiClient.e() || apiClient.f()) centerOnCurrentLocation();
        else apiClient.b();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menusubmit, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.submit:
                String placeName = ((EditText) findViewById(R.id.placename)).getText().toString().trim();

                // Submitting needs a placed marker, a non-blank name and at least one selected
                // type; otherwise a dialog explains and nothing is sent.
                boolean anyTypes = false;
                for (int i = 0; i < venueTypes.length; ++i)
                {
                    if (selectedTypes[i])
                    {
                        anyTypes = true;
                        break;
                    }
                }

                if (venueMarker == null || placeName.length() == 0 || !anyTypes)
                {
                    new AlertDialog.Builder(this, R.style.MyDialog).setTitle(R.string.InsufficentDetails).setMessage(R.string.InsufficentDetailsBlub).setPositiveButton(android.R.string.ok, null).create().show();
                    break;
                }

                try
                {
                    JSONObject json = new JSONObject();

                    json.put("name", placeName);

                    String phoneNumber = ((EditText) findViewById(R.id.phonenumber)).getText().toString().trim();
                    if (phoneNumber.length() > 0) json.put("phone_number", phoneNumber);

                    ArrayList<String> components = new ArrayList<String>();

                    String addressLine1 = ((EditText) findViewById(R.id.addressline1)).getText().toString().trim();
                    if (addressLine1.length() > 0) components.add(addressLine1);

                    String addressLine2 = ((EditText) findViewById(R.id.addressline2)).getText().toString().trim();
                    if (addressLine2.length() > 0) components.add(addressLine2);

                    String state = ((EditText) findViewById(R.id.state)).getText().toString().trim();
                    if (state.length() > 0) components.add(state);

                    String zip = ((EditText) findViewById(R.id.zip)).getText().toString().trim();
                    if (zip.length() > 0) components.add(zip);

                    String address = TextUtils.join(", ", components);
                    if (address.length() > 0) json.put("address", address);

                    // Only checked types are sent, in venueTypes order; the earlier check makes
                    // sure this array is never empty.
                    JSONArray venueTypesArray = new JSONArray();
                    for (int i = 0; i < venueTypes.length; ++i)
                    {
                        if (selectedTypes[i]) venueTypesArray.put(venueTypes[i]);
                    }
                    json.put("types", venueTypesArray);

                    String website = ((EditText) findViewById(R.id.website)).getText().toString().trim();
                    if (website.length() > 0) json.put("website", website);

                    // The marker's current position is the venue location, written under lat and
                    // lng.
                    LatLng location = venueMarker.c();
                    json.put("lat", location.b);
                    json.put("lng", location.c);

                    json.put("venue_type", "GOOOGLE_CUSTOM");

                    // The busy view is shown only after the thread starts; a JSONException thrown
                    // earlier skips both.
                    new VenueCreateThread(this, json).start();
                    findViewById(R.id.busy).setVisibility(View.VISIBLE);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.venuetype:
                // The dialog edits a clone, so Cancel leaves selectedTypes unchanged. OK adopts
                // the clone, and the next opening clones again, so the committed array is never
                // edited by an open dialog.
                pendingTypeSelection = selectedTypes.clone();

                new AlertDialog.Builder(this, R.style.MyDialog).setTitle(R.string.VenueType).setMultiChoiceItems(typeLabels, pendingTypeSelection, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        pendingTypeSelection[which] = isChecked;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        selectedTypes = pendingTypeSelection;
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AnalyticsTracker.setCustomDimension(this, null);
    }

    @Override
    protected void onDestroy()
    {
        // A client still waiting for a first fix is disconnected with the screen.
        if (apiClient != null)
            apiClient.c();
        super.onDestroy();
    }

    private void centerOnCurrentLocation()
    {
        if (!locationCentered)
        {
            // A null fix changes nothing, so a later call can still center the map.
            if (apiClient != null)
            {
                Location location = com.google.android.gms.location.g.b.a(apiClient);
                if (location != null)
                {
                    // The flag is set and the client is disconnected and nulled after the camera
                    // move. Only the first non-null fix moves the camera, and onDestroy then has
                    // no client to disconnect.
                    locationCentered = true;

                    com.google.android.gms.maps.model.c camera = new com.google.android.gms.maps.model.c();
                    camera.a = new LatLng(location.getLatitude(), location.getLongitude());
                    camera.b = Math.max(12.0f, map.a().c);
                    map.a(com.google.android.gms.maps.b.a(camera.a()));

                    apiClient.c();
                    apiClient = null;
                }
            }
        }
    }

    /**
     * Sets the LinearLayout weights of the map container and the details scroll view. (3, 0) gives
     * all the space to the map; (1, 2) gives the map one third and the details two thirds.
     */
    private void setMapWeights(int mapWeight, int detailsWeight)
    {
        View mapContainer = findViewById(R.id.mapcontainer);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
        params.weight = mapWeight;
        mapContainer.setLayoutParams(params);

        View detailsScrollView = findViewById(R.id.detailsscroll);
        params = (LinearLayout.LayoutParams) detailsScrollView.getLayoutParams();
        params.weight = detailsWeight;
        detailsScrollView.setLayoutParams(params);
    }

    @Override
    public final void a(int cause)
    {

    }

    @Override
    public final void a(Bundle bundle)
    {
        centerOnCurrentLocation();
    }

    @Override
    public final void a(ConnectionResult result)
    {

    }

    // First call shows the instructions; later calls place or move the venue marker
    @Override
    public final void a(LatLng position)
    {
        // On the first call, the instructions appear and the map takes the whole screen; no marker
        // is made until a later call.
        if (!instructionsShown)
        {
            findViewById(R.id.instructions).setVisibility(View.VISIBLE);
            instructionsShown = true;

            setMapWeights(3, 0);
        }
        else
        {
            if (venueMarker == null)
            {
                // Only one marker is kept: it is created once with the drawable and the
                // confirmation title, and after that it is only moved.
                MarkerOptions options = new MarkerOptions().a();
                options.b = position;
                options.h = true;
                options.c = getString(R.string.TapToConfirmLocation);
                options.e_2 = com.google.android.gms.maps.model.b.a(R.drawable.icon_bar_2);
                venueMarker = map.a(options);
            }
            else venueMarker.a(position);

            try
            {
                // A RemoteException is rethrown wrapped, so the failure leaves this method instead
                // of being ignored.
                venueMarker.a.g();
            }
            catch (RemoteException e)
            {
                throw new com.google.android.gms.maps.model.e(e);
            }
        }
    }

    @Override
    public final void c(com.google.android.gms.maps.model.d marker)
    {
        try
        {
            marker.a.h();
        }
        catch (RemoteException e)
        {
            throw new com.google.android.gms.maps.model.e(e);
        }

        // When the instructions were showing, the flag resets and the weights return to (1, 2).
        // The next a(LatLng) call then shows the instructions again instead of moving the marker.
        findViewById(R.id.instructions).setVisibility(View.GONE);
        if (instructionsShown)
        {
            instructionsShown = false;
            setMapWeights(1, 2);
        }
    }
}
