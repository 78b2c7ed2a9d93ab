/*
 * Static bridge methods for the game script layer, built on Cocos2dxHelper. The login, image
 * share, text share, link share and payment methods each create and register a fresh IWXAPI in the
 * shared WXapi field, fill in a request object, and send it with sendReq. Other helpers open a URL
 * in an external app, start and stop audio recording through ExtAudioRecorder, turn
 * AppActivity.curlocation into a comma-separated location string with Geocoder, and re-save an
 * image file before adding it to the media store. init must run before startSoundRecord on API 23
 * and above, because that path uses the static activity field.
 */
package com.melmera.game;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Native extends Cocos2dxHelper {
    /**
     * Callers pass these as nType; any other value leaves req.scene at the request's default.
     */
    private static final int SceneSession = 0;// 聊天界面
    private static final int SceneTimeline = 1;// 朋友圈
    private static IWXAPI WXapi;
    private static Native instance = null;
    public static String Tag = "WXEntryActivity";
    /**
     * Set only by init; startSoundRecord uses it to check and request runtime permissions.
     */
    private static Cocos2dxActivity activity = null;

    /**
     * Created lazily on the first call; the static methods do not need this instance, but init
     * goes through it.
     */
    public static Native getInstance() {
        if (instance == null) {
            instance = new Native();
        }
        return instance;
    }

    public void init(Cocos2dxActivity _activity) {
        activity = _activity;
    }


    //登录调用
    public static void LoginWX() {
        WXapi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), "YOUR_WX_APP_ID", true);
        WXapi.registerApp("YOUR_WX_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user-info authorization; the state string is sent with the request as
        // given.
        req.scope = "snsapi_userinfo";
        req.state = "carjob_wx_login";
        WXapi.sendReq(req);
    }

    // 分享图片
    /**
     * @param ImgPath 图片路径
     * @param nType   0聊天界面，1朋友圈
     * @Explanation 分享图片
     */
    public static void ShareImageWX(String ImgPath, int nType) {
        WXapi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), "YOUR_WX_APP_ID", true);
        WXapi.registerApp("YOUR_WX_APP_ID");

        File file = new File(ImgPath);
        // A missing file is only logged, and a file that cannot be decoded returns silently; in
        // neither case is anything sent.
        if (!file.exists()) {
            Log.d(Tag, "reqShare file not exists:" + ImgPath);
        } else {
            Bitmap bmp = BitmapFactory.decodeFile(ImgPath);
            if (bmp == null) {
                return;
            }
            WXImageObject imgObj = new WXImageObject(bmp);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // The thumbnail is always 128x72 whatever the source aspect ratio; the source bitmap
            // is recycled only after both the image object and the scaled copy have been made from
            // it.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 128, 72, true);
            bmp.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Scene choice: 1 gives the timeline scene, 0 the chat session scene, and anything
            // else keeps the default.
            if (nType == SceneTimeline) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else if (nType == SceneSession) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }
            WXapi.sendReq(req);
        }
    }

    // 分享文本
    public static void ShareTextWX(String text, int nType) {
        WXapi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), "YOUR_WX_APP_ID", true);
        WXapi.registerApp("YOUR_WX_APP_ID");

        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        if (nType == SceneTimeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (nType == SceneSession) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        // 调用api接口发送数据到微信
        WXapi.sendReq(req);
    }

    // 分享链接
    /**
     * @param url   网页链接
     * @param nType 0聊天界面，1朋友圈
     * @Explanation 分享链接
     */
    public static void ShareUrlWX(String url, String title, String desc, String image, int nType) {
        WXapi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), "YOUR_WX_APP_ID", true);
        WXapi.registerApp("YOUR_WX_APP_ID");

        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = url;
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpageObj;

        // The thumbnail is optional: if the file is missing or cannot be decoded, the link is
        // still shared without one.
        Bitmap bmp = null;
        File file = new File(image);
        if (file.exists()) {
            Log.d(Tag, "reqShareUrl file exists:" + image);
            bmp = BitmapFactory.decodeFile(image);
        }
        if (bmp != null) {
            msg.setThumbImage(bmp);
        }
        msg.title = title;
        msg.description = desc;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        if (nType == SceneTimeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (nType == SceneSession) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        // 调用api接口发送数据到微信
        WXapi.sendReq(req);
        Log.d(Tag, "reqShareUrl Ok:" + url);
    }

    /**
     * All seven values are copied into PayReq as given; nothing here computes or checks the
     * signature.
     */
    public static void payWX(String appid, String partnerid, String prepayid, String pack, String noncestr, String timestamp, String sign) {
        WXapi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), "YOUR_WX_APP_ID", true);
        WXapi.registerApp("YOUR_WX_APP_ID");

        // 微信支付调用
        PayReq req = new PayReq();

        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.packageValue = pack;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.sign = sign;
        WXapi.sendReq(req);
    }

    // 打开外部网页
    public static void showWebView(String kUrl) {
        Log.d("showWebView", kUrl);
        Uri uri = Uri.parse(kUrl);
        // ACTION_VIEW lets the system pick whichever installed app handles the URI's scheme.
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        Cocos2dxActivity.getContext().startActivity(it);
    }

    //开始录音
    public static int startSoundRecord() {
        // On API 23 and above, if either permission is missing, both are requested and 0 is
        // returned at once; the caller must call again after the user grants them. 101 identifies
        // this request in the activity's permission-result callback.
        if (Build.VERSION.SDK_INT >= 23) {
            int REQUEST_CODE_RECORD = 101;
            String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            //验证是否许可权限
            for (String str : permissions) {
                if (activity.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    activity.requestPermissions(permissions, REQUEST_CODE_RECORD);
                    return 0;
                }
            }
        }
        // This second check also covers devices below API 23 and returns 0 if recording is still
        // not permitted.
        if (ActivityCompat.checkSelfPermission(Cocos2dxActivity.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        // A fixed file name at the external storage root means every recording targets the same
        // path, "<root>/soundRecord.wav".
        String SoundFileName = "soundRecord.wav";
        String SoundFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Log.d("startSoundRecord", SoundFilePath);
        ExtAudioRecorder.getInstanse(false);
        ExtAudioRecorder.recordChat(SoundFilePath + "/", SoundFileName);
        return 1;
    }

    //停止录音
    public static String stopSoundRecord() {
        return ExtAudioRecorder.stopRecord();
    }

    //取得位置
    //0,0,位置不可知
    //经纬度，地理位置
    public static String getLocation() {
        // The result is "lat,lng,address,locality". For example, latitude 31.2, longitude 121.5,
        // address lines "A" and "B" and locality "C" give "31.2,121.5,A B,C". Without a known
        // location the four-field default is returned.
        String res = "0,0,位置不可知,0";
        Location loc = AppActivity.curlocation;
        if (loc != null) {
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            res = "" + lat + "," + lng + ",";
            Geocoder geocoder = new Geocoder(Cocos2dxActivity.getContext());
            try {
                // If the geocoder throws IOException or finds no address, the result stays as
                // "lat,lng," with nothing after the last comma.
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && addresses.size() > 0) {
                    Log.d("getLocation1", "" + addresses.size());
                    Address address = addresses.get(0);
                    Log.d("getLocation2", address.toString());
                    int len = address.getMaxAddressLineIndex();
                    Log.d("getLocation3", "" + len);
                    // getMaxAddressLineIndex is a zero-based index, so a value of 1 or more means
                    // a second line exists. Only the first two are joined.
                    if (len >= 1) {
                        res += (address.getAddressLine(0) + " " + address.getAddressLine(1));
                    } else {
                        res += address.getAddressLine(0);
                    }
                    // A null locality is appended as the text "null" by string concatenation.
                    res = res + "," + address.getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    // 构造一个唯一的标识
    private static String buildTransaction(final String type) {
        // The id is the type prefix followed by the current time in milliseconds, for example
        // "img" plus the millis value; a null type gives the millis alone.
        return type == null ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    public static void saveToAlbum(String PngPath) {
        Log.d("图片地址", PngPath);
        // Returns before touching the file or the media store if the path cannot be decoded as an
        // image.
        Bitmap bmp = BitmapFactory.decodeFile(PngPath);
        if (bmp == null) {
            return;
        }
        String textureName = "textureName";

        File file = new File(PngPath);
        try {
            // The decoded image is written back over the same path as PNG; the quality value 100
            // has no effect for lossless PNG.
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            Log.d("保存成功", PngPath);
        } catch (FileNotFoundException e) {
            Log.d("保存错误1", e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("保存错误2", e.toString());
            e.printStackTrace();
        }

        //通知系统相册刷新
        try {
            // This adds a media-store entry titled "textureName" with no description; if it fails,
            // the error is logged and the scan broadcast below is still sent.
            MediaStore.Images.Media.insertImage(Cocos2dxActivity.getContext().getApplicationContext().getContentResolver(), file.getAbsolutePath(), textureName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("保存错误3", e.toString());
        }
        Cocos2dxActivity.getContext().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

}
