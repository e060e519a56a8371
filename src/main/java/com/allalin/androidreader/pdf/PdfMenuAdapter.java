/*
 * Lists string menu entries in a RecyclerView and reports a tapped entry's text and position to a
 * listener. setMenuItem replaces the list and listener and refreshes the view. The listener and
 * foreground color are handed to each view holder when it is created, while binding only sets the
 * text and stores the position as the text view's tag for the click handler to read back.
 */
package com.allalin.androidreader.pdf;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.androidreader.R;

import java.util.ArrayList;
import java.util.List;

public class PdfMenuAdapter extends RecyclerView.Adapter<PdfMenuAdapter.MenuViewHolder>{

    /**
     * Captured by each view holder at creation, so holders made before a later setMenuItem keep
     * the previous listener.
     */
    private MenuItemSelectedListener menuItemSelectedListener;
    private List<String> menuItems = new ArrayList<>();
    private Context context;
    private int backgroundColor;
    private int foregroundColor;

    public PdfMenuAdapter(Context context) {
        this.context = context;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Only holders created after this call get the color, since it is read in onCreateViewHolder.
     */
    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setMenuItem(List<String> menuItems, MenuItemSelectedListener menuItemSelectedListener){
        // The list is kept as passed, not copied, so later changes to it appear after the next
        // refresh.
        this.menuItems = menuItems;
        this.menuItemSelectedListener = menuItemSelectedListener;

        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MenuViewHolder(foregroundColor, menuItemSelectedListener, LayoutInflater.from(context).inflate(R.layout.menu_item_cell, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MenuViewHolder menuViewHolder, int position) {
        menuViewHolder.textView.setText(menuItems.get(position));
        // Stored as a tag because the holder's click listener reads it back with a cast to
        // Integer.
        menuViewHolder.textView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        /**
         * Color and listener arrive through the constructor because this static class cannot reach
         * the adapter's fields.
         */
        public MenuViewHolder(int foregroundColor, final MenuItemSelectedListener menuItemSelectedListener, View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs only on a click, by which time textView has been assigned below and
                    // bound with its text and tag.
                    menuItemSelectedListener.menuItemSelected(textView.getText().toString(), (Integer)textView.getTag());
                }
            });

            textView = (TextView) itemView.findViewById(R.id.menuTextview);
            textView.setTextColor(foregroundColor);

            View divider = itemView.findViewById(R.id.menuDivider);
            // If setting the divider color throws, the divider falls back to white.
            try{
                divider.setBackgroundColor(foregroundColor);
            } catch (Throwable e){
                divider.setBackgroundColor(Color.WHITE);
            }
        }
    }


    public interface MenuItemSelectedListener {
        public void menuItemSelected(String menuItem, int position);
    }
}
