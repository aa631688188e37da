/*
 * Drives the See it, Say it tip form in MainActivity's See it tab. The runner's backend receives
 * each submitted tip as a map of fields. The tests cover the title, a description handed to the
 * tabs surviving recreation, validation dialogs, photos and videos from camera or gallery with
 * their EXIF or metadata positions, video location parsing and the homeland form. setUp fixes one
 * external storage root and installs MediaRows as the media store, and open binds the service,
 * builds the activity and waits for the form. The helpers click, answer dialogs and read results,
 * idling the main looper after each step.
 */
package com.renvovia.pbso.fragments.seesomething;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvovia.pbso.Host;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.StandInRunner;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StandInRunner.class)
public class SeeItSayItFragmentTest {
    private Application app;
    private File sdcard;
    /**
     * Kept so that recreate can rebuild the activity. a must then be fetched again from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /** The media store's row of what the gallery returns. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates sees the path the test sets.
         * null gives the row a null value.
         */
        static String path;

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] projection, String s, String[] args, String o) {
            // Answers any query with one row holding only path, so it fits only a one-column
            // projection.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] args) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Skips the first-launch location chooser.
        PBSOPreferences.setBoolean(app, "chooseLocation", true);
        // As on a device, DCIM lies under the external storage root the FileProvider serves (and
        // caches: so one root for all tests).
        sdcard = new File("target/sdcard").getAbsoluteFile();
        // Both roots point at sdcard, so camera output and picked files land in one tree the test
        // can read and write.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        // Registered under the media store authority, so MediaRows answers the fragment's lookup
        // of a gallery uri.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    }

    @Test
    public void seeItTabShowsTheTipFormUnderA911Title() {
        open(false);
        Spanned title = (Spanned) ((TextView) a.findViewById(R.id.title)).getText();
        // The first foreground-colour span on the title must cover exactly the text 911.
        ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals("911", title.subSequence(title.getSpanStart(span), title.getSpanEnd(span)).toString());
        assertTrue(((RadioButton) a.findViewById(R.id.rb_see_it_say_it)).isChecked());
        // The tabs open on the See it, Say it form by default.
        assertEquals(SeeItSayItFragment.class, child().getClass());
    }

    @Test
    public void aDescriptionHandedToTheTabsOutlivesTheirRecreation() {
        open(false);
        // Replaces the tab with one built from a description, tagged seeIt as child() expects.
        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_content, TabsSaySomethingFragment.instantiate("Seen at the park"), "seeIt").commitNow();
        // Recreation destroys the activity and builds a new one, so a must be fetched again.
        controller.recreate();
        a = controller.get();
        a.findViewById(R.id.rb_homeland_security).performClick();
        idle();
        // After recreation, the homeland form must still show the description handed to the tabs.
        assertEquals("Seen at the park", ((TextView) a.findViewById(R.id.description_edit_text)).getText().toString());
    }

    @Test
    public void tipIsSentWithTheFormAndPositionThenTheFormIsCleared() {
        open(true);
        Spinner categories = spinner(R.id.category_spinner);
        TextView description = a.findViewById(R.id.description_edit_text);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            names.add(categories.getItemAtPosition(i).toString());
        }
        // ids in string order: 1, 10, 2, ..., 5
        assertEquals(Arrays.asList("Select category", "Crime in progress (urgent)", "Other", "Drugs", "Theft",
                "Traffic", "Suspicious activity"), names);
        // The urgent entry at position 1 is drawn red and the entry at position 2 black.
        assertEquals(Color.RED, ((TextView) categories.getAdapter().getView(1, null, categories)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) categories.getAdapter().getView(2, null, categories)).getCurrentTextColor());
        assertEquals("Select region", spinner(R.id.location_spinner).getItemAtPosition(0).toString());
        // The placeholder plus six locations.
        assertEquals(7, spinner(R.id.location_spinner).getCount());
        // Position 2 is Other, which the id order above maps to category id 10.
        categories.setSelection(2);
        spinner(R.id.location_spinner).setSelection(2);
        // Importance position 1 is sent as Low.
        spinner(R.id.importance_spinner).setSelection(1);
        description.setText("A car parked on the lawn");
        type(R.id.name_edit_text, "Ann");
        type(R.id.phone_edit_text, "5550100");
        // lat and lon come from the GPS fix planted by open(true). location_id 2 is the second
        // entry after the placeholder.
        assertEquals(Map.of("path", "create_tip", "location_id", "2", "tip_category_id", "10", "importance", "Low",
                "tip_description", "A car parked on the lawn", "tip_creator_name", "Ann", "tip_creator_phone", "5550100",
                "lat", "26.7", "lon", "-80.1"), sent());
        // After a successful send, the form is cleared and the Bulletins tab is selected.
        assertEquals("", description.getText().toString());
        assertEquals(0, categories.getSelectedItemPosition());
        assertTrue(((RadioButton) a.findViewById(R.id.tab_bulletins)).isChecked());
    }

    @Test
    public void offlineInvalidUnlocatedAndRefusedTipsShowTheirDialogs() {
        open(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Having no active network must be caught before any field is checked.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.no_intenet_connection), submit());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Once back online, an empty description is the first failure.
        assertEquals(app.getString(R.string.no_description_error), submit());
        // Two spaces pass the description check, since the next error is about the name.
        type(R.id.description_edit_text, "  ");
        type(R.id.name_edit_text, "Al");
        // A two-letter name fails and a four-letter one passes.
        assertEquals(app.getString(R.string.name_error), submit());
        type(R.id.name_edit_text, "Alan");
        type(R.id.phone_edit_text, "55");
        // Two phone digits fail and three pass.
        assertEquals(app.getString(R.string.phone_error), submit());
        type(R.id.phone_edit_text, "555");
        // With no location fix, the form warns instead of failing. Negative opens settings, and
        // positive sends anyway.
        assertEquals(app.getString(R.string.tip_location_warning), submit());
        press(BUTTON_NEGATIVE);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof SettingsFragment);
        a.findViewById(R.id.back).performClick();
        idle();
        // Leaving for settings and coming back keeps what was typed.
        assertEquals("Alan", ((TextView) a.findViewById(R.id.name_edit_text)).getText().toString());
        assertEquals(app.getString(R.string.tip_location_warning), submit());
        press(BUTTON_POSITIVE);
        // Waits for the progress dialog to give way to the answer dialog.
        Host.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.failed_to_submit), message()); // the stand-in refuses a blank description
        press(BUTTON_POSITIVE); // the form stays for another try
        assertEquals("Alan", ((TextView) a.findViewById(R.id.name_edit_text)).getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.tab_see_it)).isChecked());
    }

    @Test
    public void photosAreTakenOrPickedPreviewedAndSentWithTheirPosition() throws Exception {
        open(true);
        a.findViewById(R.id.add_photo_button).performClick();
        idle();
        ListView items = dialog().getListView();
        // The attach chooser lists four sources.
        assertEquals(4, items.getCount());
        items.performItemClick(null, 0, 0); // take photo
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Taking a photo first asks for both storage permissions.
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The grants are set before the result, so a permission check in the callback sees them.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        jpeg(output(camera), 2400, 1200, ExifInterface.TAG_ORIENTATION, "6"); // turned 90 degrees
        // No result data is sent, because the camera wrote straight to the output uri.
        result(camera, null);
        // The 2400 x 1200 image with orientation 6 is turned upright to 1200 x 2400, then scaled
        // to 960 x 1920, keeping the 1:2 ratio.
        assertEquals(Arrays.asList(960, 1920), Arrays.asList(preview().getWidth(), preview().getHeight()));
        // A photo shows no play button.
        assertFalse(a.findViewById(R.id.video_play_btn).isShown());
        // The attachment must survive recreation before it is sent.
        controller.recreate();
        a = controller.get();
        type(R.id.description_edit_text, "Photo tip");
        Map<String, String> tip = sent();
        assertTrue(tip.get("filename").endsWith(".jpg"));
        // A camera photo is sent with the device's fix, 26.7 and -80.1, as its position.
        assertEquals(Arrays.asList("26.7", "-80.1"), Arrays.asList(tip.get("tip_file_lat"), tip.get("tip_file_lon")));

        // Sending moved the screen to Bulletins, so the See it tab is opened again.
        openSeeIt();
        // A gallery answer with no file behind it attaches nothing.
        MediaRows.path = null;
        attach(R.string.choose_from_gallery, null, null);
        result(shadowOf(a).getNextStartedActivityForResult(), new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertFalse(a.findViewById(R.id.attach_photo_panel).isShown());
        // The EXIF rationals give degrees, minutes and seconds: 26 + 30/60 = 26.5 N, and 81 + 0/60
        // = 81.0 W, sent as -81.0.
        File g = jpeg(new File(sdcard, "Pictures/g.jpg"), 300, 200, ExifInterface.TAG_GPS_LATITUDE, "26/1,30/1,0/1",
                ExifInterface.TAG_GPS_LATITUDE_REF, "N", ExifInterface.TAG_GPS_LONGITUDE, "81/1,0/1,0/1",
                ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        attach(R.string.choose_from_gallery, g, "content://media/external/images/media/7");
        // The 300-pixel gallery image is previewed at its own width.
        assertEquals(300, preview().getWidth());
        // With a photo already attached, the add button asks before replacing it, and No keeps the
        // current photo.
        a.findViewById(R.id.add_photo_button).performClick();
        idle();
        assertEquals(app.getString(R.string.add_new_photo_prompt), message());
        press(BUTTON_NEGATIVE);
        type(R.id.description_edit_text, "Gallery tip");
        tip = sent();
        // A picked file keeps its own name and byte size, and it carries its EXIF position.
        assertEquals(Arrays.asList("g.jpg", String.valueOf(g.length()), "26.5", "-81.0"), Arrays.asList(tip.get("filename"),
                tip.get("file_size"), tip.get("tip_file_lat"), tip.get("tip_file_lon")));
    }

    @Test
    public void videosAreRecordedOrPickedPlayedErasedAndTrimmedOnSending() throws Exception {
        open(true);
        // Read access is granted up front, so the gallery pick below needs no permission prompt.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // With no path given, the camera intent is left pending and answered here.
        attach(R.string.video_from_camera, null, null);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // Reports a 70 s clip 64 pixels wide. The returned frame is what the preview must show.
        Bitmap frame = video(output(camera), "70000", "64", null);
        result(camera, null);
        assertTrue(frame.sameAs(preview()));
        a.findViewById(R.id.video_play_btn).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Play opens a viewer on the same uri the camera wrote to.
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), play.getData());
        // Closing the attachment asks whether to erase the video, and Yes removes the panel.
        a.findViewById(R.id.close_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.erase_video_alert), message());
        press(BUTTON_POSITIVE);
        assertFalse(a.findViewById(R.id.attach_photo_panel).isShown());

        File picked = new File(sdcard, "Movies/v.mp4");
        // The location is an ISO 6709 string: signed latitude, then signed longitude.
        video(picked, "70000", "64", "+37.4219-122.0840/");
        attach(R.string.video_from_gallery, picked, "content://media/external/video/media/9");
        type(R.id.description_edit_text, "Video tip");
        Map<String, String> tip = sent();
        assertEquals(Arrays.asList("37.4219", "-122.084"), Arrays.asList(tip.get("tip_file_lat"), tip.get("tip_file_lon")));
        // Keeping 60 of 70 s is 60 / 70 ≈ 0.857 of an evenly encoded clip, which is under the 0.9
        // bound.
        assertTrue(Long.parseLong(tip.get("file_size")) < picked.length() * 0.9); // the first 60 of 70 s
    }

    @Test
    public void videoLocationIsSplitAtTheLongitudeSign() throws Exception {
        open(false);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        File picked = new File(sdcard, "Movies/video.mp4");
        // Each case holds the raw string, the expected latitude and the expected longitude. The
        // longitude starts at the second sign, leading and trailing zeros drop, and an altitude
        // after a third sign is ignored.
        String[][] cases = {{"+37.4219-122.0840/", "37.4219", "-122.084"}, {"-33.8688+151.2093/", "-33.8688", "151.2093"},
                {"+48.8584+002.2945/", "48.8584", "2.2945"}, {"-12.0464-077.0428/", "-12.0464", "-77.0428"},
                {"+27.5916+086.5640+8850/", "27.5916", "86.564"}};
        // Each pass rewrites the same file and attaches it again, and attach answers the replace
        // prompt.
        for (String[] c : cases) {
            video(picked, "1000", "64", c[0]);
            attach(R.string.video_from_gallery, picked, "content://media/external/video/media/9");
            SeeItSayItFragment form = (SeeItSayItFragment) child();
            assertEquals(c[0], Arrays.asList(c[1], c[2]), Arrays.asList(form.mediaLat, form.mediaLon));
        }
    }

    @Test
    public void homelandFormSendsAHomelandTipWithATranscodedVideo() throws Exception {
        open(true);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.rb_homeland_security).performClick();
        // Waits both for the homeland form and for its locations to load.
        Host.waitUntil(() -> child() instanceof HomelandFragment && spinner(R.id.location_spinner).getCount() > 1);
        assertEquals("Imminent threat (urgent)", spinner(R.id.category_spinner).getItemAtPosition(1).toString());
        // The homeland form hides importance, and no importance field is sent.
        assertEquals(View.GONE, a.findViewById(R.id.importance_layout).getVisibility());
        assertEquals(app.getString(R.string.homeland_security),
                ((TextView) a.findViewById(R.id.tv_see_it_say_it_title)).getText().toString());
        TextView description = a.findViewById(R.id.tv_see_it_say_it_description);
        assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
        // The description carries exactly one link and is made clickable.
        assertEquals(1, ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class).length);
        File picked = new File(sdcard, "Movies/hdclip.mp4");
        // A 1280 x 720 clip, 30 s long.
        video(picked, "30000", "1280", null);
        attach(R.string.video_from_gallery, picked, "content://media/external/video/media/10");
        spinner(R.id.category_spinner).setSelection(3);
        spinner(R.id.location_spinner).setSelection(1);
        type(R.id.description_edit_text, "Unattended bag");
        Map<String, String> tip = sent();
        // Homeland tips use their own path. Here, positions 3 and 1 come out as category 3 and
        // location 1.
        assertEquals(Arrays.asList("create_homeland_tip", "1", "3", "Unattended bag", null), Arrays.asList(tip.get("path"),
                tip.get("location_id"), tip.get("tip_category_id"), tip.get("tip_description"), tip.get("importance")));
        assertTrue(tip.get("filename").matches("hdclip\\d+\\.mp4")); // the m4m stand-in's copy
        assertTrue(picked.exists()); // the user's own video is kept

        openSeeIt();
        video(picked, null, "64", null); // its length untold: sent as it is
        attach(R.string.video_from_gallery, picked, "content://media/external/video/media/10");
        type(R.id.description_edit_text, "Unattended bag");
        // The file size sent equals the picked file's own length.
        assertEquals(String.valueOf(picked.length()), sent().get("file_size"));
    }

    private void open(boolean located) {
        // When located, grants fine location and plants a GPS fix at 26.7, -80.1, which tips then
        // report. Otherwise the form has no position.
        if (located) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(26.7);
            here.setLongitude(-80.1);
            // Stamped with the current time, so the fix is recent.
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        Host.bindApplicationService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        openSeeIt();
    }

    private void openSeeIt() {
        a.findViewById(R.id.tab_see_it).performClick();
        // Waits until locations have loaded beyond the placeholder entry.
        Host.waitUntil(() -> spinner(R.id.location_spinner).getCount() > 1);
    }

    private Fragment child() {
        // The form lives in the seeIt tab fragment's child manager, inside frame_fragment.
        return a.getSupportFragmentManager().findFragmentByTag("seeIt").getChildFragmentManager()
                .findFragmentById(R.id.frame_fragment);
    }

    private Spinner spinner(int id) {
        return a.findViewById(id);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private void type(int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Clicks submit and returns the message of the dialog that appears, which suits failures
     * caught before sending.
     */
    private String submit() {
        a.findViewById(R.id.submit_button).performClick();
        idle();
        return message();
    }

    /** Submits (a progress dialog shows), checks the answer is "submitted", presses OK, returns what the stand-in got. */
    private Map<String, String> sent() {
        // The tip count before submitting indexes the new tip, so tips sent earlier in the same
        // test are skipped.
        int count = StandInRunner.BACKEND.getTips().size();
        a.findViewById(R.id.submit_button).performClick();
        // The progress dialog must be showing right after the click, before any idling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.submitted), message());
        press(BUTTON_POSITIVE);
        return StandInRunner.BACKEND.getTips().get(count);
    }

    /** Picks a chooser entry, answering a replace prompt with yes; a gallery hands back uri with path as its row. */
    private void attach(int item, File path, String uri) {
        a.findViewById(R.id.add_photo_button).performClick();
        idle();
        // A dialog with no list is the replace prompt, and Yes leads on to the chooser.
        if (dialog().getListView() == null) {
            press(BUTTON_POSITIVE);
        }
        ListView items = dialog().getListView();
        // Finds the entry by its label, so the chooser's order does not matter.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(app.getString(item))) {
                items.performItemClick(null, i, 0);
            }
        }
        idle();
        // With no path, the started intent stays pending for the caller to answer.
        if (path != null) {
            // MediaRows must hold the path before the result is delivered, so the lookup made
            // while handling it finds the file.
            MediaRows.path = path.getPath();
            result(shadowOf(a).getNextStartedActivityForResult(), new Intent().setData(Uri.parse(uri)));
        }
    }

    private void result(ShadowActivity.IntentForResult started, Intent data) {
        // Always RESULT_OK. Idling then runs the handling posted to the main looper.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** The file the camera writes through the FileProvider uri it was handed. */
    private File output(ShadowActivity.IntentForResult camera) {
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri must come from the app's FileProvider authority.
        assertEquals("com.shieldConnectProtectCHP.provider", uri.getAuthority());
        // Maps the provider path under /external/ onto sdcard, so /external/DCIM/x.jpg becomes
        // sdcard/DCIM/x.jpg.
        File file = new File(sdcard, uri.getPath().substring("/external/".length()));
        file.getParentFile().mkdirs();
        return file;
    }

    private static File jpeg(File file, int width, int height, String... exif) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a blank RGB JPEG first. exif must then hold tag and value pairs, read two at a
        // time.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface tags = new ExifInterface(file.getPath());
        for (int i = 0; i < exif.length; i += 2) {
            tags.setAttribute(exif[i], exif[i + 1]);
        }
        tags.saveAttributes();
        return file;
    }

    /** Puts the 70 s MP4 fixture at file; the host reports the given metadata (16:9, with audio) and a first frame. */
    private static Bitmap video(File file, String millis, String width, String location) throws Exception {
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a test rewrite the same file for each case.
        Files.copy(Paths.get(SeeItSayItFragmentTest.class.getResource("/video_70s.mp4").toURI()), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, millis);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, width);
        // The height is width * 9 / 16 in integer math: 1280 gives 720, and 64 gives 36.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, String.valueOf(Integer.parseInt(width) * 9 / 16));
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_LOCATION, location);
        // A 64 x 36 frame registered at time 0.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        return frame;
    }

    private Bitmap preview() {
        // Reads the bitmap of the preview image, which these tests expect to be a BitmapDrawable.
        return ((BitmapDrawable) ((android.widget.ImageView) a.findViewById(R.id.photo_preview)).getDrawable()).getBitmap();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, which every helper here treats as an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // The text in the dialog's standard message view.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int which) {
        // Idles after the click so that whatever the button posts has run.
        dialog().getButton(which).performClick();
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
