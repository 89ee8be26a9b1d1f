/*
 * Backs a three-column image picker grid over FileItem entries, optionally preceded by a camera
 * cell. When showCamera is on, position 0 is the camera cell and every image sits one position
 * later, which getCount, getItemAt and bindView all account for. Selection is kept in a separate
 * list compared by FileItem equality. toggleSelection and selectImages add to it, setImages clears
 * it, and bindView draws the mark from it.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.support.libs.R;
import com.support.libs.config.StoragePaths;
import com.support.libs.model.FileItem;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseListAdapter<FileItem> {
    private LayoutInflater inflater2;
    private Context context;

    private boolean showCamera = true;
    private boolean showSelectMark = true;

    /**
     * 被选中的图片
     */
    private List<FileItem> selectedImages = new ArrayList<FileItem>();

    public ImageGridAdapter(Context context, List<FileItem> values, boolean showCamera) {
        super(context, values, 0);

        this.context = context;

        // Square cell size for three columns with four gaps: with a 1080 px screen and 12 px
        // spacing, (1080 - 48) / 3 = 344 px.
        itemWidth = (StoragePaths.screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.space_size) * 4) / 3;
        this.inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;
    }

    @Override
    public int getCount() {
        return showCamera ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the camera cell from being recycled as an image cell.
        return showCamera && position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Matches names case-insensitively and returns the first match, or null if none matches.
     */
    private FileItem findImage(final String name) {
        if (items != null && items.size() > 0) {
            for (FileItem image : items) {
                if (image.name.equalsIgnoreCase(name)) {
                    return image;
                }
            }
        }

        return null;
    }

    @Override
    protected View newView(int position) {
        int itemViewType = getItemViewType(position);

        // Inflates this fixed layout regardless of the layoutId held by the base class.
        View view = inflater2.inflate(R.layout.fragment_choose_image_item_layout, null);
        ImageHolder holder = new ImageHolder();

        holder.image = (ImageView) view.findViewById(R.id.choose_image);
        ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
        if (lp != null) {
            // Resizes the image to the square cell only when its height differs; the row itself is
            // sized the same way below.
            if (lp.height != itemWidth) {
                lp.width = itemWidth;
                lp.height = itemWidth;

                holder.image.setLayoutParams(lp);
            }
        }

        holder.markView = (ImageView) view.findViewById(R.id.choose_image_mark);

        view.setTag(holder);

        if (itemViewType == 0) {
            holder.image.setVisibility(View.GONE);
            holder.markView.setVisibility(View.GONE);
            view.findViewById(R.id.choose_camera).setVisibility(View.VISIBLE);
            view.findViewById(R.id.camera_text).setVisibility(View.VISIBLE);
        }

        lp = view.getLayoutParams();
        if (lp != null) {
            if (lp.height != itemWidth) {
                lp.width = itemWidth;
                lp.height = itemWidth;

                view.setLayoutParams(lp);
            }
        }

        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        if (getItemViewType(position) == 1) {
            if (showCamera) {
                // Shifts past the camera cell so that the position indexes items.
                position--;
            }

            // Out-of-range positions leave the view as it was.
            if (items != null && position < items.size() && position >= 0) {
                FileItem fileItem = items.get(position);

                ImageHolder holder = (ImageHolder) view.getTag();
                if (holder != null && fileItem != null) {
                    if (showSelectMark) {
                        holder.markView.setVisibility(View.VISIBLE);
                        // Membership uses equals, so the mark follows FileItem equality rather
                        // than list position.
                        holder.markView.setImageResource(selectedImages.contains(fileItem) ? R.drawable.choose_image_selected : R.drawable.choose_image_unselect);
                    } else {
                        holder.markView.setVisibility(View.GONE);
                    }

                    Glide.with(context)
                            .load(fileItem.name)
                            .into(holder.image);
                }
            }
        }
    }

    public void toggleSelection(FileItem image) {
        if (selectedImages.contains(image)) {
            selectedImages.remove(image);
        } else {
            selectedImages.add(image);
        }

        notifyDataSetChanged();
    }

    /**
     * Names with no matching item, or already selected, are skipped; the grid refreshes only when
     * the selection is non-empty afterwards.
     */
    public void selectImages(ArrayList<String> images) {
        for (String image : images) {
            FileItem findImage = findImage(image);
            if (findImage != null && !selectedImages.contains(findImage)) {
                selectedImages.add(findImage);
            }
        }

        if (selectedImages.size() > 0) {
            notifyDataSetChanged();
        }
    }

    public void setImages(List<FileItem> ims) {
        // Replacing the images drops the old selection. A null or empty list clears the existing
        // list in place, so items must be non-null in that case.
        selectedImages.clear();

        if (ims != null && ims.size() > 0) {
            items = ims;
        } else {
            items.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Does not refresh the grid; the change appears on the next bind.
     */
    public void setShowSelectMark(boolean fShow) {
        showSelectMark = fShow;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public FileItem getItemAt(int position) {
        // With the camera cell, position 0 gives null and position n gives items[n - 1]; positions
        // outside that range are passed straight to List.get.
        return showCamera ? position == 0 ? null : items.get(position - 1) : items.get(position);
    }

    public void setShowCamera(boolean fShow) {
        boolean oldValue = this.showCamera;

        this.showCamera = fShow;
        if (oldValue != fShow) {
            notifyDataSetChanged();
        }
    }

    class ImageHolder {
        ImageView image;
        ImageView markView;
    }
}
