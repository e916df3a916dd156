/*
 * Builds a BaseDialog step by step and shows it inside a DialogFragment. The setters record a
 * content view, gravity, width and animation. create builds the dialog once, using
 * BaseDialogStyle. show wraps it in a new fragment whose onCreateDialog returns that prebuilt
 * dialog, and dismiss closes it through the fragment when there is one.
 */
package com.ellador.aitoytools.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ellador.aitoytools.R;

/**
 * desc   : 显示 Builder 所建对话框的 DialogFragment
 */
public class MMBaseDialogFragment extends DialogFragment {

    /**
     * Set by Builder.show before the fragment is shown, and handed back as is by onCreateDialog.
     */
    private BaseDialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mDialog;
    }

    /**
     * B is the subclass's own type, so chained setters keep returning the subclass. The cast is
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> {

        private final FragmentActivity mActivity;
        private View mContentView;
        private int mAnimStyle;
        private int mGravity;
        /**
         * Only the width can be changed. create always uses WRAP_CONTENT for the height.
         */
        private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private BaseDialog mDialog;
        private MMBaseDialogFragment mFragment;

        public Builder(FragmentActivity activity) {
            mActivity = activity;
        }

        /**
         * Inflates the layout at once, so that findViewById works right after it.
         */
        public B setContentView(int layoutId) {
            // Inflating against a throwaway FrameLayout with attachToRoot false resolves the
            // layout params from the layout without attaching the view anywhere.
            mContentView = LayoutInflater.from(mActivity).inflate(layoutId, new FrameLayout(mActivity), false);
            return (B) this;
        }

        public B setAnimStyle(int animStyle) {
            mAnimStyle = animStyle;
            return (B) this;
        }

        public B setGravity(int gravity) {
            mGravity = gravity;
            return (B) this;
        }

        public B setWidth(int width) {
            mWidth = width;
            return (B) this;
        }

        /**
         * setContentView must have been called first, or mContentView is null here.
         */
        public View findViewById(int id) {
            return mContentView.findViewById(id);
        }

        public Resources getResources() {
            return mActivity.getResources();
        }

        public BaseDialog create() {
            // The dialog is built once. Setters called after the first create or show do not reach
            // it; a later setGravity, for example, changes nothing.
            if (mDialog == null) {
                mDialog = new BaseDialog(mActivity, R.style.BaseDialogStyle);
                mDialog.setContentView(mContentView);
                Window window = mDialog.getWindow();
                window.setGravity(mGravity);
                window.setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setWindowAnimations(mAnimStyle);
            }
            return mDialog;
        }

        public BaseDialog show() {
            // Each show makes a fresh fragment, tagged with the builder subclass's class name.
            mFragment = new MMBaseDialogFragment();
            mFragment.mDialog = create();
            mFragment.show(mActivity.getSupportFragmentManager(), getClass().getName());
            return mDialog;
        }

        protected void dismiss() {
            if (mFragment != null) {
                // Allowing state loss lets the dialog close even after the activity has saved its
                // state.
                mFragment.dismissAllowingStateLoss();
                mFragment = null;
            } else if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
}
