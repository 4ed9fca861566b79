/*
 * Application subclass that, at process start, initialises the OkGo HTTP client, exposes itself
 * and its application context through static getters, stores three request ids in shared
 * preferences and sets two storage paths. HTTP_SCID is derived from the install channel, while
 * HTTP_SID and HTTP_SPID are always "1". LoginActivity reads all three back into its request body.
 * Activities can be tracked in a lazily created static stack through addActivity and
 * removeActivity, and finishAllActivity closes them together.
 */
package com.zaltanex.recordingscreen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.lzy.okgo.OkGo;
import com.zaltanex.recordingscreen.util.AppChannelUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.util.Stack;

public class App extends Application {

    /**
     * Starts true; CsjRewardVideoActivity sets it to true again when a watched reward ad closes.
     */
    public static boolean isAllow = true;
    /**
     * LoginActivity checks this to decide whether a server reply must be AES-decrypted before
     * parsing.
     */
    public static boolean isOpen = true;
    public static final String Wx_APP_ID = "YOUR_WX_APP_ID";
    public static final String Wx_APP_Secret = "YOUR_WX_APP_SECRET";
    private final String Umeng_App_Key = "YOUR_UMENG_APP_KEY";
    private boolean isDebug = false;
    /**
     * 保存Activity的栈
     */
    private static Stack<Activity> activityStack;
    private IWXAPI api;

    /*sdcard文件夹路径*/
    public static String PATH_SAVE;
    public static String PATH_OUT;

    private static App myApplication;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        OkGo.getInstance().init(this);
        context=getApplicationContext();
        myApplication = this;
        // Rewritten on every start, so the stored code always follows the current channel.
        SPStaticUtils.put("HTTP_SCID",getScip());
        SPStaticUtils.put("HTTP_SID","1");
        SPStaticUtils.put("HTTP_SPID","1");
        // PATH_SAVE is a dot-prefixed folder inside the app-specific external files directory;
        // PATH_OUT sits in the shared Pictures directory.
        PATH_SAVE = PathUtils.getExternalAppFilesPath() + "/.xiao";
        PATH_OUT = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "青衣录屏";
    }


    public static Context getAppContext() {
        return context;

    }

    public static App getInstance() {
        return myApplication;
    }


    /**
     * 添加Activity到堆栈
     */
    public void addActivity(Activity activity) {
        // The stack is created on the first add, which is why removeActivity checks for null.
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
    }

    /*
     *结束所有activity
     */
    public void finishAllActivity() {
        // The size is read once, so the loop visits only the entries present at the start; clear()
        // then drops every reference.
        for (int i = 0, size = activityStack.size(); i < size; i++) {
            if (null != activityStack.get(i)) {
                activityStack.get(i).finish();
            }
        }
        activityStack.clear();
    }

    public void removeActivity(Activity activity) {
        if (activityStack != null && !activityStack.empty()) {
            activityStack.remove(activity);
        }
    }

    /**
     * Maps the channel id to a code string by exact match; any channel not listed gets "1".
     */
    private String getScip(){
        String channelId  = AppChannelUtil.getChannelId();
        switch (channelId){
            case "小米":
                return "3";
           case "华为":
                return "2";
             case "vivo":
                  return "6";
               case "OPPO":
                   return "4";
               case "应用宝":
               return "7";
            default:
                return "1";
        }
    }
}
