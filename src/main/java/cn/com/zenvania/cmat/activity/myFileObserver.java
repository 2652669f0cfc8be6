/*
 * Watches a fixed download folder for new files and offers to install matching update packages.
 * startFileListener stores the context and starts one shared static observer, and it must run
 * before any event, because the handler and the signature check read that context. On CREATE, a
 * worker thread waits until the file size stops changing, then passes the file name to a handler
 * bound to the thread that loaded the class. The handler accepts only names starting with
 * "CommAssistant" and ending in ".apk", which CallHelperMain.needtoInstall must approve and whose
 * signatures must equal this app's. Only then does it open the platform package installer.
 */
package cn.com.zenvania.cmat.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Arrays;

public class myFileObserver extends FileObserver { 
    
	private static final String FilePath = "/sdcard/UCDownloads"; 
	private static Context mContext = null;
	private static myFileObserver myFO = new myFileObserver(FilePath); 
	
    public myFileObserver(String path) {   
           super(path); 
    } 
    
    public static void startFileListener(Context cxt){
    	mContext = cxt;
    	myFO.startWatching(); 
    }

    public static void stopFileListener(){
    	myFO.stopWatching(); 
    }

    /**
     * Compares the archive's signing certificates with the installed app's; Arrays.equals needs
     * the same count and order. Missing or empty data and an unknown package both give false.
     */
    private static boolean hasOwnSignature(String apkPath) {
    	try {
    		PackageManager pm = mContext.getPackageManager();
    		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
    		PackageInfo self = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
    		if (archive == null || archive.signatures == null || archive.signatures.length == 0
    				|| self.signatures == null) {
    			return false;
    		}
    		return Arrays.equals(archive.signatures, self.signatures);
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }

    @Override 
    public void onEvent(int event, String path) { 
           // Only CREATE events start work; path is a name relative to the watched folder.
           switch (event) {   
                  case FileObserver.CREATE: {      
                            final String FileName =path;
                            new Thread()
                            {
                          	  public void run()
                          	  { 
                          			File _file = new File(FilePath + File.separator + FileName);
                          			// The two sizes start different so the loop runs at least
                          			// once; e.g. reads of 4096, 8192, 8192 exit on the third
                          			// check.
                          			long Size = 0;
                          			long Size2 = 1;
                          			// wait here, off the main thread, until the file size stops changing
                          			while(Size!=Size2)
                          			{
                          				Size = Size2;
                          				try {
                          					Thread.sleep(1000);
                          				} catch (InterruptedException e) {
                          					e.printStackTrace();
                          				}
                          				Size2 = _file.length();
                          			}
                          			Message msg = handler.obtainMessage();
                                	Bundle myBundle = new Bundle();
                                	myBundle.putString("FileName", FileName);
                                	msg.setData(myBundle);
                                	handler.sendMessage(msg); 
                          	  }
                            }.start();

                            break;     
                    }  
                  default: { 
                            break;   
                    } 
           } 
    }
    private static Handler handler = new Handler()
    {
         @Override
         public void handleMessage(Message msg)
         {
        	 String Stemp = msg.getData().getString("FileName");
	         // A null name would throw here; the worker thread always sets FileName before
	         // sending.
	         if(Stemp.startsWith("CommAssistant")&&Stemp.endsWith(".apk"))
	         {
	        	if(CallHelperMain.needtoInstall(mContext,FilePath + File.separator + Stemp)
	        			&& hasOwnSignature(FilePath + File.separator + Stemp)){
		        	Uri uri = Uri.fromFile(new File(FilePath + File.separator + Stemp));
		    		Intent installIntent = new Intent(Intent.ACTION_VIEW,uri);
		    		installIntent.setData(uri);
		    		// Lets the installer read the file; the component is named explicitly so the
		    		// platform installer handles the URI.
		    		installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    		installIntent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		    		mContext.startActivity(installIntent);
	        	}
	         }
         }
    };
        
}
