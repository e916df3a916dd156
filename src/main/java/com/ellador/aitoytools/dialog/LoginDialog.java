/*
 * Builds a modal dialog that switches between a login form and a registration form and talks to a
 * backend over HTTP POST. Login checks phone and password, posts them, and on a reply carrying
 * user info hands the typed values to the listener and closes. Registration shows an image-captcha
 * row and an SMS-code row: captcha() fetches an SVG image and its id, sendPhoneCode() posts phone,
 * typed captcha and that id and then starts a 60-second resend lockout, and requestRegister()
 * posts everything and returns to the login form. isLogin decides which request the main button
 * runs, captchaId carries the latest captcha id into later requests, and loadingDialog is shown
 * before each send request and dismissed in both of its callbacks.
 */
package com.ellador.aitoytools.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.caverock.androidsvg.SVG;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellador.aitoytools.R;
import com.ellador.aitoytools.bean.CaptchaResult;
import com.ellador.aitoytools.bean.ErrorResult;
import com.ellador.aitoytools.bean.LoginResult;
import com.ellador.aitoytools.network.Network;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 *    desc   : 登录
 */

public final class LoginDialog {

    /**
     * Called only from requestLogin, after an HTTP success whose parsed body has non-null user
     * info; it receives the phone and password exactly as submitted.
     */
    public interface OnListener {

        /**
         * 登录成功
         */
        void onLogin(String mobile, String password);

    }

