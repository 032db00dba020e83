/*
 * Binds FriendModel items to recycler rows showing an avatar, nickname, location and an optional
 * follow status. The constructor takes the activity and network service from the context and
 * builds one ImageLoader shared by every row holder. Each FeedViewHolder loads its avatar through
 * that loader. Downloaded files come back through the holder's own callback, which passes them to
 * the loader's updateImageViewFromWeb2.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;

import org.apache.http.HttpResponse;

import app.model.FriendModel;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util2.ImageLoader;

public class NetworkRecyclerAdapter extends HeaderRecyclerAdapter {
    protected Context context;
    protected Activity activity;
    protected ClingNetWorkService networkService;

    public NetworkRecyclerAdapter(Context _context) {
        super();
        context = _context;
        // The context must be an Activity that is also a ClingBaseActivity, or these casts throw
        // ClassCastException.
        activity = (Activity)context;
        networkService = ((ClingBaseActivity)activity).getNetworkService();
        // fileLoader has no initializer, so it is still null here and this check always creates
        // the loader.
        if (fileLoader == null) {
            fileLoader = new ImageLoader(networkService);
        }
    }

    protected ImageLoader fileLoader;

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position, Object friend) {
        // Holders of any other type are left unbound.
        if (holder instanceof FeedViewHolder) {
            FriendModel item = (FriendModel) friend;
            ((FeedViewHolder)holder).bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int type) {
        // Inflated against parent without attaching, so the row gets layout params from parent.
        // type is ignored, and every item row uses this layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cling_friend_discover_item_layout, parent, false);
        return new FeedViewHolder(view);
    }


    class FeedViewHolder extends HeaderViewHolder {
        private ResponseListener fileCallback = new ResponseListener() {
            @Override
            public void onResponse(ServerRequest request, String str) {
            }

            @Override
            public boolean onResponse(ServerRequest request, HashMap map) {
                return false;
            }

            @Override
            public void onFileDownloadResponse(ServerRequest request, Object res) {
                // Skipped when there is no loader; otherwise the file goes to the loader with the
                // activity and the request URL.
                if (fileLoader != null)
                    fileLoader.updateImageViewFromWeb2(activity, request.url, res);
            }

            @Override
            public void onNetworkFailed(ServerRequest request, Object error) {

            }

            @Override
            public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
                return false;
            }
        };

        RecyclingImageView image;
        TextView titleText;
        TextView subtitleText;
        TextView statusText;

        public FeedViewHolder(View view) {
            super(view);
            image = (RecyclingImageView) view.findViewById(R.id.friend_discover_item_iv);
            titleText = (TextView) view.findViewById(R.id.friend_discover_item_title);
            subtitleText = (TextView) view.findViewById(R.id.friend_discover_item_subtitle);
            statusText = (TextView) view.findViewById(R.id.friend_discover_item_status);
        }

        /**
         * Passes both cache flags straight to the shared loader with this holder's callback, and
         * does nothing without a loader.
         */
        protected void loadImage(RecyclingImageView image, String imageId,
                                 boolean useMemoryCache, boolean usePersistentCache) {
            if (fileLoader != null)
                fileLoader.loadImageWithFlags(image, imageId, fileCallback,
                        useMemoryCache, usePersistentCache);
        }

        public void bind(FriendModel item) {
            // A null or empty avatar skips loading and clears the image view.
            if (item.avatar != null && item.avatar.length() > 0)
                loadImage(image, item.avatar, true, true);
            else
                image.setImageDrawable(null);
            // A null nickname or location keeps whatever text the reused view already had.
            if (item.nickname != null)
                titleText.setText(item.nickname);
            if (item.location != null)
                subtitleText.setText(item.location);
            if (item.reqStatusEnabled) {
                statusText.setVisibility(View.VISIBLE);
                // requestStatus 0 shows the following text and 2 the follow request text. Other
                // values keep the status view visible with its previous text.
                if(item.requestStatus == 0)
                    statusText.setText(R.string.cling_following);
                if(item.requestStatus == 2)
                    statusText.setText(R.string.friend_follow_request);
            }else{
                statusText.setVisibility(View.GONE);
            }
        }
    }
}
