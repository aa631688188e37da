/*
 * Shows a list of bulletins drawn from one of two sources, chosen with a radio group. The
 * favorite-locations source is fetched by a network call built from saved preferences and the last
 * known location. The "in my area" source is delivered by ApplicationService, which is bound in
 * onStart and reports through a listener. Both paths end in displayBulletins, which refills the
 * single list shared with the RecyclerView adapter and sorts it with the order picked in either of
 * two synced spinners. The radio listener is attached only in onViewStateRestored, after the first
 * load. The view-bound listeners and the pending call are torn down in onDestroyView, while the
 * service binding follows onStart and onStop.
 */
package com.renvovia.pbso.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.helpers.HtmlHelper;
import com.renvovia.pbso.models.BulletinModel;
import com.renvovia.pbso.network.NetworkCallback;
import com.renvovia.pbso.services.ApplicationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BulletinsFragment extends BaseTabFragment {
    /**
     * The one list shown on screen. It is handed to the adapter in onCreate and refilled in place
     * by displayBulletins, so the adapter never needs a new list reference.
     */
    private final List<BulletinModel> bulletins = new ArrayList<>();

    private Adapter adapter;
    private ApplicationService applicationService;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The latest favorite-location request. It is cancelled before a new one is made, when
     * favorites are selected again, and in onDestroyView.
     */
    private Call<BulletinModel[]> lastBulletinsCall;
    /**
     * The order used by displayBulletins and the spinner listener. As a field of the fragment it
     * keeps its value when the view is rebuilt, which is why onViewCreated only fills it when it
     * is null.
     */
    private Comparator<BulletinModel> currentComparator;
    /**
     * Index into the spinner choices (0 newest, 1 nearest) that SpinnerAdapter marks with a check
     * icon.
     */
    private int selectedType;

    private AppCompatSpinner spinnerFavoriteLocation;
    private AppCompatSpinner spinnerMyArea;
    private RadioGroup filterRadioGroup;


    public BulletinsFragment() {
        super(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment, before any view exists; onViewCreated only
        // attaches it. A click on a row opens the details screen for the clicked model.
        adapter = new Adapter(bulletins, getLayoutInflater(savedInstanceState), getResources(),
                new Adapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BulletinModel bulletinModel) {
                        getMainActivity().showFragment(BulletinDetailsFragment.instantiate(bulletinModel));
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bulletins, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        // Pull to refresh reloads whichever source is checked. Favorites get a new network call;
        // my area asks the service, whose answer comes back through applicationServiceListener and
        // ends the refresh in displayBulletins or onNetworkError.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                switch (filterRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.bulletins_sort_favorite_locations:
                        loadFavoriteLocationBulletins();
                        break;
                    case R.id.bulletins_sort_in_my_area:
                        applicationService.requestBulletinsUpdate();
                        break;
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.bulletins);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // Each button only opens the dropdown of its spinner by calling performClick on it.
        Button btnOpenSpinnerFavoriteLocation = (Button) view.findViewById(R.id.btn_sort_favorite_location_bulletins_open_spinner);
        Button btnOpenSpinnerMyArea = (Button) view.findViewById(R.id.btn_sort_in_my_area_bulletins_open_spinner);

        spinnerMyArea = (AppCompatSpinner) view.findViewById(R.id.sp_in_my_area);
        spinnerFavoriteLocation = (AppCompatSpinner) view.findViewById(R.id.sp_favorite_location);
        // The order of these choices is the position the spinner listener switches on: 0 sorts by
        // creation date and 1 sorts by distance.
        final String[] sortingTypes = {getString(R.string.newest_first), getString(R.string.nearest_first)};
        filterRadioGroup = (RadioGroup) view.findViewById(R.id.bulletins_sort);

        btnOpenSpinnerFavoriteLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerFavoriteLocation.performClick();
            }
        });
        btnOpenSpinnerMyArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerMyArea.performClick();
            }
        });


        // Each spinner gets its own adapter over the same choices. Both share one selection
        // listener, which keeps them on the same position.
        spinnerMyArea.setAdapter(new SpinnerAdapter(getActivity(), sortingTypes));
        spinnerFavoriteLocation.setAdapter(new SpinnerAdapter(getActivity(), sortingTypes));

        spinnerFavoriteLocation.setOnItemSelectedListener(spinnerSelectionListener);
        spinnerMyArea.setOnItemSelectedListener(spinnerSelectionListener);


        if (currentComparator == null) {
            currentComparator = BulletinModel.COMPARATOR_BY_CREATION_DATE;
        }

        TextView headerText = (TextView) view.findViewById(R.id.header);

        headerText.setText(HtmlHelper.fromHtml(getString(R.string.sheriff_ric_bradshaw)));
        // Registered here and unregistered in onDestroyView, so the listener only runs while
        // filterRadioGroup exists.
        PBSOPreferences.getPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);

    }

    /**
     * Applies a newly checked source. Favorites cancel any pending request and start a new one. My
     * area needs both the GPS provider and the app's tracking preference to be on.
     */
    private void onFilterCheckChanged(int correctId) {
        switch (correctId) {
            case R.id.bulletins_sort_favorite_locations:
                if (lastBulletinsCall != null) {
                    lastBulletinsCall.cancel();
                }
                loadFavoriteLocationBulletins();
                break;
            case R.id.bulletins_sort_in_my_area:
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // If GPS is off, the dialog offers the system location settings; if only tracking
                // is off, it offers the app settings screen. Either way the radio returns to
                // favorites, which, once the radio listener is attached, re-enters this method and
                // loads favorites.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || !PBSOPreferences.isLocationTrackingEnabled(getActivity())) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());

                        builder.setMessage(getString(R.string.connect_protect_cant_work_properly_without_geo));
                        // The dialog cannot be dismissed with back or by tapping outside, so one
                        // of its two buttons must be chosen.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The radio reverts to favorites right after the dialog is shown,
                        // whichever button is pressed afterwards.
                        builder.show();
                        ((RadioButton) getView().findViewById(R.id.bulletins_sort_favorite_locations)).setChecked(true);
                    } else {

                        if (!PBSOPreferences.isLocationTrackingEnabled(getActivity())) {
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getActivity());

                            builder.setMessage(getString(R.string.connect_protect_cant_work_properly_without_geo));
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getMainActivity().onOpenSettingsFragment();
                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            ((RadioButton) getView().findViewById(R.id.bulletins_sort_favorite_locations)).setChecked(true);

                        }
                    }
                } else {
                    // With no service bound yet, nothing is requested here. Once the binding
                    // completes, onServiceConnected shows any bulletins the service already holds.
                    if (applicationService != null) {
                        applicationService.requestBulletinsUpdate();
                    }
                }
                break;
        }
    }

    /**
     * Loads bulletins for the saved favorite locations. With no saved location ids it shows an
     * empty list instead of making a request. Latitude and longitude stay null when there is no
     * last known location, and are otherwise passed as text.
     */
    private void loadFavoriteLocationBulletins() {
        if (!TextUtils.isEmpty(PBSOPreferences.getLocationIds(getActivity()))) {
            String latitude = null;
            String longitude = null;
            if (getLastKnownLocation() != null) {
                latitude = String.valueOf(getLastKnownLocation().getLatitude());
            }
            if (getLastKnownLocation() != null) {
                longitude = String.valueOf(getLastKnownLocation().getLongitude());
            }


            // A request still pending is cancelled, so its older answer cannot overwrite this one.
            if (lastBulletinsCall != null) {
                lastBulletinsCall.cancel();
            }
            // The request takes the preferences id, the location ids, the coordinates or nulls,
            // and the saved radius. Its result reaches the callback below through enqueueCall.
            lastBulletinsCall = getApiService().getBulletins(
                    PBSOPreferences.getPreferencesId(getActivity()),
                    PBSOPreferences.getLocationIds(getActivity()),
                    PBSOPreferences.getLocationIds(getActivity()),
                    latitude, longitude, PBSOPreferences.getBulletinsRadius(getActivity()));

            enqueueCall(lastBulletinsCall, new NetworkCallback<BulletinModel[]>() {
                @Override
                public void onResponse(Response<BulletinModel[]> response) {
                    // A response that is not successful leaves the current list as it is and only
                    // stops the refresh indicator.
                    if (response.isSuccessful()) {
                        displayBulletins(response.body());
                    }

                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("BulletinsFragment", "Failed to get bulletins", t);
                    // A null swipeRefreshLayout means onDestroyView already ran, so no indicator
                    // is touched and no dialog is shown.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                        // The dialog's button retries: it turns the indicator back on and runs
                        // this load again, provided the view still exists.
                        showInternetConnectionError(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(true);
                                    loadFavoriteLocationBulletins();
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        } else {
            // An empty array clears the list through the same path as a real result.
            displayBulletins(new BulletinModel[]{});
        }

    }

    /**
     * Applies a sort choice from either spinner. Position 0 sorts by creation date. Position 1
     * sorts by distance only when the GPS provider and the tracking preference are both on.
     * Otherwise it shows the same dialogs as onFilterCheckChanged, moves the spinner back to 0 and
     * returns before anything is stored or sorted.
     */
    private final AdapterView.OnItemSelectedListener spinnerSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    currentComparator = BulletinModel.COMPARATOR_BY_CREATION_DATE;
                    break;
                case 1: {
                    LocationManager locationManager = (LocationManager)
                            getActivity().getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && PBSOPreferences.isLocationTrackingEnabled(getActivity())) {
                        currentComparator = BulletinModel.COMPARATOR_BY_DISTANCE;
                    } else {
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getActivity());

                            builder.setMessage(getString(R.string.connect_protect_cant_work_properly_without_geo));
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            // Moving back to 0 is a new selection, so the listener runs again with
                            // 0 and stores the newest-first order.
                            parent.setSelection(0);
                            return;

                        } else {

                            if (!PBSOPreferences.isLocationTrackingEnabled(getActivity())) {
                                final AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setMessage(getString(R.string.connect_protect_cant_work_properly_without_geo));
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getMainActivity().onOpenSettingsFragment();
                                        dialog.dismiss();
                                    }
                                });

                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();

                                parent.setSelection(0);

                            }
                            // Reached with GPS on, so tracking must be off; the stored order does
                            // not change.
                            return;
                        }
                    }
                }
                break;
            }
            // Example: picking nearest first in the favorites spinner stores 1 and moves the
            // my-area spinner to 1 too. It then redraws both so the check mark moves, and re-sorts
            // the shown list by distance.
            selectedType = position;

            // Moving the other spinner can call this listener again with the same position. That
            // pass finds both spinners already there and only sorts again.
            spinnerFavoriteLocation.setSelection(position);
            spinnerMyArea.setSelection(position);
            ((ArrayAdapter) spinnerFavoriteLocation.getAdapter()).notifyDataSetChanged();
            ((ArrayAdapter) spinnerMyArea.getAdapter()).notifyDataSetChanged();


            Collections.sort(bulletins, currentComparator);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only a change to the saved location ids matters, and only while favorites
                    // are shown. The list is then fetched again for the new set.
                    if (PBSOPreferences.LOCATION_IDS.equals(key)) {
                        if (filterRadioGroup.getCheckedRadioButtonId() == R.id.bulletins_sort_favorite_locations) {
                            loadFavoriteLocationBulletins();
                        }
                    }
                }
            };

    /**
     * Picks the source to show once the view state, including the radio's saved check, is
     * restored. With nothing checked (getCheckedRadioButtonId returns -1), favorites is used. The
     * check is set and then applied by a direct call, because the radio listener is attached only
     * at the end; attaching it earlier could run the same load twice.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        int correctId;
        if (filterRadioGroup.getCheckedRadioButtonId() <= 0) {
            correctId = R.id.bulletins_sort_favorite_locations;
        } else {
            correctId = filterRadioGroup.getCheckedRadioButtonId();
        }
        RadioButton willClick = (RadioButton) getView().findViewById(correctId);
        willClick.setChecked(true);
        onFilterCheckChanged(correctId);
        // In my area without GPS or tracking set favorites back, with no listener to load it yet.
        if (filterRadioGroup.getCheckedRadioButtonId() != correctId) {
            onFilterCheckChanged(filterRadioGroup.getCheckedRadioButtonId());
        }

        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onFilterCheckChanged(checkedId);
            }
        });
    }

    /**
     * Releases everything tied to the view: the preference listener, the pending request and the
     * refresh layout. The null refresh layout tells the failure callback that the view is gone.
     */
    @Override
    public void onDestroyView() {
        PBSOPreferences.getPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        if (lastBulletinsCall != null) {
            lastBulletinsCall.cancel();
            lastBulletinsCall = null;
        }

        swipeRefreshLayout = null;
        // The adapter outlives the view; detached here, it no longer holds the old list.
        ((RecyclerView) getView().findViewById(R.id.bulletins)).setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Binds ApplicationService each time the fragment starts. onServiceConnected then adds the
     * listener and shows any bulletins the service already holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), ApplicationService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        // The listener is removed first, once a connection has set applicationService, so the
        // service stops calling into this fragment. The binding from onStart is always undone.
        if (applicationService != null) {
            applicationService.removeListener(applicationServiceListener);
        }
        getActivity().unbindService(serviceConnection);
        super.onStop();
    }

    /**
     * Drops the adapter together with the fragment; it was created in onCreate, so it lives across
     * view rebuilds.
     */
    @Override
    public void onDestroy() {
        adapter = null;
        super.onDestroy();
    }

    /**
     * The single path by which any result reaches the screen. It stops the refresh indicator,
     * replaces the shared list's contents, sorts them with the current order and redraws. Example:
     * three bulletins arriving in any order while newest first is selected are sorted by
     * COMPARATOR_BY_CREATION_DATE before the adapter is notified.
     */
    private void displayBulletins(BulletinModel[] bulletinModels) {
        swipeRefreshLayout.setRefreshing(false);
        bulletins.clear();
        Collections.addAll(bulletins, bulletinModels);
        Collections.sort(bulletins, currentComparator);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the fragment's bulletin list as rows with a title and a time-and-distance line. It
     * reads the list it was given, so changes made by displayBulletins appear after a notify.
     */
    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private final List<BulletinModel> items;
        private final LayoutInflater inflater;
        private final Resources resources;
        private final OnItemClickListener onItemClickListener;

        private Adapter(List<BulletinModel> items, LayoutInflater inflater, Resources resources,
                        OnItemClickListener onItemClickListener) {
            this.items = items;
            this.inflater = inflater;
            this.resources = resources;
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.list_item_bulletin, parent, false), onItemClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            BulletinModel bulletinModel = items.get(position);
            // The holder keeps the bound model, so a click on a recycled row reports the bulletin
            // currently shown in it.
            holder.bulletinModel = bulletinModel;
            holder.titleTextView.setText(bulletinModel.getTitle());
            holder.distanceTimeTextView.setText(bulletinModel.getFormattedTimeDistance(resources));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        interface OnItemClickListener {
            void onItemClick(BulletinModel bulletinModel);
        }

        /**
         * Row view that forwards its own clicks, with the bulletin last bound to it, to the
         * listener given by the adapter.
         */
        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final OnItemClickListener onItemClickListener;
            final TextView titleTextView;
            final TextView distanceTimeTextView;
            BulletinModel bulletinModel;

            public ViewHolder(View itemView, OnItemClickListener onItemClickListener) {
                super(itemView);
                this.onItemClickListener = onItemClickListener;
                itemView.setOnClickListener(this);
                titleTextView = (TextView) itemView.findViewById(R.id.bulletin_title);
                distanceTimeTextView = (TextView) itemView.findViewById(R.id.bulletin_distance_time);
            }

            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(bulletinModel);
            }
        }
    }

    /**
     * Receives results from ApplicationService while bound. Bulletins are shown only while my area
     * is checked, so updates arriving while favorites are shown are ignored.
     */
    private final ApplicationService.Listener applicationServiceListener = new ApplicationService.Listener() {
        @Override
        public void onBulletinsObtained(BulletinModel[] bulletinModels) {

            if (filterRadioGroup.getCheckedRadioButtonId() == R.id.bulletins_sort_in_my_area) {
                displayBulletins(bulletinModels);
            }
        }

        @Override
        public void onNetworkError() {
            // A network error only stops the refresh indicator; the list keeps what it had.
            swipeRefreshLayout.setRefreshing(false);
        }
    };


    /**
     * Stores the bound service and registers for its updates. If the service already holds
     * bulletins and my area is checked, they are shown at once instead of waiting for the next
     * update.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            applicationService = ((ApplicationService.ApplicationServiceBinder) service).getService();
            applicationService.addListener(applicationServiceListener);

            if (applicationService.getBulletins() != null) {
                if (filterRadioGroup.getCheckedRadioButtonId() == R.id.bulletins_sort_in_my_area) {
                    displayBulletins(applicationService.getBulletins());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so onStop removes no listener and the refresh paths see no service.
            applicationService = null;
        }
    };

    /**
     * Spinner row adapter that shows a check icon on the row whose position equals selectedType,
     * both in the closed spinner and in its dropdown. The spinner listener notifies it after
     * changing selectedType, so the mark moves.
     */
    private class SpinnerAdapter extends ArrayAdapter {

        public SpinnerAdapter(Context context, Object[] objects) {
            super(context, R.layout.spinner_dropdown_item, R.id.spinner_dropdown_item_textView, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (position == selectedType) {
                v.findViewById(R.id.spinner_dropdown_item_check).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.spinner_dropdown_item_check).setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            if (position == selectedType) {
                v.findViewById(R.id.spinner_dropdown_item_check).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.spinner_dropdown_item_check).setVisibility(View.GONE);
            }

            return v;
        }
    }


}
