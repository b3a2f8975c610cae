/*
 * Keeps the list of group contacts shown as watchers of a group video and lets at most one row be
 * expanded, marked by the contact's selected-as-watcher flag. lastPosition stores the index of
 * that row, or -1 when no row is expanded. Every list change shifts or clears lastPosition so it
 * keeps pointing at the same contact. Every list change also reports the new size through
 * WatcherCountCallback. updateWatcherCount calls the callback without a null check, so
 * setWatcherCountCallback must run before addAll, addOne, removeOne or removeAll.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.viewholder.GroupVideoWatcherViewHolder;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.handler.GroupVideoManager;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoManager;
import me.torrenor.mobilecg.listener.ItemListener;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.util.Utils;

public class GroupVideoWatcherAdapter extends RecyclerView.Adapter<GroupVideoWatcherViewHolder> {

    /**
     * Index of the expanded row, or -1 when no row is expanded.
     */
    private int lastPosition = -1;
    private List<DuduGroupContact> datas;
    Context context;
    IGroupVideoManager groupVideoManager;
    private LayoutInflater layoutInflater;
    private WatcherCountCallback watcherCountCallback;

    private GroupVideoWatcherAdapter(Context context) {
        this.context = context;
        afterInject();
    }

    public static GroupVideoWatcherAdapter getInstance_(Context context) {
        return new GroupVideoWatcherAdapter(context);
    }

    /**
     * Sets up the empty list, the inflater and the shared group video manager; the constructor
     * calls it, so every instance has them.
     */
    void afterInject() {
        datas = new ArrayList<>();
        layoutInflater = LayoutInflater.from(context);
        groupVideoManager = GroupVideoManager.getInstance_();
    }


    /**
     * Replaces the whole list and points lastPosition at the expanded row of the new list, or -1
     * when none is expanded.
     */
    public void addAll(List<DuduGroupContact> contacts) {
        datas.clear();
        datas.addAll(contacts);
        lastPosition = -1;
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).isSelectedAsWatcher()) {
                lastPosition = i;
                break;
            }
        }
        updateWatcherCount();
        notifyDataSetChanged();
    }

    public void setWatcherCountCallback(WatcherCountCallback watcherCountCallback) {
        this.watcherCountCallback = watcherCountCallback;
    }
    /**
     * Skips a contact that is already present (by equals). If the manager has no information for
     * the contact's group, nothing is inserted, but the count is still reported.
     */
    public void addOne(DuduGroupContact contact) {
        if (datas.contains(contact)) {
            return;
        }
        GroupVideoResult result = groupVideoManager.getGroupVideoInformation(contact.getGroupId());
        if (null != result) {
            // the user who started the group video stays at the top of the list
            if (result.getFromUserId().equals(contact.getContactId())) {
                datas.add(0, contact);
                notifyItemInserted(0);
            } else {
                // Puts a non-starter just below the starter when the starter holds row 0, so the
                // starter stays on top. For example, [starter, A] plus B gives [starter, B, A].
                if (datas.size() > 0 && datas.get(0).getContactId().equals(result.getFromUserId())) {
                    datas.add(1, contact);
                    notifyItemInserted(1);
                } else {
                    datas.add(0, contact);
                    notifyItemInserted(0);
                }
            }
        }
        updateWatcherCount();
        // Rows at or after the insertion point move down one. For example, with [starter, A, B]
        // and lastPosition 2, inserting C at 1 moves the expanded row to 3.
        int insertedAt = datas.indexOf(contact);
        if (insertedAt != -1 && lastPosition >= insertedAt) {
            lastPosition++;
        }
    }


    /**
     * Matches by contact id, not by equals. Rows after the removed one move up, and removing the
     * expanded row clears the selection. For example, lastPosition 3 becomes 2 after removing row
     * 1.
     */
    public void removeOne(DuduGroupContact contact) {
        int pos = getItemPostion(contact);
        if (pos == -1) return;
        datas.remove(pos);
        updateWatcherCount();
        if (lastPosition > pos) {
            lastPosition--;
        } else if (lastPosition == pos) {
            lastPosition = -1;
        }
        // An emptied list gets a full refresh instead of a single-row removal.
        if (0 == getItemCount()) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(pos);
        }
    }

    public void removeAll() {
        datas.clear();
        updateWatcherCount();
        lastPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Linear scan comparing contact ids; returns -1 when no row matches.
     */
    private int getItemPostion(DuduGroupContact contact) {
        for (int i = 0; i < getItemCount(); i++) {
            DuduGroupContact data = getItem(i);
            if (data.getContactId().equals(contact.getContactId())) return i;
        }
        return -1;
    }

    @Override
    public GroupVideoWatcherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GroupVideoWatcherViewHolder watcherHolder = new GroupVideoWatcherViewHolder(layoutInflater.inflate(R.layout.solrofen_item_group_video_watcher,
                parent, false));

        // A tap on a row expands it, collapses it, or moves the expansion to it. Long clicks do
        // nothing.
        watcherHolder.setItemClickListener(new ItemListener() {
            @Override
            public void onClick(int position) {
                expandItem(position);
            }

            @Override
            public void onLongClick(int position) {

            }
        });
        return watcherHolder;
    }

    @Override
    public void onBindViewHolder(GroupVideoWatcherViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public DuduGroupContact getItem(int i) {
        return datas.get(i);
    }


    /**
     * Ignores taps that Utils reports as a fast double click.
     */
    private void expandItem(int newPos) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        Utils.debug("GroupVideo >> lastPos: " + lastPosition + " newPos: " + newPos);

        // Treats an index beyond the list end like "nothing expanded", so a stale index is never
        // dereferenced.
        if (lastPosition == -1 || lastPosition >= datas.size()) {
            datas.get(newPos).setSelectedAsWatcher(true);
            lastPosition = newPos;
            notifyItemChanged(newPos);
        } else {
            // Tapping the expanded row flips its flag and clears lastPosition. Tapping another row
            // clears the old row's flag and sets the new one's, and both rows are redrawn.
            if (lastPosition == newPos) {
                datas.get(newPos).setSelectedAsWatcher(!getWatcherSelected(newPos));
                lastPosition = -1;
                notifyItemChanged(newPos);
            } else {
                datas.get(lastPosition).setSelectedAsWatcher(false);
                notifyItemChanged(lastPosition);
                datas.get(newPos).setSelectedAsWatcher(true);
                lastPosition = newPos;
                notifyItemChanged(newPos);
            }
        }
    }

    private boolean getWatcherSelected(int pos) {
        return datas.get(pos).isSelectedAsWatcher();
    }

    private void updateWatcherCount() {
        watcherCountCallback.callback(datas.size());
    }

    public interface WatcherCountCallback {
        void callback(int count);
    }
}
