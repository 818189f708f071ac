/*
 * Binds a list of MediaItem files to grid cells in a GalleryActivity, each showing a thumbnail or
 * type icon, a formatted size and selection marks. Tapping a cell opens the file in another app,
 * while a long press enters a selection mode in which taps toggle each item's selected flag; those
 * flags on the MediaItem objects hold the selection. Selection changes rewrite GalleryActivity's
 * selectAllBox with the count and total size of selected items, and entering or leaving selection
 * mode swaps the activity's toolbars through updateActionBar. The activity passed in must be a
 * GalleryActivity, as it is cast to one throughout.
 */
package com.mirerel.autocleanerforwhatsapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mirerel.autocleanerforwhatsapp.GalleryActivity;
import com.mirerel.autocleanerforwhatsapp.R;
import com.mirerel.autocleanerforwhatsapp.model.MediaItem;
import com.mirerel.autocleanerforwhatsapp.shared.FileUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

     /**
      * Held by reference as passed to the constructor; each item's selected flag is read by
      * getSelectedItems and written by the listeners and setAllSelected.
      */
     public ArrayList<MediaItem> items;
     /**
      * When true, every cell shows its select icon and taps toggle selection instead of opening
      * the file; a long press sets it, and the click listener clears it once no item stays
      * selected.
      */
     public boolean selectionMode = false;

     private Activity activity;


    @Override
    public MediaAdapter.MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                 View v = LayoutInflater.from(parent.getContext())
                     .inflate(R.layout.img_grid_item, parent, false);
                 MediaViewHolder viewHolder = new MediaViewHolder(v);
            return viewHolder;
         }

        @Override
      public void onBindViewHolder(final MediaAdapter.MediaViewHolder holder, final int position) {

            // Outside selection mode, clear any selection left over from before
            if (!selectionMode && getSelectedItems().size()>0) {

                 for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                           items.get(i).setSelected(false);

                    }
                 }
            }

            Log.v("kml_tttt",items.get(position).getLabel());
        // The file kind is chosen by substring tests on the label in this order, so a label
        // containing both "Audio" and "Voice" gets the audio icon; these kinds show an icon
        // centered on a gray background.
        if(items.get(position).getLabel().contains("Audio")){
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setBackgroundColor(activity.getResources().getColor(R.color.Gray3));
            Glide.with(activity)
                    .load(R.drawable.ic_audio_file)
                    .into(holder.thumbnail);
        }
        else  if(items.get(position).getLabel().contains("Voice")){
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setBackgroundColor(activity.getResources().getColor(R.color.Gray3));
            Glide.with(activity)
                    .load(R.drawable.ic_voice_file)
                    .into(holder.thumbnail);
        }
        else  if(items.get(position).getLabel().contains("Document")){
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setBackgroundColor(activity.getResources().getColor(R.color.Gray3));

             int iconId;
            String filePath = items.get(position).getPath();
            // The extension runs from the last dot, dot included, and is matched case-sensitively:
            // "/a/report.v2.pdf" gives ".pdf" and the pdf icon, while "/a/REPORT.PDF" gives ".PDF"
            // and, like a path with no dot, the default icon.
            int dotIndex = filePath.lastIndexOf(".");
            String fileExtension = dotIndex >= 0 ? filePath.substring(dotIndex) : "";
            switch (fileExtension) {
                case ".xls":
                    iconId = R.drawable.xls;
                    break;
                case ".xlsx":
                    iconId = R.drawable.xlsx;
                    break;
                case ".doc":
                    iconId = R.drawable.doc;
                    break;
                case ".docx":
                    iconId = R.drawable.docx;
                    break;
                case ".pdf":
                    iconId = R.drawable.pdf;
                    break;
                case ".txt":
                    iconId = R.drawable.txt;
                    break;
                case ".ppt":
                    iconId = R.drawable.ppt;
                    break;
                case ".pptx":
                    iconId = R.drawable.pptx;
                    break;
                default:
                    iconId = R.drawable.unkown;
            }
            Glide.with(activity)
                    .load(iconId)
                    .into(holder.thumbnail);
        }
        else {

            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(activity)
                    .load(items.get(position).getLabel())
                    .into(holder.thumbnail);
        }


             holder.sizeText.setText(formatSize(items.get(position).getSize()));
             // Overlay and select icon are set on every bind because holders are recycled and
             // would otherwise keep the previous item's look.
             if (items.get(position).isSelected()) {
                 holder.selectedOverlay.setVisibility(View.VISIBLE);

             }
             else {
                 holder.selectedOverlay.setVisibility(View.INVISIBLE);

             }

            holder.selectIcon.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
            holder.selectIcon.setBackgroundResource(items.get(position).isSelected() ? R.drawable.centered_checkbox : R.drawable.centered_unchecked);
          holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                  @Override
                   public void onClick(View v) {
                      // The position is read at click time rather than taken from the bind-time
                      // argument, since rows may have moved after binding.
                      int pos = holder.getAdapterPosition();
                      Log.v("kml_pos","pos:>>>"+pos);
                      if (selectionMode){

                          // Icon and overlay are chosen from the flag before it is flipped below,
                          // so they end up showing the new state; only this cell is redrawn here.
                          if (!items.get(pos).isSelected()){
                              holder.selectIcon.setBackgroundResource(R.drawable.centered_checkbox);

                          }
                            else
                          holder.selectIcon.setBackgroundResource(R.drawable.centered_unchecked);


                          holder.selectedOverlay.setVisibility(items.get(pos).isSelected() ? View.INVISIBLE : View.VISIBLE);
                          items.get(pos).setSelected(!items.get(pos).isSelected());


                      }
                      else {
                          try {
                              // The file opens with ACTION_VIEW and a MIME type derived from the
                              // label; any exception, such as no app being able to handle the
                              // intent, shows the proper_app toast instead.
                              String mimeType = FileUtils.getMimeType(items.get(pos).getLabel());
                               Intent intent = new Intent();
                              intent.setAction(Intent.ACTION_VIEW);
                               intent.setDataAndType(Uri.parse("file://" + items.get(pos).getLabel()), mimeType);
                              ((GalleryActivity)activity).startActivity(intent);
                          } catch (Exception e) {
                              Toast.makeText(activity, R.string.proper_app, Toast.LENGTH_LONG).show();
                          }

                      }
                         // Leave selection mode once nothing is selected anymore
                         if (getSelectedItems().size() == 0 && selectionMode) {
                              selectionMode = false;
                           // Rebinding all cells hides every select icon, since each bind reads
                           // selectionMode.
                           notifyDataSetChanged();
                            updateActionBar(selectionMode);

                          }
                      ((GalleryActivity)activity).selectAllBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos),
                              getSelectedItems().size(), formatSize(sumSizes(getSelectedItems()))));


                      }});

          holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                  @Override
                   public boolean onLongClick(View v) {
                          // A long press always selects its item, even one already selected, so
                          // selectionMode becomes true here; the full rebind then shows the select
                          // icon on every cell and updateActionBar switches to the selection
                          // toolbar.
                          int pos = holder.getAdapterPosition();
                          holder.selectedOverlay.setVisibility(View.VISIBLE);
                          items.get(pos).setSelected(true);
                          selectionMode = getSelectedItems().size() > 0;
                          notifyDataSetChanged();
                           updateActionBar(selectionMode);
                          ((GalleryActivity)activity).selectAllBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos),
                                  getSelectedItems().size(), formatSize(sumSizes(getSelectedItems()))));

                           // Returning true consumes the long press, so the click listener does
                           // not also run and toggle the item straight back.
                           return true;
                      }});
        }
    public class MediaViewHolder extends RecyclerView.ViewHolder {
         ConstraintLayout itemLayout;
         TextView sizeText;
         ImageView thumbnail;
         LinearLayout selectedOverlay;
         LinearLayout selectIcon;

        /**
         * Looks up the five child views once per inflated cell; the casts require the layout's
         * views to have these types.
         */
        public MediaViewHolder(View itemView) {
                 super(itemView);
                 itemLayout=(ConstraintLayout)itemView.findViewById(R.id.llActItem);
                 sizeText = (TextView) itemView.findViewById(R.id.sizeInfos);
                 thumbnail = (ImageView) itemView.findViewById(R.id.imgFile);
                 selectedOverlay=(LinearLayout)itemView.findViewById(R.id.selected_overlay);
                 selectIcon=(LinearLayout)itemView.findViewById(R.id.select_icon);

             }
       }

    /**
     * The activity is stored as a plain Activity but cast to GalleryActivity wherever its toolbars
     * or selectAllBox are used.
     */
    public MediaAdapter(ArrayList<MediaItem> items, Activity activity) {

            this.items = items;
             this.activity=activity;
    }

             // Swaps the regular toolbar and the selection toolbar
             private void updateActionBar(boolean selectionMode) {

                 // Entering the mode also unchecks selectAllBox so a new selection does not start
                 // with it ticked; leaving it makes the regular toolbar the action bar again and
                 // re-enables its up arrow.
                 if (selectionMode) {

                      ((GalleryActivity) activity).toolbar.setVisibility(View.GONE);
                          ((GalleryActivity) activity).selectionToolbar.setVisibility(View.VISIBLE);
                          ((GalleryActivity) activity).selectionToolbar.setTitle("");
                           ((GalleryActivity) activity).setSupportActionBar(((GalleryActivity) activity).selectionToolbar);
                         ((GalleryActivity) activity).selectAllBox.setChecked(false);
                  } else {
                          ((GalleryActivity) activity).toolbar.setVisibility(View.VISIBLE);
                          ((GalleryActivity)activity).selectionToolbar.setVisibility(View.GONE);
                          ((GalleryActivity) activity).setSupportActionBar(((GalleryActivity) activity).toolbar);
                         ((GalleryActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                     }

                 }



                  /**
                   * Scales a byte count by powers of 1024: digitGroups is the floor of the log
                   * base 1024, so 1536 gives about 1.06, group 1, and 1536/1024 formats as "1.5
                   * kB"; 500 gives group 0 and "500 B", and zero or negative sizes give "0".
                   */
                  private static String formatSize(long sizeBytes) {
                 if (sizeBytes <= 0)
                             return "0";
                     String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
                  int digitGroups = (int) (Math.log10(sizeBytes) / Math.log10(1024));
                     return new DecimalFormat("#,##0.#").format(sizeBytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
                }

         @Override
       public int getItemCount() {
                 // A null list counts as empty.
                 return (items == null) ? 0 : items.size();
            }

    public ArrayList<MediaItem> getSelectedItems() {
         // Builds a new list on each call, in list order; the click listener calls it up to three
         // times, rescanning all items each time.
         ArrayList<MediaItem> selectedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
                 if (items.get(i).isSelected())
                             selectedItems.add(items.get(i));
                }
    return selectedItems;
          }
    /**
     * Adds the sizes into a long; an empty list gives 0, which formatSize shows as "0".
     */
    private long sumSizes(ArrayList<MediaItem> selectedItems) {
         long size = 0;
         for (int i = 0; i < selectedItems.size(); i++) {
           size += selectedItems.get(i).getSize();
           }
         return size;
      }

    /**
     * Sets or clears every item's flag, refreshes the selection summary, then rebinds all cells;
     * selectionMode is not changed here, and while it is false each bind clears these flags again.
     */
    public void setAllSelected(boolean selected) {
             for (int i = 0; i < items.size(); i++) {
                 items.get(i).setSelected(selected);
         }
            ((GalleryActivity)activity).selectAllBox.setText(String.format(activity.getResources().getString(R.string.nb_selection_infos),
                 getSelectedItems().size(), formatSize(sumSizes(getSelectedItems()))));
             notifyDataSetChanged();


     }}
