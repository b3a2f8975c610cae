/*
 * Feeds a PinnedSectionListView with a mixed list of row objects and picks the row kind from each
 * element's class. LetterHeader elements become pinned, non-clickable section headers. DuduContact
 * elements become contact rows, String elements become splitter rows and DuduGroup elements become
 * group rows. Any other element gets the function type, and getView returns the passed-in view for
 * it unchanged. Display options are only stored by the setters and take effect when a row is next
 * bound, and thumb clicks come back through onClick to the ContactClickListener.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.item.ContactAdapterItem;
import me.torrenor.mobilecg.adapter.item.ItemIndicator;
import me.torrenor.mobilecg.adapter.item.MyGroupsViewItem;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.listener.ItemViewListener;
import me.torrenor.mobilecg.model.LetterHeader;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.views.ContactSpliter;
import me.torrenor.mobilecg.views.PinnedSectionListView;

/**
 * 描述： 通讯录适配器
 */
public class ContactListAdapter extends BaseAdapter implements ItemViewListener,
        PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Backing list of row objects in display order; it is null until init() or setData() creates
     * it, and getCount() treats null as empty.
     */
    private List<Object> datas;
    Context context;
    IAnimUtils animUtils;
    /**
     * Colour resource id handed to every contact row; it stays 0 until the setter is called.
     */
    private int contactNameTextColor = 0;
    private boolean rightThumbVisible = false;
    private int rightThumbText;
    private boolean actionLayoutVisible = true;
    private boolean imageContactActionBackgroundEnabled;
    private boolean imageContactActionVisible = true;
    private boolean soundEffectsEnabled;
    private boolean rightThumbOnClickListenerEnabled;
    private boolean rightThumbOnTouchListenerEnabled;
    private int indicatorBackgroundColor;
    private int indicatorTextColor;
    private boolean isAtContacts = false;

    /**
     * 设置群主
     */
    public void setGroupCreator(String groupCreator) {
        this.groupCreator = groupCreator;
    }

    /**
     * 是不是艾特人列表
     */
    public void setIsAtContacts(boolean isAtContacts) {
        this.isAtContacts = isAtContacts;
    }

    /**
     * Compared with each contact's uid in getContactView; a null value never matches, because
     * equals(null) is false.
     */
    private String groupCreator;

    /**
     * Replaces the backing list with a new empty one without notifying the view; addData, addDatas
     * and clear use the list directly, so it must exist before they are called.
     */
    public void init() {
        datas = new ArrayList<Object>();
    }

    private ContactListAdapter(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * The only way to create the adapter; the constructor also fetches the AnimUtils instance that
     * performContactSelect uses for its animation.
     */
    public static ContactListAdapter getInstance_(Context context) {
        return new ContactListAdapter(context);
    }

    void initialize() {
        animUtils = AnimUtils.getInstance_(context);
    }

    @Override
    public boolean isEnabled(int position) {
        // Letter headers report false so the list never treats them as clickable rows; every other
        // type is enabled.
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_INDICATOR:
                return false;
            default:
        }
        return true;
    }

    public List<Object> getData() {
        return datas;
    }

    /**
     * Linear scan that returns the position of the first LetterHeader whose letter equals the
     * argument, or -1 if there is none; with [header "A", contact, header "B"], "B" gives 2.
     * getLetter() must be non-null because equals is called on it.
     */
    public int findIndexOf(String letter) {
        for (int i = 0; i < getCount(); i++) {
            Object obj = datas.get(i);
            if (obj instanceof LetterHeader) {
                String str = ((LetterHeader) obj).getLetter();
                if (str.equals(letter)) {
                    return i;
                }
            }
        }

        return -1;
    }


    /**
     * Copies the elements into the adapter's own list, reusing that list when it already exists,
     * so later changes to mDatas are not seen; it locks the adapter, as updateContact does.
     */
    public synchronized void setData(List<Object> mDatas) {
        if (datas == null) {
            datas = new ArrayList<Object>();
        } else {
            datas.clear();
        }

        datas.addAll(mDatas);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * ListView recycling needs every type id below getViewTypeCount, so the five ids 0 to 4
     * require a count of 5; adding a type means raising this value.
     */
    private static int VIEW_TYPE_COUNT = 5;
    private static final int VIEW_TYPE_INDICATOR = 0;
    private static final int VIEW_TYPE_CONTACT = 1;
    private static final int VIEW_TYPE_FUNCTION = 2;
    private static final int VIEW_TYPE_STRING = 3;
    private static final int VIEW_TYPE_GROUP = 4;

    private int contactItemBackgroundColor;
    private int viewSplitColor;
    private boolean showNickname;

    public void setContactItemBackgroundColor(int contactItemBackgroundColor) {
        this.contactItemBackgroundColor = contactItemBackgroundColor;
    }

    public void setViewSplitColor(int viewSplitColor) {
        this.viewSplitColor = viewSplitColor;
    }

    public void setShowNickname(boolean showNickname) {
        this.showNickname = showNickname;
    }

    public void setContactNameTextColor(int contactNameTextColor) {
        this.contactNameTextColor = contactNameTextColor;
    }

    public void setRightThumbVisible(boolean rightThumbVisible) {
        this.rightThumbVisible = rightThumbVisible;
    }

    public void setRightThumbText(int rightThumbText) {
        this.rightThumbText = rightThumbText;
    }

    public void setActionLayoutVisible(boolean actionLayoutVisible) {
        this.actionLayoutVisible = actionLayoutVisible;
    }

    public void setImageContactActionBackgroundEnabled(boolean imageContactActionBackgroundEnabled) {
        this.imageContactActionBackgroundEnabled = imageContactActionBackgroundEnabled;
    }

    public void setImageContactActionVisible(boolean imageContactActionVisible) {
        this.imageContactActionVisible = imageContactActionVisible;
    }

    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
        this.soundEffectsEnabled = soundEffectsEnabled;
    }

    public void setRightThumbOnClickListenerEnabled(boolean rightThumbOnClickListenerEnabled) {
        this.rightThumbOnClickListenerEnabled = rightThumbOnClickListenerEnabled;
    }

    public void setRightThumbOnTouchListenerEnabled(boolean rightThumbOnTouchListenerEnabled) {
        this.rightThumbOnTouchListenerEnabled = rightThumbOnTouchListenerEnabled;
    }

    public void setIndicatorBackgroundColor(int indicatorBackgroundColor) {
        this.indicatorBackgroundColor = indicatorBackgroundColor;
    }

    public void setIndicatorTextColor(int indicatorTextColor) {
        this.indicatorTextColor = indicatorTextColor;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        int type = getItemViewType(position);
        View result = v;
        switch (type) {
            case VIEW_TYPE_STRING:
                result = getStringView(position, v);
                break;
            case VIEW_TYPE_INDICATOR:
                result = getLetterView(position, v);
                break;
            case VIEW_TYPE_FUNCTION:
                break;
            case VIEW_TYPE_CONTACT:
                result = getContactView(position, v);
                break;
            case VIEW_TYPE_GROUP:
                result = getGroupView(position, v);
                break;
        }
        return result;
    }

    private View getGroupView(int position, View v) {
        DuduGroup group = (DuduGroup) getItem(position);
        MyGroupsViewItem viewItem;
        if (v == null) {
            viewItem = MyGroupsViewItem.build(context);
        } else {
            viewItem = (MyGroupsViewItem) v;
        }
        // The second argument is true only for the final row of the whole list; with 10 rows, only
        // position 9.
        viewItem.bind(group, position == getCount() - 1);
        return viewItem;
    }

    @NonNull
    private View getLetterView(int position, View v) {
        LetterHeader header = (LetterHeader) getItem(position);
        ItemIndicator indicator;
        // The list only hands back recycled views from positions of the same view type, which is
        // what keeps this cast valid.
        if (v == null) {
            indicator = ItemIndicator.build(context);
        } else {
            indicator = (ItemIndicator) v;
        }
        // The colours are applied on every bind because a recycled header keeps whatever colours
        // were set when it was last bound.
        indicator.setIndicatorBackgroundColor(indicatorBackgroundColor);
        indicator.setTxtIndicatorTextColor(indicatorTextColor);
        indicator.bind(header);
        return indicator;
    }

    @NonNull
    private View getContactView(int position, View v) {
        DuduContact contact = (DuduContact) getItem(position);
        ContactAdapterItem item;
        if (v == null) {
            item = ContactAdapterItem.build(context);
        } else {
            item = (ContactAdapterItem) v;
        }
        // Every option is reapplied on each bind because a recycled row keeps whatever the
        // previous contact set on it.
        item.setContactItemBackground(contactItemBackgroundColor);
        // A white name colour is left alone. Any other value is replaced for each row: the creator
        // colour when the uid matches groupCreator outside the @ list, otherwise solrofen_A1. The
        // field itself is overwritten, so a non-white value from the setter only lasts until the
        // first contact row is bound. getDuduUid() must be non-null.
        if (contactNameTextColor != R.color.solrofen_bg_white) {
            if (contact.getDuduUid().equals(groupCreator) && !isAtContacts) {
                contactNameTextColor = R.color.solrofen_group_creator_name;
            } else {
                contactNameTextColor = R.color.solrofen_A1;
            }
        }
        item.setContactNameTextColor(contactNameTextColor);
        item.setRightThumbVisible(rightThumbVisible);
        item.setRightThumbText(rightThumbText);
        item.setActionLayoutVisible(actionLayoutVisible);
        item.setNickname(contact, showNickname);
        // The select status chooses the action image; performContactSelect stores only 1 or 0 and
        // leaves a status of 2 unchanged.
        item.setImageContactActionBackground(imageContactActionBackgroundEnabled, contact.getSelectStatus());
        item.setImageContactActionVisible(imageContactActionVisible);
        item.setSoundEffectsEnable(soundEffectsEnabled);
        item.setRightThumbOnTouchListener(rightThumbOnTouchListenerEnabled);
        // Passing this routes a thumb click back to onClick, together with this row's position.
        item.setRightThumbOnClickListener(position, this, rightThumbOnClickListenerEnabled);
        item.bind(contact, position);
        return item;
    }

    private View getStringView(int position, View v) {
        String string = (String) getItem(position);
        ContactSpliter spliter;
        if (v == null) {
            spliter = ContactSpliter.build(context);
        } else {
            spliter = (ContactSpliter) v;
        }
        spliter.bind(string);
        return spliter;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows the element's class in the order checked; a null element matches none
        // of them and falls to the function type.
        Object mObject = datas.get(position);
        if (mObject instanceof LetterHeader) {
            return VIEW_TYPE_INDICATOR;
        } else if (mObject instanceof DuduContact) {
            return VIEW_TYPE_CONTACT;
        } else if (mObject instanceof String) {
            return VIEW_TYPE_STRING;
        } else if (mObject instanceof DuduGroup) {
            return VIEW_TYPE_GROUP;
        }
        return VIEW_TYPE_FUNCTION;
    }


    /**
     * Both add methods append to the existing list and then refresh, so init() or setData() must
     * have run first.
     */
    public void addData(Object data) {
        this.datas.add(data);
        notifyDataSetChanged();
    }

    public void addDatas(List listDatas) {
        this.datas.addAll(listDatas);
        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the list without notifying the view, so the old rows stay on screen until a
        // later notify.
        this.datas.clear();
    }

    public interface ContactClickListener {
        void contactActionClick(int position, View view);
    }

    private ContactClickListener mListener = null;

    public void setContactClickListener(ContactClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(int position, View view) {
        // A click is dropped when no ContactClickListener has been set.
        if (null == mListener) {
            return;
        }
        mListener.contactActionClick(position, view);
    }

    @Override
    public void onLongClick(int position, View view) {


    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only letter headers stick to the top of the PinnedSectionListView while scrolling.
        return viewType == ContactListAdapter.VIEW_TYPE_INDICATOR;
    }

    /**
     * Updates one visible row in place instead of rebinding it: it stores 1 or 0 as the contact's
     * select status, swaps the thumb image and scales the action layout. The view must contain
     * contact_action_thumb and contact_action_layout. A contact with status 2 leaves both the data
     * and the view untouched. A non-contact position skips the status update but still changes the
     * image.
     */
    public void performContactSelect(View view, int position, boolean isSelected) {
        Object obj = datas.get(position);
        if (obj instanceof DuduContact) {
            // 2: selection forbidden
            if (((DuduContact) obj).getSelectStatus() == 2) {
                return;
            }
            ((DuduContact) obj).setSelectStatus(isSelected ? 1 : 0);
        }
        ImageView img = (ImageView) view.findViewById(R.id.contact_action_thumb);
        RelativeLayout out = (RelativeLayout) view.findViewById(R.id.contact_action_layout);
        if (isSelected) {
            img.setBackgroundResource(R.drawable.solrofen_ic_contact_select);
        } else {
            img.setBackgroundResource(R.drawable.solrofen_ic_check_normal);
        }
        animUtils.scaleButton(out, null);
    }

    /**
     * 更新联系人
     */
    public synchronized void updateContact(DuduContact contact) {
        // Scans a copy of the current list rather than this.datas itself.
        List<Object> datas = new ArrayList<>();
        datas.addAll(this.datas);
        for (Object data : datas) {
            if (data instanceof DuduContact) {
                // The passed contact is never written into the list; a matching uid only triggers
                // one refresh, which redraws rows from the objects already held. Every listed
                // contact's getDuduUid() must be non-null.
                if (((DuduContact) data).getDuduUid().equals(contact.getDuduUid())) {
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
