package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import model.InventoryBook;
import tw.com.ischool.ntpc.R;

/** The rows of a library inventory's book list (InventoryBook): number, title, shelf and status. */
public class BookListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List books;

    public BookListAdapter(Context context, List books) {
        this.inflater = LayoutInflater.from(context);
        this.books = books == null ? new ArrayList() : books;
    }

    public void setData(List books) {
        this.books = books == null ? new ArrayList() : books;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((InventoryBook) books.get(position)).getId();
    }

    /** "1" 存在, "3" 待修, "4" 報廢; not yet inventoried: 未盤點. */
    static String statusName(String status) {
        switch (status == null ? "" : status) {
            case "1":
                return "存在";
            case "3":
                return "待修";
            case "4":
                return "報廢";
            default:
                return "未盤點";
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.national_lib_book_item, parent, false);
        InventoryBook book = (InventoryBook) books.get(position);
        ((TextView) view.findViewById(R.id.tv_book_no)).setText(book.getBookNo());
        ((TextView) view.findViewById(R.id.tv_book_name)).setText(book.getName());
        ((TextView) view.findViewById(R.id.tv_book_shelf)).setText(book.getShelf());
        ((TextView) view.findViewById(R.id.tv_book_status)).setText(statusName(book.getStatus()));
        return view;
    }
}
