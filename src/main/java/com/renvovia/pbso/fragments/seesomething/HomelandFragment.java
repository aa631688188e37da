/*
 * Shows the homeland security version of the report form and uploads a tip to the homeland
 * endpoint. instantiate stores the description in the arguments, onViewCreated relabels the shared
 * layout and hides its importance row, and getCategories supplies the homeland category call.
 * sendRequest turns the form values and the attached photo or video into text and file parts,
 * shortening and then transcoding a video first, posts them in one blocking call, and returns a
 * message for the user. Any video copy made along the way is deleted after the upload attempt,
 * whether it succeeded or failed.
 */
package com.renvovia.pbso.fragments.seesomething;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovia.pbso.R;
import com.renvovia.pbso.TranscodeUtils;
import com.renvovia.pbso.TrimVideoUtils;
import com.renvovia.pbso.network.BaseResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 *
 * Fragment with "Homeland Security" logic.
 *
 */
public class HomelandFragment extends SeeItSayItFragment {

    private static final String TAG = HomelandFragment.class.getSimpleName();

    /**
     * Instantiate a new homeland security fragment with the given description.
     * @param description
     * @return
     */
    public static HomelandFragment instantiate(final String description) {
        // DESCRIPTION_ARG, from SeeItSayItFragment, is the same key that TabsSaySomethingFragment
        // uses for its own argument.
        Bundle bundle = new Bundle();
        bundle.putString(DESCRIPTION_ARG, description);

        HomelandFragment fragment = new HomelandFragment();
        // Arguments are set before the fragment is added, while setArguments is still allowed.
        fragment.setArguments(bundle);

        return fragment;
    }

    public HomelandFragment() {
        // Lets this fragment add items to the options menu; the tabs parent also sets this on each
        // child it creates.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_see_it_say_it, container, false);
    }

    /**
     * Gravity.LEFT is used on purpose, so both texts stay left-aligned in right-to-left locales
     * too.
     */
    @SuppressLint(value = "RtlHardcoded")
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The importance row is hidden because sendRequest never sends the importance value to the
        // homeland endpoint.
        view.findViewById(R.id.importance_layout).setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Converts 18 dp to pixels for the screen density, truncated to int; at density 2.0 this
        // gives 36 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        params.setMargins(margin, 0, margin, 0);

        TextView title = (TextView) view.findViewById(R.id.tv_see_it_say_it_title);
        title.setText(R.string.homeland_security);
        title.setGravity(Gravity.LEFT);
        // The same params object goes to both text views, so a later change to it moves the title
        // and the description together.
        title.setLayoutParams(params);

        TextView desc = (TextView) view.findViewById(R.id.tv_see_it_say_it_description);
        desc.setText(R.string.homeland_security_description);
        desc.setLinkTextColor(Color.parseColor("#ff7e00"));
        desc.setGravity(Gravity.LEFT);
        desc.setLayoutParams(params);
        // Without LinkMovementMethod the links in the description would be coloured but would not
        // respond to taps.
        desc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected Call<HashMap<String, String>> getCategories() {
        // The Call is returned without being executed; running it is left to the caller.
        return getApiService().getHomelandCategories();
    }

