/*
 * Tests BulletinModel's two sort orders, its distance and time texts, and a parcel round trip.
 * Each bulletin is parsed by Gson from JSON shaped as the API sends it. sorted sorts a copy and
 * returns the ids, so orders compare as lists. The time cases format a creation time 150 minutes
 * back in a GMT-05:00 zone and pair it with an offset of -5.
 */
package com.renvovia.pbso.models;

import android.content.res.Resources;
import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;

@RunWith(StandInRunner.class)
public class BulletinModelTest {

    /** As the API sends it: creation_date in the server's zone with that zone's offset in hours. */
    static BulletinModel bulletin(long id, String creationDate, int offset, Double distance) {
        // The distance is concatenated into the string, so a null Double is sent as the JSON
        // literal null.
        return new Gson().fromJson("{\"id\":" + id + ",\"creation_date\":\"" + creationDate + "\",\"offset\":" + offset
                + ",\"distance\":" + distance + "}", BulletinModel.class);
    }

    static List<Long> sorted(java.util.Comparator<BulletinModel> comparator, BulletinModel... bulletins) {
        List<BulletinModel> list = new ArrayList<>(Arrays.asList(bulletins));
        list.sort(comparator);
        List<Long> ids = new ArrayList<>();
        for (BulletinModel b : list) {
            ids.add(b.getId());
        }
        return ids;
    }

    @Test
    public void comparatorsPutNewestFirstAndNearestFirstWithNegativeDistancesLast() {
        // Newest first: bulletin 2 is a day after 1, and 3 is a few seconds before 1.
        assertEquals(Arrays.asList(2L, 1L, 3L), sorted(BulletinModel.COMPARATOR_BY_CREATION_DATE,
                bulletin(1, "2024-01-01 10:00:00", 0, null), bulletin(2, "2024-01-02 09:00:00", 0, null),
                bulletin(3, "2023-12-31 23:59:59", 0, null)));
        // Ascending by distance (0.5, 1.0, 3.0), then both -1.0 bulletins last. List.sort is
        // stable, so 2 stays before 5 when the two compare equal.
        assertEquals(Arrays.asList(3L, 4L, 1L, 2L, 5L), sorted(BulletinModel.COMPARATOR_BY_DISTANCE,
                bulletin(1, "", 0, 3.0), bulletin(2, "", 0, -1.0), bulletin(3, "", 0, 0.5),
                bulletin(4, "", 0, 1.0), bulletin(5, "", 0, -1.0)));
    }

    @Test
    public void distanceAndTimeTexts() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // null gives no text at all, while -1 gives the under-a-mile phrase. Positive miles round
        // half up with a matching plural: 1.49 gives 1 mile, 1.5 gives 2 miles.
        assertEquals("", bulletin(1, "", 0, null).getFormattedDistance(res));
        assertEquals("Less than a mile away", bulletin(1, "", 0, -1.0).getFormattedDistance(res));
        assertEquals("1 mile away", bulletin(1, "", 0, 1.49).getFormattedDistance(res));
        assertEquals("2 miles away", bulletin(1, "", 0, 1.5).getFormattedDistance(res));

        // Two and a half hours ago on a server five hours behind UTC.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        server.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        // The string carries the server's wall-clock time. Only by applying the -5 offset does the
        // model get 150 minutes, shown as 2 hours.
        String created = server.format(new Date(System.currentTimeMillis() - 150 * 60000));
        assertEquals("2 hours ago", bulletin(1, created, -5, null).getFormattedTimeDistance(res));
        // Distances of null, 0.0 and -1.0 all leave just the time, although -1 alone has its own
        // distance text. 3.2 gives 3 miles joined to the time by a comma.
        assertEquals("2 hours ago", bulletin(1, created, -5, 0.0).getFormattedTimeDistance(res));
        assertEquals("2 hours ago", bulletin(1, created, -5, -1.0).getFormattedTimeDistance(res));
        assertEquals("3 miles away, 2 hours ago", bulletin(1, created, -5, 3.2).getFormattedTimeDistance(res));

        // A details screen rebuilt after the host ended the app reads its bulletin from a parcel.
        Parcel parcel = Parcel.obtain();
        bulletin(1, created, -5, 3.2).writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the model is read back.
        parcel.setDataPosition(0);
        assertEquals("3 miles away, 2 hours ago", BulletinModel.CREATOR.createFromParcel(parcel).getFormattedTimeDistance(res));
    }
}
