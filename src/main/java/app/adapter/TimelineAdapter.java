/*
 * Shows a timeline of Message2 items, drawing the device user's own messages with one layout and
 * everyone else's with another. getItem resolves a position through the map held in data, and
 * getItemViewType compares the message's userId with the device user. getView reinflates a
 * recycled row whenever its holder was built for the other side. Each bound row shows the avatar,
 * text and image when present, and the send time only at the top or after a gap.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.model.Message2;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

public class TimelineAdapter extends BaseSectionAdapter {

    private final String TAG = TimelineAdapter.class.getSimpleName();
    /**
     * getItemViewType returns only VIEW_TYPE_SELF or VIEW_TYPE_OTHER, matching the count of 2 in
     * getViewTypeCount.
     */
    final private int VIEW_TYPE_SELF = 0;
    final private int VIEW_TYPE_OTHER = 1;
    final private int VIEW_TYPE_SPACER = 2;

    public TimelineAdapter(Context context, List data) {
        super(context, data);
        LogUtil.enableTag(TAG);
    }

    @Override
    public Object getItem(int position) {
        // Only the first element of data is read, a map whose list values are each checked. The
        // last list visited that is long enough supplies the item, so with lists of sizes 3 and
        // 10, index 5 comes from the size-10 list.
        long position2 = getItemId(position);
        Object res = null;
        Map   mRes = (Map)this.data.get(0);
        Set keys = mRes.keySet();
        
        for (Object key: keys){
            Object obj = mRes.get(key);
            if (obj instanceof List) {
                List list = (List) obj;
                if(position2 < list.size()){
                    res = list.get((int) position2);
                }
            }
            else{
                // a value that is not a list hands back the whole map
                return mRes;
            }
        }
        
        return res;
    }

    @Override
    public int getItemViewType(int position){
        Object obj = getItem(position);
        int ret = VIEW_TYPE_OTHER;
        // A null item counts as another user's message.
        if((obj != null) && (((Message2)obj).userId == DeviceState.getInstance().getUserId())){
            ret = VIEW_TYPE_SELF;
        }
        return ret;
    }

    @Override
    public int getViewTypeCount(){
        // ListView requires every value from getItemViewType to be below this count.
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final int viewType = getItemViewType(position);
        // The holder records which layout the view was built for; a recycled view of the wrong
        // side is discarded so that the holder's ids match the layout.
        if((view != null)&&(((TimelineHolder)view.getTag()).isSelf != (viewType == VIEW_TYPE_SELF))){
            view = null;
        }

        if(view == null){
            view = this.inflater.inflate((viewType == VIEW_TYPE_SELF)?R.layout.item_timeline_self:R.layout.item_timeline_other, null);
            view.setTag(new TimelineHolder(view,(viewType == VIEW_TYPE_SELF)));
        }

        Object obj =  getItem(position);
        if (obj != null) {
            final Message2 message2 =(Message2)obj;
            final TimelineHolder holder = (TimelineHolder) view.getTag();

            this.loadAvatar(holder.avatar,message2.avatar);

            // The first row always shows its time; later rows show it only when interval exceeds
            // 600, so 601 shows the time and 600 hides it.
            if ((position == 0) || (message2.interval > 600)) {
                holder.timeView.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
                String text = DateUtils.formatSeconds(message2.sentTime, sdf);
                holder.timeView.setText(text);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }

            // Visibility is set on both branches because recycled rows keep the state of the
            // message they last showed.
            if ((message2.content != null)&&(message2.content.length() > 0)) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(message2.content);
            } else {
                holder.contentText.setVisibility(View.GONE);
            }

            if((message2.imgUrl != null)&&(message2.imgUrl.length() > 0)) {
                holder.imageView.setVisibility(View.VISIBLE);
                // The message image is loaded through loadAvatar, the same path used for the
                // sender's avatar.
                this.loadAvatar(holder.imageView, message2.imgUrl);
                // Tapping opens the image preview with a one-element list starting at index 0.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> imgUrl = new ArrayList<String>();
                        imgUrl.add(message2.imgUrl);
                        ClingCommonUtil.openImagePreviewAt(context, imgUrl,0);
                    }
                });
            }
            else{
                holder.imageView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * The two layouts use different view ids, so the constructor picks ids by side; isSelf lets
     * getView detect a recycled view of the wrong side.
     */
    private class TimelineHolder {
        boolean     isSelf;
        TextView timeView;
        RecyclingImageView  avatar;
        RecyclingImageView  imageView;
        TextView contentText;

        public TimelineHolder(View view, boolean isSelfMessage) {
            this.isSelf = isSelfMessage;
            if (isSelfMessage) {
                this.timeView = (TextView) view.findViewById(R.id.item_timeline_self_time);
                this.avatar = (RecyclingImageView) view.findViewById(R.id.item_timeline_self_avatar);
                this.contentText = (TextView) view.findViewById(R.id.item_timeline_self_content);
                this.imageView = (RecyclingImageView) view.findViewById(R.id.item_timeline_self_image);
            } else {
                this.timeView = (TextView) view.findViewById(R.id.item_timeline_other_time);
                this.avatar = (RecyclingImageView) view.findViewById(R.id.item_timeline_other_avatar);
                this.contentText = (TextView) view.findViewById(R.id.item_timeline_other_content);
                this.imageView = (RecyclingImageView) view.findViewById(R.id.item_timeline_other_image);
            }
        }
    }
}
