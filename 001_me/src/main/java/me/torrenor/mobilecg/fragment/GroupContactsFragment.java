/*
 * Shows the members of one group in a list, with optional letter headers, a slide-bar index, a
 * search box, and either multi-select or call actions. onCreate reads the fragment arguments and
 * gets the helper singletons. onViewCreated finds the views, attaches listeners and then
 * configures the adapter, shows a progress dialog and asks groupActions to load the members. The
 * reply comes back through getDuduGroupContactsAllResp, which runs on the UI thread: it builds a
 * flat list and a header-grouped list, copies both into locked snapshots and binds the grouped
 * one. Typing in the search box runs a background match over the flat snapshot and binds the
 * results back on the UI thread; in check mode, taps fill selectedContacts and enable or disable
 * the host's next button.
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
import android.widget.AdapterView;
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
 * Receives GroupActions results through IGroupActionView, but only getDuduGroupContactsAllResp has
 * a body; every other result callback here is empty.
 */
public class GroupContactsFragment
		extends BaseFragment
		implements ContactListAdapter.ContactClickListener, IGroupActionView {

	private static final char FIRST_LETTER = 'A';
	private static final char OTHER_CHAR = '#';

    TextView mTextViewEmptyContact;

	ImageView mSearchEnableIcon;

    ListView mListContacts;

	RelativeLayout mSearchDisableIcon;

	TextView mTxtListPostionHint;

	EditText mViewSerach;

    SlideBarBaseView mSlideBar;

	/**
	 * Caches the list position found for each slide-bar letter; entries are added lazily in
	 * onFlip, and the whole map is replaced only when showSlideBar runs.
	 */
	private WeakHashMap<String, Integer> positionsCache = new WeakHashMap<>();

    ContactListAdapter mContactsAdapter;

	IGroupActions groupActions;

	IConfig config;

	IContactUtils contactUtils;

	ICallUtils mCallUtils;

	IAnimUtils mAnim;

	IDialogHandle mDialogHandle;

	//当存在组的数据
	List<Object> localContactsWithGroup = new ArrayList<>();
	/**
	 * Snapshot of the grouped list; onSearch rebinds it when the keyword is cleared, so it is read
	 * and written only inside its own monitor.
	 */
	List<Object> tmpLocalContactsWithGroup = new ArrayList<>();

	List<DuduContact> localContactsWithoutGroup = new ArrayList<>();
	/**
	 * Snapshot of the flat contact list that doSearch_ scans on a background thread, guarded by
	 * its own monitor.
	 */
	List<DuduContact> tmpLocalContactsWithoutGroup = new ArrayList<>();

	//搜索结果，带组数据
	List<Object> searchWithGroup = new ArrayList<>();

	List<Object> searchWithoutGroup = new ArrayList<>();

	private Context context;

	/**
	 * Contacts toggled on by taps in check mode; getSelectedContacts hands out this same list, not
	 * a copy.
	 */
	private List<DuduContact> selectedContacts = new ArrayList<>();

	/**
	 * Argument keys read by injectFragmentArguments_; a key that is absent leaves the field at its
	 * default.
	 */
	public static final String IS_EXCLUDE_SELF_ARG = "is_exclude_self";
	public static final String IS_CHECK_ARG = "is_check";
	public static final String IS_SHOW_SLIDE_BAR_ARG = "is_show_slide_bar";
	public static final String IS_MAIN_LIST_ARG = "is_main_list";
	public static final String IS_AT_CONTACTS_ARG = "is_at_contacts";
	public static final String IS_MULTI_SELECTED_ARG = "is_multi";
	public static final String DUDU_GROUP_ARG = "group_id";
	public static final String DUDU_CONTACTS_ARG = "dudu_contacts";

	boolean isExcludeSelf = false;

	boolean isCheck = false;

	boolean isMainList = false;

	boolean isShowSlideBar = true;

	boolean isMultiSelected = true;

	/**
	 * Must be supplied through DUDU_GROUP_ARG, because afterViews and reload dereference it
	 * without a null check.
	 */
	DuduGroup duduGroup;

	/**
	 * Optional contacts whose uids cause matching group members to be given select status 2 when
	 * the list is built.
	 */
	SerializableContactsArray duduContacts;

	boolean isAtContacts = false;

	/**
	 * Runs on the UI thread via getDuduGroupContactsAllResp. It closes the progress dialog and
	 * clears both working lists; on a null array it returns without rebinding, so the adapter
	 * keeps whatever list it last received.
	 */
	void getDuduGroupContactsAllResp_(DuduGroupContact[] groupContacts, int maxContactsIngroup) {
		mDialogHandle.closeProgressDialog();
		loadingData = true;

		localContactsWithGroup.clear();
		localContactsWithoutGroup.clear();

		if (null == groupContacts) {
			return;
		}

		DuduContact tempDuduContact;

		for (DuduGroupContact contact : groupContacts) {
			tempDuduContact = contact.getContact();
			// Skips the current user by comparing each member's uid with the configured uid.
			if (isExcludeSelf && tempDuduContact.getDuduUid().equals(config.getUid())) {
				continue;
			}

			// Compares each member against every preset contact, so the cost is members times
			// preset contacts; a member with a matching uid gets status 2.
			if (null != duduContacts) {
				if (null != duduContacts.getContactsArray()) {
					for (DuduContact groupContact : duduContacts.getContactsArray()) {
						if (tempDuduContact.getDuduUid().equals(groupContact.getDuduUid())) {
							tempDuduContact.setSelectStatus(2);
						}
					}
				}
			}

			// The same contact object goes into both lists, so a state change on it shows in both
			// the flat and the grouped views.
			localContactsWithoutGroup.add(tempDuduContact);
			localContactsWithGroup.add(tempDuduContact);
		}

		// addIndicator adds indicator entries to the grouped list from the flat list's names;
		// changeIndexLetters then tells the slide bar which letters are present.
		if (isShowSlideBar) {
			contactUtils.addIndicator(localContactsWithGroup, localContactsWithoutGroup.toArray(new ShowName[]{}));
			changeIndexLetters(localContactsWithGroup);
		}

		// The snapshots are copied under lock because doSearch_ iterates the flat one on a
		// background thread; as copies, they are not affected when the working lists are cleared
		// on the next load.
		synchronized (tmpLocalContactsWithoutGroup) {
			tmpLocalContactsWithoutGroup.clear();
			tmpLocalContactsWithoutGroup.addAll(localContactsWithoutGroup);
		}

		synchronized (tmpLocalContactsWithGroup) {
			tmpLocalContactsWithGroup.clear();
			tmpLocalContactsWithGroup.addAll(localContactsWithGroup);
		}

		// Binds the working grouped list itself, not the snapshot; binding is posted again to the
		// UI thread, so it happens after this method returns.
		bindTheListAndAdapter(localContactsWithGroup);

		loadingData = false;
	}

	/**
	 * Collects header letters in list order; for example, [A-header, Alice, C-header, Carl] yields
	 * ["A", "C"] as the slide bar's used indexes.
	 */
	private void changeIndexLetters(List<Object> datas) {
		if (null == datas) {
            return;
        }

		List<String> letters = new ArrayList<>();
		for (Object data : datas) {
			if (data instanceof LetterHeader) {
				letters.add(((LetterHeader) data).getLetter());
			}
		}
		mSlideBar.setUsedIndexs(letters);
	}

	/**
	 * The dialog shown here is closed by the load response or by the next bind.
	 */
	private void loadLocalContactsStart() {
		mDialogHandle.showProgressDialog(getActivity(), R.string.solrofen_tip_dialog_waiting);
	}

	/**
	 * Shows the empty-text view only for a size of 0, and hands the list to the adapter by
	 * reference.
	 */
	void bindTheListAndAdapter_(List<Object> cacheWithGroup) {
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
	 * Cancels any search task still queued or running under SEARCH_TASK before acting, so a result
	 * for an older keyword cannot be bound after a newer one. An empty keyword restores the
	 * grouped snapshot with nicknames hidden; any other keyword shows nicknames and starts a
	 * background search.
	 */
	void onSearch(Editable text, TextView view) {
		String keyWord = text.toString();
		BackgroundExecutor.cancelAll(SEARCH_TASK, true);
		if (TextUtils.isEmpty(keyWord)) {
			isSearching = false;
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
	 * This runs on a CALCULATION background thread. It matches only the flat snapshot, so search
	 * results carry no letter headers. Each search binds a new list; searchWithoutGroup is not
	 * used.
	 */
	void doSearch_(String keyWord) {
		List<Object> results = new ArrayList<>();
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

	public void ClickAddContact()
	{
	}

	@Override
	public void contactActionClick(int position, View view) {
		// The adapter position counts header views, which are subtracted here. The result indexes
		// the adapter's current data, so LetterHeader rows fall through the instanceof check and
		// start no call.
		position -= mListContacts.getHeaderViewsCount();
		if (position >= mContactsAdapter.getCount() || position < 0) {
            return;
        }
		Object item = mContactsAdapter.getItem(position);
		if (item instanceof DuduContact) {
			DuduContact contact = (DuduContact) item;

			mCallUtils.requestCallFromOtherActivity(contact.getDuduUid());
		}
	}

	/**
	 * Subtracts header views so the position indexes the adapter data, and acts only in check
	 * mode, where a tap toggles the row's selection and then updates the next button.
	 */
	void contactListItemClick(int position, View view) {
		position -= mListContacts.getHeaderViewsCount();

		if (isCheck) {
			processSharedContacts(view, position);
			enableNextButton();
		}
	}

	/**
	 * Enables the next button when at least one contact is selected, e.g. one selection sends true
	 * and deselecting it sends false.
	 */
	private void enableNextButton() {
		if (isCheck) {
            nextButtonEvent.onNextBtnEnable(selectedContacts.size() > 0);
        }
	}

	/**
	 * Toggles the tapped contact in selectedContacts, using DuduContact equality for contains and
	 * remove, and tells the adapter to redraw the row's selected state.
	 */
	private void processSharedContacts(View view, int position) {
		DuduContact data = (DuduContact) mContactsAdapter.getItem(position);
		if (selectedContacts.contains(data)){
			selectedContacts.remove(data);
			mContactsAdapter.performContactSelect(view, position, false);
		}
		else {
			selectedContacts.add(data);
			mContactsAdapter.performContactSelect(view, position, true);
		}
	}

	@Override
	public void createGroupResult(int status, DuduGroup duduGroup, int maxContactsIngroup) {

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
	public void removeGroupContactResult(int status) {

	}

	@Override
	public void approveGroupContactResult(GroupContactRecord groupContact, String groupId, int status, int maxContactsInGroup) {

	}

	@Override
	public void getDuduGroupContactsResp(DuduGroupContact[] duduGroupContacts,  int maxContactsIngroup) {

	}

	/**
	 * May be called off the UI thread, so the work is posted to getDuduGroupContactsAllResp_
	 * through UiThreadExecutor.
	 */
	@Override
	public void getDuduGroupContactsAllResp(final DuduGroupContact[] duduGroupContacts, final int maxContactsIngroup) {
		UiThreadExecutor.runTask(new Runnable() {
			@Override
			public void run() {
				getDuduGroupContactsAllResp_(duduGroupContacts, maxContactsIngroup);
			}
		});
	}

	@Override
	public void getDuduGroupContactsWithGroupResp(Object[] duduGroupContactsWithGroup) {

	}

	@Override
	public void setNeedValidationResp(String groupId, int status, boolean isNeedValidate) {
	}

	@Override
	public void modifyGroupAvatarResp(String groupId, int status) {
	}

	@Override
	public void modifyGroupNameAndDescriptionResp(String groupId, int status) {
	}

	@Override
	public void applyJoinGroupResult(int status) {
	}

    /**
     * While the slide bar is dragged, shows the current letter as a hint and scrolls to its first
     * position. A position is cached only when findIndexOf finds the letter; a result of -1
     * scrolls nowhere and is looked up again on the next flip.
     */
    class SlideBarFlipListener implements SlideBarBaseView.onSlideBarBaseViewFlipListener {
		@Override
		public void onFlip(int index, final String mChar) {
			mTxtListPostionHint.setVisibility(View.VISIBLE);
			mTxtListPostionHint.setText(mChar);
			Integer indexInList = positionsCache.get(mChar);
			if (indexInList == null){
				if (mContactsAdapter.getData() != null) {
					indexInList = mContactsAdapter.findIndexOf(mChar);
					if (indexInList != -1) {
						positionsCache.put(mChar, indexInList);
						mListContacts.setSelection(indexInList);
					}
				}

			}else
				mListContacts.setSelection(indexInList);
		}

		@Override
		public void onFlipUp() {
			mTxtListPostionHint.setVisibility(View.GONE);
		}

	}

    /**
     * Used both as the task id that onSearch cancels and as the serial key passed to
     * BackgroundExecutor.execute.
     */
    private static final String SEARCH_TASK = "GroupContactsFragment.searchTask";

    private NormalCallback loadedCallback;

    private boolean loadingData = false;

    private boolean isSearching;

    /**
     * Must be set before afterViews runs, since the callback is invoked there exactly once.
     */
    public void setLoadedCallback(NormalCallback loadedCallback){
		this.loadedCallback = loadedCallback;
	}

	/**
	 * Needs the list view to exist, so call it after onViewCreated; the header views it adds are
	 * subtracted from click positions in contactListItemClick and contactActionClick.
	 */
	public void addHeaderView(View view){
		mListContacts.addHeaderView(view);
	}

	/**
	 * Posts the bind to the UI thread so that it can be called from the background search as well
	 * as from UI code.
	 */
	void bindTheListAndAdapter(final List<Object> cacheWithGroup) {
		UiThreadExecutor.runTask(new Runnable() {
			@Override
			public void run() {
				bindTheListAndAdapter_(cacheWithGroup);
			}
		});
	}

	/**
	 * Runs doSearch_ on a CALCULATION thread under SEARCH_TASK, so onSearch can cancel it.
	 */
	void doSearch(final String s) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				doSearch_(s);
			}
		}, SEARCH_TASK, SEARCH_TASK,
				BackgroundExecutor.ThreadType.CALCULATION);
	}

	/**
	 * Styles the adapter for the main-list or secondary look, and for check mode or call mode. It
	 * also sets the adapter and click listener before requesting the group members, so the reply
	 * always finds a bound adapter, and it requires duduGroup to be set.
	 */
	void afterViews() {
		mContactsAdapter.init();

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

		mContactsAdapter.setActionLayoutVisible(isMultiSelected);
		mContactsAdapter.setRightThumbText(R.string.solrofen_font_img_contact_video);
		mContactsAdapter.setShowNickname(false);

		if (isCheck) {
			mContactsAdapter.setImageContactActionBackgroundEnabled(true);
			mContactsAdapter.setImageContactActionVisible(true);
		} else {
			mContactsAdapter.setImageContactActionVisible(false);
			mContactsAdapter.setSoundEffectsEnabled(false);
			mContactsAdapter.setRightThumbOnClickListenerEnabled(true);
			mContactsAdapter.setRightThumbOnTouchListenerEnabled(true);
		}

		if (null != loadedCallback) {
			loadedCallback.onCallback();
		}

		mContactsAdapter.setGroupCreator(duduGroup.getGroupCreator());
		mContactsAdapter.setIsAtContacts(isAtContacts);
		mListContacts.setAdapter(mContactsAdapter);
		mContactsAdapter.setContactClickListener(this);

        loadLocalContactsStart();

		groupActions.loadGroupContacts(duduGroup.getGroupId(), 0);

		showSlideBar(isShowSlideBar);

		// The search-enabled icon is shown whenever the box has focus or holds text; only an
		// unfocused, empty box shows the disabled icon.
		mViewSerach.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus && TextUtils.isEmpty(mViewSerach.getText().toString())) {
					mSearchEnableIcon.setVisibility(View.GONE);
					mSearchDisableIcon.setVisibility(View.VISIBLE);
				} else {
					mSearchEnableIcon.setVisibility(View.VISIBLE);
					mSearchDisableIcon.setVisibility(View.GONE);
				}
			}
		});

		enableNextButton();
	}

	/**
	 * Gets the shared helpers; groupActions is given this fragment as its view, which is how the
	 * load results arrive in the IGroupActionView callbacks.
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
	 * Setting up a visible slide bar also replaces the position cache, so letters cached from
	 * earlier data are dropped.
	 */
	private void showSlideBar(boolean show) {
		if (show) {
			positionsCache = new WeakHashMap<>();
			mSlideBar.setTextColor(getResources().getColor(R.color.solrofen_A1), getResources().getColor(R.color.solrofen_col_next_disable));
			mSlideBar.setIndexs(SlideBarBaseView.SPECIAL_CHAR_INDEX);
			mSlideBar.setFlipListener(new SlideBarFlipListener());
		} else {
			mSlideBar.setVisibility(View.GONE);
		}
	}

	/**
	 * init_ runs before super.onCreate, so the arguments and helpers are ready before any
	 * base-class setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Finds a view inside this fragment's content view.
	 * Returns null if the content view has not been created.
	 * 
	 * @param id The view's id
	 */
    public View findViewById(int id) {
		if (contentView_ == null) {
			return null;
		}
		return contentView_.findViewById(id);
	}

	private View contentView_;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Falls back to inflating the contacts layout when the base class provides no view.
		this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.solrofen_fragment_contacts, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Clearing the view makes findViewById return null after the view is destroyed.
		contentView_ = null;
		super.onDestroyView();
	}

	/**
	 * Reads the arguments first, then gets the helpers; nextButtonEvent is built by
	 * ReflectInterfaceProxy around the host activity.
	 */
	private void init_(Bundle savedInstanceState) {
		injectFragmentArguments_();
		init();
		nextButtonEvent = (IActivityNext) ReflectInterfaceProxy.newInstance(IActivityNext.class, getActivity());
	}

	IActivityNext nextButtonEvent;

	/**
	 * Copies the fragment arguments into the matching fields.
	 */
	private void injectFragmentArguments_() {
		Bundle args_ = getArguments();
		if (args_ != null) {
			if (args_.containsKey(IS_EXCLUDE_SELF_ARG)) {
				isExcludeSelf = args_.getBoolean(IS_EXCLUDE_SELF_ARG);
			}
			if (args_.containsKey(IS_CHECK_ARG)) {
				isCheck = args_.getBoolean(IS_CHECK_ARG);
			}
			if (args_.containsKey(IS_SHOW_SLIDE_BAR_ARG)) {
				isShowSlideBar = args_.getBoolean(IS_SHOW_SLIDE_BAR_ARG);
			}
			if (args_.containsKey(IS_MAIN_LIST_ARG)) {
				isMainList = args_.getBoolean(IS_MAIN_LIST_ARG);
			}
			if (args_.containsKey(IS_AT_CONTACTS_ARG)) {
				isAtContacts = args_.getBoolean(IS_AT_CONTACTS_ARG);
			}
			if (args_.containsKey(IS_MULTI_SELECTED_ARG)) {
				isMultiSelected = args_.getBoolean(IS_MULTI_SELECTED_ARG);
			}
			if (args_.containsKey(DUDU_GROUP_ARG)) {
				duduGroup = (DuduGroup) args_.getSerializable(DUDU_GROUP_ARG);
			}
			if (args_.containsKey(DUDU_CONTACTS_ARG)) {
				duduContacts = (SerializableContactsArray) args_.getSerializable(DUDU_CONTACTS_ARG);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChanged();
	}

	/**
	 * Binds the views, attaches click, item-click and text listeners where those views exist, and
	 * finishes with afterViews, so each view creation starts a fresh load.
	 */
	public void onViewChanged() {
		mTextViewEmptyContact = (TextView) findViewById(R.id.txt_empty);
		mSearchEnableIcon = (ImageView) findViewById(R.id.search_enable);
		mListContacts = (ListView) findViewById(R.id.lstContcts);
		mSearchDisableIcon = (RelativeLayout) findViewById(R.id.search_disable);
		mTxtListPostionHint = (TextView) findViewById(R.id.list_position);
		mViewSerach = (EditText) findViewById(R.id.edit_search);
		mSlideBar = (SlideBarBaseView) findViewById(R.id.slideBarBaseViewContacts);
		View view = findViewById(R.id.relative_title_right);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onViewChangedAddClick(view);
				}

			});
		}
		if (mListContacts != null) {
			mListContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					onViewChangedItemClick(parent, view, position, id);
				}
			});
		}
		final TextView _editSearch = ((TextView) findViewById(R.id.edit_search));
		if (_editSearch != null) {
			_editSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					onSearch(s, _editSearch);
				}
			});
		}
		afterViews();
	}

	final void onViewChangedItemClick(AdapterView parent, View view, int position, long id) {
		contactListItemClick(position, view);
	}

	final void onViewChangedAddClick(View view1) {
		ClickAddContact();
	}

	/**
	 * Requests the member list again without showing the progress dialog; the reply rebuilds both
	 * lists and the snapshots.
	 */
	public void reload() {
		groupActions.loadGroupContacts(duduGroup.getGroupId(), 0);
	}

	/**
	 * Returns the live selection list, so changes the caller makes also change what
	 * enableNextButton counts.
	 */
	public List<DuduContact> getSelectedContacts() {
		return selectedContacts;
	}

}
