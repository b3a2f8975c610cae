/*
 * Shows the members of one chat group as a contact list, optionally letting the user tick contacts
 * or start a call from a row. Fragment arguments are read and helper singletons are fetched in
 * onCreate; once the view exists, onViewChanged looks up the widgets and afterViews styles the
 * adapter, shows a progress dialog and asks groupActions for the member list. The answer arrives
 * in getDuduGroupContactsAllResp, is moved to the UI thread, and rebuilds a list with letter
 * headers plus a flat list, copying both into locked snapshots. Typing in the search box filters
 * the flat snapshot on a background thread, and every bind is posted back to the UI thread.
 */
package me.torrenor.mobilecg.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.GroupActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupActions;
import me.torrenor.mobilecg.adapter.ContactListAdapter;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.database.entity.interfaces.ShowName;
import me.torrenor.mobilecg.fragment.events.IActivityNext;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.model.LetterHeader;
import me.torrenor.mobilecg.model.SerializableContactsArray;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.CallUtils;
import me.torrenor.mobilecg.util.ContactUtils;
import me.torrenor.mobilecg.util.DialogHandle;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.ICallUtils;
import me.torrenor.mobilecg.util.interfaces.IContactUtils;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;
import me.torrenor.mobilecg.viewinterfaces.IGroupActionView;
import me.torrenor.mobilecg.views.SlideBarBaseView;

/**
 * Acts as the adapter's click listener and as the view for group actions; of the group callbacks,
 * only getDuduGroupContactsAllResp does any work here.
 */
public class GroupContactsFragment extends BaseFragment implements ContactListAdapter.ContactClickListener, IGroupActionView {

    /**
     * The same string is passed twice to BackgroundExecutor.execute and is the key that cancelAll
     * uses, so a new keystroke can drop a search still pending.
     */
    private static final String SEARCH_TASK = "GroupContactsFragment.searchTask";

    /**
     * Bundle keys read once by injectFragmentArguments_; a key that is absent leaves the matching
     * field at its declared default.
     */
    public static final String IS_EXCLUDE_SELF_ARG = "is_exclude_self";
    public static final String IS_CHECK_ARG = "is_check";
    public static final String IS_SHOW_SLIDE_BAR_ARG = "is_show_slide_bar";
    public static final String IS_MAIN_LIST_ARG = "is_main_list";
    public static final String IS_AT_CONTACTS_ARG = "is_at_contacts";
    public static final String IS_MULTI_SELECTED_ARG = "is_multi";
    public static final String DUDU_GROUP_ARG = "group_id";
    public static final String DUDU_CONTACTS_ARG = "dudu_contacts";

    TextView mTextViewEmptyContact;

    SlideBarBaseView mSlideBar;

    TextView mTxtListPostionHint;

    ListView mListContacts;

    EditText mViewSerach;

    RelativeLayout mSearchDisableIcon;

    ImageView mSearchEnableIcon;

    IDialogHandle mDialogHandle;

    IAnimUtils mAnim;

    ICallUtils mCallUtils;

    IContactUtils contactUtils;

    IGroupActions groupActions;

    ContactListAdapter mContactsAdapter;

    IConfig config;

    boolean isCheck = false;

    boolean isMainList = false;

    boolean isExcludeSelf = false;

    boolean isShowSlideBar = true;

    boolean isMultiSelected = true;

    /**
     * Contacts passed in by the caller; group members whose uid matches one of them are given
     * select status 2.
     */
    SerializableContactsArray duduContacts;

    /**
     * Must be supplied through DUDU_GROUP_ARG, since afterViews and reload call methods on it
     * without a null check.
     */
    DuduGroup duduGroup;

    boolean isAtContacts = false;

    private Context context;

    private static final char FIRST_LETTER = 'A';

    private static final char OTHER_CHAR = '#';

    /**
     * Maps a slide-bar letter to the list position it scrolls to; showSlideBar replaces it with a
     * fresh map.
     */
    private WeakHashMap<String, Integer> positionsCache = new WeakHashMap<String, Integer>();