    /**
     * Holds every view looked up once in the constructor, plus the mode flag, captcha id and
     * countdown state that the request methods share.
     */
    public static final class Builder
            extends MMBaseDialogFragment.Builder<Builder> {

        private OnListener mListener;
        /**
         * Starts true, so the main button logs in until showRegister flips it; showLogin sets it
         * back.
         */
        private Boolean isLogin = true;
        private ImageView iv_close;
        private LinearLayout ll_imgCode;
        private RelativeLayout rl_phoneCode;
        private TextView tv_title;
        private TextView tv_login;
        private TextView tv_register;
        private EditText et_phone;
        private EditText et_pass;
        private EditText et_imgCode;
        private EditText et_phoneCode;
        private ImageView iv_imgCode;
        private ImageView iv_eye;
        private TextView tv_send;
        private BaseDialog loadingDialog;
        /**
         * Null until a captcha request succeeds; each success overwrites it, and both the SMS and
         * the register requests send whatever value it holds then.
         */
        private String captchaId;
        private Context mContext;
        private boolean isPasswordVisible = false;
        /**
         * 60000 ms is the 60-second resend lockout; with the 1000 ms tick in startCountDown the
         * label updates about once a second.
         */
        private static final long COUNTDOWN_IN_MILLIS = 60000;
        private CountDownTimer countDownTimer;

        /**
         * False from startCountDown until the timer's onFinish; while false, sendPhoneCode returns
         * without a request or a message.
         */
        private Boolean canSendCode = true;

        public Builder(FragmentActivity activity) {
            super(activity);
            mContext = activity;
            setContentView(R.layout.dialog_login);
            setAnimStyle(BaseDialog.AnimStyle.FIND);
            setGravity(Gravity.CENTER);
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);

            iv_close = (ImageView) findViewById(R.id.iv_close);
            ll_imgCode = (LinearLayout) findViewById(R.id.ll_imgCode);
            rl_phoneCode = (RelativeLayout) findViewById(R.id.rl_phoneCode);
            tv_title = (TextView) findViewById(R.id.tv_title);
            tv_login = (TextView) findViewById(R.id.tv_login);
            tv_register = (TextView) findViewById(R.id.tv_register);
            et_phone = (EditText) findViewById(R.id.et_phone);
            et_pass = (EditText) findViewById(R.id.et_pass);
            et_imgCode = (EditText) findViewById(R.id.et_imgCode);
            et_phoneCode = (EditText) findViewById(R.id.et_phoneCode);
            iv_imgCode = (ImageView) findViewById(R.id.iv_imgCode);
            iv_eye = (ImageView) findViewById(R.id.iv_eye);
            tv_send = (TextView) findViewById(R.id.tv_send);
            // One loading dialog is created here and reused by every request, each shows it before
            // sending.
            loadingDialog = new LoadingDialog.Builder(activity)
                    .create();

            iv_close.setOnClickListener(view -> {
                dismiss();
            });

            // Each tap flips isPasswordVisible; HideReturnsTransformationMethod shows the text
            // plainly while PasswordTransformationMethod masks it, and the icon swaps to match.
            iv_eye.setOnClickListener(view -> {
                isPasswordVisible = !isPasswordVisible;

                if (isPasswordVisible) {
                    et_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    iv_eye.setImageResource(R.mipmap.eye_close);
                } else {
                    et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    iv_eye.setImageResource(R.mipmap.eye_open);
                }
                // Places the cursor after the last character so typing continues at the end after
                // the masking changes.
                et_pass.setSelection(et_pass.getText().length());
            });


            // Tapping the image fetches a new captcha, replacing both the picture and captchaId.
            iv_imgCode.setOnClickListener(view -> {
                captcha();
            });

            et_phone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only the colour changes, grey when the phone field is empty and the theme
                    // colour otherwise; the send button stays clickable and sendPhoneCode gives
                    // its own prompt on an empty phone.
                    if (TextUtils.isEmpty(et_phone.getText())) {
                        tv_send.setTextColor(Color.parseColor("#999999"));
                    } else {
                        tv_send.setTextColor(getResources().getColor(R.color.theme));
                    }
                }
            });


            tv_send.setOnClickListener(view -> {
                sendPhoneCode();
            });
            // The same button logs in or registers depending on the current mode.
            tv_login.setOnClickListener(view -> {
                if (isLogin) {
                    requestLogin();
                } else {
                    requestRegister();
                }
            });

            // The secondary button toggles between the two forms.
            tv_register.setOnClickListener(view -> {
                if (isLogin) {
                    showRegister();
                } else {
                    showLogin();
                }
            });
        }

        /**
         * Hides the captcha row, the SMS-code row and its v_phoneCode divider; text already typed
         * into the fields is kept.
         */
        private void showLogin() {
            isLogin = true;
            tv_title.setText("登录");
            et_phone.setVisibility(View.VISIBLE);
            et_pass.setVisibility(View.VISIBLE);
            et_pass.setHint("密码");
            ll_imgCode.setVisibility(View.GONE);
            rl_phoneCode.setVisibility(View.GONE);
            findViewById(R.id.v_phoneCode).setVisibility(View.GONE);
            tv_login.setText("登录");
            tv_register.setText("去注册");

        }

        /**
         * Shows the extra rows and the register labels, then requests a captcha so a fresh image
         * appears each time this form opens.
         */
        private void showRegister() {
            isLogin = false;
            tv_title.setText("注册");
            et_phone.setVisibility(View.VISIBLE);
            et_pass.setVisibility(View.VISIBLE);
            et_pass.setHint("至少6个字符密码（不能包含空格）");
            ll_imgCode.setVisibility(View.VISIBLE);
            rl_phoneCode.setVisibility(View.VISIBLE);
            findViewById(R.id.v_phoneCode).setVisibility(View.VISIBLE);
            tv_login.setText("注册");
            tv_register.setText("去登录");
            captcha();
        }

        @Override
        public BaseDialog create() {
            return super.create();
        }

        /**
         * Returns this for chaining; a listener is optional because requestLogin checks it for
         * null.
         */
        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Posts with no body; the response body string is read once, and only an HTTP success
         * whose parsed code is 200 with data updates state.
         */
        private void captcha() {
            new Network().makePostRequest("https://api.service.example/api/captcha", null, new Network.Callback() {
                        @Override
                        public void onResponse(Response response) {
                            try {
                                String responseBody = response.body().string();
                                Log.e("LoginDialog", "responseBody " + responseBody);
                                if (response.isSuccessful()) {
                                    if (responseBody != null) {
                                        CaptchaResult result = new Gson().fromJson(responseBody, new TypeToken<CaptchaResult>() {
                                        }.getType());
                                        if (result.getCode() == 200 && result.getData() != null) {
                                            // The id is stored before rendering, so a malformed
                                            // SVG still leaves the new id in place while the old
                                            // image stays shown.
                                            captchaId = result.getData().getCode();

                                            try {
                                                SVG svg = SVG.getFromString(result.getData().getSvgCode());
                                                PictureDrawable drawable = new PictureDrawable(svg.renderToPicture());
                                                iv_imgCode.setImageDrawable(drawable);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    }

                                }
                            } catch (Exception e) {
                                // Network, read or JSON errors are only logged, leaving the
                                // previous image and captchaId unchanged.
                                Log.e("LoginDialog", "Exception " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            Log.e("LoginDialog", "onFailure " + errorMessage);
                        }
                    }
            );
        }

        /**
         * Checks run in order phone, image code, then lockout, so an empty field still gets its
         * message during the countdown.
         */
        private void sendPhoneCode() {
            String phone = et_phone.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_LONG).show();
                return;
            }
            String imgCode = et_imgCode.getText().toString();
            if (TextUtils.isEmpty(imgCode)) {
                Toast.makeText(mContext, "请输入图形验证码", Toast.LENGTH_LONG).show();
                return;
            }

            if (!canSendCode) {
                return;
            }
            // The body carries the typed phone and image code together with the stored captchaId.
            loadingDialog.show();
            Map<String, Object> map = new HashMap<>();
            map.put("phone", phone);
            map.put("captchaCode", imgCode);
            map.put("captchaId", captchaId);
            new Network().makePostRequest("https://api.service.example/api/sendPhoneCode", map, new Network.Callback() {
                        @Override
                        public void onResponse(Response response) {
                            // Dismissed first so the loading dialog closes on every response path,
                            // including the exceptions caught below.
                            loadingDialog.dismiss();
                            try {
                                String responseBody = response.body().string();
                                Log.e("LoginDialog", "responseBody " + responseBody);
                                // Success is decided by HTTP status alone; the body's contents are
                                // not inspected on this path.
                                if (response.isSuccessful() && responseBody != null) {
                                    Toast.makeText(mContext, "发送成功", Toast.LENGTH_LONG).show();
                                    startCountDown();
                                } else {
                                    // On an error reply a new captcha is fetched so the next
                                    // attempt uses a fresh image and id, then the server's error
                                    // text is shown.
                                    captcha();
                                    ErrorResult result = new Gson().fromJson(responseBody, new TypeToken<ErrorResult>() {
                                    }.getType());
                                    Toast.makeText(mContext, result.getError(), Toast.LENGTH_LONG).show();
                                }


                            } catch (Exception e) {
                                Log.e("LoginDialog", "Exception " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            loadingDialog.dismiss();
                            Log.e("LoginDialog", "onFailure " + errorMessage);
                        }
                    }
            );
        }

        /**
         * Four fields are required in order phone, password, image code, SMS code; the first empty
         * one stops with its own message.
         */
        private void requestRegister() {
            String phone = et_phone.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_LONG).show();
                return;
            }
            String password = et_pass.getText().toString();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(mContext, "请输入密码", Toast.LENGTH_LONG).show();
                return;
            }
            String imgCode = et_imgCode.getText().toString();
            if (TextUtils.isEmpty(imgCode)) {
                Toast.makeText(mContext, "请输入图形验证码", Toast.LENGTH_LONG).show();
                return;
            }
            String phoneCode = et_phoneCode.getText().toString();
            if (TextUtils.isEmpty(phoneCode)) {
                Toast.makeText(mContext, "请输入短信验证码", Toast.LENGTH_LONG).show();
                return;
            }

            loadingDialog.show();
            Map<String, Object> map = new HashMap<>();
            // The phone number is sent as both username and phone, which is why requestLogin sends
            // the phone as the username.
            map.put("username", phone);
            map.put("password", password);
            map.put("phone", phone);
            map.put("phoneCode", phoneCode);
            map.put("imgCode", imgCode);
            map.put("captchaId", captchaId);
            new Network().makePostRequest("https://api.service.example/api/register", map, new Network.Callback() {
                        @Override
                        public void onResponse(Response response) {
                            loadingDialog.dismiss();
                            try {
                                String responseBody = response.body().string();
                                Log.e("LoginDialog", "responseBody " + responseBody);
                                if (response.isSuccessful() && responseBody != null) {
                                    Toast.makeText(mContext, "注册成功", Toast.LENGTH_LONG).show();
                                    // Switching to login keeps the phone and password already
                                    // typed, so the user can log in straight away.
                                    showLogin();
                                } else {
                                    ErrorResult result = new Gson().fromJson(responseBody, new TypeToken<ErrorResult>() {
                                    }.getType());
                                    Toast.makeText(mContext, result.getError(), Toast.LENGTH_LONG).show();
                                }


                            } catch (Exception e) {
                                Log.e("LoginDialog", "Exception " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            loadingDialog.dismiss();
                            // Unlike captcha and sendPhoneCode, a transport failure here is shown
                            // to the user as well as logged.
                            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                            Log.e("LoginDialog", "onFailure " + errorMessage);
                        }
                    }
            );
        }

        /**
         * Only phone and password are needed; the captcha and SMS fields are ignored in login
         * mode.
         */
        private void requestLogin() {
            String phone = et_phone.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_LONG).show();
                return;
            }
            String pass = et_pass.getText().toString();
            if (TextUtils.isEmpty(pass)) {
                Toast.makeText(mContext, "请输入密码", Toast.LENGTH_LONG).show();
                return;
            }

            loadingDialog.show();
            Map<String, Object> map = new HashMap<>();
            map.put("username", phone);
            map.put("password", pass);
            // The callback captures the local phone and pass, so the listener gets the submitted
            // values even if the fields change while the request is in flight.
            new Network().makePostRequest("https://api.service.example/api/login", map, new Network.Callback() {
                        @Override
                        public void onResponse(Response response) {
                            loadingDialog.dismiss();
                            try {
                                String responseBody = response.body().string();

                                if (response.isSuccessful() && responseBody != null) {
                                    LoginResult result = new Gson().fromJson(responseBody, new TypeToken<LoginResult>() {
                                    }.getType());
                                    // An HTTP success whose user info is null does nothing
                                    // visible: no message, and the dialog stays open.
                                    if (result.getUser_info() != null) {
                                        if (mListener != null) {
                                            mListener.onLogin(phone, pass);
                                        }
                                        // Closing after the listener runs also cancels any running
                                        // resend countdown through the dismiss override.
                                        dismiss();


                                    }
                                } else {
                                    ErrorResult result = new Gson().fromJson(responseBody, new TypeToken<ErrorResult>() {
                                    }.getType());
                                    Toast.makeText(mContext, result.getError(), Toast.LENGTH_LONG).show();
                                }


                            } catch (Exception e) {
                                Log.e("LoginDialog", "Exception " + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            loadingDialog.dismiss();
                            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                            Log.e("LoginDialog", "onFailure " + errorMessage);
                        }
                    }
            );
        }

        /**
         * The label changes at once rather than waiting for the first tick, and the lockout begins
         * before the timer starts; each call replaces the stored timer.
         */
        private void startCountDown() {
            // 初始显示时间为60秒
            tv_send.setText("60");
            canSendCode = false;

            // 创建并启动倒计时任务
            countDownTimer = new CountDownTimer(COUNTDOWN_IN_MILLIS, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 每秒触发一次，更新倒计时显示
                    tv_send.setText(millisUntilFinished / 1000 + "");
                }

                @Override
                public void onFinish() {
                    // 倒计时结束时触发
                    tv_send.setText("重新发送");
                    // Re-enables sending; the label keeps the resend text until another successful
                    // send restarts the countdown.
                    canSendCode = true;
                }
            }.start();
        }

        @Override
        protected void dismiss() {
            super.dismiss();
            // 在销毁 Dialog 的时候 还原 dialog 内部状态
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

        }
    }
}
