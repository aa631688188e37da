/*
 * Displays one news entry: its image, title and content. The entry travels in the arguments
 * bundle, put there by instantiate and read back in onCreate, so it is available again when the
 * fragment is recreated. The image load is tagged with the fragment, so onDestroyView can cancel
 * it if it is still pending.
 */
package com.renvovia.pbso.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovia.pbso.R;
import com.renvovia.pbso.models.RssFeedModel;
import com.squareup.picasso.Picasso;

public class NewsArticleFragment extends BaseFragment
{
    private static final String ARTICLE = "newsArticle";
    private RssFeedModel.RssEntryModel newsArticle;
    private Picasso picasso;

    /**
     * onCreate reads the entry from the arguments, so this factory is the way to create the
     * fragment with its entry attached.
     */
    public static NewsArticleFragment instantiate(final RssFeedModel.RssEntryModel newsArticle)
    {
        final Bundle args = new Bundle();
        args.putParcelable(ARTICLE, newsArticle);
        final NewsArticleFragment result = new NewsArticleFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        newsArticle = getArguments().getParcelable(ARTICLE);
        // Kept for both the load in onViewCreated and the cancel in onDestroyView.
        picasso = Picasso.with(getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_news_article, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final ImageView imageView = (ImageView) view.findViewById(R.id.article_image);
        picasso.load(newsArticle.getImageUrl())
               .tag(this)
               .into(imageView);

        final TextView title = (TextView) view.findViewById(R.id.article_title);
        title.setText(newsArticle.getTitle());

        final TextView content = (TextView) view.findViewById(R.id.article_content);
        // Makes link spans in the content respond to taps and lets the text scroll.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(newsArticle.getContent());
    }

    @Override
    public void onDestroyView()
    {
        // Cancels the image request tagged in onViewCreated so it does not load into the released
        // ImageView.
        picasso.cancelTag(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        picasso = null;

        super.onDestroy();
    }
}
