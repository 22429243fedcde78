/*
 * Turns a country code into an English display name through Locale and into a flag resource looked
 * up by name at run time, with a fallback flag. Each call returns a new instance.
 */
package location;

import android.content.Context;

import com.aldenix.vpnproxy.R;

import java.util.Locale;

/**
 * Display name and flag drawable of a country, from its two-letter code.
 */
public class LocationInfo {

    public String name;
    public int flag;

    /**
     * The flag is the drawable named flag_ plus the lower-case code; a country without one gets
     * the plain connecting flag. The int argument is passed by every caller and not used.
     */
    public static LocationInfo of(Context context, int unused, String code) {
        LocationInfo info = new LocationInfo();
        // For a code Locale cannot name, getDisplayCountry returns the code itself, so "XX" gives
        // "XX".
        info.name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        // getIdentifier returns 0 when no drawable has that name, for example flag_zz. code must
        // not be null, or toLowerCase throws.
        info.flag = context.getResources().getIdentifier("flag_" + code.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        if (info.flag == 0) {
            info.flag = R.drawable.connecting_flag;
        }
        return info;
    }

    public int getFlag() {
        return flag;
    }
}
