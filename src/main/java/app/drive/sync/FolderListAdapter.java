/*
 * Backs the folder picker list with DriveFileItem rows. Each row shows its position and name.
 * Folders get the active background, a folder or shared-folder icon, and are clickable; other
 * entries get the off background and are not clickable. A thumbnail, when present, is loaded last.
 */
package app.drive.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.hapicom.cloudsignage.R;

public class FolderListAdapter extends ArrayAdapter {
    public ArrayList<DriveFileItem> items;
    public LayoutInflater inflater;

    public FolderListAdapter(Context context, int layoutID, ArrayList<DriveFileItem> items) {
        super(context, layoutID, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int id) {
        return this.items.get(id);
    }

    /**
     * The position doubles as the id.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each branch below resets what the other branch sets.
        if ( convertView == null ) {
            convertView = this.inflater.inflate(R.layout.folder_list_row, parent, false);
        }

        ((TextView)convertView.findViewById(R.id.row_position)).setText(String.valueOf(position));
        ((TextView)convertView.findViewById(R.id.row_name)).setText(this.items.get(position).name);
        if (this.items.get(position).mimeType.equals("application/vnd.google-apps.folder")) {
            convertView.findViewById(R.id.folder_list_row).setBackgroundResource(R.drawable.folder_list_row);
            if (this.items.get(position).shared) {
                Glide.with(parent).load(parent.getResources().getDrawable(R.drawable.shared_folder)).into((ImageView) convertView.findViewById(R.id.row_thumbnail));
            } else {
                Glide.with(parent).load(parent.getResources().getDrawable(R.drawable.folder)).into((ImageView) convertView.findViewById(R.id.row_thumbnail));
            }
            convertView.findViewById(R.id.folder_list_row).setClickable(true);
        } else {
            // Non-folders also lose any earlier image load before a possible thumbnail below.
            convertView.findViewById(R.id.folder_list_row).setBackgroundResource(R.drawable.folder_list_row_off);
            // A recycled row may still show a folder icon.
            Glide.with(parent).clear((View) convertView.findViewById(R.id.row_thumbnail));
            convertView.findViewById(R.id.folder_list_row).setClickable(false);
        }
        // Image
        if (this.items.get(position).hasThumbnail) {
            Glide.with(parent).load(this.items.get(position).thumbnailUri).into((ImageView) convertView.findViewById(R.id.row_thumbnail));
        }

        return convertView;
    }
}