    /**
     * Contacts mixed with header items from contactUtils.addIndicator; this is the list bound
     * after each load.
     */
    List<Object> localContactsWithGroup = new ArrayList<>();
    /**
     * Snapshot of the list above, written and read only while holding its own lock, so that
     * clearing the search can show it again.
     */
    List<Object> tmpLocalContactsWithGroup = new ArrayList<>();

    /**
     * The same contacts without headers; its snapshot below is the only list the background search
     * reads.
     */
    List<DuduContact> localContactsWithoutGroup = new ArrayList<>();
    List<DuduContact> tmpLocalContactsWithoutGroup = new ArrayList<>();

    List<Object> searchWithGroup = new ArrayList<>();
    List<Object> searchWithoutGroup = new ArrayList<>();

    /**
     * Contacts ticked in check mode; a tap adds a contact that is absent and removes one that is
     * present.
     */
    private List<DuduContact> selectedContacts = new ArrayList<>();

    /**
     * Built from the host activity through ReflectInterfaceProxy and called only when isCheck is
     * true.
     */
    IActivityNext nextButtonEvent;

    private boolean loadingData = false;

    private NormalCallback loadedCallback;

    private boolean isSearching;

    private View contentView_;

    /**
     * Arguments and helpers are set up before the base class's onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns null before onCreateView has run and after onDestroyView, so the lookups in
     * onViewChanged depend on being called in between.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.solrofen_fragment_contacts, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the root view makes findViewById return null until the next onCreateView.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        init();
        // Runs after init, so the activity is already known here.
        nextButtonEvent = (IActivityNext) ReflectInterfaceProxy.newInstance(IActivityNext.class, getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Widget lookup, listener setup and the first data request all start from this point.
        onViewChanged();
    }

    /**
     * Each flag is overwritten only if its key is present; the group and the contacts are cast
     * from Serializable extras.
     */
    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(IS_EXCLUDE_SELF_ARG)) {
                isExcludeSelf = args.getBoolean(IS_EXCLUDE_SELF_ARG);
            }
            if (args.containsKey(IS_CHECK_ARG)) {
                isCheck = args.getBoolean(IS_CHECK_ARG);
            }
            if (args.containsKey(IS_SHOW_SLIDE_BAR_ARG)) {
                isShowSlideBar = args.getBoolean(IS_SHOW_SLIDE_BAR_ARG);
            }
            if (args.containsKey(IS_MAIN_LIST_ARG)) {
                isMainList = args.getBoolean(IS_MAIN_LIST_ARG);
            }
            if (args.containsKey(IS_AT_CONTACTS_ARG)) {
                isAtContacts = args.getBoolean(IS_AT_CONTACTS_ARG);
            }
            if (args.containsKey(IS_MULTI_SELECTED_ARG)) {
                isMultiSelected = args.getBoolean(IS_MULTI_SELECTED_ARG);
            }
            if (args.containsKey(DUDU_GROUP_ARG)) {
                duduGroup = (DuduGroup) args.getSerializable(DUDU_GROUP_ARG);
            }
            if (args.containsKey(DUDU_CONTACTS_ARG)) {
                duduContacts = (SerializableContactsArray) args.getSerializable(DUDU_CONTACTS_ARG);
            }
        }
    }

    /**
     * Needs the widgets found by onViewChanged and the adapter from init; it ends with the first
     * load request and the first update of the next button.
     */
    void afterViews() {
        mContactsAdapter.init();

        // The two branches differ only in colours, except that the main list also shows the right
        // thumb.
        if (!isMainList) {
            mContactsAdapter.setContactItemBackgroundColor(R.drawable.solrofen_selector_btn_white);
            mContactsAdapter.setViewSplitColor(R.color.solrofen_bg_black_30);
            mContactsAdapter.setIndicatorBackgroundColor(R.color.solrofen_bg_main);
            mContactsAdapter.setIndicatorTextColor(R.color.solrofen_A2);
        } else {
            mContactsAdapter.setRightThumbVisible(true);
            mContactsAdapter.setContactNameTextColor(R.color.solrofen_bg_white);
            mContactsAdapter.setContactItemBackgroundColor(R.drawable.solrofen_selector_btn_white);
            mContactsAdapter.setViewSplitColor(R.color.solrofen_bg_white_30);
            mContactsAdapter.setIndicatorBackgroundColor(R.color.solrofen_bg_black_30);
            mContactsAdapter.setIndicatorTextColor(R.color.solrofen_bg_white);
        }

        // With isMultiSelected false, the adapter's action layout is hidden.
        mContactsAdapter.setActionLayoutVisible(isMultiSelected);
        mContactsAdapter.setRightThumbText(R.string.solrofen_font_img_contact_video);
        mContactsAdapter.setShowNickname(false);

        // In check mode the action image is shown; otherwise it is hidden and the right thumb's
        // click and touch listeners are switched on.
        if (isCheck) {
            mContactsAdapter.setImageContactActionBackgroundEnabled(true);
            mContactsAdapter.setImageContactActionVisible(true);
        } else {
            mContactsAdapter.setImageContactActionVisible(false);
            mContactsAdapter.setSoundEffectsEnabled(false);
            mContactsAdapter.setRightThumbOnClickListenerEnabled(true);
            mContactsAdapter.setRightThumbOnTouchListenerEnabled(true);
        }

        // The callback runs before setAdapter, so it can still add header views before the adapter
        // is attached.
        if(null != loadedCallback) {
            loadedCallback.onCallback();
        }

        mContactsAdapter.setGroupCreator(duduGroup.getGroupCreator());
        mContactsAdapter.setIsAtContacts(isAtContacts);
        mListContacts.setAdapter(mContactsAdapter);
        mContactsAdapter.setContactClickListener(this);
        // The dialog shown here is closed in getDuduGroupContactsAllResp_ or
        // bindTheListAndAdapter_ once data arrives.
        loadLocalContactsStart();
        groupActions.loadGroupContacts(duduGroup.getGroupId(), 0);
        showSlideBar(isShowSlideBar);
        // The enabled search icon shows whenever the field has focus or holds text; the disabled
        // one shows only when focus is lost on an empty field.
        mViewSerach.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(mViewSerach.getText().toString())) {
                mSearchEnableIcon.setVisibility(View.GONE);
                mSearchDisableIcon.setVisibility(View.VISIBLE);
            } else {
                mSearchEnableIcon.setVisibility(View.VISIBLE);
                mSearchDisableIcon.setVisibility(View.GONE);
            }
        });

        enableNextButton();
    }

    /**
     * Only fetches shared instances; groupActions gets this fragment as its view so its results
     * come back through the callbacks below.
     */
    private void init() {
        context = getActivity();
        config = ConfigHandler.getInstance_(context);
        groupActions = GroupActions.getInstance_(context, this);
        mAnim = AnimUtils.getInstance_(getContext());
        contactUtils = ContactUtils.getInstance_();
        mCallUtils = CallUtils.getInstance_(getContext());
        mDialogHandle = DialogHandle.getInstance_();
        mContactsAdapter = ContactListAdapter.getInstance_(getContext());
    }

    /**
     * Each listener is attached only if its view exists, but afterViews then uses the list, search
     * field and slide bar without null checks.
     */
    public void onViewChanged() {
        mTextViewEmptyContact = (TextView) findViewById(R.id.txt_empty);
        mSearchEnableIcon = (ImageView) findViewById(R.id.search_enable);
        mListContacts = (ListView) findViewById(R.id.lstContcts);
        mSearchDisableIcon = (RelativeLayout) findViewById(R.id.search_disable);
        mTxtListPostionHint = (TextView) findViewById(R.id.list_position);
        mViewSerach = (EditText) findViewById(R.id.edit_search);
        mSlideBar = (SlideBarBaseView) findViewById(R.id.slideBarBaseViewContacts);

        View titleRight = findViewById(R.id.relative_title_right);
        if (titleRight != null) {
            // ClickAddContact has an empty body.
            titleRight.setOnClickListener(v -> ClickAddContact());
        }
        if (mListContacts != null) {
            mListContacts.setOnItemClickListener((parent, itemView, position, id) -> contactListItemClick(position, itemView));
        }

        // Looks up the same edit_search view as mViewSerach; afterTextChanged fires on every edit,
        // including when the field is cleared.
        final TextView searchView = (TextView) findViewById(R.id.edit_search);
        if (searchView != null) {
            searchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onSearch(s, searchView);
                }
            });
        }
        // Runs last, so every widget field is set before the adapter is bound to the list.
        afterViews();
    }

    /**
     * When shown, the position cache is reset and only the letters passed to setUsedIndexs later
     * are marked as used; when hidden, the bar is set to GONE.
     */
    private void showSlideBar(boolean show) {
        if(show) {
            positionsCache = new WeakHashMap<>();
            mSlideBar.setTextColor(getResources().getColor(R.color.solrofen_A1),
                    getResources().getColor(R.color.solrofen_col_next_disable));
            mSlideBar.setIndexs(SlideBarBaseView.SPECIAL_CHAR_INDEX);
            mSlideBar.setFlipListener(new SlideBarFlipListener());
        } else {
            mSlideBar.setVisibility(View.GONE);
        }
    }

    public void setLoadedCallback(NormalCallback loadedCallback) {
        this.loadedCallback = loadedCallback;
    }

    public void addHeaderView(View view) {
        mListContacts.addHeaderView(view);
    }

    /**
     * List positions include header views, so their count is subtracted first; for example, with
     * one header, tapping row 3 selects adapter item 2.
     */
    void contactListItemClick(int position, View view) {
        position -= mListContacts.getHeaderViewsCount();

        if (isCheck) {
            processSharedContacts(view, position);
            enableNextButton();
        }
    }

    /**
     * Enabled when at least one contact is selected: 0 selected sends false, 1 or more sends true.
     */
    private void enableNextButton() {
        if(isCheck) {
            nextButtonEvent.onNextBtnEnable(selectedContacts.size() > 0);
        }
    }

    /**
     * The adapter item is cast to DuduContact, and performContactSelect updates the row to match
     * the new state.
     */
    private void processSharedContacts(View view, int position) {
        DuduContact data = (DuduContact) mContactsAdapter.getItem(position);
        if (selectedContacts.contains(data)) {
            selectedContacts.remove(data);
            mContactsAdapter.performContactSelect(view, position, false);
        } else {
            selectedContacts.add(data);
            mContactsAdapter.performContactSelect(view, position, true);
        }
    }

    /**
     * Group callbacks this screen does not use are left empty.
     */
    @Override
    public void createGroupResult(int status, DuduGroup duduGroup,
                                  int maxContactsInGroup) {
    }

    @Override
    public void quitGroupResult(int status, String groupId) {
    }

    @Override
    public void deleteGroupResult(int status, String groupId) {
    }

    @Override
    public void addGroupContactResult(int status, int maxContactsIngroup) {
    }

    @Override
    public void approveGroupContactResult(GroupContactRecord groupContact,
                                          String groupId, int status, int maxContactsInGroup) {
    }

    @Override
    public void removeGroupContactResult(int status) {
    }

    @Override
    public void getDuduGroupContactsResp(DuduGroupContact[] groupContacts,
                                         int contactsCount) {
    }

    @Override
    public void getDuduGroupContactsAllResp(DuduGroupContact[] groupContacts,
                                            int contactsCount) {
        // The response may arrive off the UI thread, so all work is posted to it.
        UiThreadExecutor.runTask(() -> getDuduGroupContactsAllResp_(groupContacts, contactsCount));
    }

    /**
     * Closes the dialog, rebuilds both live lists, refreshes the snapshots, then binds the list
     * that has headers.
     */
    void getDuduGroupContactsAllResp_(DuduGroupContact[] groupContacts, int contactsCount) {
        mDialogHandle.closeProgressDialog();
        loadingData = true;

        localContactsWithGroup.clear();
        localContactsWithoutGroup.clear();

        // On null, both lists stay empty and the method returns before binding, so the adapter
        // keeps the data it last had.
        if (groupContacts == null) {
            return;
        }

        for (DuduGroupContact contact : groupContacts) {
            DuduContact tempDuduContact = contact.getContact();

            // Example: with isExcludeSelf set and the local uid u1, members u1, u2 and u3 give a
            // list of u2 and u3.
            if(isExcludeSelf && tempDuduContact.getDuduUid().equals(config.getUid())) {
                continue;
            }

            // Each member is compared by uid with every contact passed in; a match sets status 2
            // on that member object.
            if (duduContacts != null) {
                DuduContact[] contactsAlreadySelected = duduContacts.getContactsArray();
                if (contactsAlreadySelected != null)
                    for (DuduContact groupContact : contactsAlreadySelected) {
                        if (tempDuduContact.getDuduUid().equals(groupContact.getDuduUid())) {
                            // contacts passed in as already selected get select status 2
                            tempDuduContact.setSelectStatus(2);
                        }
                    }
            }
            localContactsWithoutGroup.add(tempDuduContact);
            localContactsWithGroup.add(tempDuduContact);
        }

        // Headers are added only when the slide bar is shown, so with the bar hidden the list with
        // headers holds just the contacts.
        if (isShowSlideBar) {
            contactUtils.addIndicator(localContactsWithGroup, localContactsWithoutGroup.toArray(new ShowName[0]));
            changeIndexLetters(localContactsWithGroup);
        }

        // Copies are made under the same locks that the search and the clear-search path take.
        synchronized (tmpLocalContactsWithoutGroup) {
            tmpLocalContactsWithoutGroup.clear();
            tmpLocalContactsWithoutGroup.addAll(localContactsWithoutGroup);
        }

        synchronized (tmpLocalContactsWithGroup) {
            tmpLocalContactsWithGroup.clear();
            tmpLocalContactsWithGroup.addAll(localContactsWithGroup);
        }

        // The live list is bound, not the snapshot.
        bindTheListAndAdapter(localContactsWithGroup);
        loadingData = false;
    }

    /**
     * Collects the letter of every LetterHeader item in order; for example, headers A and K mark
     * only A and K as used on the bar.
     */
    private void changeIndexLetters(List<Object> datas) {
        if (null == datas) {
            return;
        }
        List<String> letters = new ArrayList<String>();
        for (Object data : datas) {
            if (data instanceof LetterHeader) {
                letters.add(((LetterHeader) data).getLetter());
            }
        }

        mSlideBar.setUsedIndexs(letters);
    }

    /**
     * Only shows the waiting dialog; the request itself is sent by the caller.
     */
    private void loadLocalContactsStart() {
        mDialogHandle.showProgressDialog(getActivity(),
                R.string.solrofen_tip_dialog_waiting);
    }

    @Override
    public void modifyGroupAvatarResp(String groupId, int status) {
    }

    @Override
    public void modifyGroupNameAndDescriptionResp(String groupId, int status) {
    }

    @Override
    public void setNeedValidationResp(String groupId, int status,
                                      boolean isNeedValidate) {
    }

    @Override
    public void getDuduGroupContactsWithGroupResp(Object[] groupContactsWithGroup) {
    }

    @Override
    public void applyJoinGroupResult(int status) {
    }

    /**
     * Safe to call from the search thread, since the real bind is posted to the UI thread.
     */
    void bindTheListAndAdapter(final List<Object> cacheWithGroup) {
        UiThreadExecutor.runTask(() -> bindTheListAndAdapter_(cacheWithGroup));
    }

    /**
     * Closes any progress dialog, shows the empty text when the list has no items, and hands the
     * list to the adapter.
     */
    void bindTheListAndAdapter_(final List<Object> cacheWithGroup) {
        mDialogHandle.closeProgressDialog();
        int size = cacheWithGroup.size();
        if (size < 1) {
            mTextViewEmptyContact.setVisibility(View.VISIBLE);
        } else {
            mTextViewEmptyContact.setVisibility(View.GONE);
        }

        mContactsAdapter.setData(cacheWithGroup);
    }

    /**
     * Any queued or running search is cancelled first, so only the latest keyword can bind
     * results.
     */
    void onSearch(Editable text, TextView view) {
        String keyWord = text.toString();

        BackgroundExecutor.cancelAll(SEARCH_TASK, true);
        // An empty field shows the snapshot with headers again and hides nicknames; any other text
        // shows nicknames and starts a filter.
        if (TextUtils.isEmpty(keyWord)) {
            isSearching= false;
            mContactsAdapter.setShowNickname(false);
            synchronized (tmpLocalContactsWithGroup) {
                bindTheListAndAdapter(tmpLocalContactsWithGroup);
            }

        } else {
            isSearching = true;
            mContactsAdapter.setShowNickname(true);
            doSearch(keyWord);
        }
    }

    /**
     * Runs doSearch_ on a calculation thread under SEARCH_TASK.
     */
    void doSearch(String keyWord) {
        BackgroundExecutor.execute(() -> doSearch_(keyWord), SEARCH_TASK, SEARCH_TASK,
                BackgroundExecutor.ThreadType.CALCULATION);
    }

    void doSearch_(String keyWord) {

        // Results are flat, with no letter headers. Each search fills a new list, so a search
        // never changes a list the adapter is showing.
        List<Object> results = new ArrayList<>();

        // Only the flat snapshot is scanned, and contact.fitSearch decides each match.
        synchronized (tmpLocalContactsWithoutGroup) {
            for (DuduContact contact : tmpLocalContactsWithoutGroup) {
                if (contact.fitSearch(keyWord)) {
                    results.add(contact);
                }
            }
        }

        synchronized (this) {
            bindTheListAndAdapter(results);
        }
    }

    public void ClickAddContact() {
    }


    /**
     * Called by the adapter for a row's action; list header views are subtracted just as for item
     * clicks.
     */
    @Override
    public void contactActionClick(int position, View view) {

        position -= mListContacts.getHeaderViewsCount();

        // Positions outside the shown list, such as header rows after subtraction, are ignored.
        if (position >= mContactsAdapter.getCount() || position < 0) {
            return;
        }

        // Header items are skipped, and only a DuduContact starts a call, by its uid.
        Object item = mContactsAdapter.getItem(position);
        if (item instanceof DuduContact) {
            DuduContact contact = (DuduContact) item;
            mCallUtils.requestCallFromOtherActivity(contact.getDuduUid());
        }
    }

    /**
     * Sends the same request as afterViews; the answer replaces the lists through
     * getDuduGroupContactsAllResp.
     */
    public void reload() {
        groupActions.loadGroupContacts(duduGroup.getGroupId(), 0);
    }

    /**
     * Returns the fragment's own list, so changes made by the caller also change what the next
     * toggle finds.
     */
    public List<DuduContact> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Shows the touched letter as a hint and scrolls to it, caching each position found so later
     * flips skip the search.
     */
    class SlideBarFlipListener implements SlideBarBaseView.onSlideBarBaseViewFlipListener {

        @Override
        public void onFlip(int index, String mChar) {
            mTxtListPostionHint.setVisibility(View.VISIBLE);
            mTxtListPostionHint.setText(mChar);

            // get the position by use the mChar.
            Integer indexInList = positionsCache.get(mChar);
            // A cached letter scrolls at once, without asking the adapter.
            if (indexInList != null) {
                mListContacts.setSelection(indexInList);
            } else {
                // With no data, the hint stays visible but nothing scrolls.
                if (mContactsAdapter.getData() == null) {
                    return;
                }
                // Example: if findIndexOf("K") returns 5, the pair K to 5 is cached and row 5 is
                // selected; a result of -1 is not cached and nothing scrolls.
                indexInList = mContactsAdapter.findIndexOf(mChar);
                if (indexInList != -1) {
                    positionsCache.put(mChar, indexInList);
                    mListContacts.setSelection(indexInList);
                }
            }
        }

        /**
         * Releasing the bar only hides the letter hint; the scroll position is kept.
         */
        @Override
        public void onFlipUp() {
            mTxtListPostionHint.setVisibility(View.GONE);

        }
    }
}
