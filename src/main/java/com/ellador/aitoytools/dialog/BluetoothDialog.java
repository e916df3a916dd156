/*
 * Builds a centered, full-width dialog that shows a Wi-Fi network name and collects its password.
 * The constructor inflates the layout and wires the click handlers, so callers only chain
 * setWifiName and setListener before creating it. Tapping the setting view hands the trimmed
 * password to the listener and then closes the dialog; the close view just dismisses it.
 */
package com.ellador.aitoytools.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ellador.aitoytools.R;

/**
 * desc   : 蓝牙配网
 */
public final class BluetoothDialog {

    public static final class Builder
            extends MMBaseDialogFragment.Builder<Builder> {

        private Context mContext;

        private TextView tv_name;
        private TextView tv_setting;

        private EditText et_pass;

        private OnListener mListener;

        public Builder(FragmentActivity activity) {
            super(activity);
            this.mContext = activity;
            setContentView(R.layout.dialog_bluetooth);
            setAnimStyle(BaseDialog.AnimStyle.FIND);
            setGravity(Gravity.CENTER);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

            tv_name = (TextView) findViewById(R.id.tv_name);
            et_pass = (EditText) findViewById(R.id.et_pass);
            tv_setting = (TextView) findViewById(R.id.tv_setting);
            // Input that is empty after trimming shows a toast and keeps the dialog open; for
            // example "  " trims to "" and is rejected.
            tv_setting.setOnClickListener(view -> {
                String pass = et_pass.getText().toString().trim();
                if (TextUtils.isEmpty(pass)) {
                    Toast.makeText(mContext, "请输入WI-FI密码", Toast.LENGTH_LONG).show();
                    return;
                }
                // With no listener set, a valid password does nothing and the dialog stays open,
                // because dismiss runs only after the callback.
                if (mListener != null) {
                    mListener.success(pass);
                    dismiss();
                }
            });

            // Closing here never calls the listener, so no password is delivered.
            findViewById(R.id.iv_close).setOnClickListener(view -> {
                dismiss();
            });
        }

        @Override
        public BaseDialog create() {
            return super.create();
        }

        public Builder setWifiName(String wifiName) {
            tv_name.setText(wifiName);
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        protected void dismiss() {
            super.dismiss();
        }
    }

    public interface OnListener {

        /**
         * 提交输入的 WI-FI 密码
         */
        void success(String wifiPass);
    }
}
