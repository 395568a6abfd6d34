/*
 * Uploads a file and its thumbnail to the same destination on the IntentService worker thread,
 * then replies through the Messenger passed as the extraMessenger extra. The original is uploaded
 * first. If either upload throws, the method logs and returns without any reply. On success, the
 * reply bundle holds both upload results as JSON, the receiver id, both local paths and the file
 * extension.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalnorio.qydoctor.IMPlugin.osses.OssesService;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.ImFileOssPathDto;
import com.dalnorio.qydoctor.IMPlugin.util.FileUtils;

import java.io.File;

public class FileUploadService extends IntentService {

    public static final String SEND_MESSAGE = "com.dalnorio.qydoctor.action.SEND_MESSAGE";
    private static final String TAG = "FileUploadService";

    OssesService ossesService=null;
    public Gson gson=new Gson();
    public FileUploadService() {
        super("FileUploadService");
    }

    @Override
    public void onCreate() {
       ossesService=new OssesService();
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
           String filepath = intent.getStringExtra("filePath");
           String thumbpath = intent.getStringExtra("thumbnailPath");
           String remoteurl= intent.getStringExtra("destUrl");
           // filePath and thumbnailPath must be present, since a File built from a null path
           // throws before the try is reached.
           File file=new File(filepath);
           File thumb=new File(thumbpath);
           ImFileOssPathDto originResult=null;
           ImFileOssPathDto thumbnailResult=null;
           // Both uploads share one try, so a thumbnail failure leaves the original already
           // uploaded yet sends no message.
           try {
              originResult = OssesService.uploadFile(remoteurl,file);
               thumbnailResult = OssesService.uploadFile(remoteurl,thumb);

           } catch(Exception e) {
               Log.e(TAG, "onHandleIntent:error:"+e);
               return;
           }
           Message message=Message.obtain();
           Messenger messenger = (Messenger)intent.getExtras().get("extraMessenger");
           String receiverID = intent.getExtras().getString("receiverID");
        GsonBuilder builder = new GsonBuilder();
        // With HTML escaping off, Gson keeps characters such as '<', '>', '=' and '&' unescaped in
        // the result JSON.
        builder.disableHtmlEscaping();
           Bundle bundle=new Bundle();
        Log.d("json",""+builder.create().toJson(originResult));
           String fileExt = FileUtils.getExtensionName(file.getName());
           bundle.putString("originResult",builder.create().toJson(originResult));
           bundle.putString("thumbnailResult",builder.create().toJson(thumbnailResult));
           bundle.putString("receiverID",receiverID);
           bundle.putString("filePath",filepath);
           bundle.putString("thumbnailPath",thumbpath);
           bundle.putString("fileExt",fileExt);
           // The Bundle travels in obj, and the same Messenger that sends the message is also set
           // as its replyTo.
           message.obj=bundle;
           message.replyTo=messenger;
           try {
               messenger.send(message);
           } catch(Exception e) {
               Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
               Log.e(TAG, "onHandleIntent:error:"+e);
           }

    }
}
