/*
 * Builds a centered, full-width loading dialog from the dialog_loading layout with the FIND
 * animation. It has no inputs, setters or callbacks, so callers only create and show it.
 */
package com.ellador.aitoytools.dialog;

import android.view.Gravity;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.ellador.aitoytools.R;

/**
 * desc   : 加载对话框
 */
public final class LoadingDialog {

    public static final class Builder
            extends MMBaseDialogFragment.Builder<Builder> {


        public Builder(FragmentActivity activity) {
            super(activity);
            setContentView(R.layout.dialog_loading);
            setAnimStyle(BaseDialog.AnimStyle.FIND);
            setGravity(Gravity.CENTER);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }


        @Override
        public BaseDialog create() {
            return super.create();
        }

    }

}
