/*
 * Supplies the locale picker list: it builds one entry per supported locale, each labelled in its
 * own language, and sorts the entries by that label with a collator. Positions in the list map
 * straight to the sorted array, so getLocaleAt and getPositionForLocale turn rows into locales and
 * back. Each row gets an oval background in the confirm color, and on circular screens also a text
 * size taken from a dimension resource.
 */
package com.google.android.clockwork.setup;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.wearable.view.WearableListView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.views.ExtendedViewHolder;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

public class LocaleAdapter extends WearableListView.Adapter {
    private Context mContext;
    private LocaleInfo[] mSortedLocales;
    private boolean mIsCircular;

    public static final class LocaleInfo implements Comparable<LocaleInfo> {
        /**
         * Created once for the default locale when the class loads, so the sort order follows that
         * locale's collation rules and not each entry's own language.
         */
        static final Collator sCollator = Collator.getInstance();

        public final Locale locale;
        public final String displayName;

        public LocaleInfo(Locale locale) {
            this.locale = locale;
            // Locale's display name (in locale's locale)
            String name = locale.getDisplayName(locale);
            // Capitalize first letter
            if (name.length() != 0) {
                // Only the first character is upper-cased, so a name such as "français" is shown
                // as "Français"; an empty name stays empty.
                name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
            this.displayName = name;
        }
        @Override
        public int compareTo(LocaleInfo other) {
            return sCollator.compare(this.displayName, other.displayName);
        }
    }

    public LocaleAdapter(Context context, boolean isCircular) {
        mContext = context;
        mIsCircular = isCircular;

        // Sort my locales by display name.
        mSortedLocales = new LocaleInfo[SupportedLocales.COUNT];
        for (int i = 0; i < SupportedLocales.COUNT; i++) {
            mSortedLocales[i] = new LocaleInfo(SupportedLocales.LOCALES[i]);
        }
        // Arrays.sort on objects keeps equal elements in order, so locales with the same display
        // name stay in their SupportedLocales order.
        Arrays.sort(mSortedLocales);
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // Inflate our shiny new layout.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View elem = inflater.inflate(R.layout.list_item_locale, parent, false);

        // Set the circle's background color.
        View circle = elem.findViewById(R.id.circle);
        ShapeDrawable background = new ShapeDrawable();
        Paint paint = background.getPaint();
        paint.setColor(mContext.getResources().getColor(R.color.confirm));
        paint.setAntiAlias(true);
        background.setShape(new OvalShape());
        circle.setBackgroundDrawable(background);

        // Set the font size
        if (mIsCircular) {
            TextView name = (TextView) elem.findViewById(R.id.name);
            // The size is read in pixels, so it is applied with COMPLEX_UNIT_PX so that it is not
            // scaled a second time.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.locale_font_size));
        }

        return new ExtendedViewHolder(elem);
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int i) {
        // The row index is used directly as the array index, so it must lie between 0 and
        // getItemCount() - 1.
        LocaleInfo localeInfo = mSortedLocales[i];
        TextView text = (TextView) holder.itemView.findViewById(R.id.name);
        text.setText(localeInfo.displayName);
    }

    public LocaleInfo getLocaleAt(int position) {
        return mSortedLocales[position];
    }

    @Override
    public int getItemCount() {
        return mSortedLocales.length;
    }

    /**
     * A linear scan that uses Locale.equals, so language, country and variant must all match;
     * returns -1 when the locale is not in the list.
     */
    public int getPositionForLocale(Locale locale) {
        for (int i = 0; i < mSortedLocales.length; i++) {
            if (mSortedLocales[i].locale.equals(locale)) {
                return i;
            }
        }
        return -1;
    }
}
