/*
 * Downloads a remote file into the message image folder on the IntentService worker thread, then
 * reports back to the caller through the Messenger passed as the extraMessenger extra. The reply
 * carries msgId, the saved file path and the thumbnail path, along with the download Response as
 * JSON, with its data reduced to the file path.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalnorio.qydoctor.IMPlugin.osses.OssesService;
import com.dalnorio.qydoctor.IMPlugin.util.FileUtils;

public class FileDownloadService extends IntentService {
private static final String TAG = "FileDownloadService";
OssesService ossesService=new OssesService();
    public Gson gson=new Gson();
    public FileDownloadService() {
        super("FileDownloadService");
    }
    @Override
    public void onCreate() {
       ossesService=new OssesService();
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
          GsonBuilder builder = new GsonBuilder();
          // With HTML escaping off, Gson writes characters such as '<', '>', '=' and '&' unchanged
          // in the JSON.
          builder.disableHtmlEscaping();
          Message message=Message.obtain();
          Bundle bundle=new Bundle();
          Messenger messenger = (Messenger)intent.getExtras().get("extraMessenger");
          String msgId=intent.getStringExtra("msgId");
          String ecLocalUrl= intent.getStringExtra("localUrl");
          String remoteUrl = intent.getStringExtra("remoteUrl");
          // Without remoteUrl nothing is downloaded and no reply is sent.
          if (remoteUrl != null) {
              Log.e(TAG, ecLocalUrl);
              // The file name is the last '/' segment of localUrl, cut before the first double
              // quote; e.g. a/b/pic.jpg"x gives pic.jpg. localUrl must contain that quote, or
              // indexOf gives -1 and substring throws.
              String filename = ecLocalUrl.split("/")[ecLocalUrl.split("/").length-1];
              filename=filename.substring(0,filename.indexOf("\""));
              String filepath=FileUtils.IMESSAGE_IMAGE+"/"+filename;
              // This path is only reported back; no thumbnail is written here.
              String thumbpath=FileUtils.IMESSAGE_IMAGE_THUMBNAILS+"/"+filename;
              Log.d("IMPlus download origin",filepath);
              Response<Uri> response= OssesService.getFileURI(remoteUrl,filename,FileUtils.IMESSAGE_IMAGE);
                // getFileURI must return data, since its path is read here without a check.
                Response<String> pathResponse=new Response<>(response.getStatus(),response.getMessage(),response.getData().getPath());

                Log.d("response",""+builder.create().toJson(response));
              Uri uri=response.getData();
              Log.d("uri",""+builder.create().toJson(uri));
                bundle.putString("response",builder.create().toJson(pathResponse));
                bundle.putString("thumbnailUrl",thumbpath);
                bundle.putString("localUrl",filepath);
                bundle.putString("msgId",msgId);
                // The Bundle travels in obj, so the receiver has to read it from there rather than
                // from getData().
                message.obj=bundle;
              try {
                  messenger.send(message);
              } catch(Exception e) {
                  Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                  Log.e(TAG, "onHandleIntent:error:"+e);
              }
          }
    }
}
