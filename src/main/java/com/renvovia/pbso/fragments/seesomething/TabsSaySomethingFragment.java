package com.renvovia.pbso.fragments.seesomething;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.BaseTabFragment;

/**
 *
 * Tabs fragment switching between "Homeland Security" and "See it say it".
 *
 */
public class TabsSaySomethingFragment extends BaseTabFragment {

    /*
    * Key for description.
    */
    private static final String DESCRIPTION_ARG = "description";

    /**
     * These values select the child in setUpFragment. Any other value shows an empty Fragment.
     */
    private static final int HOMELAND = 1;
    private static final int SAY_IT = 2;

    private String description;

    /**
     * Instantiate a new tabs fragment with the given description.
     * @param description
     * @return
     */
    public static TabsSaySomethingFragment instantiate(final String description) {
        Bundle bundle = new Bundle();
        bundle.putString(DESCRIPTION_ARG, description);

        TabsSaySomethingFragment fragment = new TabsSaySomethingFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public TabsSaySomethingFragment() {
        // Required empty public constructor
        super(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs_see_it_say_it, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The description is taken once and then removed from the arguments. A later onViewCreated
        // on this instance keeps the field value, and a recreated instance takes it from the saved
        // state.
        if (getArguments() != null && getArguments().containsKey(DESCRIPTION_ARG)) {
            description = getArguments().getString(DESCRIPTION_ARG);
            getArguments().remove(DESCRIPTION_ARG);
        } else if (savedInstanceState != null) {
            description = savedInstanceState.getString(DESCRIPTION_ARG);
        }

        RadioButton homeland = (RadioButton) view.findViewById(R.id.rb_homeland_security);
        homeland.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The listener also fires when a button is unchecked, so only the newly checked
                // button swaps the child.
                if(isChecked) {
                    setUpFragment(HOMELAND);
                }
            }
        });

        RadioButton sayIt = (RadioButton) view.findViewById(R.id.rb_see_it_say_it);
        sayIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if(isChecked) {
                    setUpFragment(SAY_IT);
                }
            }
        });
        // This must come after the listeners are attached, so the default child is loaded through
        // the listener. A child kept while this tab was detached, or restored with the activity,
        // gets its own button checked and keeps its form (setUpFragment leaves it in place).
        Fragment child = getChildFragmentManager().findFragmentById(R.id.frame_fragment);
        (child instanceof HomelandFragment ? homeland : sayIt).setChecked(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DESCRIPTION_ARG, description);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results are forwarded to whichever child is currently in frame_fragment.
        getChildFragmentManager().findFragmentById(R.id.frame_fragment).onActivityResult(requestCode, resultCode, data);
    }

    private void setUpFragment(final int fragmentType) {
        Fragment current = getChildFragmentManager().findFragmentById(R.id.frame_fragment);
        if (current != null && current instanceof HomelandFragment == (fragmentType == HOMELAND)) {
            return;
        }
        Fragment fragment;

        switch (fragmentType) {
            case HOMELAND:
                fragment = HomelandFragment.instantiate(description);
                break;
            case SAY_IT:
                fragment = SeeItSayItFragment.instantiate(description);
                break;
            default:
                fragment = new Fragment();
                break;
        }

        fragment.setHasOptionsMenu(true);

        // Both children use the same tag, so a lookup by tag finds the current one. Switching tabs
        // adds nothing to the back stack.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_fragment, fragment, SeeItSayItFragment.TAG)
                .disallowAddToBackStack()
                .commit();
    }

    @Override
    public void setupTitle(final MainActivity mainActivity) {
        Spannable title = new SpannableString(mainActivity.getString(R.string.emergency_title));
        String highlightWord = "911";
        int startSpan = title.toString().indexOf(highlightWord);
        int endSpan = startSpan + highlightWord.length();

        // indexOf returns -1 when "911" is absent, and then no span is set. For example, "Call
        // 911" colors characters 5 to 8, and "911 ..." characters 0 to 3.
        if (startSpan >= 0) {
            title.setSpan(new ForegroundColorSpan(Color.parseColor("#fd3132")), startSpan, endSpan,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mainActivity.setTitle(title);
    }
}
