/*
 * Connects a native decryption library to a USB storage device and reports device and status
 * events to the caller's Handler as HANDLER_* messages. initTRDecryptionServer first logs mount
 * info. It then looks for the marker file under /mnt or /storage and checks that the serial string
 * appears in /proc/scsi/usb-storage, and only then calls native init. After a hardware init
 * succeeds, a Runnable reposted on the Handler polls for removal, and a media BroadcastReceiver
 * detects re-insertion. Status codes pass through sendMessageNative, which shows them as banner
 * messages or as dialogs. releaseTRDecryptionServer stops polling, unregisters the receiver and
 * releases the native side.
 */
package com.tr.mirira;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Decryption 
{
    private static final String TAG = "MX_JNI";
	private Context mContext = null;

	private Handler mHandler = null;
	private ProgressDialog progressDialogNotify = null;
	/**
	 * When true, sendMessageNative forwards each code to the Handler as a banner message; when
	 * false, it shows a ProgressDialog on the Handler thread instead.
	 */
	private boolean ShowDialogType = true;
	/**
	 * Holds the most recent code for the Runnable that sendMessageNative posts, which reads it
	 * when it runs.
	 */
	private int NativeNotify = 0 ;

    //debug
    private  ServerSocket serverHandle = null;
    /**
     * Static, so all instances share it: the listener thread sets it once its ServerSocket exists
     * and clears it on exit, and initTRDecryptionServer polls it.
     */
    private static boolean isCreatSocketHandle = false;
    /**
     * Only when this is true does initTRDecryptionServer start the local socket listener thread.
     */
    private boolean isSocketHandleMode = false;

    //decryption
    private String usbSerialNumber = "110074973765";
    private String usbDeviceString = "";
    /**
     * Marker file name searched for under /mnt and /storage; the path where it is found becomes
     * the device path handed to native init.
     */
    private final static String  DEVICESNAME_STRING="sysfile.a";
    private String usbDevicesAllString = "";
    /**
     * True while the device counts as present; it stops the receiver from re-detecting and makes
     * the removal report fire only once.
     */
    private boolean usbDevicesExist = false;
    /**
     * When detection fails, true makes init call native init in mode 0 with whatever path
     * detection left, instead of reporting failure.
     */
    private boolean DECRYPTION_MODE_JAVA = true;
    private boolean isRegister = false;
    /**
     * Set by releaseTRDecryptionServer to end the socket wait loop, the directory search and the
     * polling Runnable.
     */
    private boolean exit_stat = false;
    /**
     * Starts at -1 so that the first resetTRDecryptionServer call uses program number 0.
     */
    private int vedio_id = -1;



	/* 消息常量定义,程序内需要根据对应消息作出逻辑处理 */
	public static final int HANDLER_USB_DEVICES_INIT_SUCCEE = 0x0500;//USB硬件设备初始化成功
	public static final int HANDLER_USB_DEVICES_PERMISSION_DENIED =0x0501;	//设备权限不足
	public static final int HANDLER_USB_DEVICES_INIT_FAILE = 0x0502;//设备初始化失败

	public static final int HANDLER_USB_DEVICES_UP = 0x0504;//USB硬件设备升起
	public static final int HANDLER_USB_DEVICES_DOWN = 0x0505;//USB硬件设备降落
	public static final int HANDLER_USB_DEVICES_ABNORMAL = 0x0506;//USB硬件异常
	public static final int HANDLER_USB_DEVICES_CABANNER = 0x0508;//CA Banner

	public static final int HANDLER_USB_DEVICES_FINGERBANNER = 0x0510;//Fingerprint Banner



	/**
	 * Message texts indexed by status code; in dialog mode sendMessageNative shows entry N for
	 * codes 1 to length-1, except 100.
	 */
	private static final String[] CaBar ={"E00 当前节目没有加密","E01 请插入CA模块",
		"E02 CA模块EEPROM失败","E03 CA模块失败","E04  请插入智能卡","E05  系统不认识此卡",
		"E06  智能卡失败","E07  正在检测智能卡","E08 CA模块失败",
		"E09  智能卡EEPROM失败","E10 ","E11  机卡不匹配","E12  请与母机同步",
		"E13  没有有效的节目","E14  节目没有授权",
		"E15   授权已收到","E16  当前节目已加密","E17  已购买事件",
		"E18  预览阶段","E19   事件已经购买","E20  无运营商授权",
		"E21  将来不能购买","E22  到达信誉极限","E23  当前节目正在解密",
		"E24  当前节目已加密","E25  智能卡不兼容","E26  系统不认识当前节目",
		"E27  当前节目不在运行","E28  锁定当前节目","E29  解码器内存满",
		"E30  当前节目无效","E31  父母控制锁定",
		"E32  国家代码没有授权","E33  没有事件信息","E34  节目没有授权",
		"E35  没有信号",
		"E36 "};

    static {
        // Loaded when the class loads; every native method declared below binds to this library.
        System.loadLibrary("TrDecryption");
    }

    /** Constructor */
    public  Decryption(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * @Description 初始化对象，必须先调用并判断调用结果
     *
     * @return
     *      true: 初始化成功
     *      false:初始化失败
     */
    public boolean initTRDecryptionServer()
    {
        // The mount log is written on every init, whatever the mode.
        wirteMountInfo();
        if(isSocketHandleMode)
        {
	        if(!isCreatSocketHandle)
	        {
	           // In socket mode, the listener runs on its own thread, and this thread polls every
	           // 200 ms until the listener reports it is listening. If the ServerSocket cannot be
	           // created, the flag stays false, and the loop ends only when release sets
	           // exit_stat.
	           new Thread(){
	            public void run(){
	                CreatHandleNative();
	            }
	            }.start();

	           while(!getHandleStatus())
		       {
		            try {
		                Thread.sleep(200);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }

		            if(exit_stat)
		            {
		            	return false;
		            }
		        }

		    	return initTRDecryptionServer_usbAdv();
	        }
	        else
	        {   	
	        	return initTRDecryptionServer_usbAdv();
	        }
		}   
	   else
	   {
	      return initTRDecryptionServer_usbAdv();
	   }
    }

    /**
     * @Description 设置VOD服务器参数
     * @param ip
     * @param port
     * @return 本地库的返回值
     */
    public  int TRSetVodServerParameter(String ip, int port)
    {
        return   setVodServerPara(ip, port);
    }

    /**
     * @Description 启动CA模块
     *
     * @return 本地库的返回值
     */
    public int startTRDecryptionServer()
    {
        return  start();
    }


    /**
     * @Description 复位CA模块，每次调用使用新的节目编号（到达0xffff后从0重新开始）
     * @return 本地库的返回值
     */
    public int resetTRDecryptionServer()
    {
 	    // Numbers wrap before 0xffff: after 0xfffe, the increment gives 0xffff, which becomes 0,
 	    // so values stay within 0..0xfffe.
 	    vedio_id++;
	    if(vedio_id >= 0xffff)
	    {
	       vedio_id = 0;
	    }
         return reset(vedio_id);
    }
	
    /**
     * Passes the caller's value straight to native reset and leaves the vedio_id counter
     * untouched.
     */
    public int resetTRDecryptionServer_V2(int programType)
    {
         return reset(programType);
    }

    /**
     * @Description 释放对象，停止设备检测并注销广播接收器
     *
     * @return
     */
    public  int releaseTRDecryptionServer()
    {

    	// Set first so that the directory search and the polling Runnable stop even if they are
    	// running when the callbacks are removed.
    	exit_stat = true;
    	mHandler.removeCallbacks(runnable);

        if(isRegister)
        {
        	// Guarded by isRegister, because Android throws IllegalArgumentException when
        	// unregistering a receiver that is not registered.
        	mContext.unregisterReceiver(mUsbAdvReceiver);
        	isRegister = false;
        }

        return  release();
    }

    /**
     * Depth-first search for the marker file. Only a match among the direct children returns true;
     * a match found through recursion still sets usbDeviceString but this level returns false, so
     * callers check usbDeviceString afterwards.
     */
    private boolean findFile(File mFile)
	{
		if(mFile.canRead())
		{
			for (File subFile : mFile.listFiles())
			{
				if(subFile.getName().equals(DEVICESNAME_STRING))
				{
					usbDeviceString = subFile.getPath();
			        printfLog(TAG+":JAVA:findFile  usbDeviceString = "+usbDeviceString +" \n");
			        return true;
				}
				else if(subFile.exists() && subFile.isDirectory())
				{
					// Lets release abort a long directory walk between subdirectories.
					if(exit_stat)
						return false;
	                findFile(subFile);
				}
			}
        }

        return false;
	}


    private byte[] buffer = new byte[1024];
    private int length = -1;
    /**
     * Joins the contents of every file in /proc/scsi/usb-storage and reports whether the serial
     * appears in them. On a miss while the device was marked present, it tells native the device
     * is gone (state 0), sends ABNORMAL if native returns nonzero, then DOWN, and clears the flag
     * so removal is reported once.
     */
    private boolean find_usb_devices()
    {
        // Cleared first so that the previous poll's text cannot match; if the directory is
        // missing, the string stays empty and the check fails.
        usbDevicesAllString = "";
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

		File mFile = new File("/proc/scsi/usb-storage");

		if (mFile.exists()) {

			for (File subFile : mFile.listFiles()) {

				try {
					FileInputStream inStream = new FileInputStream(subFile);

					while ((length = inStream.read(buffer)) != -1) {
						stream.write(buffer, 0, length);
					}
					inStream.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			usbDevicesAllString = stream.toString();

		}

		if (usbDevicesAllString.indexOf(usbSerialNumber) != -1) {
			return true;
		} else {
			if (usbDevicesExist) {

				if (setUsbDeviceStat(0, usbDeviceString) != 0) {
					mHandler.sendEmptyMessage(HANDLER_USB_DEVICES_ABNORMAL);
				}

				mHandler.sendEmptyMessage(HANDLER_USB_DEVICES_DOWN);
				usbDevicesExist = false;

			}
			return false;
		}
    }

    int runnableInterval = 500;
    /**
     * A miss stops polling, since find_usb_devices has already reported the removal; a hit after
     * release stops without reposting; otherwise the check runs again in runnableInterval ms.
     * Polling restarts only from init or the receiver.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(!find_usb_devices())
            {
            	 mHandler.removeCallbacks(runnable);
            }
            else if(exit_stat)
            {
    	    	return;
            }
            else
        	{
        	    mHandler.postDelayed(this, runnableInterval);
        	}
        }
     };

 	/**
 	 * Long date in the Chinese locale, used in the mount log header.
 	 */
 	private String getTimeData() {
 		return DateFormat.getDateInstance(DateFormat.LONG, Locale.CHINA).format(new Date());
 	}

	/**
	 * Copies /system/etc/vold.fstab into mountinfo.log under external storage, after a dated
	 * header line. It returns quietly if storage is not mounted, the directory cannot be made, or
	 * the fstab is missing.
	 */
	private void wirteMountInfo() {
		if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return;
		}

		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File mkdirFile = new File(sdcard + "/com.smartcard.tr");

		if (!mkdirFile.exists()) {
			if (!mkdirFile.mkdirs()) {
				return;
			}
		}

		File mdebugFile = new File(sdcard + "/com.smartcard.tr/mountinfo.log");

		if (!mdebugFile.exists()) {
			try {
				mdebugFile.createNewFile();
			} catch (IOException e) {

				return;
			}
		} else {
			// Deleting and recreating keeps only the latest run; if the delete fails, the
			// append-mode stream adds to the old content.
			if (mdebugFile.delete()) {
				try {
					mdebugFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		File mMountFile = new File("/system/etc/vold.fstab");

		if (!mMountFile.exists()) {
			return;
		}

		String mLog = "---" + getTimeData() + "--The library version：v2.0 ---------------the divider---------------------------------------------\n";

		try {
			FileInputStream inStream = new FileInputStream(mMountFile);
			FileOutputStream outputStream = new FileOutputStream(mdebugFile,
					true);

			byte[] buffer = new byte[1024];
			int length = -1;
			outputStream.write(mLog.getBytes());
			while ((length = inStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			inStream.close();
			outputStream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		printfLog("-------mount printf end----------\n\n");
	}

	/**
	 * For each line of /proc/partitions with "sd" past its first character, rescans /mnt for the
	 * marker file, and tries /storage only if /mnt gave nothing. Since indexOf must be greater
	 * than 0, a line that starts with "sd" is ignored.
	 */
	private boolean detectionUSB_Adv() {

		usbDeviceString = "";
        File   UsbFile = new File("/proc/partitions");
		String strLine = "";

			if(UsbFile.exists())
			{
				try (FileReader file = new FileReader("/proc/partitions");
					BufferedReader br = new BufferedReader(file)) {
					while (true) {
						if ((strLine = br.readLine()) != null) {
							if (strLine.indexOf("sd") > 0) {

								if (findFile(new File("/mnt"))) {

									return true;
								}

							}
						} else {
							break;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		// Catches matches that findFile recorded through recursion but did not return. For
		// example, /mnt/usb/sda1/sysfile.a sets usbDeviceString while the top-level call returns
		// false.
		if (!usbDeviceString.equals("") &&  usbDeviceString.indexOf(DEVICESNAME_STRING)!= -1)
		{
			return true;
		}

        if(UsbFile.exists())
		{
			try (FileReader file = new FileReader("/proc/partitions");
				BufferedReader br = new BufferedReader(file)) {
				while (true) {
					if ((strLine = br.readLine()) != null) {
						if (strLine.indexOf("sd") > 0) {

							if (findFile(new File("/storage"))) {

								return true;
							}

						}
					} else {
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Reached after both passes; any recorded path without the marker name counts as not
		// found.
		if (usbDeviceString.equals("")) {

			return false;
		}

		if(usbDeviceString.indexOf(DEVICESNAME_STRING)  < 0)
		{
			return false;
		}

        return true;
	}

	/**
	 * The device path must exist and be both readable and writable; an empty path fails the exists
	 * check.
	 */
	private boolean checkDevPer(String path)
	{
		File mFile = new File(path);
		if(mFile.exists())
		{
            if(!mFile.canRead()) {			
				return false;
			}
			if(!mFile.canWrite()) {			
				return false; 	
			}
			
			return true;
		}
		return false;
	}

    private boolean initTRDecryptionServer_usbAdv() 
    {
    	int ret = 0;
    	Message msg = new Message();
        
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_MEDIA_CHECKING);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		
		// Media broadcasts carry file: URIs, and without a data scheme this filter would not match
		// them.
		filter.addDataScheme("file");
		
		if(!isRegister)
		{
		    mContext.registerReceiver(mUsbAdvReceiver, filter);
		    isRegister = true;
		}
	
		// Both the marker file and the serial are required; detectionUSB_Adv must run first
		// because it sets usbDeviceString for the later calls.
		if(detectionUSB_Adv() && find_usb_devices())
		{	
			usbDevicesExist = true;
			
			printfLog(TAG+":JAVA:detectionUSB_Adv  success \n");
			
			if(!checkDevPer(usbDeviceString))
			{
				mHandler.sendEmptyMessage(HANDLER_USB_DEVICES_PERMISSION_DENIED);
				// In banner mode this also yields a CABANNER message whose arg1 is 0x0501, besides
				// the PERMISSION_DENIED message.
				sendMessageNative(HANDLER_USB_DEVICES_PERMISSION_DENIED);
				return false;
			}

		    // Mode 1 is used for detected hardware; a nonzero native result reaches the caller in
		    // arg1.
		    if((ret = init(usbDeviceString,1))!= 0)
		    {
		       msg.what = HANDLER_USB_DEVICES_INIT_FAILE;
		       msg.arg1 = ret;
               mHandler.sendMessage(msg);
		       return false;
		    }
		    else
		    {
		    	// Removal polling starts only after a successful hardware init.
		    	mHandler.postDelayed(runnable, runnableInterval);
			    mHandler.sendEmptyMessage(HANDLER_USB_DEVICES_INIT_SUCCEE);
			    return true;
		    }

		 } 
		 else if(DECRYPTION_MODE_JAVA)
		 {
			
            // Mode 0 init uses the path detection left, which may be empty, and starts no polling.
            if((ret = init(usbDeviceString,0))!= 0)
		    {
		    	
		       msg.what = HANDLER_USB_DEVICES_INIT_FAILE;
		       msg.arg1 = ret;
               mHandler.sendMessage(msg);
		       return false;
		    }
		    else
		    {
		      mHandler.sendEmptyMessage(HANDLER_USB_DEVICES_INIT_SUCCEE);
              return true;
		    }
		   
         }
		 else
		 {
		   	
		    printfLog(TAG+":JAVA:detectionUSB_Adv  faile \n");
		    msg.what = HANDLER_USB_DEVICES_INIT_FAILE;
		    // The failure goes out with a fixed arg1 of 3 instead of a native return value.
		    msg.arg1 = 3;
		    mHandler.sendMessage(msg);		    
		    return false; 
		 }  	    
	}

    private final BroadcastReceiver mUsbAdvReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			printfLog("MX:JNI:JAVA:Usb->onReceive action=" + intent.getAction()+"\n");
			if (mHandler == null) return;
            
			Message msg = new Message();
			
			// Handles only the mounted and checking actions; removal is detected by polling, not
			// by the eject or removed broadcasts.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_CHECKING))
			{	
				msg.what = HANDLER_USB_DEVICES_UP;

				if(!usbDevicesExist)
				{		
					
					// Re-detects on insertion; on success, it marks the device present, tells
					// native state 1 with the path, restarts polling, and sends UP.
					if(detectionUSB_Adv() && find_usb_devices())
					{
						
					    usbDevicesExist = true;
					    
						if(setUsbDeviceStat(1, usbDeviceString)!=0)
						{
							mHandler.sendEmptyMessage(HANDLER_USB_DEVICES_ABNORMAL);
							return;
						}
	
					    mHandler.postDelayed(runnable, runnableInterval);
			            mHandler.sendMessage(msg);
					}
					else
					{
						return;
					}
				}
				else
				{
				    return;
				}

			} 

		}
    };
	
   /**
    * Reads four bytes little-endian: b[offset+3] is shifted by 24 and b[offset] by 0. For example,
    * bytes {0x05,0x01,0,0} give 0x0105 = 261.
    */
   private static int byteArrayToInt(byte[] b, int offset) {  
        int value = 0;  
        for (int i = 0; i < 4; i++) {  
            int shift = (4 - 1 - i) * 8;  
            value += (b[3 - i + offset] & 0x000000FF) << shift;  
        }  
        return value;  
    }
    /**
     * In banner mode, 0x64 becomes a fingerprint banner and any other code a CA banner, with the
     * code in arg1. In dialog mode, the work is posted to the Handler thread, which dismisses any
     * current dialog first.
     */
    public void sendMessageNative(int data)
    {
        if(ShowDialogType)
        {
            Message msg = new Message();
            msg.arg1 = data;
            if(0x64 == data)
            {
                msg.what = HANDLER_USB_DEVICES_FINGERBANNER;
            }
            else
            {
            	msg.what = HANDLER_USB_DEVICES_CABANNER;
            }
            mHandler.sendMessage(msg);
            printfLog(TAG+":JAVA:sendMessageNative  data = "+data+" \n");
            return;
        }
        else
        {
	    	NativeNotify = data;
	    	mHandler.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			if(progressDialogNotify != null && progressDialogNotify.isShowing())
                    {
                        progressDialogNotify.dismiss();
                    }
	    			// Codes 0 and 0x17 only dismiss the dialog; code 0x0501 gets its own text
	    			// because it lies beyond the CaBar range.
	    			if(NativeNotify == 0 || NativeNotify == 0x17)
	    			{
	    				return;
	    			}
	    			else if(NativeNotify == HANDLER_USB_DEVICES_PERMISSION_DENIED)
	    			{
		    			progressDialogNotify = ProgressDialog.show(mContext, "提示", "设备权限不足!", true, true);
	    			}
	    			else
	    			{
	    				// Code 100 (0x64) shows nothing here, just as it is routed away from CA
	    				// banners in banner mode.
	    				if(100 != NativeNotify && NativeNotify > 0 && NativeNotify < CaBar.length)
	    				{
		    			progressDialogNotify = ProgressDialog.show(mContext, "提示", CaBar[NativeNotify], true, true);
	    				}
	    			}
                }
            });
        }
    }

    private boolean getHandleStatus()
    {
        return isCreatSocketHandle;
    }
    
    /**
     * Listens on port 9056 and serves one client at a time. Each full 4-byte read becomes an int
     * passed to sendMessageNative; on end of stream or a read error, the client is closed and the
     * next accept begins. An IOException from the server socket ends the loop, and the finally
     * block closes everything and clears the flag.
     */
    private int CreatHandleNative() {

		 Socket socket_client = null;
		 InputStream clientInputStream = null;
		 int temp = 0;
		 byte[] in_data = new byte[4];
		 try {

			 printfLog(TAG+":JAVA:CreatHandleNative  Enter  ServerSocket(9056)\n");

			 serverHandle = new ServerSocket(9056);
			 printfLog(TAG+":JAVA:CreatHandleNative  ServerSocket(9056)  success\n");
			 serverHandle.setReuseAddress(true);
			 printfLog(TAG+":JAVA:CreatHandleNative  Enter  accept\n");

			 while(true){

				 // Set before each accept, once the ServerSocket exists, so initTRDecryptionServer
				 // can continue while this thread blocks waiting for a client.
				 isCreatSocketHandle = true;

				 socket_client = serverHandle.accept();

				 socket_client.setReuseAddress(true);

				 clientInputStream = socket_client.getInputStream();
				 while(true)
				 try {
					 if((temp = clientInputStream.read(in_data, 0, 4)) == 4)
					 {
						 sendMessageNative(byteArrayToInt(in_data,0));
					 }
					 else if(temp < 0)
					 {
						 // peer closed the connection, wait for the next client
						 clientInputStream.close();
						 socket_client.close();
						 break;
					 }
				 } catch (IOException e) {

					 printfLog(TAG+":JAVA:CreatHandleNative  clientInputStream.read error\n");
					 e.printStackTrace();
					 clientInputStream.close();
					 socket_client.close();
					 break;
				 }
			 }

		 } catch (IOException e) {

			 printfLog(TAG+":JAVA:CreatHandleNative  IOException exit\n");
         }
		 finally
		 {

			 if(clientInputStream != null)
			 {
				 try {
					 clientInputStream.close();
					 clientInputStream = null;
				 } catch (IOException e) {

					 e.printStackTrace();
				 }
			 }
           
            if(socket_client != null && !socket_client.isClosed())
			{ 
                 try {
	                   socket_client.close();
	                   socket_client = null;
	                 } catch (IOException e) {

	                	e.printStackTrace();
	              }
	       }
			  
            if(serverHandle != null && !serverHandle.isClosed())
			{
                 try {
	                   serverHandle.close();
	                   serverHandle = null;
	                 } catch (IOException e) {

	                	e.printStackTrace();
	              }
	        }
			  
            isCreatSocketHandle = false;
			
			printfLog(TAG+":JAVA:CreatHandleNative  finally exit\n");
         }
		  
         return 0;
    }

    /**
     * @Description 读取智能卡号
     *
     * @return
     *      null : 读取失败
     *
     *      非null :返回智能卡号字符串
     */
    public String  readTRCaNumber()
    {
        // Type 1 query; the card number is the first returned string.
        int input[]=new int[1];
        int output[]=new int[1];
        String[] caInfoStrings = TRCAControl(1, input, output);

        if(caInfoStrings != null)
        {
            return  caInfoStrings[0];
        }

        return null;

    }

    /**
     * @Description 读取智能卡单个属性
     * @Parameters index 要读取智能卡属性的下标值
     * @return
     *     null: 读取失败
     *
     *     非null:返回index对应的智能卡属性字符串
     */
    public String readOneTRCainfo(int index)
    {
        int input [] =new int[1];
        int output [] =new int[10];
        // Type 2 reads the single property whose index goes in input[0].
        input[0] = index;

        String[] caInfoStrings = TRCAControl(2, input, output);

        if(caInfoStrings != null)
        {
            return  caInfoStrings[0];
        }

        return null;
    }

    /**
     * @Description 读取智能卡所有属性
     * @return
     *     null : 读取失败
     *
     *     非null:智能卡属性字符串集合
     */
    public  String[] readAllTRCaInfos()
    {
        int input[] = new int[1];
        int output[] = new int[1];
        // Type 3 returns the whole array of card properties.
        String[] caInfoStrings =TRCAControl(3,input,output);

        if(caInfoStrings != null)
        {
            return  caInfoStrings;
        }

        return null;
    }

    /**
     * @Description 读取智能卡属性总接口
     * @return 本地库返回的字符串集合
     */
	public  String[] TRCA_Control(int type,int[] inputArgments,int []OutputData)
    {
         return TRCAControl(type,inputArgments,OutputData);
    }

    private native int  init(String str,int Decryption_mode);
	
    private native int  start();
	
    private native int  reset(int mPid);
	
    private native int  release();
	
    /**
     * Called with 1 on re-insertion and 0 on removal; callers treat a nonzero result as a device
     * fault.
     */
    private native int  setUsbDeviceStat(int usbDeviceStat,String devicePath);
	
    /**
     * Native logger used across the class, including before init.
     */
    private native int  printfLog(String logStrings);

    private native String[]  TRCAControl(int type,int []inputArgments,int []OutputData);

    private native int  setVodServerPara(String nIP, int mPort);

}
