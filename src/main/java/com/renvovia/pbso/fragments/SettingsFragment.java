/*
 * Shows a settings screen with switches for location tracking and push notifications, seek bars
 * for the report radius and auto-shutdown time, and a two-column grid of location check boxes
 * fetched from the API. Every change is written straight to PBSOPreferences, and the check boxes
 * add or remove location ids there. onCreate builds the adapter around the locationModels list,
 * which is either restored from saved state or later filled by loadLocations. The fragment and the
 * adapter share that one list object, so refilling it in place and calling notifyDataSetChanged
 * updates the grid. The grid's height comes from a row height measured once and the number of rows
 * needed.
 */
package com.renvovia.pbso.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.models.LocationModel;
import com.renvovia.pbso.network.NetworkCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class SettingsFragment extends BaseFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Bundle keys for the measured row height and the location list, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String LOCATION_LIST_ITEM_HEIGHT = "locationListItemHeight";
    private static final String LOCATIONS = "locations";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to pick out the
     * location permission answer.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 109;
    private RecyclerView locationsRecyclerView;
    private SwitchCompat locationSwitch;
    private Adapter adapter;
    /**
     * Natural height in pixels of one location row, used to size the grid; 0 means it has not been
     * measured yet.
     */
    private int locationListItemHeight;
    /**
     * The adapter holds this same list object, so loadLocations clears and refills it in place and
     * then notifies the adapter.
     */
    private ArrayList<LocationModel> locationModels;
    private TextView autoshutdownCounterTextView;
    /**
     * Shared by both switches; the view id decides which preference is written.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.settings_location_switch:
                    // Turning tracking on without both coarse and fine permission granted requests
                    // them and stores nothing; the switch is already shown on, and
                    // onRequestPermissionsResult settles its final state.
                    if (isChecked && (ActivityCompat.checkSelfPermission(
                            getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(
                                    getActivity(), Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED)) {
                        requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERMISSIONS_REQUEST_CODE);
                        return;
                    }
                    // Reached when tracking is turned off, or when it is turned on with both
                    // permissions already granted.
                    PBSOPreferences.setLocationTrackingEnabled(getActivity(), isChecked);
                    break;
                case R.id.settings_push_switch:
                    PBSOPreferences.setPushNotificationEnabled(getActivity(), isChecked);
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same inflater measures a row here and is handed to the adapter to inflate rows.
        final LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        if (savedInstanceState == null) {
            if (locationListItemHeight == 0) {
                // Inflated without a parent and measured with UNSPECIFIED specs so the row reports
                // its natural height.
                final View checkBox = inflater.inflate(R.layout.list_item_location, null);
                checkBox.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                locationListItemHeight = checkBox.getMeasuredHeight();
            }
            if (locationModels == null) {
                locationModels = new ArrayList<>();
            }
        } else {
            // Restores the height and list saved in onSaveInstanceState, so a recreated fragment
            // skips measuring, and it skips the network call if the list is not empty.
            locationListItemHeight = savedInstanceState.getInt(LOCATION_LIST_ITEM_HEIGHT);
            locationModels = savedInstanceState.getParcelableArrayList(LOCATIONS);
        }

        // Built on every onCreate around the current list; its listener turns check box changes
        // into added or removed location ids.
        adapter = new Adapter(
                locationModels,
                inflater,
                new Adapter.OnCheckListener() {
                    @Override
                    public void onLocationChecked(LocationModel locationModel) {
                        PBSOPreferences.addLocationId(getActivity(), locationModel.getId());
                    }

                    @Override
                    public void onLocationUnchecked(LocationModel locationModel) {
                        PBSOPreferences.removeLocationId(getActivity(), locationModel.getId());
                    }
                },
                getActivity()
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        locationsRecyclerView = (RecyclerView) view.findViewById(R.id.settings_locations);
        // Two columns, so each grid row holds two locations.
        locationsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The row count is divided out first. With a 60 px item and 5 locations this gives
        // 60 * 3 = 180 px, which is three rows of the two-column grid, and 4 locations give two
        // rows. With no locations yet it gives 0 px until loadLocations resizes the list.
        locationsRecyclerView.getLayoutParams().height = (locationListItemHeight) * ((locationModels.size() + 1) / 2);
        locationsRecyclerView.setAdapter(adapter);

        locationSwitch = (SwitchCompat) view.findViewById(R.id.settings_location_switch);
        // Each switch is set from preferences before its listener is attached, so this initial
        // setChecked writes nothing back and asks for no permission.
        locationSwitch.setChecked(PBSOPreferences.isLocationTrackingEnabled(getActivity()));
        locationSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        final SwitchCompat pushSwitch = (SwitchCompat) view.findViewById(R.id.settings_push_switch);
        pushSwitch.setChecked(PBSOPreferences.isPushNotificationEnabled(getActivity()));
        pushSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        final TextView milesCounterTextView = (TextView) view.findViewById(R.id.current_report_radius);
        final AppCompatSeekBar radiusSeekBar = (AppCompatSeekBar) view.findViewById(R.id.settings_radius_seek_bar);
        // Seek bar progress is the radius minus 5, so progress 0 means 5 miles; a stored radius of
        // 20 gives progress 15.
        radiusSeekBar.setProgress(PBSOPreferences.getBulletinsRadius(getActivity()) - 5);
        milesCounterTextView.setText(String.format(getResources().getString(R.string.count_miles), PBSOPreferences.getBulletinsRadius(getActivity())));
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every move, but the preference is stored only when the drag
                // ends.
                milesCounterTextView.setText(String.format(getResources().getString(R.string.count_miles), seekBar.getProgress() + 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adds the offset back: progress 15 is stored as a radius of 20.
                PBSOPreferences.setBulletinsRadius(getActivity(), seekBar.getProgress() + 5);
            }
        });

        final AppCompatSeekBar autoshutdownSeekBar = (AppCompatSeekBar) view.findViewById(R.id.shutdown_seek_bar);
        autoshutdownCounterTextView = (TextView) view.findViewById(R.id.autoshutdown_counter);
        // Auto-shutdown minutes map to progress directly, with no offset.
        final int autoshutdownMinutes = PBSOPreferences.getAutoshutdownMinutes(getActivity());
        autoshutdownSeekBar.setProgress(autoshutdownMinutes);
        // Called directly because the listener is attached after setProgress and so never saw the
        // initial value.
        onAutoshutdownTimerUpdated(autoshutdownMinutes);
        autoshutdownSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onAutoshutdownTimerUpdated(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PBSOPreferences.setAutoshutdownMinutes(getActivity(), seekBar.getProgress());
            }
        });

        // Fetches only when the list is empty, so a restored non-empty list needs no request.
        if (locationModels.size() == 0) {
            loadLocations();
        }
    }

    private void onAutoshutdownTimerUpdated(final int value) {
        // Zero shows the "never" label; any other value, such as 15, is formatted into the minutes
        // label.
        if (value == 0) {
            autoshutdownCounterTextView.setText(R.string.never);
        } else {
            autoshutdownCounterTextView.setText(String.format(getString(R.string.autoshutdown_min_label), value));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LOCATION_LIST_ITEM_HEIGHT, locationListItemHeight);
        outState.putParcelableArrayList(LOCATIONS, locationModels);
    }

    @Override
    public void onDestroyView() {
        // Views are released with the view, but the adapter lives until onDestroy because it is
        // built in onCreate and reused by the next view; detached here, it no longer holds them.
        locationsRecyclerView.setAdapter(null);
        // Drops the view references so the old view hierarchy can be released.
        locationsRecyclerView = null;
        locationSwitch = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The adapter was created in onCreate, so it is released together with the fragment.
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST_CODE:
                // One granted result is enough to enable tracking. The switch is already on from
                // the user's tap, so setChecked(true) causes no listener call.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        PBSOPreferences.setLocationTrackingEnabled(getActivity(), true);
                        locationSwitch.setChecked(true);
                        return;
                    }
                }
                // If every result is denied, or the results are empty because the request was
                // cancelled, turning the switch off fires its listener with false, and that
                // listener stores tracking as disabled.
                locationSwitch.setChecked(false);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loadLocations() {
        // On success, the shared list is replaced with the response and the grid height is
        // recomputed; with 7 locations and 50 px rows, (7 + 1) / 2 = 4 rows gives 200 px.
        enqueueCall(
                getApiService().getLocations(),
                new NetworkCallback<LocationModel[]>() {
                    @Override
                    public void onResponse(Response<LocationModel[]> response) {
                        if (response.isSuccessful()) {
                            locationModels.clear();
                            Collections.addAll(locationModels, response.body());
                            locationsRecyclerView.getLayoutParams().height = (locationListItemHeight) * ((locationModels.size() + 1) / 2);
                            adapter.notifyDataSetChanged();
                        } else {
                            // An unsuccessful HTTP response is only logged, and the list stays as
                            // it was.
                            Log.e(TAG, "Failed to get locations. " + response.message());
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A network failure offers a retry that calls loadLocations again and
                        // closes the dialog.
                        showInternetConnectionError(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadLocations();
                                dialog.dismiss();
                            }
                        });
                        Log.e(TAG, "Failed to get locations", t);
                    }
                }
        );
    }

    /**
     * Binds each location to a check box whose checked state comes from the ids stored in
     * preferences.
     */
    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private final List<LocationModel> items;
        private final LayoutInflater inflater;
        private final OnCheckListener listener;
        private final Context context;

        private Adapter(List<LocationModel> items, LayoutInflater inflater, OnCheckListener listener, Context context) {
            this.items = items;
            this.inflater = inflater;
            this.listener = listener;
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.list_item_location, parent, false);
            return new ViewHolder(listener, view, context);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final LocationModel locationModel = items.get(position);
            // The model is set before setChecked below. Any state change that setChecked causes
            // therefore reaches onCheckedChanged with this model, and it only re-stores what
            // preferences already hold.
            holder.locationModel = locationModel;
            holder.locationCheckBox.setText(locationModel.getName());
            // A recycled box must be set both ways, or it would keep the state of its previous
            // location.
            if (PBSOPreferences.hasLocationId(context, locationModel.getId())) {
                holder.locationCheckBox.setChecked(true);
            } else {
                holder.locationCheckBox.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        interface OnCheckListener {
            void onLocationChecked(LocationModel model);

            void onLocationUnchecked(LocationModel model);
        }

        /**
         * Each holder is the check listener of its own box and is registered once in the
         * constructor.
         */
        static class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
            private final OnCheckListener listener;
            private final Context context;
            final CheckBox locationCheckBox;
            LocationModel locationModel;

            public ViewHolder(OnCheckListener listener, View itemView, Context context) {
                super(itemView);
                this.listener = listener;
                // The root view of the row layout is the CheckBox itself.
                locationCheckBox = (CheckBox) itemView;
                locationCheckBox.setOnCheckedChangeListener(this);
                this.context = context;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // At least one location must stay selected. Unchecking the only stored location
                // puts the box back. That re-entry arrives with isChecked true and calls
                // onLocationChecked for the same model.
                if (isChecked) {
                    listener.onLocationChecked(locationModel);
                } else if (PBSOPreferences.getLocationsCount(context) < 2
                        && PBSOPreferences.hasLocationId(context, locationModel.getId())) {
                    buttonView.setChecked(true);
                } else {
                    listener.onLocationUnchecked(locationModel);
                }
            }
        }
    }

    public interface OnOpenSettingsFragmentListener {
        void onOpenSettingsFragment();
    }
}
