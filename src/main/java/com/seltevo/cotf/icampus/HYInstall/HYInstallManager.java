/*
 * Installs packages silently, switches and reads the current input method, and checks whether an
 * app or input method is present. The shell-based methods build command strings, single-quote
 * every caller-supplied argument, and run the whole array in one ShellUtils.execCommand call with
 * true as the second argument. installSlient and selectInputMethod turn a zero result into 0 and
 * any other result into 1. isAppInstalled and isInputMethodInstall use PackageManager and
 * InputMethodManager directly and need only a Context.
 */
package com.seltevo.cotf.icampus.HYInstall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.seltevo.cotf.icampus.util.ShellUtils;

import java.util.List;

/**
 * HY INSTALL
 */
public class HYInstallManager {

    /**
     * Input-method ids in package/class form, the form that ime enable and ime set take and that
     * InputMethodInfo.getId returns.
     */
    public static final String HYInputMethodDefault = "com.android.inputmethod.latin/.LatinIME";
    public static final String HYInputMethodTouchPal = "com.cootek.smartinputv5/com.cootek.smartinput5.TouchPalIME";
    public static final String HYInputMethodXunFei = "com.iflytek.inputmethod/.FlyIME";

    /**
     * The package part of each id above, as used by isAppInstalled.
     */
    public static final String HYPackageNameDefault = "com.android.inputmethod.latin";
    public static final String HYPackageNameTouchPal = "com.cootek.smartinputv5";
    public static final String HYPackageNameXunFei = "com.iflytek.inputmethod";

    // 给shell参数加单引号，避免其中的特殊字符被shell解释
    private static String quoteShellArg(String arg) {
        // Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen), so
        // it's turns into 'it'\''s'. String.valueOf turns a null arg into the quoted text 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Runs chmod 777 on the file, then pm install -r, whose -r flag replaces an existing install
     * of the same package. For example, installSlient("/sdcard/a.apk") runs chmod 777
     * '/sdcard/a.apk' and then pm install -r '/sdcard/a.apk'.
     */
    public static int installSlient(String filePath){

        String permissionCommand = "chmod 777 "+quoteShellArg(filePath);

        String installCommand = "pm install -r "+quoteShellArg(filePath);

        String[] commands = {permissionCommand, installCommand};

        int returnInt = 0;

        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(commands,true);

        // Only a result of exactly 0 counts as success. Any other value, negative ones included,
        // maps to 1.
        if(commandResult.result == 0){
            returnInt = 0;
        }else {
            returnInt = 1;
        }

        return returnInt;
    }

    /**
     * Enables the given id, then sets it as current, both in one execCommand call. For example,
     * HYInputMethodDefault produces ime enable 'com.android.inputmethod.latin/.LatinIME' followed
     * by ime set with the same quoted id. It returns 0 on a zero result and 1 otherwise.
     */
    public static int selectInputMethod(String inputMethod){
        String enableInputMethod = "ime enable "+quoteShellArg(inputMethod);
        String setInputMethod = "ime set "+quoteShellArg(inputMethod);

        String[] commands = {enableInputMethod, setInputMethod};

        int returnInt = 0;

        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(commands,true);
        if(commandResult.result == 0){
            returnInt = 0;
        }else {
            returnInt = 1;
        }
        return returnInt;
    }

    /**
     * Probes with getPackageInfo. NameNotFoundException means the package is absent and leaves
     * result false. GET_ACTIVITIES only enlarges the returned info, which is discarded.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean result = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return result;
    }

    /**
     * Reads the secure default_input_method setting through the shell. It returns successMsg on a
     * zero result and errorMsg otherwise, so both outcomes come back as a plain String.
     */
    public static String defaultInputMethod(Context context){

        String getCommand = "settings get secure default_input_method";
        String[] commands = {getCommand};
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(commands,true);
        String returnString = "";
        if(commandResult.result == 0){
            returnString = commandResult.successMsg;
        }else {
            returnString = commandResult.errorMsg;
        }

        return returnString;

    }

    public static boolean isSameToDefaultInputMethod(Context context ,String inputMethod){

        String getCommand = "settings get secure default_input_method";
        String[] commands = {getCommand};
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(commands,true);
        // True only when the read succeeds and its output equals inputMethod exactly. equals is
        // case- and whitespace-sensitive, so the output has to match character for character.
        if(commandResult.result == 0 && commandResult.successMsg.equals(inputMethod)){
            return true;
        }else {
            return false;
        }

    }

    /**
     * Scans every installed input method, enabled or not, for an id equal to inputMethod.
     */
    public static boolean isInputMethodInstall(Context context, String inputMethod){
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isInstall = false;

        final List<InputMethodInfo> inputMethodInfoList = inputMethodManager.getInputMethodList();


        // Returns true at the first matching id. An empty list or no match falls through to false.
        for(InputMethodInfo inputMethodInfo : inputMethodInfoList){
            isInstall = inputMethodInfo.getId().equals(inputMethod);
            if (isInstall){
                return isInstall;
            }
        }

        return isInstall;
    }

}
