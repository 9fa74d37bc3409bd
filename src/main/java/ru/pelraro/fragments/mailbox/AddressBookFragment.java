/*
 * Shows the user's contacts in a RecyclerView and keeps them current. A static list shared by
 * every instance holds the last loaded contacts. When the activity is created, the cached list is
 * displayed at once; if there is none, a blocking progress dialog is shown instead. A
 * GetContactsEvent is then run whenever the mailbox supports the address book feature. Its success
 * path updates the adapter and the cache, and onDestroy trims the cache to 100 entries. A
 * ResourceObserver registered between attach and detach reloads on every contacts change. onResume
 * and each permission result trigger an urgent contacts sync once the read-contacts permission no
 * longer needs requesting. Item decorations draw a divider under the permission plate and a
 * centred empty-state view.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.Iterator;
import java.util.List;

import ru.pelraro.analytics.AnalyticsParamEvent;
import ru.pelraro.fragments.PermissionPlates;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.AddressBookAdapter;
import ru.pelraro.fragments.adapter.ContactsAdapter;
import ru.pelraro.fragments.mailbox.newmail.FromEmailsListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.ContactsHost;
import android.app.ProgressDialog;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityLocator;

@LogConfig(logLevel = Level.V, logTag = "AddressBookFragment")
public class AddressBookFragment extends MailboxBaseFragment {

    private static final Log LOG = Log.getLog(AddressBookFragment.class);
    private RecyclerView recyclerView;
    private AddressBookAdapter adapter;
    protected ContactsHost host;
    private ShowCounter contactsLoader;
    /**
     * Static, so it is shared by all instances and outlives them; it stays null until the first
     * successful load.
     */
    private static List<Contact> cachedContacts = null;
    private static void setCache(final List<Contact> cache) {
        // Stores the list reference itself, so later removals and trims act on the very list the
        // caller passed in.
        AddressBookFragment.cachedContacts = cache;
    }

    /**
     * Removes matching entries in place through the iterator; contacts with a null account are
     * kept, and the call does nothing while the cache is null.
     */
    public static void removeContactsByAccount(String account) {
        if (cachedContacts != null) {
            Iterator<Contact> iterator = cachedContacts.iterator();
            while (iterator.hasNext()) {
                Contact c = iterator.next();
                if (c.getAccount() != null && c.getAccount().equals(account)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Keeps at most the first 100 contacts. For example, 250 cached contacts become a 100-element
     * view, while 40 stay 40. subList returns a view backed by the previous list, not a copy.
     */
    private static void trimCache() {
        if (AddressBookFragment.cachedContacts != null) {
            if (AddressBookFragment.cachedContacts.size() > 0) {
                AddressBookFragment.cachedContacts =
                        AddressBookFragment.cachedContacts.subList(
                                0,
                                Math.min(
                                        AddressBookFragment.cachedContacts.size(),
                                        100));
                LOG.v("cropAddressBookCache()");
            }
        }
    }

    /**
     * May return null before any load has succeeded.
     */
    public static List<Contact> provide() {
        return AddressBookFragment.cachedContacts;
    }

    private ProgressDialog progressDialog;

    /**
     * The observer watches the two contacts MIME types. A change and an invalidation both trigger
     * a fresh load through onDataChanged.
     */
    private final ResourceObserver resourceObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact",
            "vnd.android.cursor.item/vnd.com.my.mailbox.contacts.contact") {
        @Override
        public void onChanged() {
            super.onChanged();
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            onDataChanged();
        }
    };

    public static AddressBookFragment newInstance() {
        return new AddressBookFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // host must be set here, before onCreateView builds the ContactsAdapter that receives it.
        host = ActivityLocator.locate(activity, ContactsHost.class);
        // Paired with the unregister in onDetach, so data-change reloads happen only while the
        // fragment is attached.
        getDataManager().registerObserver(resourceObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plate is built in onCreate because onCreateView passes it into the
        // AddressBookAdapter.
        contactsLoader = PermissionPlates.createAddressBookPlate(getActivity());
    }

    @Override
    public void onDetach() {
        getDataManager().unregisterObserver(resourceObserver);
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cached list is shown immediately and the spinner appears only when there is none; in
        // both cases a fresh load follows.
        if (provide() != null) {
            updateAdapter(provide());
        } else {
            showProgress();
        }
        loadContacts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
        // Trimming on destroy limits how many contacts the static cache keeps alive between
        // fragment instances.
        AddressBookFragment.trimCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.address_book, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        // The adapter wraps the ContactsAdapter from createAdapter together with the permission
        // plate, and the item decorations below read its state.
        adapter = new AddressBookAdapter(getActivity(), createAdapter(), new FromEmailsListener(this), contactsLoader);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ContactsItemDecoration(getActivity(), adapter));
        recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter));
        // The same pixel padding is applied at the list's edges by BoundaryPaddingDecoration.
        int listEdgePadding = getResources().getDimensionPixelSize(R.dimen.list_boundary_padding);
        recyclerView.addItemDecoration(new BoundaryPaddingDecoration(listEdgePadding));
        setupToolbar(root);
        return root;
    }

    @NonNull
    protected ContactsAdapter createAdapter() {
        return new ContactsAdapter(getActivity(), host);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming rechecks the permission, so a grant made outside the app is picked up here.
        requestContactsPermissionAndSync();
    }

    private void setupToolbar(View root) {
        setHasOptionsMenu(true);
        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts);
        // The toolbar's existing navigation icon is read before the toolbar becomes the support
        // action bar, then reused as the home-as-up indicator.
        final Drawable upArrowDrawable = toolbar.getNavigationIcon();
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrowDrawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button closes the whole hosting activity rather than popping a back stack.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void loadContacts() {
        // Without the ADDRESS_BOOK feature no event runs, so neither the list nor the cache
        // changes.
        if (getDataManager().getMailboxContext().isFeatureSupported(MailFeature.ADDRESS_BOOK)) {
            runAccessEvent(createGetContactsEvent());
        }
    }

    @NonNull
    protected GetContactsEvent createGetContactsEvent() {
        return new GetContactsEvent(this);
    }

    /**
     * Order: hide the spinner, show the list, then cache it. An empty list is cached and shown
     * too, and it adds an error snackbar only while the fragment is added.
     */
    public void onContactsLoaded(@NonNull List<Contact> contacts) {
        hideProgress();
        updateAdapter(contacts);
        AddressBookFragment.setCache(contacts);
        if (contacts.isEmpty() && isAdded()) {
            SnackbarFactory.from(getContext()).builder().error().message(R.string.contacts_empty_addressbook).longDuration().show();
        }
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    private void showProgress() {
        // A new dialog is created on each call and replaces the reference to any earlier one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void updateAdapter(List<Contact> contacts) {
        // A null list leaves the adapter's current contents untouched.
        if (contacts != null) {
            adapter.setContacts(contacts);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for every permission result, whatever the request code, and simply rechecks the
        // contacts permission.
        requestContactsPermissionAndSync();
    }

    private void requestContactsPermissionAndSync() {
        // Only when the permission no longer needs requesting is the adapter told it is granted
        // and an urgent contacts sync requested; otherwise nothing happens here and no request is
        // made.
        if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            adapter.onContactsPermissionGranted();
            getDataManager().requestUrgentSync("com.my.mailbox.contacts");
        }
    }

    private void onDataChanged() {
        loadContacts();
    }

    /**
     * Asks the data manager for the contacts and routes the result back to the owning fragment.
     */
    protected static class GetContactsEvent extends FragmentAccessEvent<AddressBookFragment, DataManager.GetContactsListener> {

        private static final long serialVersionUID = 3385749601099385444L;

        GetContactsEvent(AddressBookFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getContacts(holder, this);
        }

        @Override
        @NonNull
        protected DataManager.GetContactsListener getCallHandler(@NonNull final AddressBookFragment fragment) {
            return new DataManager.GetContactsListener() {

                @Override
                public void onSuccess(@NonNull List<Contact> contacts) {
                    // Success goes through onContactsLoaded, so the cache and the empty-list
                    // snackbar are handled there.
                    fragment.onContactsLoaded(contacts);
                }

                // A failed load hides any spinner and leaves the current list as it is.
                @Override
                public void onError() {
                    fragment.hideProgress();
                }
            };
        }
    }

    /**
     * Draws a divider under the permission plate when the plate is the first visible item. It also
     * paints a centred empty-state view when the list holds nothing but the plate.
     */
    private static class ContactsItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;
        private AddressBookAdapter adapter;
        private View emptyView;

        public ContactsItemDecoration(Context context, AddressBookAdapter adapter) {
            this.adapter = adapter;
            divider = context.getResources().getDrawable(R.drawable.contacts_permission_horizontal_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            // Only the first attached child is checked; once the plate scrolls off, its adapter
            // position is no longer 0 and no divider is drawn.
            View child = parent.getChildAt(0);
            if (adapter.isPermissionPlateShown() && parent.getChildAdapterPosition(child) == 0) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the plate's bottom margin and is as tall as the
                // drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // For example, a count of 1 with the plate shown means the only row is the plate, so
            // this counts as empty, the same as a count of 0.
            if ((adapter.getItemCount() == 1 && adapter.isPermissionPlateShown()) || adapter.getItemCount() == 0) {
                View view = getEmptyView(parent);
                // The offset centres the view vertically: a 1000 px parent and a 400 px view give
                // an offset of 300.
                drawEmptyView(c, view, (parent.getHeight() - view.getHeight()) / 2);
                // The empty flag is stored as a Boolean tag on the RecyclerView under a fixed key,
                // refreshed on every draw.
                setEmptyState(parent, true);
            } else {
                setEmptyState(parent, false);
            }
        }

        private View getEmptyView(RecyclerView parent) {
            // Inflated once and reused on later draws.
            if (emptyView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                emptyView = inflater.inflate(R.layout.empty_contacts_view, parent, false);
            }
            // The view is re-measured on every draw, at exactly the parent's width with unbounded
            // height, so it follows parent size changes.
            emptyView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
            emptyView.layout(0, 0, emptyView.getMeasuredWidth(), emptyView.getMeasuredHeight());
            return emptyView;
        }

        private void drawEmptyView(Canvas c, View view, float verticalOffset) {
            // save and restore keep the translation from leaking into later drawing on the same
            // canvas.
            c.save();
            c.translate(0, verticalOffset);
            view.draw(c);
            c.restore();
        }

        private void setEmptyState(RecyclerView view, boolean isEmpty) {
            view.setTag(R.id.address_book_recycler_tag_key, isEmpty);
        }
    }

    public static class AddressBookAnalyticsEvent extends AnalyticsParamEvent {

        public AddressBookAnalyticsEvent(String counterName) {
            super(counterName);
        }

        public String format(int count) {
            // The int count is boxed as a Long before formatting.
            return super.formatValue(Long.valueOf(count));
        }
    }
}
