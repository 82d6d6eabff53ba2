/*
 * Binds book search results into a RecyclerView, one item layout per Book, where the first row
 * also shows a navigation bar with shelf, catalog and read buttons plus a divider. After the plain
 * fields are filled, each row runs two asynchronous lookups through ApiClient.toObservable: one
 * decides whether the add-to-shelf controls appear, the other sets the read button's label. Click
 * handlers open the catalog, book detail or reader screens, or add the book to the shelf. Adding
 * and reading both copy saved progress fields from the stored shelf copy onto the result Book
 * before use.
 */
package com.pelsatra.reader.search.adapter;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.bookdetail.BookDetailActivity;
import com.pelsatra.reader.bookdetail.CatalogActivity;
import com.pelsatra.reader.bookshelf.BookshelfCallback;
import com.pelsatra.reader.bookshelf.store.ShelfBookManager;
import com.pelsatra.reader.bookshelf.store.ShelfBookRepository;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.common.rx.BaseObserver;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.ImageLoader;
import com.pelsatra.reader.util.ToastUtil;

import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Book> books;

    public SearchResultAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_search_result, viewGroup, false);
        return new ListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        ListViewHolder holder = (ListViewHolder) viewHolder;
        // Only the first row carries the nav bar and divider; visibility is set on every bind
        // because holders are recycled, so a holder that once showed row 0 must hide them again at
        // other positions.
        holder.mNav.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.mDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        final Book book = books.get(position);
        ImageLoader.loadImageWithPlaceholder(context, book.cover, R.drawable.default_cover, holder.mCover);
        holder.mTitle.setText(book.title);
        holder.mDesc.setText(book.desc);
        holder.mAuthor.setText(book.author);
        // The badge shows completion state from isfinish: 1 means finished, and any other value is
        // shown as ongoing.
        holder.mWords.setText(book.isfinish == 1 ? "已完结" : "连载中");
        holder.mSort.setText(book.sort);
        holder.mSort.setVisibility(!TextUtils.isEmpty(book.sort) ? View.VISIBLE : View.GONE);

        // 加载状态
        holder.bindStatus(position, book);
        // 绑定事件
        holder.bindClicks(book);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Holder for one result row; its views are injected by ButterKnife in the constructor, and the
     * bind and click methods below use the book and position passed in on each bind rather than
     * storing them.
     */
    class ListViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.cover)
        ImageView mCover;
        @BindView(R.id.title)
        TextView mTitle;
        @BindView(R.id.desc)
        TextView mDesc;
        @BindView(R.id.author)
        TextView mAuthor;
        @BindView(R.id.words)
        RadiusTextView mWords;
        @BindView(R.id.sort)
        RadiusTextView mSort;
        @BindView(R.id.nav)
        LinearLayout mNav;
        @BindView(R.id.divider)
        View mDivider;
        @BindView(R.id.shelf)
        RadiusTextView mShelf;
        @BindView(R.id.order)
        TextView mOrder;
        @BindView(R.id.navShelf)
        RadiusTextView mNavShelf;
        @BindView(R.id.navCatalog)
        RadiusTextView mNavCatalog;
        @BindView(R.id.navRead)
        RadiusTextView mNavRead;

        ListViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // This list never shows the rank label, so it is hidden once when the holder is
            // created and never shown again.
            mOrder.setVisibility(View.GONE);
        }

        /**
         * Starts both asynchronous status lookups for this row; the shelf lookup needs the
         * position to know which button to update.
         */
        void bindStatus(int position, Book book) {
            bindShelfState(position, book);
            bindReadState(book);
        }

        // 书架状态
        void bindShelfState(final int position, final Book book) {
            // Hidden before the lookup so a recycled row does not show a stale add button while
            // the shelf query is pending; it reappears only if the query reports the book is
            // absent.
            mShelf.setVisibility(View.GONE);
            ApiClient.toObservable(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    // ShelfBookManager answers whether the book's id is on the shelf; the Boolean
                    // is delivered to onNext below.
                    e.onNext(ShelfBookManager.isOnShelf(book.id));
                }
            }).subscribe(new BaseObserver() {
                @Override
                public void onNext(Object o) {
                    applyState((Boolean) o);
                }

                public void applyState(Boolean aBoolean) {
                    // Row 0 reflects the state on the nav shelf button, disabling it with an
                    // 'added' label when true; other rows show the small shelf button only when
                    // the book is not yet on the shelf.
                    if (position == 0) {
                        mNavShelf.setEnabled(!aBoolean);
                        mNavShelf.setText(aBoolean ? "已加入书架" : "加入书架");
                    } else {
                        mShelf.setVisibility(aBoolean ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }

        // 阅读状态
        void bindReadState(final Book book) {
            ApiClient.toObservable(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    // Read state comes from ShelfBookRepository.isOnShelf: a shelved book gets the
                    // 'continue reading' label, any other the 'read now' label.
                    e.onNext(ShelfBookRepository.isOnShelf(book.id));
                }
            }).subscribe(new BaseObserver() {
                @Override
                public void onNext(Object o) {
                    applyState((Boolean) o);
                }

                public void applyState(Boolean aBoolean) {
                    mNavRead.setText(aBoolean ? "继续阅读" : "立即阅读");
                }
            });
        }

        // 点击事件
        void bindClicks(final Book book) {
            mShelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToShelf(book);
                }
            });

            mNavShelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToShelf(book);
                }
            });
            mNavCatalog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (book != null) {
                        GlobalApp.getInstance().startActivity(CatalogActivity.createIntent(context, book));
                    } else {
                        ToastUtil.showIconToast(3, "书籍信息不存在，请尝试再次搜索！");
                    }
                }
            });
            mNavRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (book != null) {
                        openRead(book);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (book != null) {
                        context.startActivity(BookDetailActivity.createIntent(context, book));
                    } else {
                        ToastUtil.showIconToast(3, "书籍信息不存在，请尝试再次搜索！");
                    }
                }
            });
        }

        /**
         * Merges saved progress before saving: if the shelf already holds this id, its lastId,
         * lastOrder and lastPos overwrite the result Book's, otherwise the Book keeps its own;
         * lastDate is always reset to the current time in seconds.
         */
        void addToShelf(final Book book) {
            if (book != null) {
                // 查询是否已存在，保存阅读进度
                Book origin = ShelfBookRepository.getBook(book.id);
                book.lastId = origin != null ? origin.lastId : book.lastId;
                book.lastOrder = origin != null ? origin.lastOrder : book.lastOrder;
                book.lastPos = origin != null ? origin.lastPos : book.lastPos;
                book.lastDate = DateUtil.currentTimeSeconds();
                // 加入书架
                ShelfBookManager.addBookAsync(book, new BookshelfCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            mNavShelf.setEnabled(false);
                            mNavShelf.setText("已加入书架");
                            mShelf.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                ToastUtil.showIconToast(3, "书籍信息不存在，请尝试再次搜索！");
            }
        }

        /**
         * Runs the history lookup inside an observable, then opens the reader with the same Book
         * instance whose progress fields were just overwritten, so the reader gets the stored
         * lastId, lastOrder and lastPos when a shelf copy exists.
         */
        void openRead(final Book book) {
            ApiClient.toObservable(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    if (book != null) {
                        // 查询阅读历史
                        Book origin = ShelfBookRepository.getBook(book.id);
                        book.lastId = origin != null ? origin.lastId : book.lastId;
                        book.lastOrder = origin != null ? origin.lastOrder : book.lastOrder;
                        book.lastPos = origin != null ? origin.lastPos : book.lastPos;
                        e.onNext(true);
                    } else {
                        // A null book emits false, which the observer turns into the 'book info
                        // missing' toast instead of opening the reader.
                        e.onNext(false);
                    }
                }
            }).subscribe(new BaseObserver() {
                @Override
                public void onNext(Object o) {
                    applyState((Boolean) o);
                }

                public void applyState(Boolean aBoolean) {
                    if (aBoolean) {
                        context.startActivity(ReadActivity.createIntent(context, book));
                    } else {
                        ToastUtil.showIconToast(3, "书籍信息不存在，请尝试再次搜索！");
                    }
                }
            });
        }
    }

}
