/*
 * Shows one bulletin passed in as an argument: title, time and distance, a comma-joined location
 * list, an HTML description with tappable links, and an image, audio or video player chosen by
 * media type. onCreate reads the model, marks the bulletin as viewed and reports the access, and
 * onViewCreated binds every view. For video, the player's full-screen toggle opens a full-screen
 * activity with the player's snapshot, and the State returned in onActivityResult is fed back into
 * the player. Image loads are tagged with this fragment and cancelled when the view is destroyed.
 */
package com.renvovia.pbso.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovia.pbso.FlurryAgentWrapper;
import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.FullScreenImageActivity;
import com.renvovia.pbso.activities.FullScreenVideoActivity;
import com.renvovia.pbso.custom.CustomAudioPlayer;
import com.renvovia.pbso.custom.CustomVideoPlayer;
import com.renvovia.pbso.helpers.HtmlHelper;
import com.renvovia.pbso.models.BulletinModel;
import com.squareup.picasso.Picasso;

public class BulletinDetailsFragment extends Fragment {

    /**
     * Argument key under which instantiate stores the model.
     */
    private static final String BULLETIN = "bulletin";
    /**
     * Marks the full-screen video request so onActivityResult can recognise its result.
     */
    private static final int FULLSCREEN_VIDEO_REQUEST_CODE = 1001;

    private BulletinModel bulletinModel;
    private CustomVideoPlayer bulletinVideoView;
    private Picasso picasso;

    /**
     * Creates a BulletinDetailsFragment.
     *
     * @param bulletinModel Instance of {@link com.renvovia.pbso.models.BulletinModel} containing the details for a bulletin.
     * @return Instance of {@link BulletinDetailsFragment}
     */
    public static BulletinDetailsFragment instantiate(BulletinModel bulletinModel) {
        Bundle args = new Bundle();
        // The model travels as a Parcelable argument, so a fragment the framework recreates gets
        // it again.
        args.putParcelable(BULLETIN, bulletinModel);
        BulletinDetailsFragment result = new BulletinDetailsFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by instantiate.
        bulletinModel = getArguments().getParcelable(BULLETIN);
        picasso = Picasso.with(getActivity());
        // This runs on every onCreate, so a recreated fragment records the view and reports the
        // access again.
        PBSOPreferences.addViewedBulletinId(getActivity(), bulletinModel.getId());
        FlurryAgentWrapper.onBulletinAccessed(bulletinModel.getId(), bulletinModel.getTitle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bulletin_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTextView = (TextView) view.findViewById(R.id.bulletin_title);
        titleTextView.setText(bulletinModel.getTitle());
        TextView distanceTimeTextView = (TextView) view.findViewById(R.id.bulletin_distance_time);
        distanceTimeTextView.setText(bulletinModel.getFormattedTimeDistance(getResources()));
        TextView locationTextView = (TextView) view.findViewById(R.id.bulletin_location);
        if (bulletinModel.getLocationArray() == null || bulletinModel.getLocationArray().length == 0) {
            locationTextView.setVisibility(View.GONE);
        } else {
            locationTextView.setVisibility(View.VISIBLE);
            String[] locations = bulletinModel.getLocationArray();
            String location = "";
            for (int i = 0; i < locations.length; i++) {
                // No separator follows the last entry: ["A", "B", "C"] becomes "A, B, C", and a
                // single entry stays as is.
                String separator = i == locations.length - 1 ? "" : ", ";
                location = location + locations[i] + separator;
            }
            locationTextView.setText(location);
        }

        ImageView bulletinImageView = (ImageView) view.findViewById(R.id.bulletin_image);
        CustomAudioPlayer bulletinAudioPlayer = (CustomAudioPlayer) view.findViewById(R.id.bulletin_audio_player);
        bulletinVideoView = (CustomVideoPlayer) view.findViewById(R.id.bulletin_video);

        // The constant is compared first, so a null media type falls to the last branch, which
        // hides all three views.
        if (BulletinModel.MEDIA_TYPE_IMAGE.equals(bulletinModel.getMediaType())) {
            bulletinImageView.setVisibility(View.VISIBLE);
            bulletinAudioPlayer.setVisibility(View.GONE);
            bulletinVideoView.setVisibility(View.GONE);

            // The fragment is the tag so onDestroyView can cancel this load.
            picasso.load(bulletinModel.getFilePath()).tag(this).into(bulletinImageView);

            bulletinImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image opens the same file path full screen.
                    FullScreenImageActivity.start(getActivity(), bulletinModel.getFilePath());
                }
            });

        } else if (BulletinModel.MEDIA_TYPE_AUDIO.equals(bulletinModel.getMediaType())) {
            bulletinImageView.setVisibility(View.GONE);
            bulletinAudioPlayer.setVisibility(View.VISIBLE);
            bulletinVideoView.setVisibility(View.GONE);

            // Audio starts preparing as soon as the view is bound, before the user presses play.
            bulletinAudioPlayer.init(bulletinModel.getFilePath());
        } else if (BulletinModel.MEDIA_TYPE_VIDEO.equals(bulletinModel.getMediaType())) {
            bulletinImageView.setVisibility(View.GONE);
            bulletinAudioPlayer.setVisibility(View.GONE);
            bulletinVideoView.setVisibility(View.VISIBLE);

            // The player starts out of full screen and reports toggles to videoPlayerListener.
            bulletinVideoView.init(bulletinModel.getFilePath(), false, videoPlayerListener);
        } else {
            bulletinImageView.setVisibility(View.GONE);
            bulletinAudioPlayer.setVisibility(View.GONE);
            bulletinVideoView.setVisibility(View.GONE);
        }

        TextView descriptionTextView = (TextView) view.findViewById(R.id.bulletin_description);
        descriptionTextView.setText(HtmlHelper.fromHtml(bulletinModel.getDescription()));
        // LinkMovementMethod makes links in the HTML description respond to taps.
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroyView() {
        // Cancels any image load still pending for this fragment so it never targets the destroyed
        // view.
        picasso.cancelTag(this);
        bulletinVideoView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        picasso = null;
        super.onDestroy();
    }

    private final CustomVideoPlayer.Listener videoPlayerListener = new CustomVideoPlayer.Listener() {
        @Override
        public void onFullscreenToggled(Parcelable state) {
            // The passed state is ignored; getState snapshots position and playing flag, and
            // isFullScreen has already been flipped by the toggle.
            FullScreenVideoActivity.start(BulletinDetailsFragment.this, bulletinVideoView.getState(), FULLSCREEN_VIDEO_REQUEST_CODE);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for this request is handled the same way.
        if (requestCode == FULLSCREEN_VIDEO_REQUEST_CODE) {
            // Restores the player from the State the full-screen activity returns under STATE.
            bulletinVideoView.init(data.getParcelableExtra(FullScreenVideoActivity.STATE), videoPlayerListener);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