    /**
     *
     * @param locationId
     * @param categoryId
     * @param importance
     * @param description
     * @param creatorName
     * @param creatorPhone
     * @param lat
     * @param lon
     * return a message telling whether the data was successfully sent.
     */
    @Override
    protected String sendRequest(final Long locationId, final Integer categoryId, final String importance, final String description,
                               final String creatorName, final String creatorPhone, final String lat, final String lon) {
        // This is true only when file points to a file made here by trimming or transcoding. Only
        // such a file is deleted once sent or on failure.
        boolean compress = false;
        // Stays null when no photo or video is attached, and so do both file parts.
        File file = null;
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody bodyFile = null;
        RequestBody bodyFileName = null;

        // A photo wins over a video: when both paths are set, only the photo is sent.
        if (!TextUtils.isEmpty(photoFilePath)) {
            file = new File(photoFilePath);
            // Photos are uploaded as they are, without trimming or transcoding.
            bodyFile = RequestBody.create(MediaType.parse("image/*"), file);
            bodyFileName = RequestBody.create(mediaType, file.getName());
        } else if (!TextUtils.isEmpty(videoFilePath)) {
            file = new File(videoFilePath);

            // trim video file
            MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
            mMMR.setDataSource(videoFilePath);
            String videoLengthStr = mMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is in milliseconds, which matches VIDEO_MAX_LENGTH_MILLIS. A
            // video without it is not trimmed.
            long videoLengthInMs = videoLengthStr == null ? 0 : Long.parseLong(videoLengthStr);

            // A video exactly at the limit, or one with no duration, skips trimming.
            if (videoLengthInMs > VIDEO_MAX_LENGTH_MILLIS) {
                // trim file, it is too big
                try {
                    // The name is split into a prefix and a suffix for the temp file. For example,
                    // "clip.mp4" gives "clip" and ".mp4". A prefix shorter than createTempFile
                    // takes, as "ab" of "ab.mp4", is padded to "ab___".
                    int dotPos = file.getName().lastIndexOf('.');
                    // A name without a dot loses only its last character to the suffix; for
                    // example, "clip" gives "cli" and "p".
                    if (dotPos < 0) {
                        dotPos = file.getName().length() - 1;
                    }
                    File complete = File.createTempFile(file.getName().substring(0, dotPos) + (dotPos < 3 ? "___" : ""),
                            file.getName().substring(dotPos), getContext().getCacheDir());

                    // trim video
                    TrimVideoUtils.startTrim(file, complete, 0, VIDEO_MAX_LENGTH_MILLIS);
                    // From here the trimmed copy is the file to send. On IOException the original
                    // video goes on instead and compress stays false, so the user's file is never
                    // deleted.
                    file = complete;
                    compress = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // try to compress video file
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Transcoding runs only on API 18 and up; on older devices the video, trimmed or
                // not, is sent as it is. The transcoder gets the name and path of whichever file
                // is current.
                TranscodeUtils transcodeUtils = new TranscodeUtils(getActivity().getApplicationContext(), file.getName(), file.getAbsolutePath());
                if (transcodeUtils.startTranscode()) {
                    if (compress) {
                        // The trimmed copy is no longer needed once the transcoded result replaces
                        // it.
                        file.delete();
                    }
                    // The transcoded result now counts as the temporary file that is deleted after
                    // sending.
                    file = transcodeUtils.getResultFile();
                    compress = true;
                }
            }

            bodyFile = RequestBody.create(MediaType.parse("video/*"), file);
            bodyFileName = RequestBody.create(mediaType, file.getName());
        }

        // Each form value becomes a text/plain part only when it is non-null; an empty string is
        // still sent, as an empty part.
        RequestBody body_locationId = null;
        if (locationId != null) {
            body_locationId = RequestBody.create(mediaType, String.valueOf(locationId));
        }

        RequestBody body_categoryId = null;
        if (categoryId != null) {
            body_categoryId = RequestBody.create(mediaType, String.valueOf(categoryId));
        }

        RequestBody body_description = null;
        if (description != null) {
            body_description = RequestBody.create(mediaType, description);
        }

        RequestBody body_creatorName = null;
        if (creatorName != null) {
            body_creatorName = RequestBody.create(mediaType, creatorName);
        }

        RequestBody body_creatorPhone = null;
        if (creatorPhone != null) {
            body_creatorPhone = RequestBody.create(mediaType, creatorPhone);
        }

        RequestBody body_lat = null;
        if (lat != null) {
            body_lat = RequestBody.create(mediaType, lat);
        }

        RequestBody body_lon = null;
        if (lon != null) {
            body_lon = RequestBody.create(mediaType, lon);
        }

        // mediaLat and mediaLon are the inherited coordinates of where the media was taken, sent
        // apart from the report's own lat and lon.
        RequestBody body_taken_lat = null;
        if (mediaLat != null) {
            body_taken_lat = RequestBody.create(mediaType, mediaLat);
        }

        RequestBody body_taken_lon = null;
        if (mediaLon != null) {
            body_taken_lon = RequestBody.create(mediaType, mediaLon);
        }

        try {
            // execute() blocks the calling thread until the server answers. The argument order has
            // to match the createHomelandTip parameters.
            Response<BaseResponse> response = getApiService()
                    .createHomelandTip(body_locationId, body_categoryId, body_description, body_creatorName, body_creatorPhone, bodyFile, body_lat, body_lon, body_taken_lat, body_taken_lon, bodyFileName).execute();
            // A non-2xx status throws nothing and falls through to the failure path below.
            if (response.isSuccessful()) {
                if (compress) {
                    file.delete();
                }
                // Returning here skips the failure cleanup, so the file is deleted only once.
                return getString(R.string.submitted);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //delete temp file if failed
        if (compress && file != null) {
            file.delete();
        }

        // Reached both after an IOException and after an unsuccessful status.
        return getString(R.string.failed_to_submit);
    }
}
