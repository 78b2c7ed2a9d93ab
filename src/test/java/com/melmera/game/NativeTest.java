/*
 * Robolectric tests of the Native bridge. Each test calls it as the game's scripts would, then
 * checks what it left behind: requests collected in WXAPIFactory.sentRequests, shadowed intents,
 * permission requests and content inserts, and files written. Every test starts from a launched
 * AppActivity with fine location granted, an empty request list and a freshly written 320×180 JPEG
 * at image. curlocation and GeocodingService.found are static and carry over between tests, so a
 * test sets them before relying on them.
 */
package com.melmera.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

// AppActivity is launched as the start does; each test calls Native as the game's scripts do.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NativeTest.GeocodingService.class)
public class NativeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppActivity activity;
    /**
     * Rewritten before every test, because two tests overwrite the file with a single byte.
     */
    private String image;

    // Stands in for the geocoding service, which Robolectric's Geocoder lacks.
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Returned by every lookup; null makes getFromLocation throw IOException, and the value
         * stays set for later tests until reset.
         */
        static Address found = null;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (found == null) {
                throw new IOException("geocoding service down");
            }
            return Collections.singletonList(found);
        }
    }

    @Before
    public void start() throws IOException {
        // Granted before launch, so onCreate starts location updates at once instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.setupActivity(AppActivity.class);
        // The list is static and outlives each test, so it is emptied here.
        WXAPIFactory.sentRequests.clear();
        image = app.getCacheDir() + "/shot.jpg";
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static Object sent() {
        // Fails unless exactly one request came since the last check, then removes it, so the next
        // call sees only later requests.
        assertEquals(1, WXAPIFactory.sentRequests.size());
        return WXAPIFactory.sentRequests.remove(0);
    }

    private static Bitmap decode(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void startHandsActivityToNativeAndFollowsLocationFixes() {
        // Without RECORD_AUDIO and WRITE_EXTERNAL_STORAGE, startSoundRecord must return 0 and ask
        // for both through the launched activity, which shows that onCreate handed that activity
        // to Native.
        assertEquals(0, Native.startSoundRecord());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to onLocationChanged; a delta of 0
        // demands the exact latitude.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-33.9, AppActivity.curlocation.getLatitude(), 0);
    }

    @Test
    public void loginSendsAuthRequest() {
        Native.LoginWX();
        SendAuth.Req req = (SendAuth.Req) sent();
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("carjob_wx_login", req.state);
    }

    @Test
    public void shareTextGoesToTimelineOrChat() {
        // Scene 1 must map to the timeline and scene 0 to a chat session.
        Native.ShareTextWX("hello", 1);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        Native.ShareTextWX("hello", 0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) sent()).scene);
    }

    @Test
    public void shareImageSendsImageAndThumbnailOfExistingFile() throws Exception {
        Native.ShareImageWX(image, 0);
        WXMediaMessage msg = ((SendMessageToWX.Req) sent()).message;
        // The image keeps its full 320 width, while the thumbnail is scaled to 128×72, the same
        // shape at 0.4 × 320 by 0.4 × 180.
        assertEquals(320, decode(((WXImageObject) msg.mediaObject).imageData).getWidth());
        Bitmap thumb = decode(msg.thumbData);
        assertEquals(128, thumb.getWidth());
        assertEquals(72, thumb.getHeight());

        // A one-byte file that cannot be decoded and a file that does not exist must both send
        // nothing.
        Files.write(new File(image).toPath(), new byte[]{1});
        Native.ShareImageWX(image, 0);
        Native.ShareImageWX(image + ".missing", 0);
        assertTrue(WXAPIFactory.sentRequests.isEmpty());
    }

    @Test
    public void shareUrlSendsPageWithThumbnailWhenImageExists() {
        Native.ShareUrlWX("https://example.com/", "Title", "Desc", image, 1);
        WXMediaMessage msg = ((SendMessageToWX.Req) sent()).message;
        assertEquals("https://example.com/", ((WXWebpageObject) msg.mediaObject).webpageUrl);
        assertEquals("Title", msg.title);
        assertEquals("Desc", msg.description);
        // Unlike the image share, the page thumbnail keeps its full 180 height.
        assertEquals(180, decode(msg.thumbData).getHeight());

        Native.ShareUrlWX("https://example.com/", "Title", "Desc", image + ".missing", 1);
        // A page whose image file does not exist is still sent, only without a thumbnail.
        assertNull(((SendMessageToWX.Req) sent()).message.thumbData);
    }

    @Test
    public void payPutsEachValueInItsField() {
        Native.payWX("a", "b", "c", "d", "e", "f", "g");
        PayReq req = (PayReq) sent();
        // Joining the fields in order catches swapped arguments: the seven values must land in
        // appId, partnerId, prepayId, packageValue, nonceStr, timeStamp and sign.
        assertEquals("abcdefg", req.appId + req.partnerId + req.prepayId + req.packageValue + req.nonceStr + req.timeStamp + req.sign);
    }

    @Test
    public void showWebViewOpensUrl() {
        Native.showWebView("https://example.com/help");
        // The URL must be opened by an ACTION_VIEW intent started from the activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
    }

    @Test
    public void grantedRecordingWritesSamplesIntoWavFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicInteger fed = new AtomicInteger();
        // Hands out the bytes 0, 1, 2 and so on until 3000 in all, then returns 0 on every read,
        // so exactly 3000 bytes are written whatever the buffer size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int n = Math.min(sizeInBytes, 3000 - fed.get());
                for (int i = 0; i < n; i++) {
                    audioData[offsetInBytes + i] = (byte) fed.getAndIncrement();
                }
                return n;
            }
        });
        // The recording is written into this directory, so it must exist first.
        Environment.getExternalStorageDirectory().mkdirs();

        // Returns 1 now that both permissions are granted and recording has started.
        assertEquals(1, Native.startSoundRecord());
        // Polls every 10 ms, at most 500 times (about 5 s), until the source has handed out all
        // 3000 bytes.
        for (int waited = 0; fed.get() < 3000 && waited < 500; waited++) {
            Thread.sleep(10);
        }
        String path = Native.stopSoundRecord();

        assertEquals(new File(Environment.getExternalStorageDirectory(), "soundRecord.wav").getPath(), path);
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // For 3000 data bytes, the RIFF size is 36 + 3000, the data size is 3000, the file is 44 +
        // 3000 long, and the last byte is the last one fed.
        assertEquals(36 + 3000, header.getInt(4));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(3000, header.getInt(40));
        assertEquals(44 + 3000, wav.length);
        assertEquals((byte) 2999, wav[wav.length - 1]);
    }

    @Test
    public void getLocationJoinsFirstTwoAddressLines() {
        AppActivity.curlocation = null;
        // With no fix, getLocation returns a fixed placeholder in the same four comma-separated
        // fields: latitude, longitude, address, locality.
        assertEquals("0,0,位置不可知,0", Native.getLocation());

        AppActivity.curlocation = new Location("gps");
        AppActivity.curlocation.setLatitude(31.25);
        GeocodingService.found = new Address(Locale.CHINA);
        GeocodingService.found.setLocality("Shanghai");
        GeocodingService.found.setAddressLine(0, "Road");
        // A single address line is used as is; two lines are joined with a space, and the locality
        // comes after them.
        assertEquals("31.25,0.0,Road,Shanghai", Native.getLocation());
        GeocodingService.found.setAddressLine(1, "District");
        assertEquals("31.25,0.0,Road District,Shanghai", Native.getLocation());

        GeocodingService.found = null;
        // When the lookup throws, only the latitude, the longitude and an empty address field
        // remain.
        assertEquals("31.25,0.0,", Native.getLocation());
    }

    @Test
    public void saveToAlbumRewritesAsPngAndAddsToGallery() throws Exception {
        // The file must be rewritten as PNG (bytes 1 to 3 of a PNG read "PNG"), inserted into
        // MediaStore's external images as textureName, and announced by a media-scan broadcast of
        // its Uri.
        Native.saveToAlbum(image);

        assertEquals("PNG", new String(Files.readAllBytes(new File(image).toPath()), 1, 3));
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("textureName", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Uri.fromFile(new File(image)), broadcasts.get(broadcasts.size() - 1).getData());

        Files.write(new File(image).toPath(), new byte[]{1});
        // A file that cannot be decoded must be left untouched at one byte.
        Native.saveToAlbum(image);
        assertEquals(1, new File(image).length());
    }
}
