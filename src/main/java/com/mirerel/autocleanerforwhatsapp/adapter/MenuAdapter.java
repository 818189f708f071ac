/*
 * Lists MediaCategory entries in MainActivity, each row showing a name, a count and size summary,
 * a category icon and a checkbox. Checking a box writes the category's selected flag and slides
 * MainActivity's clearButton in or out depending on whether any category stays selected. Tapping a
 * row opens GalleryActivity for that category, and the clear button asks for confirmation before
 * passing the selected categories to launchDeleteTask. The activity passed in must be a
 * MainActivity, as the listeners cast it.
 */
package com.mirerel.autocleanerforwhatsapp.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerel.autocleanerforwhatsapp.GalleryActivity;
import com.mirerel.autocleanerforwhatsapp.MainActivity;
import com.mirerel.autocleanerforwhatsapp.R;
import com.mirerel.autocleanerforwhatsapp.model.MediaCategory;
import com.mirerel.autocleanerforwhatsapp.shared.FileUtils;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    /**
     * Held by reference; each category's selected flag is what its checkbox shows and what
     * getSelectedItems collects.
     */
    private ArrayList<MediaCategory> items;

    private Activity activity;


    @Override
    public MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_list_item, parent, false);
        MenuViewHolder viewHolder = new MenuViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MenuAdapter.MenuViewHolder holder, final int position) {

        final int pos = holder.getAdapterPosition();
        Log.v("menu22", holder.getAdapterPosition() +
                ">>>> pos:" + pos + ">>" + items.get(pos).getCount());


        // After the -1 case, a count of 0 shows the empty text, 1 uses menuitem_infos and any
        // other count menuitem_infos2, both filled with the count and the size formatted by
        // FileUtils; for example 12 files give menuitem_infos2 with 12.
        holder.nameText.setText(items.get(pos).getName());
        // A count of -1 means the size is still being computed
        if (items.get(pos).getCount() == -1)
            holder.sizeText.setText(R.string.calculating);
        else if (items.get(pos).getCount() == 0)
            holder.sizeText.setText(R.string.empty);
        else if (items.get(pos).getCount() == 1)
            holder.sizeText.setText(activity.getString(R.string.menuitem_infos,
                    items.get(pos).getCount(),
                    FileUtils.formatSize(items.get(pos).getSize())));
        else
            holder.sizeText.setText(activity.getString(R.string.menuitem_infos2,
                    items.get(pos).getCount(),
                    FileUtils.formatSize(items.get(pos).getSize())));
        // Category ids 1 to 8 each map to one icon; any other id sets none, so a recycled row
        // keeps the icon it showed before.
        if (items.get(pos).getCategoryId() == 1) {
            holder.iconView.setImageResource(R.drawable.ic_image);
        } else if (items.get(pos).getCategoryId() == 2) {
            holder.iconView.setImageResource(R.drawable.ic_video);
        } else if (items.get(pos).getCategoryId() == 3) {
            holder.iconView.setImageResource(R.drawable.ic_audio);
        } else if (items.get(pos).getCategoryId() == 4) {
            holder.iconView.setImageResource(R.drawable.ic_voice);
        } else if (items.get(pos).getCategoryId() == 5) {
            holder.iconView.setImageResource(R.drawable.ic_doc);
        } else if (items.get(pos).getCategoryId() == 6) {
            holder.iconView.setImageResource(R.drawable.ic_gif);
        } else if (items.get(pos).getCategoryId() == 7) {
            holder.iconView.setImageResource(R.drawable.ic_wp);
        } else if (items.get(pos).getCategoryId() == 8) {
            holder.iconView.setImageResource(R.drawable.ic_profile);
        }


        // The old listener is removed first, so setting a recycled box to this row's state does
        // not change the selection of another row. The box shows the model's selected flag.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(items.get(pos).isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is looked up when the box changes, and the flag is written before
                // counting, so the count below already includes this change.
                items.get(holder.getAdapterPosition()).setSelected(isChecked);
                // Show the clear button while something is selected, hide it otherwise
                if (getSelectedItems().size() > 0) {
                    // The slide-up plays only when the button is hidden, so checking further boxes
                    // does not replay it; when nothing stays selected the slide-down plays and the
                    // button is hidden.
                    Animation btnAnimSlideUp = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);

                    if (((MainActivity) activity).clearButton.getVisibility() == View.INVISIBLE) {

                      ((MainActivity) activity).clearButton.startAnimation(btnAnimSlideUp);
                      ((MainActivity) activity).clearButton.setVisibility(View.VISIBLE);

                    }

                } else {

                    Animation btnAnimSlideDown = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
                    ((MainActivity )activity).clearButton.startAnimation(btnAnimSlideDown);
                    ((MainActivity) activity).clearButton.setVisibility(View.INVISIBLE);

                }
            }

        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("kml_click", "" + items.get(holder.getAdapterPosition()).getName());
                // Only ids 1 to 8 open the gallery; the id and name go along as the "type" and
                // "name" extras.
                if (items.get(holder.getAdapterPosition()).getCategoryId() == 1 || items.get(holder.getAdapterPosition()).getCategoryId() == 2
                        || items.get(holder.getAdapterPosition()).getCategoryId() == 3 || items.get(holder.getAdapterPosition()).getCategoryId() == 4
                        || items.get(holder.getAdapterPosition()).getCategoryId() == 5 || items.get(holder.getAdapterPosition()).getCategoryId() == 6
                        || items.get(holder.getAdapterPosition()).getCategoryId() == 7 || items.get(holder.getAdapterPosition()).getCategoryId() == 8) {
                    Intent intent = new Intent(activity, GalleryActivity.class);
                    intent.putExtra("type", items.get(holder.getAdapterPosition()).getCategoryId());
                    intent.putExtra("name", items.get(holder.getAdapterPosition()).getName());
                    activity.startActivity(intent);
                }
            }
        });

        ((MainActivity) activity).clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 // This listener is installed again on every bind, replacing the previous one;
                 // since it reads the selection only when pressed, it does not matter which row
                 // bound last.
                 Log.v("kml_select", "" + getSelectedItems().size());
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.move_to);
                TextView message = (TextView) dialog.findViewById(R.id.msgTxt);
               message.setText(R.string.sure_delete);
                Button noBtn = (Button) dialog.findViewById(R.id.move_no);
                Button yesBtn = (Button) dialog.findViewById(R.id.move_yes);
                // The move_to dialog layout is reused for deleting: its yes button is hidden and
                // delete_yes is shown in its place, under the sure_delete message.
                Button deleteYesBtn = (Button) dialog.findViewById(R.id.delete_yes);
                deleteYesBtn.setVisibility(View.VISIBLE);
                yesBtn.setVisibility(View.GONE);
                deleteYesBtn.setOnClickListener(new View.OnClickListener() {
                           @Override
                         public void onClick(View v) {

                        ((MainActivity) activity).launchDeleteTask(getSelectedItems());
                        // The selected list is built when delete is confirmed and handed to
                        // launchDeleteTask before the dialog is dismissed.
                        dialog.dismiss();

                            }
                        });
                noBtn.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {

                       // Cancelling only dismisses the dialog; the selection and clearButton stay
                       // as they were.
                       dialog.dismiss();
                         }
                    });

                dialog.show();



            }
        });

    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView nameText;
        TextView sizeText;
        CheckBox checkBox;
        ImageView iconView;


        /**
         * Looks up the row's views once per inflated row; the casts require menu_list_item's views
         * to have these types.
         */
        public MenuViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.llActItem);
            nameText = (TextView) itemView.findViewById(R.id.menuName);
            sizeText = (TextView) itemView.findViewById(R.id.sizeInfos);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkFolder);
            iconView = (ImageView) itemView.findViewById(R.id.menuIcon);

        }
    }

    /**
     * Stores both by reference; the activity is kept as a plain Activity and cast to MainActivity
     * where its clearButton or launchDeleteTask is used.
     */
    public MenuAdapter(ArrayList<MediaCategory> items, Activity activity) {

        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items == null) ? 0 : items.size();
    }

    public ArrayList<MediaCategory> getSelectedItems() {
        // Builds a new list on each call, keeping list order; an empty result is what makes the
        // checkbox listener hide the clear button.
        ArrayList<MediaCategory> selectedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected())
                selectedItems.add(items.get(i));
        }
        return selectedItems;
    }

}
