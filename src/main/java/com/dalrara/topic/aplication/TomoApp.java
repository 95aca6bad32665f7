/*
 * Acts as the app's Application object and keeps process-wide state in static fields that other
 * code reads through static getters: the app context, version name, cached current user, five
 * "lead" flags and a MoneyIn callback. The constructor turns logging off before anything else
 * runs. onCreate then stores the application context, watches the USER_INFO prefs, loads the
 * version and lead flags, reads the user and sets up the image loader. dismissLead, logout and
 * getCurrentUser dereference the static context, so they need onCreate to have run first; before
 * that they throw NullPointerException. The lead flags mirror booleans kept in the
 * "com.dalrara.topic.Constants.lead" prefs file and are reset whenever the stored version name
 * differs from the installed one.
 */
package com.dalrara.topic.aplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dalrara.topic.bean.User;
import com.dalrara.topic.enums.MoneyIn;
import com.dalrara.topic.utils.CacheUtils;
import com.dalrara.topic.utils.CommonUtils;

import java.io.File;

/**
 * Extends the TomoApp in com.dalrara.topic.application, so the superclass must be written fully
 * qualified to avoid clashing with this class's own simple name.
 */
public class TomoApp extends com.dalrara.topic.application.TomoApp {


    /**
     * Null until loadVersionInfo runs from the first onCreate, then the installed versionName, or
     * "" if the package lookup throws.
     */
    private static String version;
    /**
     * The same instance is given to the loader as its file-name generator and to
     * UnlimitedDiskCache, so both name cached files the same way.
     */
    public static Md5FileNameGenerator imageCache = new Md5FileNameGenerator();
    /**
     * Lazily rebuilt from USER_INFO by getCurrentUser; set back to null by logout and by the
     * USER_CHANGES listener.
     */
    private static User user;

    /** Screens that write the USER_INFO prefs themselves (log in, log out) drop the cached user. */
    private static final SharedPreferences.OnSharedPreferenceChangeListener USER_CHANGES = (prefs, key) -> user = null;
    private static Context context;

    private static MoneyIn callback;


    /**
     * All five start true, and loadVersionInfo overwrites them only when the stored version
     * matches; dismissLead sets one to false.
     */
    private static boolean leadApp = true, leadFrw = true, leadWd = true, leadTask = true, leadAlbum = true;

