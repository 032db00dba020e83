/*
 * Renders a mixed message-center list in which the base adapter's view type picks both the layout
 * and the binding. Chat sessions, contacts and user profiles share the instant-message row and its
 * holder, while fixed system entries use a separate row. Contact and profile rows are also handed
 * to the MsgHistoryDao singleton each time they are bound.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ChatSession;
import app.model.Contact;
import app.model2.UserProfile;
import app.util2.MsgHistoryDao;

import com.tortavia.cling.R;
import com.tortavia.cling.social.messagecenter.MessageCenterActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;

public class MessageAdapter extends BaseSectionAdapter {

    /**
     * Shared history store fetched once at construction; getView feeds contacts and profiles to
     * it.
     */
    private MsgHistoryDao manager;

    public MessageAdapter(Context context, List data) {
        super(context, data);

        manager = MsgHistoryDao.getInstance();
    }

    /**
     * Holder for type 0 rows, cached in the row tag.
     */
    private class SystemMessageViewHolder {
        ImageView iconView;
        TextView titleText;
        TextView subtitleText;

        public SystemMessageViewHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.iconImageView);
            titleText = (TextView) view.findViewById(R.id.systemTitleTextView);
            subtitleText = (TextView) view.findViewById(R.id.systemSubtitleTextView);
        }
    }

    /**
     * Holder shared by types 1, 2 and 3, which inflate the same layout.
     */
    private class UserMessageViewHolder {
        RecyclingImageView avatar;
        TextView titleText;
        TextView subtitleText;

        public UserMessageViewHolder(View view) {
            avatar = (RecyclingImageView) view.findViewById(R.id.avatarImageView);
            titleText = (TextView) view.findViewById(R.id.titleTextView);
            subtitleText = (TextView) view.findViewById(R.id.subtitleTextView);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 3: chat session, 2: contact, 1: user profile, 0: fixed system entry
        int type = this.getItemViewType(position);
        // Only fresh rows are inflated; a recycled row's tag is cast to the holder for the current
        // type, which holds when the list passes back rows of the same view type. With no
        // convertView and an unknown type, the method returns null.
        if (convertView == null) {
            switch (type) {
                case 3:
                    convertView = this.inflater.inflate(R.layout.list_item_instant_message, null);
                    convertView.setTag(new UserMessageViewHolder(convertView));
                    break;
                case 2:
                    convertView = this.inflater.inflate(R.layout.list_item_instant_message, null);
                    convertView.setTag(new UserMessageViewHolder(convertView));
                    break;
                case 1:
                    convertView = this.inflater.inflate(R.layout.list_item_instant_message, null);
                    convertView.setTag(new UserMessageViewHolder(convertView));
                    break;
                case 0:
                    convertView = this.inflater.inflate(R.layout.list_item_system_message, null);
                    convertView.setTag(new SystemMessageViewHolder(convertView));
                    break;
                default:
                    break;
            }
        }

        if (convertView != null) {
            final Object item = getItem(position);
            // A null item returns the row without binding, so it keeps earlier content.
            if (item == null) {
                return convertView;
            }

            switch (type) {
                case 3:
                    // Each case checks the item's class first; a mismatch leaves the row unbound.
                    if (item instanceof ChatSession) {
                        UserMessageViewHolder holder = (UserMessageViewHolder) convertView
                                .getTag();
                        ChatSession session = (ChatSession) item;
                        this.loadImage(holder.avatar, session.avatar, true, true);

                        // An empty title is set for a null nickname so a recycled row does not
                        // keep the previous title.
                        if (null != session.nickname) {
                            holder.titleText.setText(session.nickname);
                        } else {
                            holder.titleText.setText("");
                        }

                        // A null or empty last message shows a hint formatted with the nickname;
                        // String.format writes a null nickname as the text null.
                        if (null != session.lastMessage && session.lastMessage.length() > 0) {
                            holder.subtitleText.setText(session.lastMessage);
                        } else {
                            String str = this.context.getResources().getString(
                                    R.string.str_hint_no_message);
                            holder.subtitleText.setText(String.format(str, session.nickname));
                        }
                    }
                    break;
                case 2:
                    if (item instanceof Contact) {
                        UserMessageViewHolder holder = (UserMessageViewHolder) convertView
                                .getTag();
                        Contact contact = (Contact) item;
                        this.loadImage(holder.avatar, contact.avatar, true, true);

                        if (null != contact.nickname) {
                            holder.titleText.setText(contact.nickname);
                        } else {
                            holder.titleText.setText("");
                        }

                        String str = this.context.getResources().getString(
                                R.string.str_hint_unread_message);
                        // The contact's msgCount fills the unread-message hint.
                        holder.subtitleText.setText(String.format(str, contact.msgCount));

                        // Runs on every bind, so scrolling a contact back into view passes it to
                        // the store again.
                        this.manager.addFromFriendInfo(contact);
                    }
                    break;
                case 1:
                    if (item instanceof UserProfile) {
                        UserMessageViewHolder holder = (UserMessageViewHolder) convertView
                                .getTag();
                        UserProfile userProfile = (UserProfile) item;
                        // The profile's signature field supplies the avatar image address.
                        this.loadImage(holder.avatar, userProfile.signature, true, true);

                        if (null != userProfile.nickname) {
                            holder.titleText.setText(userProfile.nickname);
                        } else {
                            holder.titleText.setText(userProfile.memberAccount);
                        }

                        // With verify set, the subtitle is the verify text, a dash and the
                        // jog-started string, for example A- followed by that string; otherwise it
                        // is the string alone.
                        if (null != userProfile.verify) {
                            holder.subtitleText.setText(userProfile.verify + "- "
                                    + this.context.getString(R.string.string_jog_started));
                        } else {
                            holder.subtitleText.setText(R.string.string_jog_started);
                        }

                        // Like the contact case, this runs on every bind of the row.
                        this.manager.addFromContact(userProfile);
                    }
                    break;
                case 0:
                    SystemMessageViewHolder holder = (SystemMessageViewHolder) convertView
                            .getTag();
                    // Type 0 rows are cast without a check, so any item other than a FavoriteEntry
                    // throws ClassCastException. Only the icon and title are set; the subtitle is
                    // left as laid out.
                    MessageCenterActivity.FavoriteEntry systemMessage = (MessageCenterActivity.FavoriteEntry) item;
                    holder.iconView.setImageResource(systemMessage.iconRes);
                    holder.titleText.setText(systemMessage.titleRes);
                    break;
                default:
                    break;
            }
        }

        return convertView;
    }
}
