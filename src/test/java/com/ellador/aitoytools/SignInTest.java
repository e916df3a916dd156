/*
 * Each test starts a ToyServer and points Network at it through SERVER_PROPERTY, then stops it and
 * clears the property afterward. The tests drive the login dialog opened from tvLogin: signing in
 * with a wrong and a right password, registering with a captcha and an SMS code, the password eye,
 * the saved login checked on resume, and the loading dialog closing after failures. State flows
 * through MMKV, the server's users, captchas and smsCodes maps, and its signedIn field, and
 * Await.until pumps the main looper while replies arrive.
 */
package com.ellador.aitoytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellador.aitoytools.network.Network;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import toyservice.ToyServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The account key used in server.users and server.smsCodes.
     */
    private static final String PHONE = "13800000000";

    private ToyServer server;
    private MainActivity activity;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        server = new ToyServer();
        // Set before any activity is built, so every request resolve handles goes to this server.
        System.setProperty(Network.SERVER_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that later tests in the same JVM do not inherit the redirect.
        System.clearProperty(Network.SERVER_PROPERTY);
    }

    /**
     * The click posts the dialog, idle shows it, and the latest dialog is then the login dialog
     * that view() reads from.
     */
    private void openLoginDialog() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tvLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Must follow a click that sends a request. The latest dialog is then the loading dialog, not
     * the login dialog, and the wait ends once it hides.
     */
    private void awaitLoadingClosed() throws InterruptedException {
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, loading);
        Await.until(() -> !loading.isShowing());
    }

    @Test
    public void logsInAndTurnsTheMainScreenSignedIn() throws Exception {
        server.users.put(PHONE, "secret1");
        openLoginDialog();

        // An empty phone number is refused with a toast before any request is sent.
        view(R.id.tv_login).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        type(R.id.et_phone, PHONE);
        type(R.id.et_pass, "wrong");
        view(R.id.tv_login).performClick();
        // The server's refusal comes back as a toast, and the login dialog stays open for another
        // try.
        Await.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        type(R.id.et_pass, "secret1");
        view(R.id.tv_login).performClick();
        // A successful login shows tvScan, stores the phone and password in MMKV as meName and
        // mePass, sets IsLogin, and closes the dialog.
        Await.until(() -> activity.findViewById(R.id.tvScan).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast("登录成功"));
        assertEquals(View.GONE, activity.findViewById(R.id.tvLogin).getVisibility());
        assertEquals(PHONE, MMKV.defaultMMKV().decodeString("meName"));
        assertEquals("secret1", MMKV.defaultMMKV().decodeString("mePass"));
        assertTrue(MMKV.defaultMMKV().decodeBool("IsLogin", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void registersWithCaptchaAndSmsCode() throws Exception {
        openLoginDialog();
        ImageView captcha = (ImageView) view(R.id.iv_imgCode);

        // Register mode reveals the captcha row and loads an image, so the wait ends once the
        // ImageView has a drawable.
        view(R.id.tv_register).performClick();
        assertEquals(View.VISIBLE, view(R.id.ll_imgCode).getVisibility());
        Await.until(() -> captcha.getDrawable() != null);

        // A wrong captcha is refused, and a new one is loaded.
        Drawable first = captcha.getDrawable();
        // With the server's captchas cleared, 0000 cannot match. The refresh that follows adds
        // exactly one captcha, which the next step reads back as the answer.
        server.captchas.clear();
        type(R.id.et_phone, PHONE);
        type(R.id.et_imgCode, "0000");
        view(R.id.tv_send).performClick();
        Await.until(() -> "图形验证码错误".equals(ShadowToast.getTextOfLatestToast()) && !server.captchas.isEmpty());
        // Compared by reference, to prove that a new drawable replaced the old one.
        Await.until(() -> captcha.getDrawable() != first);

        type(R.id.et_imgCode, server.captchas.values().iterator().next());
        view(R.id.tv_send).performClick();
        Await.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a send, the button shows countdown digits instead of its label.
        assertTrue(((TextView) view(R.id.tv_send)).getText().toString().matches("\\d+"));
        // Every request shows a loading dialog, so an unchanged count proves that the tap during
        // the countdown sent nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        view(R.id.tv_send).performClick();
        assertEquals("a tap during the countdown sends nothing", shown, ShadowDialog.getShownDialogs().size());

        type(R.id.et_pass, "secret1");
        view(R.id.tv_login).performClick();
        // The password is filled in but the SMS code is not, so the app refuses locally before any
        // request.
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        // The code the server recorded for this phone when it sent the SMS.
        type(R.id.et_phoneCode, server.smsCodes.get(PHONE));
        view(R.id.tv_login).performClick();
        Await.until(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        // After registering, the server holds the new password, and the dialog is back in login
        // mode with the captcha row hidden and the phone kept.
        assertEquals("secret1", server.users.get(PHONE));
        assertEquals("登录", ((TextView) view(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, view(R.id.ll_imgCode).getVisibility());
        assertEquals(PHONE, ((EditText) view(R.id.et_phone)).getText().toString());
    }

    @Test
    public void eyeIconShowsAndHidesThePassword() {
        openLoginDialog();
        EditText pass = (EditText) view(R.id.et_pass);

        // The first tap shows the password as plain text, and the second hides it again.
        view(R.id.iv_eye).performClick();
        assertTrue(pass.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        view(R.id.iv_eye).performClick();
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void savedLoginIsCheckedOnResume() throws Exception {
        // The server treats PHONE as signed in, and IsLogin makes the activity check that on
        // resume without opening the dialog.
        server.signedIn = PHONE;
        MMKV.defaultMMKV().encode("IsLogin", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until(() -> activity.findViewById(R.id.tvScan).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.tvLogin).getVisibility());
    }

    @Test
    public void failedInfoTurnsBackToTheLoginButton() throws Exception {
        // signedIn is not set here, so the check fails, and the wait ends once the app clears
        // IsLogin.
        MMKV.defaultMMKV().encode("IsLogin", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until(() -> !MMKV.defaultMMKV().decodeBool("IsLogin", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvScan).getVisibility());
    }

    @Test
    public void unreachableServiceClosesTheLoadingDialog() throws Exception {
        openLoginDialog();
        // Stopped before any request, so each of the three requests below fails and must still
        // close its loading dialog.
        server.stop();
        type(R.id.et_phone, PHONE);
        type(R.id.et_pass, "secret1");
        view(R.id.tv_login).performClick();
        awaitLoadingClosed();
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // Covers the captcha-send request and the register request, in that order.
        view(R.id.tv_register).performClick();
        type(R.id.et_imgCode, "AB12");
        view(R.id.tv_send).performClick();
        awaitLoadingClosed();
        type(R.id.et_phoneCode, "123456");
        view(R.id.tv_login).performClick();
        awaitLoadingClosed();
    }

    @Test
    public void pageThatIsNotTheServicesJsonIsIgnored() throws Exception {
        // A Wi-Fi sign-in page answers every address with 200 and HTML.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Wi-Fi sign-in</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        // Overrides the address set in setUp. tearDown clears it, and it stops the setUp server as
        // well.
        System.setProperty(Network.SERVER_PROPERTY, "http://127.0.0.1:" + portal.getAddress().getPort());
        try {
            // IsLogin makes the activity check the login against the HTML page. The wait ends on
            // an Exception log under tag wxz, showing that the failed parse was caught.
            MMKV.defaultMMKV().encode("IsLogin", true);
            openLoginDialog();
            Await.until(() -> ShadowLog.getLogsForTag("wxz").stream().anyMatch(log -> log.msg.startsWith("Exception")));

            type(R.id.et_phone, PHONE);
            type(R.id.et_pass, "secret1");
            view(R.id.tv_login).performClick();
            // An HTML reply to the login closes the loading dialog but leaves the login dialog
            // open, so the page is not taken as a successful login.
            awaitLoadingClosed();
            assertTrue(dialog.isShowing());
        } finally {
            // Runs even when an assertion fails, so the portal's port is always freed.
            portal.stop(0);
        }
    }
}
