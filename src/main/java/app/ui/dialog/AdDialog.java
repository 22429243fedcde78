/*
 * Dialog that inflates its ad layout in the constructor and binds its views in onCreate. loadAd
 * shows the ad container and asks MaxAdsTool to show an MREC ad into it for the given scene.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ads.max.MaxAdsTool;
import app.vpn.identity.NetworkUtils;

import com.aldenix.vpnproxy.R;

public class AdDialog extends Dialog {

	public TextView adTipView;
	public TextView nameView,
					subtitleView,
					ratingView,
					priceView,
					closeView;
	public ImageView iconView;
	public LinearLayout buttonLayout;
	public FrameLayout adContainer;
	public Context context;

	public AdDialog(@NonNull Context context) {
		super(context);
		this.context = context;
		setContentView(R.layout.res_layout_dialog_ad);
	}

	/**
	 * adContainer is assigned only in onCreate, so loadAd must be called after the dialog is
	 * created, for example after show(). The ad unit id depends on whether the VPN is running at
	 * the moment of the call.
	 */
	public void loadAd(String scene) {
		adContainer.setVisibility(View.VISIBLE);
		String adId = NetworkUtils.isVpnRunning() ? "YOUR_MREC_AD_UNIT_ID_VPN" : "YOUR_MREC_AD_UNIT_ID";
		MaxAdsTool.getInstance().showMrec(adId, scene, adContainer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A transparent window background means only the layout's own drawing shows around the
		// content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//失败提示
		adTipView = findViewById(R.id.ad_ad_tip);

		subtitleView = findViewById(R.id.title_ad_body);
		nameView = findViewById(R.id.title_ad_content);
		ratingView = findViewById(R.id.title_ad_rate);

		priceView = findViewById(R.id.tv_price);

		iconView = findViewById(R.id.picture_ad_icon);

		closeView = findViewById(R.id.action_exit_no);
		buttonLayout = findViewById(R.id.layout_ad_call_to_action);

		adContainer = findViewById(R.id.ad_container);
	}
}
