/*
 * Runs the tip report screen: the user chooses a location and a category from lists loaded from
 * the server, an importance, a description, an optional name and phone, and an attachment chosen
 * through selectMedia. Camera and gallery results come back through onActivityResult, which stores
 * a file path, a preview and media coordinates in fields that sendRequest later reads. The submit
 * button checks connectivity and isValid, then submitTip reads the form on the main thread and
 * calls sendRequest on a background thread, where a video may be trimmed and transcoded before the
 * multipart upload. Categories load first and, once they succeed with no locations held, start the
 * location load. File paths, media coordinates and both lists are kept across recreation through
 * the saved instance state.
 */
package com.renvovia.pbso.fragments.seesomething;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovia.pbso.FlurryAgentWrapper;
import com.renvovia.pbso.R;
import com.renvovia.pbso.RealPathUtil;
import com.renvovia.pbso.TranscodeUtils;
import com.renvovia.pbso.TrimVideoUtils;
import com.renvovia.pbso.fragments.BaseFragment;
import com.renvovia.pbso.fragments.SettingsFragment;
import com.renvovia.pbso.models.CategoryModel;
import com.renvovia.pbso.models.LocationModel;
import com.renvovia.pbso.network.BaseResponse;
import com.renvovia.pbso.network.NetworkCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Calls enqueueCall, getApiService, getMainActivity, getLastKnownLocation and
 * showInternetConnectionError, which it inherits through BaseFragment.
 */
public class SeeItSayItFragment extends BaseFragment {

    /**
     * Keys for onSaveInstanceState and onCreate. The two list keys hold the spinner data, so a
     * recreated fragment does not fetch the lists again.
     */
    private static final String CATEGORIES = "categories";
    private static final String LOCATIONS = "locations";
    /**
     * Argument key for text that prefills the description once; onViewCreated removes it after
     * use.
     */
    static final String DESCRIPTION_ARG = "description";

    private static final String PHOTO_FILE_PATH = "photoFilePath";
    private static final String IMAGE_LATITUDE = "latitude";
    private static final String IMAGE_LONGITUDE = "longitude";
    private static final String VIDEO_FILE_PATH = "videoFilePath";

    /**
     * Request codes for the camera and gallery intents; onActivityResult picks the photo or video
     * branch by them.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 13331;
    private static final int PICK_IMAGE_REQUEST_CODE = 13332;

    private static final int PICK_VIDEO_REQUEST_CODE = 5;
    private static final int RECORD_VIDEO_REQUEST_CODE = 4;

    /**
     * 60000 ms. sendRequest trims only videos whose reported duration is strictly greater than
     * this.
     */
    static final long VIDEO_MAX_LENGTH_MILLIS = TimeUnit.MINUTES.toMillis(1);

    public static final String TAG = SeeItSayItFragment.class.getSimpleName();
    /**
     * Permission request codes; onRequestPermissionsResult maps each back to the media action that
     * asked for storage access, so that action can run once access is granted.
     */
    private static final int READ_EXTERNAL_STORAGE_IMAGE_REQUEST_CODE = 2;
    private static final int READ_EXTERNAL_STORAGE_VIDEO_REQUEST_CODE = 3;
    private static final int READ_EXTERNAL_STORAGE_RECORD_VIDEO_REQUEST_CODE = 4;
    private static final int READ_EXTERNAL_STORAGE_CAPTURE_PHOTO_REQUEST_CODE = 5;

    // data
    private ArrayList<CategoryModel> categories;
    /**
     * Both lists back the spinner adapters built in onCreate and are refilled in place by
     * loadCategories and loadLocations, each with a placeholder at index 0. Reassigning either
     * field after onCreate would leave its adapter showing the old list.
     */
    private ArrayList<LocationModel> locations;
    /**
     * Scaled and oriented preview of an attached photo; recycled whenever the attachment is
     * cleared or the view is destroyed. Video thumbnails are shown without being kept here.
     */
    private Bitmap imageBitmap;
    /**
     * Absolute path of the attached or pending photo. capturePhoto sets it before the camera
     * opens, and sendRequest prefers it over videoFilePath when both are set.
     */
    String photoFilePath;
    /**
     * Absolute path of the attached or pending video, set by recordVideo before recording or from
     * the gallery pick in onActivityResult.
     */
    String videoFilePath;
    /**
     * Coordinates of the attachment as decimal strings, from photo EXIF, the video's location
     * metadata or the device's last known location. sendRequest sends them as image coordinates,
     * separate from the device coordinates of the tip.
     */
    String mediaLat;
    String mediaLon;

    // views
    private AppCompatSpinner locationsSpinner;
    private AppCompatSpinner categoriesSpinner;
    private AppCompatSpinner importanceSpinner;
    private EditText descriptionEditText;
    private EditText nameEditText;
    private EditText phoneEditText;
    private Button addPhotoButton;
    private ImageView photoPreview;
    private View attachPhotoView;
    private View playVideoView;

    // adapters

    private ArrayAdapter<CategoryModel> categoryModelArrayAdapter;
    private ArrayAdapter<LocationModel> locationModelArrayAdapter;

