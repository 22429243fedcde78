/*
 * Declares a Gson TypeToken for deserializing lists of LineListBean.LineData.
 */
package app.analytics;

import com.google.gson.reflect.TypeToken;
import com.aldenix.vpnproxy.bean.LineListBean;

import java.util.List;

public class LineDataListType extends TypeToken<List<LineListBean.LineData>> {
}
