/*
 * Groups Android helpers behind a lazily created singleton: reading key/value pairs from an asset
 * file, checking whether packages are installed, starting the APK installer or another app's
 * activity, reading manifest meta-data, the app label and version info, copying text to the
 * clipboard and saving an image to the media store. Most helpers take the calling Activity on each
 * call. Only the clipboard path keeps state: it stores the Activity in a field that the handler
 * reads later. Most failures are logged and turned into fallback values rather than thrown.
 */
package com.dorderel.channelcore.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**系统调用
 */

public class SystemUtil {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static SystemUtil Instance;
	/**
	 * Set by clipDataToClipboard just before a message is posted, and read by mClipHandler when
	 * that message runs; null until the first clipboard call.
	 */
	private Activity mActivity;
	
	@SuppressLint("HandlerLeak")
	private Handler mClipHandler= new Handler(){
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg){
			// In the shown code only clipDataToClipboard sends here, and it always puts a String
			// in obj.
			String texts = (String)msg.obj;
			ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData mClipDatas = ClipData.newPlainText("label", texts);
			cm.setPrimaryClip(mClipDatas);
		}
	};
	private SystemUtil(){}
	public static SystemUtil getInstance(){
		if(Instance == null){
			Instance = new SystemUtil();
		}
		return Instance;
	}
	
	/**从asset中读取资源文件
	 * @param activty
	 * @param path
	 * @param split
	 * @return
	 */
	public static Map<String,String>  getDataByAssets(Activity activty,String path,String split){
		// Stays empty if the asset cannot be opened, because the IOException is only logged.
		Map<String,String> result = new HashMap<String,String>();
		try(InputStream in = activty.getAssets().open(path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in))){
			String line;
			// Reading stops at end of stream or at the first empty line, so lines after a blank
			// line are dropped. split is a regular expression: with "=", the line "a=b=c" stores
			// a→b, and later duplicate keys overwrite earlier ones. Each line must contain the
			// separator, since str[1] is read and only IOException is caught here.
			while((line = reader.readLine()) != null && line.length()>0){
				String[] str = line.split(split);
				result.put(str[0], str[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 检查是否安装微信
	 * @param context
	 * @return
	 */
	public static boolean isWXAppInstalledAndSupported(Context context) {
	        return isPkgInstalled(context, "com.tencent.mm");
	}
	/**
	 * 检查是否安装支付宝
	 * @param context
	 * @return
	 */
	public static boolean isAlPayInstalledAndSupported(Context context) {
	        return isPkgInstalled(context, "com.eg.android.AlipayGphone");
	}

	
	/**
	 * A package counts as installed when getPackageInfo succeeds; NameNotFoundException maps to
	 * false.
	 */
	private static boolean isPkgInstalled (Context context, String pkgName) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
            e.printStackTrace();
        }
        return pi != null;
    }
	
	@SuppressLint("InlinedApi")
	public void installApk(Activity context,String packageNames,String apkPath){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        File apkFile = new File(apkPath);
	        Uri uri;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        	String path = context.getPackageName()+".fileProvider";
	        	uri = FileProvider.getUriForFile(context,path,apkFile);
	        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        }else{
	        	 uri = Uri.fromFile(apkFile);
	        }
	        intent.setDataAndType(uri, "application/vnd.android.package-archive");
	        //获取安装这个apk应用的Activitylist
	        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        //然后全部授权
	        for (ResolveInfo resolveInfo : resInfoList){
		          String packageName = resolveInfo.activityInfo.packageName;
		          context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    }
	        // Any exception, including no activity able to install, is caught below and only
	        // logged.
	        context.startActivity(intent);
		}catch(Exception e) {
			LogUtil.out("安装失败" + e.getMessage());
		}
	}
	
	/**读取applicaton配置
	 * @param activity
	 * @param mataName
	 * @return
	 */
	public String getMataValue(Activity activity,String mataName){
		ApplicationInfo appinfo;
		// The empty string is returned only when the package lookup throws.
		String value = "";
		try {
			appinfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			// Returns null when the key is absent, or when the app declares no meta-data at all.
			value = appinfo.metaData == null ? null : appinfo.metaData.getString(mataName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	/**读取应用名称
	 * @param activity
	 * @return
	 */
	public String getAppName(Activity activity){
        PackageManager packageManage=activity.getPackageManager();
        String appName = packageManage.getApplicationLabel(activity.getApplicationInfo()).toString();
        return appName;
	}
	
	public void clipDataToClipboard(Activity activity,String texts){
		mActivity = activity;
		// The clipboard write is posted to the handler's thread; mActivity is set first because
		// the handler reads it when the message runs.
		Message mess = new Message();
		mess.obj = texts;
		mClipHandler.sendMessage(mess);
	}
	
	/**获取版本信息
	 * @param context
	 * @param packageName
	 * @return
	 */
	public String getVersionInfo(Activity context,String packageName){
		PackageManager packageManager = context.getPackageManager();

		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(packageName,0);
		    if(packInfo!=null){
		      // Format is versionCode|versionName, e.g. code 12 and name "1.2" give "12|1.2"; an
		      // unknown package or any other exception gives "0|0".
		      return packInfo.versionCode + "|" + packInfo.versionName;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0|0";
	}
	
	/**跳转到其他应用
	 * @param activity
	 * @param packageName
	 */
	public void startApk(Activity activity,String packageName,String paramsInfo){
		LogUtil.out("packageName=" + packageName + "/////paramsInfo = "+paramsInfo);
		Intent mIntent = new Intent();
		// paramsInfo is used as the class name of the target activity inside packageName, so it
		// must be a fully qualified activity class name.
		ComponentName comp = new ComponentName(packageName,paramsInfo);
		mIntent.setAction("android.intent.action.MAIN");
		mIntent.addCategory("android.intent.category.LAUNCHER");
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.setComponent(comp);
		// Request code 0; any result returns to the caller's onActivityResult.
		activity.startActivityForResult(mIntent, 0); 
	}

	public void savePhoto(Activity activity,String filePath){
		File file = new File(filePath);
		if(file.exists()){
			LogUtil.out("保存到相册" + filePath);
			try {
				// Copies the file into the media store, using the file name as the title and no
				// description.
				MediaStore.Images.Media.insertImage(activity.getContentResolver(),  
				        file.getAbsolutePath(), file.getName(), null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + filePath)));
		}else{
			LogUtil.err("文件不存在" + filePath);
		}
	}
}
