/*
 * Feeds a list view from ExpansionFiles.names, one text row per name, and paints the row at
 * selectedIndex in a highlight color. The colors are read from KeyboardSettings.colorScheme once,
 * in the constructor: scheme 1 gets the light set and any other value the dark set. A later scheme
 * change therefore needs a new adapter.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evbevel.rck.R;

public class TokenListAdapter extends BaseAdapter {

    private Context context;
    /**
     * -1 leaves every row unhighlighted, and so does any index outside the list.
     */
    private int selectedIndex = -1;

    private int normalBackground;
    private int selectedBackground;
    private int textColor;

    public TokenListAdapter(Context context) {
        this.context = context;
        normalBackground = context.getResources().getColor(KeyboardSettings.colorScheme == 1 ? android.R.color.background_light : android.R.color.background_dark);
        selectedBackground = KeyboardSettings.colorScheme == 1 ? 0xFFF4BA4F : 0xFF3C7388;
        textColor = KeyboardSettings.colorScheme == 1 ? 0xFF282828 : 0xFFECECEC;

    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Notifies the list so the highlight moves at once instead of on the next scroll.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ExpansionFiles.names.size();
    }

    /**
     * A name that parses as an integer gives its value. Any other name, such as "abc", gives 0
     * through the catch.
     */
    @Override
    public Object getItem(int position) {
        int tag;
        try {
            tag = Integer.parseInt(ExpansionFiles.names.get(position));
        } catch (Exception ignored) {
            tag = 0;
        }
        return tag;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it contains itemTextView; otherwise a fresh row is
        // inflated. Background and text color are set on every call because a recycled row still
        // carries the colors of the row it last showed.
        TextView view = convertView == null ? null : (TextView) convertView.findViewById(R.id.itemTextView);

        if (view == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listviewitem, null);
            view = (TextView) convertView.findViewById(R.id.itemTextView);
        }
        view.setBackgroundColor(position == selectedIndex ? selectedBackground : normalBackground);
        view.setTextColor(textColor);
        view.setText(ExpansionFiles.names.get(position));
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        return convertView;
    }

}
