/*
 * Shows the sheriff's message. It requests the message each time the view is created, renders the
 * returned HTML in a WebView and loads the header image with Picasso. An unsuccessful response
 * opens an error dialog with a try-again button. A network failure opens the base class's
 * connection dialog, whose button also retries. Every retry goes through loadData, which reuses
 * the single callback field.
 */
package com.renvovia.pbso.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.renvovia.pbso.R;
import com.renvovia.pbso.models.SheriffMessageModel;
import com.renvovia.pbso.network.NetworkCallback;
import com.squareup.picasso.Picasso;

import retrofit2.Response;

public class SheriffsMessageFragment extends BaseFragment {
    private ImageView sheriffMessageHeader;
    private WebView sheriffMessageContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sheriffs_message, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sheriffMessageHeader = (ImageView) view.findViewById(R.id.sheriff_message_header);
        sheriffMessageContent = (WebView) view.findViewById(R.id.sheriffs_message_content);
        // No message is kept between views, so each new view requests it again.
        loadData();
    }

    /**
     * One callback serves every request. It writes into the current view references, which are set
     * in onViewCreated before loadData runs.
     */
    private final NetworkCallback<SheriffMessageModel> callback = new NetworkCallback<SheriffMessageModel>() {
        @Override
        public void onResponse(Response<SheriffMessageModel> response) {
            if (response.isSuccessful()) {
                // The body's HTML is passed as page data with a text/html type and UTF-8 encoding.
                sheriffMessageContent.loadData(response.body().getHtml(), "text/html", "UTF-8");
                // Tagging the request with the header view lets onDestroyView cancel a load that
                // is still pending.
                Picasso.with(getContext())
                        .load(response.body().getImageUrl())
                        .tag(sheriffMessageHeader)
                        .into(sheriffMessageHeader);
            } else {
                showError();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            showInternetConnectionError(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadData();
                    dialog.dismiss();
                }
            });
        }
    };

    private void showError() {
        // OK only closes the dialog; Try again sends the request once more.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.sheriff_message_loading_error)
                .setTitle(R.string.error)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadData();
                    }
                })
                .show();
    }

    @Override
    public void onDestroyView() {
        // Pending image loads are cancelled by tag while the header reference is still set, before
        // the references are cleared.
        Picasso.with(getContext()).cancelTag(sheriffMessageHeader);
        sheriffMessageHeader = null;
        sheriffMessageContent = null;
        super.onDestroyView();
    }

    private void loadData() {
        enqueueCall(getApiService().getSheriffMessage(), callback);
    }
}
