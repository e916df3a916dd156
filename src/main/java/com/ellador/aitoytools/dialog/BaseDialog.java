/*
 * A dialog built with a theme chosen by the caller. AnimStyle holds a window animation style id
 * for builders to pass on.
 */
package com.ellador.aitoytools.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

import com.ellador.aitoytools.R;

/**
 * desc   : 对话框
 */
public class BaseDialog extends AppCompatDialog {

    public interface AnimStyle {
        int FIND = R.style.findAnimStyle;
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
