/*
 * Checks that Team parses a JSON array, drops a team that lacks its colour and logo URLs, finds
 * teams by id, and keeps its fields through a Parcel round trip.
 */
package com.cylara.android.matchmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {

    @Test
    public void parsesTeamsAndDropsIncompleteOnes() throws Exception {
        // Only Reds has every field; Blues has only id and name, so it is dropped.
        ArrayList<Team> teams = Team.fromJsonArray(new JSONArray("[{\"id\":3,\"name\":\"Reds\",\"colour\":\"C8102E\","
                + "\"logo_url_x1\":\"a\",\"logo_url_x2\":\"b\",\"logo_url_x3\":\"c\"},{\"id\":4,\"name\":\"Blues\"}]"));
        assertEquals(1, teams.size());
        assertEquals("Reds", Team.findById(teams, 3).name);
        assertNull(Team.findById(teams, 4));

        Parcel parcel = Parcel.obtain();
        teams.get(0).writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        Team copy = Team.CREATOR.createFromParcel(parcel);
        assertEquals("b", copy.logoUrlX2);
        assertEquals(3, copy.id);
    }
}
