/*
 * Renders article summaries as feed rows. Each row inflates item_feed once and keeps its child
 * views in a holder stored as the view's tag. It then fills the cover image, title, date and
 * summary from the ArticleList.ArticleSummary at that position. Items of any other type leave the
 * row as it was.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.model.ArticleList;
import app.util.DateUtils;
import app.util.LogUtil;

public class FeedItemAdapter extends BaseSectionAdapter {
    private final String TAG = FeedItemAdapter.class.getSimpleName();

    public FeedItemAdapter(Context context, List data) {
        super(context, data);
        LogUtil.enableTag(TAG);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = inflater.inflate(R.layout.item_feed, null);
            // The holder is built only on inflation; later calls read it back through getTag
            // instead of searching the view tree again.
            FeedItemHolder holder = new FeedItemHolder(view);
            view.setTag(holder);
        }
        Object item = getItem(position);
        if (item != null && item instanceof ArticleList.ArticleSummary) {
            ArticleList.ArticleSummary article = (ArticleList.ArticleSummary) item;
            FeedItemHolder holder = (FeedItemHolder) view.getTag();
            loadImage(holder.image, article.cover, true, true);
            holder.title.setText(article.title);
            // Dates are formatted as year/month/day with Locale.US, independent of the device
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            holder.date.setText(DateUtils.formatSeconds(article.time, sdf));
            holder.summary.setText(article.content);
        }

        return view;
    }

    private class FeedItemHolder {
        public RecyclingImageView image;
        public TextView title;
        public TextView date;
        public TextView summary;

        public FeedItemHolder(View view) {
            image = view.findViewById(R.id.feed_item_image);
            title = view.findViewById(R.id.feed_item_title);
            date = view.findViewById(R.id.feed_item_date);
            summary = view.findViewById(R.id.feed_item_summary);
        }
    }
}
