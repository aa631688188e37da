/*
 * Shows a paged list of RSS news entries with infinite scrolling and swipe-to-refresh; tapping an
 * entry opens it in a NewsArticleFragment. The entries, the last page loaded and an in-flight flag
 * are fields shared by the scroll listener, the refresh listener and requestFeeds. requestFeeds
 * appends each successful page to the list that the adapter reads. isLoading allows one request at
 * a time, and currentPage moves only when a page arrives. The entries and the page survive
 * recreation through the saved state, and list images are tagged with the adapter so they can be
 * cancelled together.
 */
package com.renvovia.pbso.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovia.pbso.R;
import com.renvovia.pbso.models.RssFeedModel;
import com.renvovia.pbso.network.NetworkCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class NewsFragment extends BaseFragment
{
    private static final String CURRENT_PAGE = "currentPage";
    private static final String RSS_ITEMS = "rssItems";
    private static final String TAG = NewsFragment.class.getSimpleName();

    private Adapter adapter;
    /**
     * True from enqueue until either callback runs; requestFeeds ignores calls while it is set.
     */
    private boolean isLoading;
    private Picasso picasso;
    private ProgressBar progressBar;
    private ArrayList<RssFeedModel.RssEntryModel> rssItems;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Highest page loaded successfully; the next scroll request asks for currentPage + 1.
     */
    private int currentPage = 1;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // One Picasso instance, handed to the adapter and used again in onDestroyView to cancel by
        // the adapter's tag.
        picasso = Picasso.with(getActivity());
        picasso.setLoggingEnabled(false);
        if (savedInstanceState == null)
        {
            rssItems = new ArrayList<>();
            currentPage = 1;
        }
        else
        {
            rssItems = savedInstanceState.getParcelableArrayList(RSS_ITEMS);
            currentPage = savedInstanceState.getInt(CURRENT_PAGE);
        }
        // The adapter holds the same rssItems list, so appending to or clearing rssItems changes
        // what it shows. Clicks arrive as the position stored at bind time, which indexes rssItems
        // directly.
        adapter = new Adapter(rssItems, getLayoutInflater(savedInstanceState), new Adapter.OnItemClickListener()
        {
            @Override
            public void onItemClicked(final int position)
            {
                getMainActivity().showFragment(NewsArticleFragment.instantiate(rssItems.get(position)));
            }
        }, picasso);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView newsList = (RecyclerView) view.findViewById(R.id.news_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        newsList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
            {
                // Requests the next page once the last item is on screen. With 20 items, first
                // visible position 14 and 6 children, 6 + 14 = 20 ≥ 20 fires. This runs on every
                // scroll step, so the isLoading check in requestFeeds is what stops duplicate
                // requests.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (visibleItemCount + pastVisibleItems >= totalItemCount)
                {
                    Log.d(TAG, "Pagination");
                    requestFeeds(currentPage + 1);
                }
            }
        });

        newsList.setLayoutManager(layoutManager);
        newsList.setAdapter(adapter);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Clears before requesting page 1 because successful responses append. A pending
                // page request is cancelled first, so page 1 is not dropped and that page does not
                // land in the emptied list. currentPage returns to 1 only once page 1 succeeds.
                cancelCalls();
                isLoading = false;
                rssItems.clear();
                adapter.notifyDataSetChanged();
                requestFeeds(1);
            }
        });

        // A restored or retained list is shown without a request; only an empty one shows the
        // spinner and loads page 1.
        if (rssItems.size() == 0)
        {
            progressBar.setVisibility(View.VISIBLE);
            requestFeeds(1);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView()
    {
        // The adapter tags each image load with itself, so this cancels every pending list image
        // at once.
        picasso.cancelTag(adapter);
        // The adapter outlives the view; detached here, it no longer holds the old list.
        ((RecyclerView) getView().findViewById(R.id.news_list)).setAdapter(null);
        progressBar = null;
        // isLoading is otherwise cleared only in the callbacks, so this keeps a new view from
        // being blocked by a flag left over from the old one.
        isLoading = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        adapter = null;
        picasso = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(RSS_ITEMS, rssItems);
        outState.putInt(CURRENT_PAGE, currentPage);
    }

    private void requestFeeds(final int page)
    {
        // While a request is in flight, further calls, even for a different page, are dropped
        // rather than queued.
        if (!isLoading)
        {
            enqueueCall(getNewsService().getNews(page), new NetworkCallback<RssFeedModel>()
            {
                @Override
                public void onResponse(Response<RssFeedModel> response)
                {
                    // The flag and the refresh spinner are cleared on success and on error
                    // responses alike, before the result is checked.
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    if (response.isSuccessful())
                    {
                        progressBar.setVisibility(View.GONE);
                        // currentPage moves only on success, so after page 3 fails the next scroll
                        // asks for page 3 again.
                        currentPage = page;

                        Log.d(TAG, "Success");
                        // Appends rather than replaces, so a refreshed page 1 relies on onRefresh
                        // having emptied the list first.
                        rssItems.addAll(response.body().getItemList());
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Log.e(TAG, "Failed to get news");
                    }
                }

                @Override
                public void onFailure(final Throwable t)
                {
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    Log.e(TAG, "Failed to get news", t);
                    // The error dialog is shown only while the fragment is attached and visible;
                    // otherwise the failure is just logged.
                    if (!isDetached() && isVisible())
                    {
                        showInternetConnectionError(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                swipeRefreshLayout.setRefreshing(true);
                                // Retries the page that failed and shows the refresh spinner,
                                // which the next callback clears.
                                requestFeeds(page);
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
            isLoading = true;
        }
    }

    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>
    {
        private final List<RssFeedModel.RssEntryModel> items;
        private final LayoutInflater inflater;
        private final OnItemClickListener onItemClickListener;
        private final Picasso picasso;

        private Adapter(final List<RssFeedModel.RssEntryModel> items,
                        final LayoutInflater inflater,
                        final OnItemClickListener onItemClickListener,
                        final Picasso picasso)
        {
            this.items = items;
            this.inflater = inflater;
            this.onItemClickListener = onItemClickListener;
            this.picasso = picasso;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            return new ViewHolder(inflater.inflate(R.layout.list_item_news_article, parent, false), onItemClickListener);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {
            final RssFeedModel.RssEntryModel article = items.get(position);
            holder.title.setText(article.getTitle());
            holder.description.setText(article.getSummary());
            // Stored so a click reports the position of the entry this holder was last bound to.
            holder.position = position;

            final String imageUrl = article.getImageUrl();
            // Tagged with the adapter itself, the tag that onDestroyView cancels by.
            picasso.load(imageUrl)
                   .tag(this)
                   .into(holder.imageView);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        interface OnItemClickListener
        {
            void onItemClicked(int position);
        }

        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            /**
             * Set on each bind, so a reused holder carries the position of its current entry.
             */
            int position;
            final OnItemClickListener onItemClickListener;
            final ImageView imageView;
            final TextView title;
            final TextView description;

            public ViewHolder(final View itemView, final OnItemClickListener onItemClickListener)
            {
                super(itemView);
                this.onItemClickListener = onItemClickListener;
                itemView.setOnClickListener(this);
                imageView = (ImageView) itemView.findViewById(R.id.article_image);
                title = (TextView) itemView.findViewById(R.id.article_title);
                description = (TextView) itemView.findViewById(R.id.article_description);
            }

            @Override
            public void onClick(final View v)
            {
                onItemClickListener.onItemClicked(position);
            }
        }
    }
}
