/*
 * Turns an array of DataModel entries into navigation drawer rows, each showing its entry's icon
 * and name.
 */
package gov.pp.fio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gov.pp.fio.R;
import gov.pp.fio.utils.DataModel;

public class DrawerItemCustomAdapter extends ArrayAdapter<DataModel> {

    Context mContext;
    int layoutResourceId;
    /**
     * Kept so getView can index entries by position.
     */
    DataModel data[] = null;

    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, DataModel[] data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mContext must be an Activity, because its inflater is taken by casting; any other
        // Context throws ClassCastException.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // A new row is inflated on every call without reusing convertView; passing parent with
        // false gives it layout params without attaching it.
        View rowView = inflater.inflate(layoutResourceId, parent, false);

        ImageView imageViewIcon = rowView.findViewById(R.id.imageViewIcon);
        TextView textViewName = rowView.findViewById(R.id.textViewName);

        DataModel folder = data[position];


        imageViewIcon.setImageResource(folder.icon);
        textViewName.setText(folder.name);

        return rowView;
    }
}
