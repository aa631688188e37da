/*
 * Presents a dialog where the user picks one or more locations from a two-column grid of
 * checkboxes. Each pick is stored as an id in PBSOPreferences, not in the fragment. The location
 * list is fetched from the API service into one list that the fragment, its adapter and the saved
 * instance state all share. The grid height comes from one measured row. Checkbox changes flow
 * from each ViewHolder through the OnCheckListener to the preference store, and the stored ids
 * also decide whether the continue button shows. Continue marks the choice as made and dismisses
 * only once at least one id is stored.
 */
package com.renvovia.pbso.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvovia.pbso.PBSOPreferences;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.helpers.HtmlHelper;
import com.renvovia.pbso.models.LocationModel;
import com.renvovia.pbso.network.NetworkCallback;
import com.renvovia.pbso.network.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class ChooseLocationFragment extends DialogFragment
{
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are passed to
     * the superclass.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 109;
    private static final String LOCATIONS = "locations";
    private static final String LOCATION_LIST_ITEM_HEIGHT = "locationListItemHeight";

    private static final String TAG = ChooseLocationFragment.class.getSimpleName();

    private final NetworkHelper networkHelper = new NetworkHelper();
    private Adapter adapter;
    private Button continueButton;
    /**
     * Pixel height of one grid cell. It is 0 until measured in onCreate and is restored from saved
     * state afterwards. It is multiplied by the row count to size the RecyclerView.
     */
    private int locationListItemHeight;
    /**
     * Backing list shared by reference with the adapter, so clearing and refilling it in
     * loadLocations changes what the adapter shows without building a new adapter.
     */
    private ArrayList<LocationModel> locationModels;
    private CheckBox cbSelectAll;
    private RecyclerView locationsRecyclerView;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same inflater measures the sample row here and is handed to the adapter, so measured
        // and displayed rows come from one layout.
        final LayoutInflater inflater = getLayoutInflater(savedInstanceState);

        if (savedInstanceState == null)
        {
            if (locationListItemHeight == 0)
            {
                // Inflates a throwaway row with no parent and measures it with UNSPECIFIED specs,
                // so the height is the layout's natural height, unconstrained by any container.
                final View checkBox = inflater.inflate(R.layout.list_item_location, null);
                checkBox.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                locationListItemHeight = checkBox.getMeasuredHeight();
            }
            if (locationModels == null)
            {
                locationModels = new ArrayList<>();
            }
        }
        else
        {
            // On recreation the measured height and the fetched list come back from
            // onSaveInstanceState, so the row is not measured again and a non-empty list is not
            // fetched again.
            locationListItemHeight = savedInstanceState.getInt(LOCATION_LIST_ITEM_HEIGHT);
            locationModels = savedInstanceState.getParcelableArrayList(LOCATIONS);
        }

        // These callbacks touch continueButton, which is assigned only in onViewCreated, so they
        // assume the view exists whenever a checkbox changes.
        adapter = new Adapter(locationModels, inflater, new Adapter.OnCheckListener()
        {
            @Override
            public void onLocationChecked(final LocationModel locationModel)
            {
                // The choice is persisted at once, and any checked location makes continue
                // available.
                PBSOPreferences.addLocationId(getActivity(), locationModel.getId());
                continueButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLocationUnchecked(final LocationModel locationModel)
            {
                // Continue is hidden again only when the stored id string is empty, so it stays
                // visible while any other id remains stored.
                PBSOPreferences.removeLocationId(getActivity(), locationModel.getId());
                //If all locations are unchecked then need to hide the continue button.
                if (TextUtils.isEmpty(PBSOPreferences.getLocationIds(getActivity())))
                {
                    continueButton.setVisibility(View.INVISIBLE);
                }
            }
        }, getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_chose_locations, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final TextView subtitle = (TextView) view.findViewById(R.id.choose_location_dialog_subtitle);
        subtitle.setText(HtmlHelper.fromHtml(getString(R.string.you_can_always_change)));

        //Checkbox that selects or deselects all locations
        cbSelectAll = (CheckBox) view.findViewById(R.id.cbLocationsSelectAll);

        // Writes ids for the whole list to preferences, then rebinds every row, so the checkboxes
        // follow the stored ids rather than being set here. A row that rebinds from unchecked to
        // checked fires its holder's listener, which is how continue becomes visible after
        // select-all.
        cbSelectAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
                                                             {
                                                                 @Override
                                                                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                                 {
                                                                     if (isChecked)
                                                                     {
                                                                         for (final LocationModel locationModel : locationModels)
                                                                         {
                                                                             PBSOPreferences.addLocationId(getActivity(),locationModel.getId());
                                                                         }
                                                                     }
                                                                     else
                                                                     {
                                                                         for (final LocationModel locationModel : locationModels)
                                                                         {
                                                                             PBSOPreferences.removeLocationId(getActivity(),locationModel.getId());
                                                                         }
                                                                         //Keep at least one location selected, once any are loaded.
                                                                         if (!locationModels.isEmpty())
                                                                         {
                                                                             PBSOPreferences.addLocationId(getActivity(), locationModels.get(0).getId());
                                                                         }

                                                                     }
                                                                     // Rebinding reads each row's state back from
                                                                     // preferences, including the first location kept
                                                                     // after a deselect-all.
                                                                     adapter.notifyDataSetChanged();
                                                                 }

                                                             }
        );

        continueButton = (Button) view.findViewById(R.id.choose_location_dialog_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // With no id stored the tap does nothing and the dialog stays open.
                if (!TextUtils.isEmpty(PBSOPreferences.getLocationIds(getActivity())))
                {
                    PBSOPreferences.setBoolean(getActivity(), PBSOPreferences.IS_LOCATION_CHOSEN, true);
                    dismiss();
                }
            }
        });
        // Hidden until a checkbox reports a check; INVISIBLE rather than GONE keeps its space in
        // the layout.
        continueButton.setVisibility(View.INVISIBLE);

        locationsRecyclerView = (RecyclerView) view.findViewById(R.id.choose_location_dialog_locations);
        locationsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Two-column grid. The height is item height × the row count (count + 1) / 2, divided
        // first: 5 locations at 48 px give 48 × 3 = 144 px, and 4 give 48 × 2 = 96 px.
        locationsRecyclerView.getLayoutParams().height = locationListItemHeight * ((locationModels.size() + 1) / 2);

        // The adapter was built in onCreate, so a recreated view reuses it together with its
        // shared list.
        locationsRecyclerView.setAdapter(adapter);

        // Only an empty list triggers the fetch, so a restored non-empty list is shown without a
        // request.
        if (locationModels.size() == 0)
        {
            loadLocations();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate under the same keys.
        outState.putInt(LOCATION_LIST_ITEM_HEIGHT, locationListItemHeight);
        outState.putParcelableArrayList(LOCATIONS, locationModels);
    }

    @Override
    public void onDestroyView()
    {
        // Cancels pending requests made through networkHelper; the success callback writes to
        // locationsRecyclerView, which is released next.
        networkHelper.cancelAll();
        locationsRecyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults)
    {
        switch (requestCode)
        {
            case LOCATION_PERMISSIONS_REQUEST_CODE:
            {
                // Tracking is enabled if any one result is granted. The inner break leaves only
                // the loop, and the break after the block ends the case. An empty grantResults
                // changes nothing.
                for (final int result : grantResults)
                {
                    if (result == PackageManager.PERMISSION_GRANTED)
                    {
                        PBSOPreferences.setLocationTrackingEnabled(getActivity(), true);
                        break;
                    }
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void loadLocations()
    {
        // Requires the host activity to be a MainActivity, since both the API service and the
        // error dialog come from it.
        networkHelper.enqueueCall(((MainActivity) getActivity()).getApiService().getLocations(),
                                  new NetworkCallback<LocationModel[]>()
                                  {
                                      @Override
                                      public void onResponse(final Response<LocationModel[]> response)
                                      {
                                          if (response.isSuccessful())
                                          {
                                              // Clears before adding, so the list holds exactly
                                              // this response's locations. The grid height is then
                                              // recomputed, because onViewCreated sized it for the
                                              // empty list: with 0 items the height was 0, and 7
                                              // items at 48 px give 48 × 4 = 192 px.
                                              locationModels.clear();
                                              Collections.addAll(locationModels, response.body());
                                              locationsRecyclerView.getLayoutParams().height = locationListItemHeight *
                                                                                               ((locationModels.size() + 1) / 2);
                                              adapter.notifyDataSetChanged();
                                          }
                                          else
                                          {
                                              Log.e(TAG, "Failed to get locations. " + response.message());
                                          }
                                      }

                                      @Override
                                      public void onFailure(final Throwable t)
                                      {
                                          ((MainActivity) getActivity()).showInternetConnectionError(new DialogInterface.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(final DialogInterface dialog, final int which)
                                              {
                                                  // Each retry is a fresh request, and a further
                                                  // failure shows another dialog with the same retry.
                                                  loadLocations();
                                                  dialog.dismiss();
                                              }
                                          });
                                          Log.e(TAG, "Failed to get locations", t);
                                      }
                                  });
    }

    /**
     * Renders each location as a checkbox whose checked state is read from PBSOPreferences at bind
     * time, not kept in the model.
     */
    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>
    {
        private final List<LocationModel> items;
        private final LayoutInflater inflater;
        private final OnCheckListener listener;
        private final Context context;

        private Adapter(final List<LocationModel> items,
                        final LayoutInflater inflater,
                        final OnCheckListener listener,
                        final Context context)
        {
            this.items = items;
            this.inflater = inflater;
            this.listener = listener;
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            final View view = inflater.inflate(R.layout.list_item_location, parent, false);
            return new ViewHolder(listener, view, items);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {
            final LocationModel locationModel = items.get(position);
            // The model is assigned before setChecked because setChecked fires the holder's
            // listener when the state changes, and that callback reports holder.locationModel. In
            // the other order it would report the location last bound to this recycled holder.
            holder.locationModel = locationModel;
            holder.locationCheckBox.setText(locationModel.getName());
            if (PBSOPreferences.hasLocationId(context, locationModel.getId()))
            {
                holder.locationCheckBox.setChecked(true);
            }
            else
            {
                holder.locationCheckBox.setChecked(false);
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        interface OnCheckListener
        {
            void onLocationChecked(LocationModel locationModel);

            void onLocationUnchecked(LocationModel locationModel);
        }

        /**
         * Each item view is itself the CheckBox. The holder listens to it and forwards each change
         * together with whichever location was bound last.
         */
        static class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener
        {
            /**
             * Not final: reassigned on every bind, since holders are reused for other positions.
             */
            LocationModel locationModel;
            final CheckBox locationCheckBox;
            private final OnCheckListener listener;

            ViewHolder(final OnCheckListener listener, final View itemView, final List<LocationModel> items)
            {
                super(itemView);
                this.listener = listener;
                locationCheckBox = (CheckBox) itemView;
                locationCheckBox.setOnCheckedChangeListener(this);
            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                if (isChecked)
                {
                    listener.onLocationChecked(locationModel);
                }
                else
                {
                    listener.onLocationUnchecked(locationModel);

                }
            }
        }
    }
}
