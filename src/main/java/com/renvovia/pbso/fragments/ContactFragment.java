package com.renvovia.pbso.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvovia.pbso.models.ContactModel;

/**
 * Contact tab: the headquarters and then the district contacts. A phone opens the dialer and an
 * address with a position opens the map.
 */
public class ContactFragment extends BaseTabFragment {

    private int padding;

    public ContactFragment() {
        super(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding / 2, padding, padding);

        addContact(list, ContactModel.getHeadquarter());
        for (ContactModel contact : ContactModel.getList()) {
            addContact(list, contact);
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        return scrollView;
    }

    /**
     * Empty name, address or phone fields get no line.
     */
    private void addContact(LinearLayout list, ContactModel contact) {
        if (!contact.name.isEmpty()) {
            TextView name = addText(list, contact.name);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setPadding(0, padding, 0, 0);
        }
        if (!contact.address.isEmpty()) {
            TextView address = addText(list, contact.address);
            if (!contact.geo.isEmpty()) {
                String label = contact.name.isEmpty() ? contact.address.replace('\n', ' ') : contact.name;
                setLink(address, Intent.ACTION_VIEW,
                        Uri.parse("geo:" + contact.geo + "?q=" + contact.geo + "(" + Uri.encode(label) + ")"));
            }
        }
        if (!contact.phone.isEmpty()) {
            setLink(addText(list, contact.phone), Intent.ACTION_DIAL, Uri.fromParts("tel", contact.phone, null));
        }
    }

    private TextView addText(LinearLayout list, String text) {
        TextView view = new TextView(list.getContext());
        view.setText(text);
        view.setTextSize(16);
        view.setPadding(0, padding / 2, 0, 0);
        list.addView(view);
        return view;
    }

    private void setLink(TextView view, final String action, final Uri uri) {
        view.setTextColor(view.getLinkTextColors());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(action, uri));
            }
        });
    }
}
