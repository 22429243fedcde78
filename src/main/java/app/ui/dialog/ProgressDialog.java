/*
 * Dialog that inflates its progress layout in the constructor and looks up messageView in
 * onCreate, with a transparent window background.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.aldenix.vpnproxy.R;

public class ProgressDialog extends Dialog {

	public ProgressDialog(@NonNull Context context) {
		super(context);
		setContentView(R.layout.res_layout_dialog_progress);
	}

	/**
	 * Null until onCreate runs, which happens on the first show().
	 */
	public TextView messageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		messageView = findViewById(R.id.description_checking_state);
	}
}
