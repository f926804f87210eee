/*
 * Backs a grid from three parallel lists that must stay index aligned. The cell count comes from
 * names, and getItem returns the URL at a position. getView fills a new or recycled cell with the
 * icon and the name at that position.
 */
package zenvenex.crazysnapphoto.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zenvenex.crazysnapphoto.R;

/** The more-apps grid: one cell per app, its icon loaded from its URL and its name under it. */
public class AppList_Adapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> urls;
    private final ArrayList<String> icons;
    private final ArrayList<String> names;

    public AppList_Adapter(Context context, ArrayList<String> urls, ArrayList<String> icons, ArrayList<String> names) {
        this.context = context;
        this.urls = urls;
        this.icons = icons;
        this.names = names;
    }

    @Override
    public int getCount() {
        // The count follows names, so urls and icons must be at least as long; otherwise a
        // position past their end throws.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when the grid offers one; inflating with attachToRoot false
        // leaves adding the cell to the grid.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        // Picasso loads the icon asynchronously, so it appears later; on a recycled cell the newer
        // request replaces any older one for the same ImageView.
        Picasso.with(context).load(icons.get(position)).into((ImageView) cell.findViewById(R.id.iv_app_icon));
        ((TextView) cell.findViewById(R.id.tv_app_name)).setText(names.get(position));
        return cell;
    }
}