    // Sets up the image loader once, with its disk cache under "Tomo/image"
    private void initImageLoader() {


        // The guard keeps the first configuration, because ImageLoader is a process-wide
        // singleton.
        if (!ImageLoader.getInstance().isInited()) {
            File file = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "Tomo/image");
            // One worker thread at priority 3, below Thread.NORM_PRIORITY of 5; LIFO serves the
            // newest request first, and the weak memory cache lets the GC reclaim bitmaps.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(1)
                    .threadPriority(3)
                    .memoryCache(new WeakMemoryCache())
                    .diskCacheFileNameGenerator(imageCache)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .diskCache(new UnlimitedDiskCache(file, null, imageCache))
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .build();


            ImageLoader.getInstance().init(config);
        }

    }


    public static String getVersion() {
        return version;
    }

    public static void setCallback(MoneyIn cbk) {
        callback = cbk;
    }

    /**
     * Writes false under the given key with a synchronous commit, then clears the matching
     * in-memory flag. For example, "com.dalrara.topic.Constants.lead_task" makes isLeadTask return
     * false until a version change resets it. A key matching no case is still stored but changes
     * no flag.
     */
    public static void dismissLead(String key) {
        SharedPreferences preferences = context.getSharedPreferences("com.dalrara.topic.Constants.lead", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, false);
        editor.commit();

        switch (key) {
            case "com.dalrara.topic.Constants.lead_app":
                leadApp = false;
                break;
            case "com.dalrara.topic.Constants.lead_frw":
                leadFrw = false;
                break;
            case "com.dalrara.topic.Constants.lead_wd":
                leadWd = false;
                break;
            case "com.dalrara.topic.Constants.lead_task":
                leadTask = false;
                break;
            case "com.dalrara.topic.Constants.lead_album":
                leadAlbum = false;
                break;
        }
    }

    public static boolean isLeadApp() {
        return leadApp;
    }

    public static boolean isLeadFrw() {
        return leadFrw;
    }

    public static boolean isLeadWd() {
        return leadWd;
    }

    public static boolean isLeadTask() {
        return leadTask;
    }

    public static boolean isLeadAlbum() {
        return leadAlbum;
    }

    public static MoneyIn getCallback() {
        return callback;
    }

    /**
     * Never returns null: readUserFromPrefs always builds a User. After logout this reloads an
     * empty User from the cleared prefs. (Not named getUser: Context has an instance getUser().)
     */
    public static User getCurrentUser() {
        if (user == null) {
            user = readUserFromPrefs();
        }
        return user;
    }

    /**
     * The cache is cleared before the prefs are wiped, so the next getCurrentUser rereads the
     * emptied file and gets a User with no id.
     */
    public static void logout() {
        user = null;
        SharedPreferences preferences = context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Runs before onCreate and turns off the six xUtils log flags.
     */
    public TomoApp() {
        LogUtils.allowD = false;
        LogUtils.allowE = false;
        LogUtils.allowI = false;
        LogUtils.allowV = false;
        LogUtils.allowW = false;
        LogUtils.allowWtf = false;
    }

    /**
     * Reads the stored version name, calls CacheUtils.clearCache when none is stored, and then
     * either loads the five flags or rewrites them all as true.
     */
    private void loadVersionInfo() {
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }


        SharedPreferences preferences = getSharedPreferences("com.dalrara.topic.Constants.lead",
                Context.MODE_PRIVATE);
        String versionNow = preferences.getString("com.dalrara.topic.Constants.version", null);

        // A missing or empty stored version means the lead prefs hold no record of an earlier run,
        // and only then is the cache cleared.
        if (CommonUtils.isEmpty(versionNow)) {
            CacheUtils.clearCache();

        }
        // If the versions are equal, for example "1.3" and "1.3", the saved flags are used; "1.2"
        // against "1.3" takes the else branch. The in-memory flags then keep their true defaults,
        // so they match what is written.
        if (version.equals(versionNow)) {
            leadApp = preferences.getBoolean("com.dalrara.topic.Constants.lead_app", true);
            leadFrw = preferences.getBoolean("com.dalrara.topic.Constants.lead_frw", true);
            leadWd = preferences.getBoolean("com.dalrara.topic.Constants.lead_wd", true);
            leadTask = preferences.getBoolean("com.dalrara.topic.Constants.lead_task", true);
            leadAlbum = preferences.getBoolean("com.dalrara.topic.Constants.lead_album", true);
        } else {
            // New version: store it and show every lead again
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.dalrara.topic.Constants.version", version);
            editor.putBoolean("com.dalrara.topic.Constants.lead_app", true);
            editor.putBoolean("com.dalrara.topic.Constants.lead_frw", true);
            editor.putBoolean("com.dalrara.topic.Constants.lead_wd", true);
            editor.putBoolean("com.dalrara.topic.Constants.lead_task", true);
            editor.putBoolean("com.dalrara.topic.Constants.lead_album", true);
            editor.commit();
        }
    }

    /**
     * Always returns a new User. Fields are filled only when a non-empty user_id is stored;
     * otherwise the User stays blank. Missing strings default to "".
     */
    private static User readUserFromPrefs() {
        User user = new User();

        SharedPreferences preferences = context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        if (preferences != null) {
            String userId = preferences.getString("user_id", "");
            if (!CommonUtils.isEmpty(userId)) {
                String mobile = preferences.getString("mobile", "");
                String headimg = preferences.getString("headimg", "");
                String sex = preferences.getString("sex", "");
                user.setId(userId);
                user.setMobile(mobile);
                user.setSex(sex);
                user.setHeadimg(headimg);
                user.setNick(preferences.getString("nick", ""));
            }
        }
        return user;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the application context rather than this instance so static helpers can open prefs
        // from anywhere.
        context = getApplicationContext();
        // Registered before the user is first read, so any later write to USER_INFO drops the
        // cached user.
        context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(USER_CHANGES);

        // The empty check means the version and lead flags load only once per process.
        if (CommonUtils.isEmpty(version)) {
            loadVersionInfo();
        }

        // Loads the user eagerly, so the first getCurrentUser call doesn't read prefs.
        if (user == null) {
            user = readUserFromPrefs();
        }


        initImageLoader();


    }


}
