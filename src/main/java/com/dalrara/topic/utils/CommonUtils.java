/*
 * Static helpers shared by the screens. User state comes from TomoApp, and needLogin is the one
 * login check that the other check names all call. saveUser writes the "USER_INFO" prefs and
 * loginIm hands the user id to the ECDevice SDK. The network checks read ConnectivityManager, and
 * toHeadBitmap and saveBitmap work on bitmaps.
 */
package com.dalrara.topic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrara.topic.activity.logOrRegister.LoginActivity;
import com.dalrara.topic.aplication.TomoApp;
import com.dalrara.topic.bean.User;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECInitParams;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The logged-in user (kept in the "USER_INFO" prefs that TomoApp reads back), the network state
 * and small bitmap helpers.
 */
public class CommonUtils {

    /** Report reasons, in the order whose index the report request sends as type; index 3 asks for a text. */
    public static final String[] REPORT_REASONS = {"色情低俗", "广告骚扰", "谣言诈骗", "其他"};
    /**
     * This is the same array object under a second name, so a change to an element through either
     * name shows through both.
     */
    public static final String[] reportReasons = REPORT_REASONS;

    public static boolean isEmpty(String s) {
        // Null, empty and whitespace-only strings all count as empty; for example, "  " is empty.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isExcluded(String userId) {
        // True exactly when the id is blank by the isEmpty rule.
        return isEmpty(userId);
    }

    public static User getUser() {
        return TomoApp.getCurrentUser();
    }

    public static String getUserId() {
        // getId is called directly on TomoApp's current user, so this relies on that user object
        // not being null.
        return TomoApp.getCurrentUser().getId();
    }

    /** The app's id as the API knows it (the literal FragmentWD sends too). */
    public static String getAppId() {
        return "110";
    }

    /**
     * The login check: true when nobody is logged in, and then the login screen is opened (when
     * a context is given). The screens call it under the other names below.
     */
    public static boolean needLogin(Context context) {
        return needLogin(context, LoginActivity.class);
    }

    /** The login check opening the given login screen (the older screens have their own). */
    public static boolean needLogin(Context context, Class<? extends Activity> loginScreen) {
        // Logged in means a non-blank user id; in that case nothing opens and false comes back.
        if (!isEmpty(getUserId())) {
            return false;
        }
        if (context != null) {
            Intent intent = new Intent(context, loginScreen);
            // Starting an activity from a context that isn't an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return true;
    }

    public static boolean isLogin(Context context) {
        // Returns needLogin's result and opens the login screen in the same way.
        return needLogin(context);
    }

    public static boolean isNotLoggedIn(Context context) {
        return needLogin(context);
    }

    public static boolean isNotLogin(Context context) {
        return needLogin(context);
    }

    public static boolean shouldFinish(Context context) {
        return needLogin(context);
    }

    /**
     * Stores the user under the keys TomoApp.readUserFromPrefs reads; false when the user has no
     * id or the write fails.
     */
    public static boolean saveUser(Context context, User user) {
        // A user with a blank id is never written, so the prefs keep the previously saved user.
        if (isEmpty(user.getId())) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit();
        editor.putString("user_id", user.getId());
        editor.putString("mobile", user.getMobile());
        editor.putString("headimg", user.getHeadimg());
        editor.putString("sex", user.getSex());
        editor.putString("nick", user.getNick());
        // commit writes synchronously and its success flag becomes the result.
        return editor.commit();
    }

    public static void loginIm(String userId) {
        // Only the user id is set on the init params before ECDevice.login.
        ECInitParams params = ECInitParams.createParams();
        params.setUserid(userId);
        ECDevice.login(params);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isActivityValid(Activity activity) {
        // False for null and for an activity that is finishing.
        return activity != null && !activity.isFinishing();
    }

    /**
     * The bitmap cut to a circle, for head images.
     */
    public static Bitmap toHeadBitmap(Bitmap bitmap) {
        // The side is the shorter edge and the shader draws from the bitmap's top-left corner. So
        // a 200x100 bitmap gives a 100x100 circle cut from its left part.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Pixels outside the circle stay transparent in the ARGB_8888 output.
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 100 keeps no alpha channel, and an IO error is only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
