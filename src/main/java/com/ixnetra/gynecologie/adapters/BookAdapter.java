/*
 * Supplies one row view per book for a list widget. For each requested position it inflates a
 * fresh row layout, fills the title and subtitle texts, and has Picasso load the book's cover
 * image into the row's thumbnail. The count and the items come straight from the list passed to
 * the constructor.
 */
package com.ixnetra.gynecologie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnetra.gynecologie.R;
import com.ixnetra.gynecologie.models.Book;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BookAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * This is the caller's own list, not a copy; getCount and getItem read it again on every call.
     */
    private ArrayList<Book> mDataSource;

    public BookAdapter(Context context, ArrayList<Book> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the book itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; passing false leaves attaching the row to the list
        // view.
        View rowView = mInflater.inflate(R.layout.list_item_book, parent, false);

        // Element
        TextView titleTextView = rowView.findViewById(R.id.book_list_title);
        TextView subtitleTextView = rowView.findViewById(R.id.book_list_subtitle);
        ImageView thumbnailImageView = rowView.findViewById(R.id.book_list_thumbnail);

        // Get book data
        Book book = (Book) getItem(position);
        titleTextView.setText(book.title);
        subtitleTextView.setText("Jean Martin");
        // The cover field is appended to a fixed store address to form the image URL, and Picasso
        // fills the thumbnail once the image arrives.
        Picasso.with(mContext).load("http://bookstore.example/iphone/store/" + book.frontCover).placeholder(null).into(thumbnailImageView);

        return rowView;
    }
}
