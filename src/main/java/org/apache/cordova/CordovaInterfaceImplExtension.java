/*
 * Wraps Cordova's permission requests with explanatory UI. Before handing permissions to the
 * superclass, it shows a rationale card at the top of the screen. For a permission already refused
 * without a rationale, it instead reports denial to the plugin and offers a dialog leading to the
 * app's settings. Texts come from an asset JSON that maps permission names to string resource
 * names, formatted with the app name. Permissions already explained are kept as one concatenated
 * string in shared preferences. While either dialog is open, new requests wait on a stack and
 * resume, most recent first, when a dialog closes or a result arrives.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CordovaInterfaceImplExtension extends CordovaInterfaceImpl {

    /**
     * Parsed once per process and shared by all instances. It stays null if the asset is missing
     * or invalid, so loading is retried on the next request.
     */
    private static volatile JSONObject descriptionJson;

    public CordovaInterfaceImplExtension(Activity activity){
        super(activity);
    }

    /**
     * Non-null while the rationale dialog is up and cleared in onRequestPermissionResult. Together
     * with alertDialog it decides whether a request runs now or waits.
     */
    private volatile PermissionDialog permissionDialog;
    /**
     * Non-null while the denied dialog is up; every button and the cancel path clear it through
     * nextWaitRequestTasks.
     */
    private AlertDialog alertDialog;

    /**
     * 待执行的权限请求任务栈
     */
    private final Stack<RequestTask> waitRequestTasks = new Stack<>();

    /**
     * Synchronized with onRequestPermissionResult so the dialog fields and the task stack change
     * under one lock. When no description file could be loaded, it only delegates to the
     * superclass.
     */
    @Override
    public synchronized void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

        // A stack, so with two queued requests the later one is replayed first.
        if(permissionDialog !=null || alertDialog !=null) {
            /* 如果有正在执行的任务，就将此次请求添加到待执行任务栈中 */
            waitRequestTasks.push(new RequestTask(plugin, requestCode, permissions));
        } else {

            /*如果还没有授权需要申请，则先弹窗提醒申请哪些权限，需要在assets中添加permission_description.json，做权限与提醒描述key-value传递*/

            if (descriptionJson == null) {
                // Lines are joined without separators, which JSON parsing tolerates.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getContext().getAssets().open("permission_description.json")))) {
                    StringBuilder jsonStr = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        jsonStr.append(line);
                    }
                    descriptionJson = new JSONObject(jsonStr.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (descriptionJson != null) {

                Set<String> shouldShowRationale = new LinkedHashSet<>();
                Set<String> deniedPermission = new LinkedHashSet<>();
                StringBuilder requestPermissions = new StringBuilder();

                /* 过滤首次申请的权限 */
                String authHistory = SharedPreferencesManager.getString(activity);

                for (String permission : permissions) {

                    // Below API 23 (M) the rationale check is skipped and counts as false.
                    boolean shouldShowRequestPermissionRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);

                    // A permission not yet in the history, and not already appended in this loop,
                    // is forced onto the rationale path and queued for saving. Both checks are
                    // substring tests on concatenated names.
                    if(!authHistory.contains(permission) && !requestPermissions.toString().contains(permission)){
                        requestPermissions.append(permission);
                        shouldShowRequestPermissionRationale = true;
                    }

                    String appName = ResFinder.string(getContext(), "app_name");
                    // Not granted and no rationale means a permission that is already in the
                    // history but that the system no longer explains, e.g. CAMERA recorded earlier
                    // while shouldShowRequestPermissionRationale now returns false.
                    if (!hasPermission(permission) && !shouldShowRequestPermissionRationale) { /*deny*/

                        String descStr = descriptionJson.optString(permission);

                        /*授权通知，建议只提示授权的第一个权限*/
                        // A permission with no description entry is reported all the same, with no
                        // description line.
                        deniedPermission.add(TextUtils.isEmpty(descStr) ? "" : String.format(Locale.getDefault(), ResFinder.string(getContext(), descStr), appName));
                        // Stops at the first such permission, so the denied dialog lists one entry
                        // and later permissions are not examined.
                        break;

                    }else if(!hasPermission(permission) && shouldShowRequestPermissionRationale){ /*采用dialog通知*/

                        String descStr = descriptionJson.optString(permission);
                        if(!TextUtils.isEmpty(descStr)) {
                            // The JSON value names a string resource whose text is a format string
                            // taking the app name as its only argument.
                            shouldShowRationale.add(String.format(Locale.getDefault(), ResFinder.string(getContext(), descStr), appName));
                        }
                    }
                }

                // Denial takes precedence over rationale: the system prompt is skipped and every
                // requested permission, including granted ones, is reported denied.
                if (!deniedPermission.isEmpty()) {
                    if (plugin != null) {
                        /* 想办法通知到CordovaPlugin */
                        try {
                            // One result per requested permission, in the same order.
                            int[] grantResults = new int[permissions.length];
                            Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
                            plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    getDeniedDialog(String.join("\n", deniedPermission)).show();
                    return;
                }

                if (!shouldShowRationale.isEmpty()) {
                    // The field is set before super runs, so requests arriving while the system
                    // prompt is open are queued rather than run.
                    permissionDialog = new PermissionDialog(activity, String.join("\n", shouldShowRationale));
                    permissionDialog.show();
                    /* 保存授权历史 */
                    SharedPreferencesManager.saveString(activity, authHistory + requestPermissions);
                }
            }

            // Reached on the rationale path and when nothing needs explaining; skipped only after
            // a denial.
            super.requestPermissions(plugin, requestCode, permissions);
        }
    }

    /**
     * Reuses an open dialog and only replaces its message. Each way out of the dialog clears
     * alertDialog and starts the next waiting task; the positive button also opens this app's
     * settings page.
     */
    public AlertDialog getDeniedDialog(String msg){
        if (alertDialog==null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setPositiveButton(ResFinder.string(getContext(), "cordova_lib_setting"), (dialog, which) -> {nextWaitRequestTasks(); openPrefsSettings();})
                    .setNegativeButton(ResFinder.string(getContext(), "cordova_lib_denied"), (dialog, which) -> nextWaitRequestTasks())
                    .setOnCancelListener(dialog -> nextWaitRequestTasks());
            alertDialog = builder.create();
        }
        alertDialog.setMessage(ResFinder.string(getContext(), "cordova_lib_denied_tip")+msg);
        return alertDialog;
    }

    /**
     * Clearing alertDialog first lets the replayed request run instead of being pushed back onto
     * the stack.
     */
    private void nextWaitRequestTasks(){
        alertDialog = null;
        /* 如果待执行任务栈不为空，执行下一个请求 */
        if (!waitRequestTasks.isEmpty()) {
            RequestTask requestTask = waitRequestTasks.pop();
            if (requestTask != null) requestPermissions(requestTask.plugin, requestTask.requestCode, requestTask.permissions);
        }
    }

    //打开应用设置
    private void openPrefsSettings() {
        try {
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            // Needed to start an activity with flags that put the settings screen in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Arguments of a deferred requestPermissions call, replayed unchanged.
     */
    private static class RequestTask{
        CordovaPlugin plugin;
        int requestCode;
        String[] permissions;
        public RequestTask(CordovaPlugin plugin, int requestCode, String[] permissions){
            this.plugin = plugin;
            this.requestCode = requestCode;
            this.permissions = permissions;
        }
    }

    /**
     * The superclass delivers the result to the plugin first; then the rationale dialog is closed
     * and one waiting request is replayed.
     */
    @Override
    public synchronized void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        /* dimiss dialog */
        if(permissionDialog !=null){
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        if(!waitRequestTasks.isEmpty()){
            RequestTask requestTask = waitRequestTasks.pop();
            if(requestTask != null) requestPermissions(requestTask.plugin, requestTask.requestCode, requestTask.permissions);
        }
    }

    /**
     * A titled text card anchored near the top of the screen with no background dimming, shown
     * while the superclass requests the permissions.
     */
    private static class PermissionDialog extends Dialog {

        public PermissionDialog(Context context, CharSequence content){
            super(context);
            TextView tvTitle = new TextView(context);
            tvTitle.getPaint().setFakeBoldText(true);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.setTextColor(Color.parseColor("#333333"));
            tvTitle.setText(ResFinder.string(getContext(), "cordova_lib_permission_title"));

            TextView tvContent = new TextView(context);
            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvContent.setTextColor(Color.parseColor("#333333"));
            tvContent.setText(content);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(dp(20), dp(16), dp(20), dp(16));
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llParams.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayout.addView(tvTitle, llParams);

            llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llParams.gravity = Gravity.CENTER_HORIZONTAL;
            llParams.topMargin = dp(4);
            linearLayout.addView(tvContent, llParams);
            setContentView(linearLayout);

            if(getWindow() != null && getWindow().getAttributes() != null){
                WindowManager.LayoutParams lpParams = getWindow().getAttributes();
                lpParams.y = dp(18);
                lpParams.gravity = Gravity.TOP;
                lpParams.dimAmount = 0f;
                // Leaves an 18dp margin on each side, e.g. a 1080px screen at density 3 gives 1080
                // - 2*54 = 972px.
                lpParams.width = context.getResources().getDisplayMetrics().widthPixels - 2*dp(18);
                getWindow().setAttributes(lpParams);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(dp(10));
                drawable.setColor(Color.WHITE);
                getWindow().setBackgroundDrawable(drawable);
            }
        }

        /**
         * Converts dp to pixels with the system density and rounds half up, e.g. 10dp at density
         * 2.75 is 27.5 + 0.5 = 28px.
         */
        private static int dp(int dpValue){
            return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        }
    }

    /**
     * Resolves resources by name at runtime. getIdentifier returns 0 for an unknown name, and
     * getString then throws Resources.NotFoundException.
     */
    public static class ResFinder {
        public static int resId(Context context, String type, String name){
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        }
        public static String string(Context context, String name)  {
            return context.getString(stringId(context, name));
        }
        public static int stringId(Context context, String name)  {
            return resId(context, "string", name);
        }
    }

    /**
     * Stores the permissions already explained as one unseparated string, e.g.
     * "android.permission.CAMERAandroid.permission.RECORD_AUDIO". Each save replaces the stored
     * string with the old history plus the newly appended names.
     */
    private static class SharedPreferencesManager {
        private static final String SHARED_PREFERENCES_NAME = "MySoftPermissionPreferences";
        private static final String KEY_STRING = "mySoftNonFirstPermissionString";

        public static void saveString(Context context, String value) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_STRING, value);
            // apply writes to disk in the background, but the new value is visible to the next
            // getString at once.
            editor.apply();
        }

        public static String getString(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Returns an empty string when nothing has been saved, so on the first request every
            // permission counts as new.
            return sharedPreferences.getString(KEY_STRING, "");
        }
    }

}
