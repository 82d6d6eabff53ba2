/*
 * Full-width bottom dialog for managing shelf books in a three-column grid, where the user selects
 * books and then deletes them, pins them to the top or opens a detail page. The books list and
 * selectedBooks are both handed to BookShelfManageAdapter, so each change to either list is
 * followed by an adapter notify and by updateButtons, which keeps labels and enabled states in
 * step with the selection. Delete and pin change the in-memory list at once and leave the database
 * write, the SHELF_TIME stamp, onShelfChanged and the EventBus message to an observable whose
 * result is not handled.
 */
package com.pelsatra.reader.bookshelf.view;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookshelf.BookShelfManager;
import com.pelsatra.reader.bookshelf.ShelfItem;
import com.pelsatra.reader.bookshelf.adapter.BookShelfManageAdapter;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ManagedDialog;
import com.pelsatra.reader.common.view.SharePanelDialog;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.AppInfo;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.SettingsPrefs;
import com.pelsatra.reader.view.MainTitleBar;
import com.pelsatra.reader.view.listener.OnItemClickListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ShelfManageDialog extends AlertDialog implements ManagedDialog 
{
    /**
     * Holds references to Book objects that are also in books; membership tests use contains and
     * containsAll, so they depend on Book equality.
     */
    private List<Book> selectedBooks = new ArrayList<>();

    private Activity activity;
    private List<Book> books;
    private BookShelfManageAdapter adapter;
    private View contentView;
    /**
     * Pixel height applied to the window in show(); the width is always the screen width.
     */
    private int height;

    @BindView(R.id.MainTitleBar)
    MainTitleBar mMainTitleBar;
    @BindView(R.id.RecyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.delete)
    TextView mDelete;
    @BindView(R.id.top)
    TextView mTop;
    @BindView(R.id.detail)
    TextView mDetail;
    @BindView(R.id.share)
    TextView mShare;

    public ShelfManageDialog(Activity context, int height, @NonNull List<ShelfItem> books)
    {
        super(context, R.style.ShelfManageDialogStyle);

        this.activity = context;
        this.height = height;

        // Only entries that are Book instances are kept, so other ShelfItem kinds never appear in
        // this dialog; the list is a new copy, so removals here leave the caller's list untouched.
        if (!books.isEmpty())
        {
            this.books = new ArrayList<>();
            for (ShelfItem b:books)
            {
                if (b instanceof Book)
                    this.books.add((Book) b);
            }
        }
        else
            this.books = new ArrayList<>();

        contentView = LayoutInflater.from(context).inflate(R.layout.layout_book_shelf_manage_dialog, null);
        ButterKnife.bind(this, contentView);

        mMainTitleBar.setManageMode();
        mMainTitleBar.setOnCloseClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        mMainTitleBar.setOnAllClick(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggle: when every book is already selected, including the empty-shelf case, the
                // selection is cleared; otherwise it becomes exactly all books.
                if (selectedBooks.containsAll(ShelfManageDialog.this.books))
                {
                    selectedBooks.clear();
                }
                else
                {
                    selectedBooks.clear();
                    selectedBooks.addAll(ShelfManageDialog.this.books);
                }

                // RecyclerView rejects adapter notifications while computing layout, so the
                // refresh is skipped in that state; the button update still runs.
                if (adapter != null && mRecyclerView != null && !mRecyclerView.isComputingLayout())
                    adapter.notifyDataSetChanged();
                updateButtons();
            }
        });

        mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new BookShelfManageAdapter(context, ShelfManageDialog.this.books, selectedBooks).setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                // Positions index straight into books, which holds because the adapter was given
                // this same list.
                Book book = ShelfManageDialog.this.books.get(position);
                if (selectedBooks.contains(book))
                    selectedBooks.remove(book);
                else
                    selectedBooks.add(book);

                adapter.notifyItemChanged(position);
                updateButtons();
            }
        });
        mRecyclerView.setAdapter(adapter);
    }
    
    private void updateButtons() 
    {
        // Example: 2 of 5 books selected keeps the select-all label, adds a count of 2 to the
        // delete label, enables delete and pin, and disables detail and share, which need exactly
        // one.
        if (selectedBooks.containsAll(ShelfManageDialog.this.books))
            mMainTitleBar.setAllText("取消全选");
        else
            mMainTitleBar.setAllText("全选");

        String deleteText = selectedBooks.isEmpty() ? "删除" : "删除" + "(" + selectedBooks.size() + ")";
        mDelete.setText(deleteText);
        mDelete.setEnabled(!selectedBooks.isEmpty());
        mTop.setEnabled(!selectedBooks.isEmpty());
        mDetail.setEnabled(selectedBooks.size() == 1);
        mShare.setEnabled(selectedBooks.size() == 1);
    }

    @Override
    public void show()
    {
        super.show();
        Window window = getWindow();
        window.setContentView(contentView);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenWidth();
        params.height = height;
        window.setAttributes(params);

        // The share button is hidden each time the dialog is shown, whatever updateButtons
        // enables.
        mShare.setVisibility(View.GONE);
    }

    @OnClick(R.id.delete)
    public void delete() 
    {
        if (selectedBooks.isEmpty())
            return;

        ShelfConfirmDialog dlg = new ShelfConfirmDialog(activity, selectedBooks.size(), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Copied because selectedBooks is cleared a few lines below, possibly before the
                // observable's work reads it.
                final List<Book> selected = new ArrayList<>(selectedBooks);

                ApiClient.toObservable(new ObservableOnSubscribe<Boolean>()
                {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception
                    {
                        // A soft delete: ShelfBookManager flags each book and saves it.
                        ShelfBookManager.deleteBooks(selected);

                        SettingsPrefs.getInstance().putInt3("SHELF_TIME", DateUtil.currentTimeSeconds());
                        BookShelfManager.onShelfChanged();
                        Message message = Message.obtain();
                        message.what = 2147483643;
                        EventBus.getDefault().post(message);

                        e.onNext(true);
                    }
                }).subscribe();

                // The in-memory removal happens right away, without waiting for the database
                // write; an emptied shelf closes the dialog.
                ShelfManageDialog.this.books.removeAll(ShelfManageDialog.this.selectedBooks);
                selectedBooks.clear();
                updateButtons();

                if (adapter != null && mRecyclerView != null && !mRecyclerView.isComputingLayout())
                    adapter.notifyDataSetChanged();

                if (ShelfManageDialog.this.books.isEmpty())
                {
                    ShelfManageDialog.this.dismiss();
                }
            }
        });
        dlg.show();
    }

    @OnClick(R.id.top)
    public void top() 
    {
        if (selectedBooks.isEmpty())
            return;

        for (int i = 0; i < selectedBooks.size(); i++) {
            Book b = selectedBooks.get(i);
            // Earlier selections get later timestamps: with 3 selected at time 1000 they get 1003,
            // 1002 and 1001, so the first selected becomes newest; the Book objects change in
            // place, so the grid sees the new dates.
            b.lastDate = DateUtil.currentTimeSeconds() + (selectedBooks.size()-i);
        }

        // Moves the selected books to the front in selection order, matching the descending
        // timestamps.
        books.removeAll(selectedBooks);
        books.addAll(0, selectedBooks);

        if (adapter != null && mRecyclerView != null && !mRecyclerView.isComputingLayout())
            adapter.notifyDataSetChanged();

        // Snapshot for the async save, since selectedBooks stays live and changes as the user
        // keeps tapping.
        final List<Book> selected = new ArrayList<>(selectedBooks);
        ApiClient.toObservable(new ObservableOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception
            {
                ShelfBookManager.saveBooks(selected);

                SettingsPrefs.getInstance().putInt3("SHELF_TIME", DateUtil.currentTimeSeconds());
                BookShelfManager.onShelfChanged();

                Message message = Message.obtain();
                message.what = 2147483643;
                EventBus.getDefault().post(message);
                e.onNext(true);
            }
        }).subscribe();
    }

    @OnClick(R.id.detail)
    public void detail() 
    {
        // The button is enabled only for a single selection; the first selected book is the one
        // opened.
        if (selectedBooks.isEmpty())
            return;

        //JUMP TO DETAIL PAGE
        Intent intent = BookDetailActivity.createIntent(activity, selectedBooks.get(0));
        activity.startActivity(intent);
    }

    @OnClick(R.id.share)
    public void share() 
    {
        if (selectedBooks.isEmpty())
            return;

        Book book = selectedBooks.get(0);
        // The link carries the book id, the app channel from AppInfo and fixed path values; the
        // title, cover and a fixed description fill the card passed to SharePanelDialog.
        String url = "http://share.example"
                + String.format(
                Locale.getDefault(),
                "/sc/share/content/wid/%d/cid/%d/pack/%d/cl/%s",
                book.id,
                0,
                17,
                AppInfo.getChannel()
        );
        UMWeb sm = new UMWeb(url);
        sm.setTitle("《" + book.title + "》好书分享");
        UMImage umThumb = new UMImage(activity, book.cover);
        sm.setThumb(umThumb);
        sm.setDescription("我发现了一本有趣的小说，快来陪我一起看哇~");

        SharePanelDialog.showSharePanel(activity, 1, book.id, sm);
    }
}