    /**
     * Builds the fragment with a description to prefill; onViewCreated copies it into the
     * description field.
     */
    public static SeeItSayItFragment instantiate(String description) {
        Bundle args = new Bundle();
        args.putString(SeeItSayItFragment.DESCRIPTION_ARG, description);
        SeeItSayItFragment result = new SeeItSayItFragment();
        result.setArguments(args);
        return result;
    }

    /**
     * Registers the fragment for options menu callbacks from construction on.
     */
    public SeeItSayItFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Restores or creates the data lists before any view exists, because the adapters built here
     * wrap those exact list objects and onViewCreated attaches them to the spinners.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoFilePath = savedInstanceState.getString(PHOTO_FILE_PATH);
            mediaLat = savedInstanceState.getString(IMAGE_LATITUDE);
            mediaLon = savedInstanceState.getString(IMAGE_LONGITUDE);
            categories = savedInstanceState.getParcelableArrayList(CATEGORIES);
            locations = savedInstanceState.getParcelableArrayList(LOCATIONS);
            videoFilePath = savedInstanceState.getString(VIDEO_FILE_PATH);
        } else {
            categories = new ArrayList<>();
            locations = new ArrayList<>();
        }
        // Category adapter that colours the item whose id is 1 red and every other item black,
        // both in the closed spinner and in its drop-down. Each row sets a colour explicitly
        // because a recycled convertView would otherwise keep the colour of the row it last
        // showed.
        categoryModelArrayAdapter = new ArrayAdapter<CategoryModel>(getActivity(),
                android.R.layout.simple_spinner_item, android.R.id.text1, categories) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cast the spinner collapsed item (non-popup item) as a text view
                View view;
                // The placeholder added by loadCategories has id -1, so it is drawn black.
                if (categories.get(position).id == 1) {
                    view = super.getView(position, convertView, parent);
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.RED);
                } else {
                    view = super.getView(position, convertView, parent);
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.BLACK);
                }

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (categories.get(position).id == 1) {
                    view = super.getDropDownView(position, convertView, parent);
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.RED);
                } else {
                    view = super.getDropDownView(position, convertView, parent);
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.BLACK);
                }

                return view;
            }
        };
        categoryModelArrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        // Plain adapter for locations; ArrayAdapter shows each LocationModel through its toString.
        locationModelArrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, android.R.id.text1, locations);
        locationModelArrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_see_it_say_it, container, false);
    }

    /**
     * Binds views, restores the attachment preview from the saved paths, and starts the category
     * load only when no categories were restored, so a rotation does not fetch the lists again.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        locationsSpinner = view.findViewById(R.id.location_spinner);
        locationsSpinner.setAdapter(locationModelArrayAdapter);
        categoriesSpinner = view.findViewById(R.id.category_spinner);
        categoriesSpinner.setAdapter(categoryModelArrayAdapter);
        importanceSpinner = view.findViewById(R.id.importance_spinner);
        descriptionEditText = view.findViewById(R.id.description_edit_text);
        // The argument is removed after use, so a later onViewCreated on this fragment does not
        // put the original text back over what the user typed.
        if (getArguments() != null && getArguments().containsKey(DESCRIPTION_ARG)) {
            descriptionEditText.setText(getArguments().getString(DESCRIPTION_ARG));
            getArguments().remove(DESCRIPTION_ARG);
        }
        nameEditText = view.findViewById(R.id.name_edit_text);
        phoneEditText = view.findViewById(R.id.phone_edit_text);
        photoPreview = view.findViewById(R.id.photo_preview);
        addPhotoButton = view.findViewById(R.id.add_photo_button);
        addPhotoButton.setOnClickListener(onClickListener);
        attachPhotoView = view.findViewById(R.id.attach_photo_panel);
        playVideoView = view.findViewById(R.id.video_play_btn);
        // Opens the attached video in an external player. It reads videoFilePath at click time, so
        // it needs a video to be attached.
        playVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File f = new File(videoFilePath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A content URI from the app's FileProvider is passed instead of a file URI,
                // because newer Android versions do not let a raw file URI be handed to other
                // apps.
                Uri uri = FileProvider.getUriForFile(getActivity(),
                        "com.shieldConnectProtectCHP.provider", f);
                intent.setData(uri);
                List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Read access is granted to every activity that can handle the intent, since any
                // of them may be the one that opens it and the FileProvider URI is otherwise
                // unreadable to them.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(intent);
            }
        });
        // A restored photo is decoded again from its file, because the bitmap itself is not saved;
        // the play button stays hidden for photos.
        if (!TextUtils.isEmpty(photoFilePath)) {
            attachPhotoView.setVisibility(VISIBLE);
            playVideoView.setVisibility(GONE);
            // Scales first and orients second, so the rotation works on the smaller bitmap; each
            // step recycles its input when it makes a new one.
            imageBitmap = orientateBitmap(photoFilePath, scaleBitmap(BitmapFactory.decodeFile(photoFilePath, null)));
            photoPreview.setImageBitmap(imageBitmap);
        } else if (!TextUtils.isEmpty(videoFilePath)) {
            playVideoView.setVisibility(VISIBLE);
            attachPhotoView.setVisibility(VISIBLE);
            MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
            mMMR.setDataSource(videoFilePath);
            // The sync frame closest to time 0 serves as the thumbnail.
            Bitmap thumb = mMMR.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // The rotation metadata key is only available from API 17. Below that, or when the
            // video has no rotation, the thumbnail is shown as the first sync frame was stored.
            if (Build.VERSION.SDK_INT >= 17) {
                String rotation = mMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    thumb = rotateImage(thumb, Integer.parseInt(rotation));
                }
            }
            photoPreview.setImageBitmap(thumb);
        } else {
            attachPhotoView.setVisibility(GONE);
        }
        Button submit = view.findViewById(R.id.submit_button);
        submit.setOnClickListener(onClickListener);
        View closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(onClickListener);
        // An empty list means nothing was restored; loadCategories also loads locations once it
        // succeeds.
        if (categories.size() == 0) {
            loadCategories();
        }
    }

    /**
     * Shared click handler for the close, submit and add-photo buttons, chosen by view id.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close_btn: {
                    String messageText;
                    // The prompt names a photo when a photo path is set, and a video otherwise,
                    // including when nothing is attached.
                    if (!TextUtils.isEmpty(photoFilePath)) {
                        messageText = getString(R.string.erase_photo_alert);
                    } else {
                        messageText = getString(R.string.erase_video_alert);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setMessage(messageText)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming clears every attachment field and recycles the
                                    // preview bitmap, so sendRequest sends no attachment and no
                                    // media coordinates.
                                    photoFilePath = null;
                                    mediaLat = null;
                                    mediaLon = null;
                                    photoPreview.setImageBitmap(null);
                                    if (imageBitmap != null) {
                                        imageBitmap.recycle();
                                    }
                                    imageBitmap = null;
                                    videoFilePath = null;
                                    attachPhotoView.setVisibility(GONE);
                                }
                            })
                            .setNegativeButton(R.string.no, null);
                    builder.show();
                    break;
                }
                case R.id.submit_button:
                    // Checks the active network first; a null NetworkInfo counts as offline and
                    // stops the submit with an error dialog.
                    ConnectivityManager cm =
                            (ConnectivityManager) getActivity()
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();
                    if (!isConnected) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.no_intenet_connection))
                                .setTitle(R.string.error)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                        builder.show();
                        break;
                    }
                    // isValid shows its own error dialog, so a failed check needs nothing more
                    // here.
                    if (isValid()) {
                        // With no working location provider the user sees the tip_location_warning
                        // message and may send anyway, in which case submitTip also finds no
                        // working provider and sends no device coordinates, or open
                        // SettingsFragment instead.
                        if (getMainActivity().getPbsoApplication().getLocationProvidersWorkingCount() > 0) {
                            submitTip();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.tip_location_warning))
                                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            submitTip();
                                        }
                                    })
                                    .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getMainActivity().showFragment(new SettingsFragment());
                                        }
                                    });
                            builder.show();
                        }
                    }
                    break;
                case R.id.add_photo_button:
                    // selectMedia either offers the four media sources or, with an attachment
                    // present, first asks whether to replace it.
                    selectMedia();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fetches locations and rebuilds the list with a select_region placeholder first, so index 0
     * is never a real location and submitTip maps it to null. A failed call shows a connection
     * dialog whose button retries; an unsuccessful HTTP response leaves the list as it was.
     */
    private void loadLocations() {

        enqueueCall(getApiService().getLocations(), new NetworkCallback<LocationModel[]>() {
            @Override
            public void onResponse(Response<LocationModel[]> response) {
                if (response.isSuccessful()) {
                    LocationModel[] l = response.body();
                    locations.clear();
                    locations.add(new LocationModel(getString(R.string.select_region)));
                    Collections.addAll(locations, l);
                    locationModelArrayAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                showInternetConnectionError(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadLocations();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Fetches categories as a map from id string to name and rebuilds the list with a placeholder
     * of id -1 first, then starts the location load if none are held yet. A failed call retries
     * through a connection dialog, as in loadLocations.
     */
    private void loadCategories() {
        enqueueCall(getCategories(), new NetworkCallback<HashMap<String, String>>() {

            @Override
            public void onResponse(Response<HashMap<String, String>> response) {
                if (response.isSuccessful()) {
                    HashMap<String, String> c = response.body();
                    categories.clear();
                    try {
                        categories.add(new CategoryModel(-1, getString(R.string.select_category)));
                        ArrayList<String> temp = new ArrayList<>(c.keySet());
                        // Ids are sorted as strings, not numbers, so keys 1, 2 and 10 appear in
                        // the spinner as 1, 10, 2.
                        Collections.sort(temp);
                        for (String id : temp) {
                            String category = c.get(id);
                            // Entries whose name is null are skipped, so the list can hold fewer
                            // entries than the map.
                            if (category != null) {
                                categories.add(new CategoryModel(Integer.valueOf(id), category));
                            }
                        }
                        categoryModelArrayAdapter.notifyDataSetChanged();
                    } catch (IllegalStateException ignore) {
                        // fragment not attached
                    }
                    // Locations load only after a successful category response, so they are not
                    // fetched while categories keep failing.
                    if (locations.size() == 0) {
                        loadLocations();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                showInternetConnectionError(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadCategories();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Supplies the call that loadCategories enqueues; each load, including each retry, gets a
     * fresh Call from the Retrofit service.
     */
    Call<HashMap<String, String>> getCategories() {
        return getApiService().getCategories();
    }

    /**
     * Recycles the photo preview and drops view references. The paths and lists stay in their
     * fields, so onViewCreated can rebuild the preview when the view returns.
     */
    @Override
    public void onDestroyView() {
        if (imageBitmap != null) {
            imageBitmap.recycle();
        }
        imageBitmap = null;
        categoriesSpinner = null;
        descriptionEditText = null;
        nameEditText = null;
        phoneEditText = null;
        addPhotoButton = null;
        photoPreview = null;
        attachPhotoView = null;
        super.onDestroyView();
    }

    /**
     * Drops the adapters with the fragment; onCreate builds new ones the next time the fragment is
     * created.
     */
    @Override
    public void onDestroy() {
        categoryModelArrayAdapter = null;
        locationModelArrayAdapter = null;
        super.onDestroy();
    }

    /**
     * Saves the attachment paths, media coordinates and both lists for onCreate to read back; the
     * preview bitmap is not saved and is decoded again from its path.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PHOTO_FILE_PATH, photoFilePath);
        outState.putString(IMAGE_LATITUDE, mediaLat);
        outState.putString(IMAGE_LONGITUDE, mediaLon);
        outState.putParcelableArrayList(LOCATIONS, locations);
        outState.putParcelableArrayList(CATEGORIES, categories);
        outState.putString(VIDEO_FILE_PATH, videoFilePath);
    }

    /**
     * Handles camera and gallery results for photos and videos. Each branch ends with a path in
     * photoFilePath or videoFilePath, a preview in photoPreview and, where known, media
     * coordinates, then asks the media scanner to index the file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE_REQUEST_CODE || requestCode == TAKE_PHOTO_REQUEST_CODE) {
                attachPhotoView.setVisibility(VISIBLE);
                playVideoView.setVisibility(GONE);
                // A gallery pick returns a content URI, so the file path is read from the DATA
                // column of the media store.
                if (requestCode == PICK_IMAGE_REQUEST_CODE) { // pick photo from gallery
                    Uri selectedImageUri = data.getData();
                    String[] projection = {MediaStore.MediaColumns.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null,
                            null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        // With no row, or a null DATA value, photoFilePath keeps its previous
                        // value, and the decode below then decides whether anything is attached.
                        if (cursor.moveToFirst() && !cursor.isNull(column_index)) {
                            photoFilePath = cursor.getString(column_index);
                            try {
                                // Only a photo whose EXIF holds a position sets the media
                                // coordinates; otherwise they keep their previous values.
                                ExifInterface ei = new ExifInterface(photoFilePath);
                                float[] latLong = new float[2];
                                boolean hasLatLong = ei.getLatLong(latLong);
                                if (hasLatLong) {
                                    mediaLat = String.valueOf(latLong[0]);
                                    mediaLon = String.valueOf(latLong[1]);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                    }
                } else {
                    // A fresh camera photo has no stored position, so the device's last known
                    // location, if any, stands for where it was taken.
                    Location lastKnown = getLastKnownLocation();
                    if (lastKnown != null) {
                        mediaLat = String.valueOf(lastKnown.getLatitude());
                        mediaLon = String.valueOf(lastKnown.getLongitude());
                    }
                }
                // A pick with no file, or a file that is no image, leaves nothing attached.
                Bitmap picked = TextUtils.isEmpty(photoFilePath) ? null : BitmapFactory.decodeFile(photoFilePath, null);
                if (picked == null) {
                    photoFilePath = null;
                    mediaLat = null;
                    mediaLon = null;
                    attachPhotoView.setVisibility(GONE);
                    return;
                }
                // The bitmap decoded for the check above is reused for the preview, scaled and
                // then oriented by its EXIF tag.
                imageBitmap = orientateBitmap(photoFilePath, scaleBitmap(picked));
                photoPreview.setImageBitmap(imageBitmap);
                // Asks the media scanner to index the file so it shows up in gallery apps; files
                // picked from the gallery are sent too.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(photoFilePath);
                mediaScanIntent.setData(Uri.fromFile(f));
                getActivity().sendBroadcast(mediaScanIntent);
            } else if (requestCode == RECORD_VIDEO_REQUEST_CODE || requestCode == PICK_VIDEO_REQUEST_CODE) {

                // A recorded video was written to the path set in recordVideo, so only a picked
                // one needs its URI resolved to a file path through RealPathUtil.
                if (requestCode == PICK_VIDEO_REQUEST_CODE) {
                    videoFilePath = RealPathUtil.getRealPath(getContext(), data.getData());
                }
                MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
                // setDataSource rejects a missing or unreadable path with
                // IllegalArgumentException; the path is then cleared, an error dialog is shown and
                // the preview is left unchanged.
                try {
                    mMMR.setDataSource(videoFilePath);
                } catch (IllegalArgumentException e) {
                    videoFilePath = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.corrupted_video_msg)
                            .setTitle(R.string.error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    return;
                }
                Bitmap thumb = mMMR.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                String location = mMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                // Turned as the video plays, like the preview restored in onViewCreated.
                String rotation = mMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (thumb != null && rotation != null) {
                    thumb = rotateImage(thumb, Integer.parseInt(rotation));
                }

                // Without location metadata, only a recorded video falls back to the device
                // location; a picked video keeps whatever media coordinates were set before.
                if (TextUtils.isEmpty(location)) {
                    if (requestCode == RECORD_VIDEO_REQUEST_CODE) {
                        Location lastKnown = getLastKnownLocation();
                        if (lastKnown != null) {
                            mediaLat = String.valueOf(lastKnown.getLatitude());
                            mediaLon = String.valueOf(lastKnown.getLongitude());
                        }
                    }
                } else {
                    // Splits the container's ISO 6709 location string, such as
                    // "+37.4219-122.0840/" or, with an altitude, "+27.5916+086.5640+8850/", before
                    // each sign and at the final '/'. The first part is the latitude, the second
                    // the longitude. A string with only one part leaves mediaLat and mediaLon as
                    // they were.
                    String[] parts = location.split("(?=[+-])|/");
                    if (parts.length > 1) {
                        mediaLat = String.valueOf(Float.parseFloat(parts[0]));
                        mediaLon = String.valueOf(Float.parseFloat(parts[1]));
                    }
                }
                // Unlike the photo branch, nothing is kept in imageBitmap, so clearing a video
                // attachment has no bitmap to recycle.
                attachPhotoView.setVisibility(VISIBLE);
                photoPreview.setImageBitmap(thumb);
                playVideoView.setVisibility(VISIBLE);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(videoFilePath);
                mediaScanIntent.setData(Uri.fromFile(f));
                getActivity().sendBroadcast(mediaScanIntent);
            }
        } else {
            // Any other result code, such as a cancelled camera, clears both paths, including the
            // one capturePhoto or recordVideo set before launching.
            photoFilePath = null;
            videoFilePath = null;
        }
    }

    /**
     * Resumes the media action that asked for storage permission. Both READ and WRITE are
     * requested and one granted entry is enough: the loop runs the action on the first grant and
     * then breaks, so it runs once. If nothing is granted, or grantResults is empty, nothing
     * happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_RECORD_VIDEO_REQUEST_CODE:
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        recordVideo();
                        break;
                    }
                }
                break;
            case READ_EXTERNAL_STORAGE_VIDEO_REQUEST_CODE:
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        pickVideo();
                        break;
                    }
                }
                break;
            case READ_EXTERNAL_STORAGE_CAPTURE_PHOTO_REQUEST_CODE:
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        capturePhoto();
                        break;
                    }
                }
                break;
            case READ_EXTERNAL_STORAGE_IMAGE_REQUEST_CODE:
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        pickImage();
                        break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Rotates by the given degrees into a new filtered bitmap. For 90 or 270 degrees the width and
     * height swap, so a 1920 by 1080 source becomes 1080 by 1920. The source is not recycled here;
     * orientateBitmap does that.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Shows the four media sources when nothing is attached. Otherwise it asks whether to replace
     * the current photo or video and, on yes, clears it and calls itself again, which then takes
     * the first branch.
     */
    private void selectMedia() {
        if (TextUtils.isEmpty(photoFilePath) && TextUtils.isEmpty(videoFilePath)) {
            final CharSequence[] items = {
                    getString(R.string.take_photo),
                    getString(R.string.choose_from_gallery),
                    getString(R.string.video_from_camera),
                    getString(R.string.video_from_gallery)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The tapped item is matched by comparing its text with the string resources
                    // in this order, not by its index.
                    if (items[item].equals(getString(R.string.take_photo))) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            capturePhoto();
                        } else {
                            // Without READ_EXTERNAL_STORAGE, both storage permissions are
                            // requested, and the action waits for onRequestPermissionsResult under
                            // its own request code.
                            requestPermissions(new String[]{
                                            READ_EXTERNAL_STORAGE,
                                            WRITE_EXTERNAL_STORAGE},
                                    READ_EXTERNAL_STORAGE_CAPTURE_PHOTO_REQUEST_CODE);
                        }
                    } else if (items[item].equals(getString(R.string.choose_from_gallery))) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            pickImage();
                        } else {
                            requestPermissions(new String[]{
                                            READ_EXTERNAL_STORAGE,
                                            WRITE_EXTERNAL_STORAGE},
                                    READ_EXTERNAL_STORAGE_IMAGE_REQUEST_CODE);
                        }
                    } else if (items[item].equals(getString(R.string.video_from_camera))) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            recordVideo();
                        } else {
                            requestPermissions(new String[]{
                                            READ_EXTERNAL_STORAGE,
                                            WRITE_EXTERNAL_STORAGE},
                                    READ_EXTERNAL_STORAGE_RECORD_VIDEO_REQUEST_CODE);
                        }
                    } else if (items[item].equals(getString(R.string.video_from_gallery))) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            pickVideo();
                        } else {
                            requestPermissions(new String[]{
                                            READ_EXTERNAL_STORAGE,
                                            WRITE_EXTERNAL_STORAGE},
                                    READ_EXTERNAL_STORAGE_VIDEO_REQUEST_CODE);
                        }
                    }
                }
            });
            builder.show();
        } else {
            String message;
            if (!TextUtils.isEmpty(photoFilePath)) {
                message = getString(R.string.add_new_photo_prompt);
            } else {
                message = getString(R.string.add_new_video_prompt);
            }
            new AlertDialog.Builder(getContext()).setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            photoFilePath = null;
                            mediaLat = null;
                            mediaLon = null;
                            photoPreview.setImageBitmap(null);
                            if (imageBitmap != null) {
                                imageBitmap.recycle();
                            }
                            imageBitmap = null;
                            videoFilePath = null;
                            attachPhotoView.setVisibility(GONE);
                            selectMedia();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * Asks a gallery app for one image, launched through the parent fragment with
     * PICK_IMAGE_REQUEST_CODE.
     */
    private void pickImage() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        this.getParentFragment()
                .startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
    }

    /**
     * Same launch as pickImage, with a video MIME type and PICK_VIDEO_REQUEST_CODE.
     */
    private void pickVideo() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        this.getParentFragment()
                .startActivityForResult(intent, PICK_VIDEO_REQUEST_CODE);
    }

    /**
     * Launches the camera to write a new JPEG into the public DCIM directory, named by the current
     * time in milliseconds. The path is stored before launching because, with EXTRA_OUTPUT set,
     * the camera returns no path of its own, and onActivityResult reads the file from
     * photoFilePath.
     */
    private void capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                System.currentTimeMillis() + ".jpg");
        photoFilePath = photoFile.getAbsolutePath();
        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.shieldConnectProtectCHP.provider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        this.getParentFragment()
                .startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
    }

    /**
     * Same pattern as capturePhoto, for video: a .3gp file in DCIM named by the time in
     * milliseconds, with its path kept in videoFilePath for onActivityResult and sendRequest.
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                System.currentTimeMillis() + ".3gp");
        videoFilePath = videoFile.getAbsolutePath();
        Uri videoURI = FileProvider.getUriForFile(getActivity(), "com.shieldConnectProtectCHP.provider", videoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
        this.getParentFragment()
                .startActivityForResult(intent, RECORD_VIDEO_REQUEST_CODE);
    }

    /**
     * Checks the form in order and reports only the first failure in a dialog. A description is
     * required, while name and phone may be empty but, if given, need at least 3 characters.
     */
    boolean isValid() {
        boolean result = true;
        String errorText = "";
        if (descriptionEditText.length() == 0) {
            errorText = getString(R.string.no_description_error);
            result = false;
        } else if (nameEditText.length() > 0 && nameEditText.length() < 3) {
            errorText = getString(R.string.name_error);
            result = false;
        } else if (phoneEditText.length() > 0 && phoneEditText.length() < 3) {
            errorText = getString(R.string.phone_error);
            result = false;
        }

        if (!result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(errorText)
                    .setTitle(R.string.error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
        return result;
    }

    /**
     * Shrinks a decoded photo to 1920 wide for landscape or 1080 high for portrait, keeping its
     * aspect ratio. It recycles the input when it makes a new bitmap, so callers must use only the
     * returned one. Square images and landscape images up to 1920 wide are returned unchanged.
     */
    private static Bitmap scaleBitmap(Bitmap originalBitmap) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // Landscape example: 4000 by 3000 gives a ratio of 4000 / 1920 = 2.083, so the result is
        // 1920 by 1440.
        if (width > height && width > 1920) {
            float ratio = (float) width / 1920;
            width = 1920;
            height = (int) (height / ratio);
        } else if (height > width && (width > 1080 || height > 1920)) {
            float ratio = (float) height / 1080;
            height = 1080;
            width = (int) (width / ratio);
        }
        Bitmap scaledBitmap;
        if (width == originalBitmap.getWidth() && height == originalBitmap.getHeight()) {
            scaledBitmap = originalBitmap;
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
        }
        if (originalBitmap != scaledBitmap) {
            originalBitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Rotates a bitmap by the EXIF orientation of the file it came from. 90, 180 and 270 are
     * applied, while normal, undefined or mirrored tags and an unreadable file leave it unrotated.
     * When a rotated copy is made, the input is recycled, so callers must use only the returned
     * bitmap.
     */
    private static Bitmap orientateBitmap(String photoFilePath, Bitmap originalBitmap) {
        Bitmap rotatedBitmap = originalBitmap;
        try {
            ExifInterface ei = new ExifInterface(photoFilePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = rotateImage(originalBitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = rotateImage(originalBitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = rotateImage(originalBitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (IOException ignored) {
        }
        if (rotatedBitmap != originalBitmap) {
            originalBitmap.recycle();
        }
        return rotatedBitmap;
    }

    /**
     * Sends the form in an AsyncTask. onPreExecute reads the views and the device location on the
     * main thread, doInBackground runs the blocking sendRequest, and onPostExecute shows the
     * result string. A success clears the form and moves to the bulletins tab.
     */
    void submitTip() {
        new AsyncTask<Void, Void, String>() {
            // Form values captured on the main thread, because the views are read only there.
            Long locationId;
            Integer categoryId;
            String importance;
            String description;
            String creatorName;
            String creatorPhone;
            String lat;
            String lon;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Position 0 holds the placeholder, so it and a missing selection send no location
                // id; category is handled the same way.
                locationId =
                        locationsSpinner.getSelectedItemPosition() == 0 ||
                                locationsSpinner.getSelectedItem() == null ?
                                null : ((LocationModel) locationsSpinner.getSelectedItem()).getId();
                categoryId =
                        categoriesSpinner.getSelectedItemPosition() == 0 ||
                                categoriesSpinner.getSelectedItem() == null ?
                                null : ((CategoryModel) categoriesSpinner.getSelectedItem()).id;
                // Importance at position 0 sends no value; any other position sends the selected
                // item as a string.
                importance =
                        importanceSpinner.getSelectedItemPosition() == 0 ?
                                null : (String) importanceSpinner.getSelectedItem();
                description = descriptionEditText.getText().toString();
                // Empty name and phone become null, so sendRequest builds no part for them.
                creatorName =
                        nameEditText.length() == 0 ?
                                null : nameEditText.getText().toString();
                creatorPhone =
                        phoneEditText.length() == 0 ?
                                null : phoneEditText.getText().toString();
                // Device coordinates are read only while a location provider is working; otherwise
                // lat and lon stay null and no device position is sent.
                if (getMainActivity().getPbsoApplication().getLocationProvidersWorkingCount() > 0) {
                    Location lastKnown = getLastKnownLocation();
                    if (lastKnown != null) {
                        lat = String.valueOf(lastKnown.getLatitude());
                        lon = String.valueOf(lastKnown.getLongitude());
                    }
                }
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.app_name), getString(R.string.submitting));
                // The progress dialog cannot be cancelled, so it stays up until onPostExecute
                // dismisses it.
                progressDialog.setCancelable(false);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread because sendRequest may trim and transcode a video and
                // executes the network call synchronously.
                return sendRequest(
                        locationId,
                        categoryId,
                        importance,
                        description,
                        creatorName,
                        creatorPhone,
                        lat,
                        lon
                );
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The report event and the result dialog follow both the success and the failure
                // message; only a success clears the form.
                FlurryAgentWrapper.onReportSent();
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage(result)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A tip that was not sent keeps its form for another try.
                                if (!getString(R.string.submitted).equals(result)) {
                                    return;
                                }
                                // Clears the same attachment fields as the close button, then
                                // resets the spinners to position 0 and empties the text fields.
                                photoFilePath = null;
                                mediaLat = null;
                                mediaLon = null;
                                photoPreview.setImageBitmap(null);
                                if (imageBitmap != null) {
                                    imageBitmap.recycle();
                                }
                                imageBitmap = null;
                                videoFilePath = null;
                                attachPhotoView.setVisibility(GONE);
                                locationsSpinner.setSelection(0);
                                categoriesSpinner.setSelection(0);
                                importanceSpinner.setSelection(0);
                                descriptionEditText.setText("");
                                nameEditText.setText("");
                                phoneEditText.setText("");
                                // Hides the keyboard if a view still has focus, before switching
                                // tabs.
                                View view = getActivity().getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getActivity()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                // Moves to the bulletins tab through the main activity once the
                                // form is cleared.
                                getMainActivity().navigateToTab(R.id.tab_bulletins);
                            }
                        });
                builder.show();
            }
        }.execute();
    }

    /**
     * Builds the multipart parts and executes createTip. It returns the submitted string on a
     * successful response and the failed_to_submit string otherwise, and onPostExecute tells them
     * apart by that text. It reads photoFilePath, videoFilePath, mediaLat and mediaLon from the
     * fields as they are when it runs, not from values captured in onPreExecute.
     */
    String sendRequest(Long locationId,
                       Integer categoryId,
                       String importance,
                       String description,
                       String creatorName,
                       String creatorPhone,
                       String lat,
                       String lon) {
        RequestBody bodyAttachment = null;
        RequestBody bodyLocationId;
        RequestBody bodyCategoryId;
        RequestBody bodyImportance;
        RequestBody bodyDescription;
        RequestBody bodyCreatorName;
        RequestBody bodyCreatorPhone;
        RequestBody bodyLat;
        RequestBody bodyLon;
        RequestBody bodyImageLat;
        RequestBody bodyImageLon;
        RequestBody bodyFileName = null;
        File attachmentFile = null;
        // True only while attachmentFile is a file this method created by trimming or transcoding,
        // so the user's own photo or video is never deleted.
        boolean deleteFileOnFinish = false;
        MediaType textPlain = MediaType.parse("text/plain");

        // A photo path takes precedence; a video is examined only when no photo is set.
        if (!TextUtils.isEmpty(photoFilePath)) {
            attachmentFile = new File(photoFilePath);
            bodyAttachment =
                    RequestBody.create(
                            MediaType.parse("image/*"),
                            attachmentFile
                    );
            // The file name is sent as its own text part next to the attachment.
            bodyFileName = RequestBody.create(textPlain, attachmentFile.getName());
        } else if (!TextUtils.isEmpty(videoFilePath)) {
            attachmentFile = new File(videoFilePath);

            // check video duration
            MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
            mMMR.setDataSource(videoFilePath);
            String duration = mMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A video without a duration is not trimmed.
            long durationMillis = duration == null ? 0 : Long.parseLong(duration);
            // Example: a duration of "75000" exceeds 60000, so the video is trimmed to its first
            // minute; "60000" is sent whole.
            if (durationMillis > VIDEO_MAX_LENGTH_MILLIS) {
                try {
                    // The temp file name is split at the last dot. For "1699.3gp" the prefix is
                    // "1699" and the suffix is ".3gp". With no dot, the last character becomes the
                    // suffix, so "clip" gives prefix "cli" and suffix "p". A prefix shorter than
                    // createTempFile takes, as "ab" of "ab.mp4", is padded to "ab___".
                    int dotIndex = attachmentFile.getName().lastIndexOf('.');
                    if (dotIndex < 0) {
                        dotIndex = attachmentFile.getName().length() - 1;
                    }
                    File trimmedFile = File.createTempFile(
                            attachmentFile.getName().substring(0, dotIndex) + (dotIndex < 3 ? "___" : ""),
                            attachmentFile.getName().substring(dotIndex),
                            getContext().getCacheDir()
                    );
                    // Copies the span from 0 to VIDEO_MAX_LENGTH_MILLIS into the temp file in the
                    // cache directory.
                    TrimVideoUtils.startTrim(
                            attachmentFile,
                            trimmedFile,
                            0,
                            VIDEO_MAX_LENGTH_MILLIS
                    );
                    // Only after a trim without exception does the temp file replace the original
                    // and become deletable.
                    attachmentFile = trimmedFile;
                    deleteFileOnFinish = true;
                } catch (IOException e) {
                    // After a failed trim the original, untrimmed video is used, and nothing is
                    // marked for deletion.
                    e.printStackTrace();
                }
            }
            // transcode if we can
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Transcoding is tried only on API 18 and above, on the trimmed file if there is
                // one.
                TranscodeUtils transcodeUtils =
                        new TranscodeUtils(
                                getActivity().getApplicationContext(),
                                attachmentFile.getName(),
                                attachmentFile.getAbsolutePath()
                        );
                // When transcoding reports failure, the current file is sent as it is.
                if (transcodeUtils.startTranscode()) {
                    // The trimmed temp file is no longer needed once a transcoded result exists;
                    // the original video stays because deleteFileOnFinish is false for it.
                    if (deleteFileOnFinish) {
                        attachmentFile.delete();
                    }
                    attachmentFile = transcodeUtils.getResultFile();
                    deleteFileOnFinish = true;
                }
            }

            bodyAttachment =
                    RequestBody.create(
                            MediaType.parse("video/*"),
                            attachmentFile
                    );
            bodyFileName = RequestBody.create(textPlain, attachmentFile.getName());
        }
        // Each optional field becomes a text/plain part, or null when its value is null.
        if (locationId != null) {
            bodyLocationId = RequestBody.create(textPlain, String.valueOf(locationId));
        } else {
            bodyLocationId = null;
        }
        if (categoryId != null) {
            bodyCategoryId = RequestBody.create(textPlain, String.valueOf(categoryId));
        } else {
            bodyCategoryId = null;
        }
        if (importance != null) {
            bodyImportance = RequestBody.create(textPlain, importance);
        } else {
            bodyImportance = null;
        }
        if (description != null) {
            bodyDescription = RequestBody.create(textPlain, description);
        } else {
            bodyDescription = null;
        }
        if (creatorName != null) {
            bodyCreatorName = RequestBody.create(textPlain, creatorName);
        } else {
            bodyCreatorName = null;
        }
        if (creatorPhone != null) {
            bodyCreatorPhone = RequestBody.create(textPlain, creatorPhone);
        } else {
            bodyCreatorPhone = null;
        }
        if (lat != null) {
            bodyLat = RequestBody.create(textPlain, lat);
        } else {
            bodyLat = null;
        }
        if (lon != null) {
            bodyLon = RequestBody.create(textPlain, lon);
        } else {
            bodyLon = null;
        }
        // Media coordinates come from the fields, so an attachment cleared before the upload also
        // sends none.
        if (mediaLat != null) {
            bodyImageLat = RequestBody.create(textPlain, mediaLat);
        } else {
            bodyImageLat = null;
        }
        if (mediaLon != null) {
            bodyImageLon = RequestBody.create(textPlain, mediaLon);
        } else {
            bodyImageLon = null;
        }
        try {
            // execute runs the call synchronously on the calling thread, which is why submitTip
            // calls this method from doInBackground.
            Response<BaseResponse> createResult = getApiService().createTip(
                    bodyLocationId,
                    bodyCategoryId,
                    bodyImportance,
                    bodyDescription,
                    bodyCreatorName,
                    bodyCreatorPhone,
                    bodyAttachment,
                    bodyLat,
                    bodyLon,
                    bodyImageLat,
                    bodyImageLon,
                    bodyFileName
            ).execute();
            // Only a successful HTTP status counts. An error status falls through to the failure
            // message, as an IOException does.
            if (createResult.isSuccessful()) {
                if (deleteFileOnFinish) {
                    attachmentFile.delete();
                }
                return getString(R.string.submitted);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Files created by trimming or transcoding are removed once sent, and here when the
        // failure message is returned.
        if (deleteFileOnFinish && attachmentFile != null) {
            attachmentFile.delete();
        }
        return getString(R.string.failed_to_submit);
    }
}
