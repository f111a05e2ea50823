/*
 * Lets the user pick an animated expression from paged grids, hold a button to record a voice
 * clip, replay it, then upload the clip to a configurable server and share the returned play link
 * to the WX app as a webpage message. init builds the default category's pager and starts worker
 * threads that check network, storage and WX install and load the share title. UI callbacks set
 * shared fields: the selected category and item, the current gif id and the recording path. Worker
 * threads for stopping recording, playback and upload read those fields, poll bRecording, and
 * report back through mHandler.
 */
package com.cynoria.bqtalk.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cynoria.bqtalk.Constants;
import com.cynoria.bqtalk.R;
import com.cynoria.view.GifView;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The activity is its own listener: init registers it as click listener on the category, dialog
 * and share buttons and as touch listener on the record button, and it also receives WX SDK
 * request and response callbacks.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler, View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

    /**
     * Message codes consumed by mHandler, which turns them into toasts or toggles the sending
     * overlay; worker threads post these codes because Android views may only be touched from the
     * main thread.
     */
    public static final int MSG_NET_CONNECTED_FALSE = 1;
    public static final int MSG_SDCARD_FALSE = 2;
    public static final int MSG_WX_INSTALLED_FLASE = 3;
    public static final int MSG_RECORDING_TOO_SHORT = 4;
    public static final int MSG_START_SHOW_SENDING = 5;
    public static final int MSG_STOP_SHOW_SENDING = 6;

    /**
     * Set true on ACTION_DOWN and cleared only by the stopRecording worker about one second after
     * release; it is volatile because the playback and upload threads spin on it with 100 ms
     * sleeps until the recording file is finalized.
     */
    private static volatile boolean bRecording = false;
    /**
     * Wall-clock millis taken just after the recorder starts; ACTION_UP subtracts it from the
     * release time to reject holds of 1000 ms or less.
     */
    private static long mRecordingStartTime = 0;
    /**
     * True from the moment the playback worker starts the player until natural completion or
     * stopPlaying; the play button uses it to choose between starting and stopping.
     */
    private static boolean bPlaying = false;

    /**
     * Path of the latest recording, set by startRecording and read by playback and both upload
     * threads. It is null until the first recording, in which case new File(null) throws inside
     * the upload thread and the catch logs it.
     */
    private static String mFilePath = null;

    /**
     * Results of the environment checks, written on a worker thread by DoCheckNetworkAndSDCard at
     * startup and on the UI thread by DoCheckSharePrepare; onTouch reads isSDCardAvailable and the
     * share buttons read the other two.
     */
    private static boolean isNetConnected = false;
    private static boolean isSDCardAvailable = false;
    private static boolean isWXInstalled = false;

    /**
     * Title put on shared messages; null until DoGetConfig's thread finishes, then the stored,
     * server-provided or built-in fallback text.
     */
    private static String sMsgTitle = null;

    private String LOG_TAG = "BQTalk";

    /**
     * Created and registered with Constants.APP_ID in init; every sendReq goes through it.
     */
    private IWXAPI wx_api;
    /**
     * Recording overlay shown while the record button is held; mGifViewRecording plays the
     * recording animation inside it.
     */
    View mViewRecording;
    GifView mGifViewRecording;
    /**
     * mViewPlay is the play dialog shown after a long enough recording; mViewSending is the
     * overlay toggled by MSG_START_SHOW_SENDING and MSG_STOP_SHOW_SENDING during an upload.
     */
    View mViewPlay;
    View mViewSending;

    /**
     * Grid cells per page; the page count and the page-to-index mapping in both item click
     * listeners derive from it, and with four columns it gives two rows per page.
     */
    private static int mItemNumInAPage = 8;

    /**
     * Pager state rebuilt by ShowBQItems: listPage holds one GridView per page and mTextViewsPoint
     * one indicator dot per page, so both always have the same length.
     */
    ViewPager mViewPagerBQ;
    MyPagerAdapter mPagerAdapter;
    MyPageChangeListener mPageChangeListener;
    ArrayList<View> listPage;
    ViewGroup mViewGroupMain, mViewGroupPoint;
    TextView[] mTextViewsPoint;
    ImageView mImageViewPlay;
    TextView mTextViewPlayTime;

    Button mButtonMgg, mButtonMmm, mButtonZxh, mButtonBbj;
    /**
     * Currently highlighted category button; onClick clears its background before moving the
     * highlight to the clicked button.
     */
    private Button mButtonSelected;
    Button mButtonRecord;
    Button mButtonDialogCancle;
    Button mButtonPlay;
    Button mButtonWeixin, mButtonPengyouquan;

    /**
     * 1-based category number sent as typeid; for the category buttons it is the mGifIds row index
     * plus one, so row 4 is category 5.
     */
    private int mClassIdSelected = 0;
    /**
     * Global expression number sent as picid. Each category's items are numbered on from the
     * previous category: rows start at 1, 32, 75, 99 and 108, matching row lengths 31, 43, 24 and
     * 9.
     */
    private int mItemIdSelected = 0;
    /**
     * Drawable id of the gif in the main preview; the share threads map it through mMapGifPic for
     * the thumbnail and DoSetPlayingGif shows it in the play dialog.
     */
    private int mCurGifId = 0;
    /**
     * Main preview gif view and the play dialog's gif view. Both are replaced by new GifView
     * instances whenever their image changes, so code must read the field each time rather than
     * keep a reference.
     */
    GifView gf = null;
    GifView gf2 = null;
    /**
     * Pixel edge for a 150 dp square, recomputed by each init method and reused when gif views are
     * rebuilt.
     */
    int gif_len_px = 0;

    /**
     * One recorder per recording: created by startRecording, then stopped, released and nulled by
     * the stopRecording worker.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Created by the playback worker; released on prepare failure, on natural completion or by
     * stopPlaying.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before
     * truncation: 150 dp at density 2.0 gives 300.5, truncated to 300, and at density 1.5 gives
     * 225.5, truncated to 225.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5F);
    }

    /**
     * Inverse of dip2px with the same rounding: 300 px at density 2.0 gives 150.5, truncated to
     * 150.
     */
    public  static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * init inflates its own copy of the main layout and sets it as content at the end, replacing
     * the view set here. An IOException from init is only logged, leaving whatever setup ran
     * before it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        try {
            init();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Turns on the analytics library's debug mode and records the page-entry event.
        MobclickAgent.setDebugMode(true);
        MobclickAgent.onEvent(this,"EnterMainPage");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The paired onResume and onPause calls let the analytics library measure how long the
        // activity stays in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Records the exit event before cleaning up the recording directory.
        MobclickAgent.onEvent(this,"ExitMainPage");

        // Deletes every recording under bqtalk_files and then the directory itself, so recordings
        // do not outlive the activity; nothing is deleted when external storage is not mounted.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String mDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/bqtalk_files";
            File dir = new File(mDir);
            if(dir.isDirectory() && dir.exists()) {
                String[] files = dir.list();
                for(int i=0; i<files.length; i++) {
                    Log.d(LOG_TAG,"delete file|"+mDir+"/"+files[i]);
                    File file_tmp = new File(mDir+"/"+files[i]);
                    file_tmp.delete();
                }
                Log.d(LOG_TAG,"delete dir|"+mDir);
                // File.delete removes a directory only when it is empty, so this succeeds only if
                // every file deletion above succeeded.
                dir.delete();
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened, so callers must check; the caller owns the
     * returned stream and must close it.
     */
    public InputStream getFromAssets(String fileName){
        InputStream in = null;
        try {
            in = getResources().getAssets().open(fileName);
        } catch (IOException e) {
            Log.d(LOG_TAG,"open assets fail...");
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Posts the bundled testvoice.wav asset as multipart part voicedata to a fixed test endpoint
     * on a new thread, logging the status line and body; any error is only printed.
     */
    private void testHttpPost() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream testVoiceIs = getFromAssets("testvoice.wav");
                    HttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                    String url = "http://10.66.62.173/test/upload.php";
                    HttpPost httppost = new HttpPost(url);

                    MultipartEntity mpEntity = new MultipartEntity();
                    InputStreamBody isb = new InputStreamBody(testVoiceIs, "testvoice.wav");
                    mpEntity.addPart("voicedata", isb);

                    httppost.setEntity(mpEntity);
                    Log.d(LOG_TAG, "executing request " + httppost.getRequestLine());
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();
                    Log.d(LOG_TAG, "" + response.getStatusLine());
                    if (resEntity != null)
                        Log.d(LOG_TAG, "" + EntityUtils.toString(resEntity));
                    if (resEntity != null)
                        resEntity.consumeContent();
                    httpclient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void init() throws IOException {
        // 注册微信
        wx_api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        // Registering the app id must happen before any sendReq from the share paths.
        wx_api.registerApp(Constants.APP_ID);

        // Inflates a fresh copy of the main layout; every later lookup in init goes through this
        // copy, which becomes the content view at the end.
        mViewGroupMain = (ViewGroup)getLayoutInflater().inflate(R.layout.main, null);

        listPage = new ArrayList<View>();
        // The first grid uses mGifs4 and mPics4, the same content as row 4 of mGifIds and mPicIds,
        // matching the default category 5 set below.
        int mTotalItemNum = mGifs4.length;
        int mPageNum = 0;
        if(mTotalItemNum>0) {
            // Ceiling division: 24 items give (24 - 1) / 8 + 1 = 3 pages, while zero items leave 0
            // pages and an empty pager.
            mPageNum = (mTotalItemNum-1)/mItemNumInAPage + 1;
        }
        // Each page is its own four-column GridView whose SimpleAdapter binds the static picture
        // under key gif_item to imageview_item in pager_item.
        for(int i=0; i<mPageNum; i++) {
            GridView mGridView = new GridView(this);
            mGridView.setNumColumns(4);
            mGridView.setHorizontalSpacing(10);
            mGridView.setVerticalSpacing(10);
            mGridView.setColumnWidth(70);
            mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            // Fills page i with items i*8 through (i+1)*8 - 1, stopping at the array end, so the
            // last page may be partial.
            for(int j=i*mItemNumInAPage; j<(i+1)*mItemNumInAPage && j<mTotalItemNum; j++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("gif_item", mPics4[j] );
                items.add(item);
            }
            SimpleAdapter adapter = new SimpleAdapter(this,items,
                    R.layout.pager_item,
                    new String[]{"gif_item"},
                    new int[]{R.id.imageview_item});
            mGridView.setAdapter(adapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Converts the page-local position to an index into the category array: page
                    // 1, position 3 gives 1*8 + 3 = 11. The page is read from the mViewPagerBQ
                    // field at click time, so it reflects whichever pager is installed.
                    int index = mViewPagerBQ.getCurrentItem() * mItemNumInAPage + position;
                    // Adds the category's starting global number: with class 5 and index 11,
                    // mItemIdSelected becomes 119. If mClassIdSelected is outside 1..5 the
                    // previous value stays.
                    if(mClassIdSelected==1) {
                        mItemIdSelected = index + 1;
                    } else if(mClassIdSelected==2) {
                        mItemIdSelected = index + 32;
                    } else if(mClassIdSelected==3) {
                        mItemIdSelected = index + 75;
                    } else if(mClassIdSelected==4) {
                        mItemIdSelected = index + 99;
                    } else if(mClassIdSelected==5) {
                        mItemIdSelected = index + 108;
                    }
                    Log.d(LOG_TAG,"onItemClick|"+position+"|"+mViewPagerBQ.getCurrentItem()+"|"+index+"|"+mItemIdSelected);
                    // These listeners always index mGifs4; ShowBQItems later installs new grids
                    // whose listeners index the chosen category's array.
                    DoChangeGif(mGifs4[index]);
                }
            });

            listPage.add(mGridView);
        }

        // One indicator dot per page with the first marked current; the dots are children of
        // viewGroup_indicator, and MyPageChangeListener updates them by child index.
        mTextViewsPoint = new TextView[listPage.size()];
        mViewGroupPoint = (ViewGroup)mViewGroupMain.findViewById(R.id.viewGroup_indicator);

        for (int i = 0; i < listPage.size(); i ++) {
            TextView textView = new TextView(this);
            // 25 x 25 px dots with 20 px horizontal padding.
            textView.setLayoutParams(new ViewGroup.LayoutParams(25, 25));
            textView.setPadding(20, 0, 20, 0);

            mTextViewsPoint[i] = textView;

            if(i == 0) {
                mTextViewsPoint[i].setBackgroundResource(R.drawable.indicator_current);
            } else {
                mTextViewsPoint[i].setBackgroundResource(R.drawable.indicator_default);
            }
            mViewGroupPoint.addView(mTextViewsPoint[i]);
        }

        // The pager takes its pages from listPage through MyPagerAdapter, which reads the field on
        // every call, so replacing listPage changes what a pager shows.
        mViewPagerBQ = (ViewPager) mViewGroupMain.findViewById(R.id.viewPager);
        mPagerAdapter = new MyPagerAdapter();
        mViewPagerBQ.setAdapter(mPagerAdapter);

        mPageChangeListener = new MyPageChangeListener();
        mViewPagerBQ.setOnPageChangeListener(mPageChangeListener);

        mButtonMgg = (Button)mViewGroupMain.findViewById(R.id.button_mgg);
        mButtonMgg.setOnClickListener(this);
        mButtonMmm = (Button)mViewGroupMain.findViewById(R.id.button_mmm);
        mButtonMmm.setOnClickListener(this);
        mButtonZxh = (Button)mViewGroupMain.findViewById(R.id.button_zxh);
        mButtonZxh.setOnClickListener(this);
        mButtonBbj = (Button)mViewGroupMain.findViewById(R.id.button_bbj);
        mButtonBbj.setOnClickListener(this);
        // bbj is highlighted first, matching the default category 5, which is row 4.
        mButtonSelected = mButtonBbj;
        mButtonSelected.setBackgroundResource(R.drawable.navitem_bg);

        mButtonRecord = (Button)mViewGroupMain.findViewById(R.id.button_record);
        // The record button takes raw touches rather than clicks so that press and release can
        // start and stop recording.
        mButtonRecord.setOnTouchListener(this);

        // The default preview is dy_108, the first item of category 5, so mItemIdSelected starts
        // at 108, consistent with the +108 offset used for that category.
        DoInitGif(R.drawable.dy_108);
        DoInitPlayingGif(R.drawable.dy_108);
        mClassIdSelected = 5;
        mItemIdSelected = 108;

        // Both calls return at once after starting worker threads, so the check flags and
        // sMsgTitle may still be unset when init finishes.
        DoCheckNetworkAndSDCard();

        DoGetConfig();

        // 录音
        mViewRecording = mViewGroupMain.findViewById(R.id.relativelayout_recording);
        mGifViewRecording = (GifView) mViewGroupMain.findViewById(R.id.gifview_recording);
        // The recording animation uses the same 150 dp square as the preview gifs.
        gif_len_px = dip2px(WXEntryActivity.this,150);
        Log.d(LOG_TAG,"150dp----px:"+gif_len_px);
        mGifViewRecording.setShowDimension(gif_len_px, gif_len_px);
        mGifViewRecording.setGifImageType(GifView.GifImageType.WAIT_FINISH);
        mGifViewRecording.setGifImage(R.drawable.dy_recording);

        // Overlays start hidden; onTouch, the play and cancel buttons and mHandler toggle their
        // visibility later.
        mViewRecording.setVisibility(View.INVISIBLE);

        // 播放
        mViewPlay = mViewGroupMain.findViewById(R.id.relativelayout_play);
        mViewPlay.setVisibility(View.INVISIBLE);
        mButtonDialogCancle  = (Button)mViewGroupMain.findViewById(R.id.button_dialog_cancle);
        mButtonDialogCancle.setOnClickListener(this);
        mImageViewPlay = (ImageView) mViewGroupMain.findViewById(R.id.imageview_play);
        mTextViewPlayTime = (TextView) mViewGroupMain.findViewById(R.id.textview_playtime);
        mButtonPlay = (Button)mViewGroupMain.findViewById(R.id.button_play);
        mButtonPlay.setOnClickListener(this);
        mButtonWeixin = (Button)mViewGroupMain.findViewById(R.id.button_weixin);
        mButtonWeixin.setOnClickListener(this);
        mButtonPengyouquan = (Button)mViewGroupMain.findViewById(R.id.button_pengyouquan);
        mButtonPengyouquan.setOnClickListener(this);

        mViewSending = mViewGroupMain.findViewById(R.id.relativelayout_play_dialog_sending);
        mViewSending.setVisibility(View.INVISIBLE);

        // Makes the inflated copy the visible content, replacing the layout set in onCreate.
        setContentView(mViewGroupMain);
    }

    /**
     * Configures the layout's gif_show view as the main preview and records its drawable in
     * mCurGifId, which the share and play-dialog code read. It must run before DoChangeGif, which
     * needs gf attached to a RelativeLayout parent.
     */
    private void DoInitGif(Integer mGifId) {
        gf = (GifView) mViewGroupMain.findViewById(R.id.gif_show);
        gif_len_px = dip2px(WXEntryActivity.this,150);
        Log.d(LOG_TAG,"150dp----px:"+gif_len_px);
        gf.setShowDimension(gif_len_px, gif_len_px);
        gf.setGifImageType(GifView.GifImageType.WAIT_FINISH);
        gf.setGifImage(mGifId);
        gf.setOnClickListener(currentBQClickListener);
        mCurGifId = mGifId;
    }

    /**
     * Swaps the preview by building a new GifView in the same parent with the old view's layout
     * params, so the new view keeps the old position rules; erase is called on the old view before
     * it is detached.
     */
    private void DoChangeGif(Integer mGifId) {
        RelativeLayout wrapper=(RelativeLayout)(gf.getParent());
        // 先移除旧的GifView，再添加新的
        gf.erase();
        wrapper.removeView(gf);
        ViewGroup.LayoutParams layoutParams = gf.getLayoutParams();
        // The new view uses the application context, and its size, image type and click listener
        // are set again because nothing carries over from the removed view.
        gf = new GifView(getApplicationContext());
        gf.setShowDimension(gif_len_px, gif_len_px);
        gf.setGifImageType(GifView.GifImageType.WAIT_FINISH);
        gf.setLayoutParams(layoutParams);
        gf.setOnClickListener(currentBQClickListener);
        wrapper.addView(gf);
        gf.setGifImage(mGifId);

        // Keeps mCurGifId in step with the displayed gif; the play dialog and the share thumbnail
        // both read it.
        mCurGifId = mGifId;
    }

    /**
     * Sets up the play dialog's gif view gf2 like the main preview; unlike DoInitGif it leaves
     * mCurGifId untouched.
     */
    private void DoInitPlayingGif(Integer mGifId) {
        gf2 = (GifView) mViewGroupMain.findViewById(R.id.gif_show2);
        gif_len_px = dip2px(WXEntryActivity.this,150);
        Log.d(LOG_TAG,"150dp----px:"+gif_len_px);
        gf2.setShowDimension(gif_len_px, gif_len_px);
        gf2.setGifImageType(GifView.GifImageType.WAIT_FINISH);
        gf2.setGifImage(mGifId);
        gf2.setOnClickListener(currentBQClickListener);
    }

    /**
     * Replaces gf2 with a new GifView showing mCurGifId, using the same detach-and-reattach steps
     * as DoChangeGif; onTouch calls it right before showing the play dialog so the dialog shows
     * the current selection.
     */
    private void DoSetPlayingGif () {
        RelativeLayout wrapper=(RelativeLayout)(gf2.getParent());
        gf2.erase();
        wrapper.removeView(gf2);
        ViewGroup.LayoutParams layoutParams = gf2.getLayoutParams();
        gf2 = new GifView(getApplicationContext());
        gf2.setShowDimension(gif_len_px, gif_len_px);
        gf2.setGifImageType(GifView.GifImageType.WAIT_FINISH);
        gf2.setLayoutParams(layoutParams);
        gf2.setOnClickListener(currentBQClickListener);
        wrapper.addView(gf2);
        gf2.setGifImage(mCurGifId);
    }

    /**
     * Resolves the share title on a worker thread, preferring the server value and saving
     * whichever title is chosen under sMsgTitle in the config preferences.
     */
    private void DoGetConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                    sMsgTitle = preferences.getString("sMsgTitle", null);
                    Log.d(LOG_TAG,"getSharedPreferences|" + sMsgTitle);
                    // First run: nothing is stored, so a failed server fetch falls back to the
                    // built-in text, which is stored so later runs take the else branch.
                    if(sMsgTitle==null) {
                        String sMsgTitleTmp = DoGetConfigFormServer();
                        if (sMsgTitleTmp==null) {
                            sMsgTitle = "自己录的玩，不要笑我啊，亲~";
                        } else {
                            sMsgTitle = sMsgTitleTmp;
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("sMsgTitle", sMsgTitle);
                        // commit blocks until the preference is written; this runs on the worker
                        // thread, not the UI thread.
                        editor.commit();
                    } else {
                        String sMsgTitleTmp = DoGetConfigFormServer();
                        if(sMsgTitleTmp!=null) {
                            sMsgTitle = sMsgTitleTmp;
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("sMsgTitle", sMsgTitle);
                        editor.commit();
                    }
                    Log.d(LOG_TAG,"getFromServer|" + sMsgTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Base URL for every server call, read from the sServerUrl preference on each call with a
     * built-in default; callers append paths starting with a slash, so the stored value should not
     * end with one.
     */
    private String getServerUrl() {
        return getSharedPreferences("config", Context.MODE_PRIVATE).getString("sServerUrl", "http://203.0.113.10");
    }

    /**
     * Blocking HTTP call, so it runs only from a worker thread. Returns the server's sMsgTitle
     * when ret is 0, and null on any other ret or on any exception: network, permission, missing
     * JSON key or a body with no brace-wrapped line.
     */
    private String DoGetConfigFormServer() {
        String url = getServerUrl() + "/bqtalk/public/getconfig.php";
        Log.d(LOG_TAG,url);
        String sRet = null;

        try {
            // The device id and Wi-Fi MAC go into the request body; if reading them throws, the
            // catch returns null and no request is sent.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String sIMEI = tm.getDeviceId();

            WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String sMAC = info.getMacAddress();

            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httppost = new HttpPost(url);

            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            // The request JSON travels as a single URL-encoded form field named jsonString.
            JSONObject jsonObjectReq = new JSONObject();
            jsonObjectReq.put("app_name", "bqtalk");
            jsonObjectReq.put("app_platform", "Android");
            jsonObjectReq.put("app_version", "1.0");
            jsonObjectReq.put("IMEI", sIMEI);
            jsonObjectReq.put("MAC", sMAC);
            nameValuePair.add(new BasicNameValuePair("jsonString", jsonObjectReq.toString()));
            Log.d(LOG_TAG, jsonObjectReq.toString());

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            Log.d(LOG_TAG, "executing request " + httppost.getRequestLine());
            HttpResponse response = httpclient.execute(httppost);
            Log.d(LOG_TAG, "getStatusLine|" + response.getStatusLine());

            StringBuilder builder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Keeps only lines that start with an opening brace and end with a closing brace,
            // concatenated, so other text in the response is ignored; two such lines would join
            // into invalid JSON and throw.
            for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
                Log.d(LOG_TAG, ">>>>>>" + s + "|" + s.length());
                if(s.length()>0 && s.charAt(0)=='{' && s.charAt(s.length()-1)=='}') {
                    builder.append(s);
                }
            }
            httpclient.getConnectionManager().shutdown();
            String str = builder.toString();
            Log.d(LOG_TAG,"json:"+str);
            // getInt and getString throw when a key is missing, which sends control to the catch
            // and yields null.
            JSONObject jsonObjectRsp = new JSONObject(str);
            int ret = jsonObjectRsp.getInt("ret");
            String retmsg = jsonObjectRsp.getString("sRetMsg");
            String msgtitle = jsonObjectRsp.getString("sMsgTitle");
            Log.d(LOG_TAG,"ret:"+ret+"|retmsg:"+retmsg+"|msgtitle:"+msgtitle);
            if(ret==0) {
                sRet = msgtitle;
            }
            return sRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRet;
    }

    /**
     * Turns a string made purely of six-character escapes (a backslash, the letter u and four hex
     * digits) into characters: each group skips its first two characters and reads the rest as
     * hex, so 0041 gives 4*16 + 1 = 65, the letter A. Null becomes empty, strings without the
     * escape marker return unchanged, and a trailing partial group is dropped.
     */
    public String revert(String str) {
        if (str == null) str = "";
        if (str.indexOf("\\u") == -1) return str;
        StringBuffer sb = new StringBuffer(1000);
        for (int i = 0; i <= str.length()-6; i += 6) {
            String s = str.substring(i, i + 6);
            String code = s.substring(2);
            int ch = 0;
            for (int j = 0; j < code.length(); j++) {
                char ss = code.charAt(j);
                int n = 0;
                // Only lowercase a to f map to 10 to 15; every other character is taken as its
                // code minus the code of '0', which gives the right value for decimal digits.
                switch (ss) {
                    case 'a':
                        n = 10;
                        break;
                    case 'b':
                        n = 11;
                        break;
                    case 'c':
                        n = 12;
                        break;
                    case 'd':
                        n = 13;
                        break;
                    case 'e':
                        n = 14;
                        break;
                    case 'f':
                        n = 15;
                        break;
                    default:
                        n = ss-'0';
                }
                // Positional weight: in a four-digit code, digit j is multiplied by 16 to the
                // power 3 - j.
                ch += n * (int) Math.pow(16, (code.length() - j -1));
            }
            sb.append((char) ch);
        }
        str = sb.toString();
        return str;
    }

    /**
     * Runs the startup checks on a worker thread, updating the static flags and preparing the
     * recording directory that getFilePath writes into.
     */
    private void DoCheckNetworkAndSDCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isNetConnected = CheckisNetworkConnected(WXEntryActivity.this);
                    if(!isNetConnected) {
                        // The no-network toast is posted to mHandler only after a 2 s pause.
                        Thread.sleep(2000);

                        Message msg = new Message();
                        msg.what = MSG_NET_CONNECTED_FALSE;
                        mHandler.sendMessage(msg);
                    }
                    Log.d(LOG_TAG,"isNetConnected:"+isNetConnected);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Recording is allowed only when external storage is mounted; onTouch reads
                // isSDCardAvailable and refuses to record otherwise.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    isSDCardAvailable=true;

                    String mDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/bqtalk_files";
                    File dir = new File(mDir);
                    // An existing directory is deleted and recreated. File.delete removes only an
                    // empty directory and mkdir just returns false if it already exists, so either
                    // way the directory is present for getFilePath.
                    if(dir.isDirectory() && dir.exists()) {
                        Log.d(LOG_TAG,mDir+"|is exist");
                        dir.delete();
                        Log.d(LOG_TAG,mDir+"|delete()");
                    }
                    dir.mkdir();
                    Log.d(LOG_TAG,mDir+"|mkdir()");
                } else {
                    isSDCardAvailable=false;
                }
                Log.d(LOG_TAG,"isSDCardAvailable:"+isSDCardAvailable);

                try {
                    // Scans the installed packages off the UI thread; a failure leaves
                    // isWXInstalled false.
                    isWXInstalled = CheckisWXInstalled(WXEntryActivity.this);
                    Log.d(LOG_TAG,"isWXInstalled:"+isWXInstalled);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Calls run() on the Runnable directly, so both checks execute synchronously on the calling UI
     * thread; that is what lets onClick read isNetConnected and isWXInstalled right afterwards.
     * Failures post toast messages that appear once onClick returns; with no network it returns
     * before the install check, leaving isWXInstalled at its previous value.
     */
    private void DoCheckSharePrepare() {
        new Runnable() {
            @Override
            public void run() {
                try {
                    isNetConnected = CheckisNetworkConnected(WXEntryActivity.this);
                    if(!isNetConnected) {
                        Message msg = new Message();
                        msg.what = MSG_NET_CONNECTED_FALSE;
                        mHandler.sendMessage(msg);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    isWXInstalled = CheckisWXInstalled(WXEntryActivity.this);
                    if(!isWXInstalled) {
                        Message msg = new Message();
                        msg.what = MSG_WX_INSTALLED_FLASE;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.run();
    }

    // 实现判断网络连接Tips
    public boolean CheckisNetworkConnected(Context context) {
        // A null context or no active network gives false; otherwise the active network's
        // isAvailable decides.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    // 实现判断是否安装微信Tips
    public boolean CheckisWXInstalled(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        // Linear scan for the WX app's package name; false when the list is null or nothing
        // matches.
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so it
     * runs on the main looper; worker threads post here to show toasts and toggle mViewSending.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_NET_CONNECTED_FALSE:
                    ShowToast("网络未连接，请连接网络");
                    break;
                case MSG_SDCARD_FALSE:
                    ShowToast("SD卡已拔出,录音功能暂不可用");
                    break;
                case MSG_WX_INSTALLED_FLASE:
                    ShowToast("未安装微信，请先安装");
                    break;
                case MSG_RECORDING_TOO_SHORT:
                    ShowToast("录音时间太短");
                    break;
                case MSG_START_SHOW_SENDING:
                    mViewSending.setVisibility(View.VISIBLE);
                    break;
                // MSG_STOP_SHOW_SENDING falls through into default, which only breaks.
                case MSG_STOP_SHOW_SENDING:
                    mViewSending.setVisibility(View.INVISIBLE);
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Short toast anchored bottom-center. It must be called on the UI thread, which is why worker
     * threads go through mHandler instead.
     */
    private void ShowToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Rebuilds the expression pager for row mIndex of mGifIds and mPicIds: a new page list, fresh
     * indicator dots and a new ViewPager placed where the old one was. The caller sets
     * mClassIdSelected afterwards, which is fine because item clicks read it at click time.
     */
    private void ShowBQItems(int mIndex) {
        mViewGroupMain = (ViewGroup)getLayoutInflater().inflate(R.layout.main, null);
        // The old pager's parent and layout params are reused so the new pager takes exactly the
        // same slot.
        RelativeLayout wrapper = (RelativeLayout)(mViewPagerBQ.getParent());
        wrapper.removeView(mViewPagerBQ);

        listPage = new ArrayList<View>();
        // final so the click listener can capture this category's gif array; row 1 with 43 items
        // yields 6 pages, the last holding indices 40 to 42.
        final Integer[] mGifs = mGifIds[mIndex];
        int mTotalItemNum = mGifs.length;
        Log.d(LOG_TAG,"class index:"+mIndex+"|total bq num:"+mTotalItemNum);
        int mPageNum = 0;
        if(mTotalItemNum>0) {
            mPageNum = (mTotalItemNum-1)/mItemNumInAPage + 1;
        }
        for(int i=0; i<mPageNum; i++) {
            GridView mGridView = new GridView(this);
            mGridView.setNumColumns(4);
            mGridView.setHorizontalSpacing(10);
            mGridView.setVerticalSpacing(10);
            mGridView.setColumnWidth(70);
            mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for(int j=i*mItemNumInAPage; j<(i+1)*mItemNumInAPage && j<mTotalItemNum; j++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("gif_item", mPicIds[mIndex][j]);
                items.add(item);
            }
            SimpleAdapter adapter = new SimpleAdapter(this,items,
                    R.layout.pager_item,
                    new String[]{"gif_item"},
                    new int[]{R.id.imageview_item});
            mGridView.setAdapter(adapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Same mapping as in init but against this category: in class 2, page 5
                    // position 2 gives index 42 and item 42 + 32 = 74, which matches dy_74 at
                    // mGifs[42].
                    int index = mViewPagerBQ.getCurrentItem() * mItemNumInAPage + position;
                    if(mClassIdSelected==1) {
                        mItemIdSelected = index + 1;
                    } else if(mClassIdSelected==2) {
                        mItemIdSelected = index + 32;
                    } else if(mClassIdSelected==3) {
                        mItemIdSelected = index + 75;
                    } else if(mClassIdSelected==4) {
                        mItemIdSelected = index + 99;
                    } else if(mClassIdSelected==5) {
                        mItemIdSelected = index + 108;
                    }
                    Log.d(LOG_TAG,"onItemClick|"+position+"|"+mViewPagerBQ.getCurrentItem()+"|"+index+"|"+mItemIdSelected);
                    DoChangeGif(mGifs[index]);
                }
            });

            listPage.add(mGridView);
        }

        mTextViewsPoint = new TextView[listPage.size()];
        Log.d("","before:"+mViewGroupPoint.getChildCount());
        // Old dots are removed first; otherwise the indicator would still show the previous
        // category's dots ahead of the new ones.
        mViewGroupPoint.removeAllViews();
        Log.d("","after:"+mViewGroupPoint.getChildCount());

        for (int i = 0; i < listPage.size(); i ++) {
            TextView textView = new TextView(this);
            textView.setLayoutParams(new ViewGroup.LayoutParams(25, 25));
            textView.setPadding(20, 0, 20, 0);

            mTextViewsPoint[i] = textView;

            if(i == 0) {
                mTextViewsPoint[i].setBackgroundResource(R.drawable.indicator_current);
            } else {
                mTextViewsPoint[i].setBackgroundResource(R.drawable.indicator_default);
            }
            mViewGroupPoint.addView(mTextViewsPoint[i]);
        }

        // The new ViewPager shares mPagerAdapter, which now reads the new listPage, and the same
        // page-change listener; it starts on page 0, matching the first dot marked current.
        ViewGroup.LayoutParams mPagerParams = mViewPagerBQ.getLayoutParams();
        mViewPagerBQ = new ViewPager(getApplicationContext());
        mViewPagerBQ.setAdapter(mPagerAdapter);
        mViewPagerBQ.setOnPageChangeListener(mPageChangeListener);
        wrapper.addView(mViewPagerBQ, mPagerParams);
    }

    /**
     * Serves prebuilt page views from listPage: instantiateItem adds the page view to the pager
     * and returns that view as its key, isViewFromObject compares by identity, and destroyItem
     * removes the view again.
     */
    class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return listPage.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager viewPager = (ViewPager) container;
            viewPager.removeView(listPage.get(position));
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        /**
         * POSITION_NONE marks every page as changed, so when the data set changes the pager drops
         * and re-creates all pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager viewPager = (ViewPager) container;
            viewPager.addView(listPage.get(position));
            return listPage.get(position);
        }

    }

    class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Marks every dot current and then resets all but the selected one, leaving only the
            // dot at position highlighted; it walks mViewGroupPoint's children, so it matches the
            // dots actually shown.
            for (int j = 0; j < mViewGroupPoint.getChildCount(); j++) {
                mViewGroupPoint.getChildAt(j).setBackgroundResource(R.drawable.indicator_current);
                if (position != j)
                    mViewGroupPoint.getChildAt(j).setBackgroundResource(R.drawable.indicator_default);
            }

            Log.d("","OnPageChangeListener|all:"+mTextViewsPoint.length+"|now:"+position);
        }
    }

    /**
     * Sends a fixed text message through the WX API with a transaction id made from a fixed prefix
     * plus the current millis, then closes the activity.
     */
    public void onBtnShareClick(View tager)
    {
        WXTextObject textObj = new WXTextObject();
        textObj.text = "hi, 我是表情talk~ create by demo"; // 你要发送的内容

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = "text media's title is not useful!";
        Log.v(LOG_TAG,msg.title);
        msg.description = "测试发一条消息";

        SendMessageToWX.Req wxReq = new SendMessageToWX.Req();
        wxReq.message = msg;
        wxReq.transaction = buildTransaction("123456abcdef");
        wx_api.sendReq(wxReq);

        finish();
    }

    public void onPicMainClick(View picView) {

    }

    /**
     * Transaction id that differs per millisecond: null gives just the millis, otherwise the
     * prefix plus the millis, so webpage with 1234 gives webpage1234.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The switch has only a default branch, so incoming WX requests are ignored; onResp likewise
     * does nothing with results.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {

    }

    @Override
    public void onClick(View view) {
        Log.d(LOG_TAG,"click:"+view.getId());

        // Category buttons move the highlight, rebuild the pager for a mGifIds row and set the
        // 1-based class number: mgg uses row 0 and class 1, mmm row 1 and class 2, zxh row 3 and
        // class 4, bbj row 4 and class 5.
        if(view.getId()==R.id.button_mgg) {
            // Clearing the old button's background before giving the clicked one navitem_bg keeps
            // exactly one button highlighted.
            mButtonSelected.setBackgroundDrawable(null);
            mButtonSelected = (Button)view;
            mButtonSelected.setBackgroundResource(R.drawable.navitem_bg);
            ShowBQItems(0);
            mClassIdSelected = 1;
        } else if(view.getId()==R.id.button_mmm) {
            mButtonSelected.setBackgroundDrawable(null);
            mButtonSelected = (Button)view;
            mButtonSelected.setBackgroundResource(R.drawable.navitem_bg);
            ShowBQItems(1);
            mClassIdSelected = 2;
        } else if(view.getId()==R.id.button_zxh) {
            mButtonSelected.setBackgroundDrawable(null);
            mButtonSelected = (Button)view;
            mButtonSelected.setBackgroundResource(R.drawable.navitem_bg);
            ShowBQItems(3);
            mClassIdSelected = 4;
        } else if(view.getId()==R.id.button_bbj) {
            mButtonSelected.setBackgroundDrawable(null);
            mButtonSelected = (Button)view;
            mButtonSelected.setBackgroundResource(R.drawable.navitem_bg);
            ShowBQItems(4);
            mClassIdSelected = 5;
        } else if(view.getId()==R.id.button_dialog_cancle) {
            MobclickAgent.onEvent(this,"CanclePlayDialog");

            if(bPlaying) {
                stopPlaying();
            }
            mViewPlay.setVisibility(View.INVISIBLE);
        } else if(view.getId()==R.id.button_play) {
            Log.d(LOG_TAG,"OnClick|bPlaying:"+bPlaying);
            // Hides the play image and toggles playback by bPlaying, which turns true only after
            // the worker has prepared and started the player.
            mImageViewPlay.setVisibility(View.GONE);
            if(!bPlaying) {
                startPlaying();
            } else {
                stopPlaying();
            }
        } else if(view.getId()==R.id.button_weixin) {
            MobclickAgent.onEvent(this,"ClickToShareToWXSceneSession");

            // Synchronous checks; if either fails a toast is queued and nothing is sent.
            DoCheckSharePrepare();
            if(isNetConnected && isWXInstalled) {
                Log.d(LOG_TAG,"OnClick|发送到 微信");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the sending overlay first; the finally block always posts the stop
                        // message, so the overlay is hidden on success and on any failure.
                        Message msg_start = new Message();
                        msg_start.what = MSG_START_SHOW_SENDING;
                        mHandler.sendMessage(msg_start);
                        try {
                            // Waits for the stopRecording worker to finish the file, which takes
                            // about a second after release.
                            while(bRecording) {
                                Thread.sleep(100);
                            }
                            // picid and typeid carry the global item number and the 1-based
                            // category: item 119 in class 5 gives picid=119 and typeid=5.
                            String url = getServerUrl() + "/bqtalk/public/new.php?picid=" + mItemIdSelected + "&typeid=" + mClassIdSelected;
                            Log.d(LOG_TAG,url);

                            HttpClient httpclient = new DefaultHttpClient();

                            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                            HttpPost httppost = new HttpPost(url);

                            File file = new File(mFilePath);
                            MultipartEntity mpEntity = new MultipartEntity();
                            // The recording is uploaded as multipart part voicedata with type
                            // audio/mp4, matching the MPEG_4 container that startRecording writes.
                            ContentBody cbFile = new FileBody(file, "audio/mp4");
                            mpEntity.addPart("voicedata", cbFile);

                            httppost.setEntity(mpEntity);
                            Log.d(LOG_TAG, "executing request " + httppost.getRequestLine());
                            HttpResponse response = httpclient.execute(httppost);

                            Log.d(LOG_TAG, "getStatusLine|" + response.getStatusLine());

                            StringBuilder builder = new StringBuilder();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                            // Only brace-wrapped lines are kept and joined, as in
                            // DoGetConfigFormServer.
                            for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
                                Log.d(LOG_TAG, ">>>>>>" + s + "|" + s.length());
                                if(s.length()>0 && s.charAt(0)=='{' && s.charAt(s.length()-1)=='}') {
                                    builder.append(s);
                                }
                            }
                            httpclient.getConnectionManager().shutdown();
                            String str = builder.toString();
                            Log.d(LOG_TAG,"json:"+str);

                            // Expects ret, code and data holding bqtalkid and play_url; a missing
                            // key throws into the catch. ret and code are only logged, so whether
                            // sharing goes on depends on play_url being present.
                            JSONObject jsonObject = new JSONObject(str);
                            int ret = jsonObject.getInt("ret");
                            int code = jsonObject.getInt("code");
                            JSONObject data = jsonObject.getJSONObject("data");
                            String bqtalkid = data.getString("bqtalkid");
                            String play_url = data.getString("play_url");
                            Log.d(LOG_TAG,"ret:"+ret+"|code:"+code+"|bqtalkid:"+bqtalkid+"|play_url:"+play_url);

                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = play_url;
                            Log.d(LOG_TAG,"webpageUrl:"+webpage.webpageUrl);
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = sMsgTitle;
                            msg.description = "";
                            // The thumbnail is the static picture paired with mCurGifId in
                            // mMapGifPic; a gif with no entry makes get return null, whose
                            // unboxing throws into the catch.
                            InputStream is = getResources().openRawResource(mMapGifPic.get(mCurGifId));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            Bitmap thumb = BitmapFactory.decodeStream(is, null, options);
                            is.close();
                            Log.d(LOG_TAG,"thubm="+thumb);
                            // Turns the decoded bitmap into the byte array the message carries as
                            // its thumbnail.
                            msg.thumbData = Util.bmpToByteArray(thumb, true);

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage");
                            req.message = msg;
                            // WXSceneSession sends to a chat; the moments branch below builds the
                            // same request with WXSceneTimeline.
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            boolean bSendReqResult = wx_api.sendReq(req);
                            boolean bWXAppInstalled = wx_api.isWXAppInstalled();
                            boolean bWXAppSupportAPI = wx_api.isWXAppSupportAPI();
                            Log.d(LOG_TAG,"bSendReqResult:"+bSendReqResult+"|bWXAppInstalled:"+bWXAppInstalled+"|bWXAppSupportAPI"+bWXAppSupportAPI);
                            // finish leads to onDestroy, which deletes the recordings; the upload
                            // has already completed by this point.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Message msg_stop = new Message();
                            msg_stop.what = MSG_STOP_SHOW_SENDING;
                            mHandler.sendMessage(msg_stop);
                        }
                    }
                }).start();
            }
        } else if(view.getId()==R.id.button_pengyouquan) {
            // Same flow as the weixin branch; only the analytics event and the scene differ.
            MobclickAgent.onEvent(this, "ClickToShareToWXPengYouQuan");

            DoCheckSharePrepare();
            if(isNetConnected && isWXInstalled) {
                Log.d(LOG_TAG,"OnClick|发送到 朋友圈");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg_start = new Message();
                        msg_start.what = MSG_START_SHOW_SENDING;
                        mHandler.sendMessage(msg_start);
                        try {
                            while(bRecording) {
                                Thread.sleep(100);
                            }
                            String url = getServerUrl() + "/bqtalk/public/new.php?picid=" + mItemIdSelected + "&typeid=" + mClassIdSelected;
                            Log.d(LOG_TAG,url);

                            HttpClient httpclient = new DefaultHttpClient();
                            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                            HttpPost httppost = new HttpPost(url);
                            File file = new File(mFilePath);
                            MultipartEntity mpEntity = new MultipartEntity();
                            ContentBody cbFile = new FileBody(file, "audio/mp4");
                            mpEntity.addPart("voicedata", cbFile);
                            httppost.setEntity(mpEntity);
                            Log.d(LOG_TAG, "executing request " + httppost.getRequestLine());
                            HttpResponse response = httpclient.execute(httppost);

                            Log.d(LOG_TAG, "getStatusLine|" + response.getStatusLine());

                            StringBuilder builder = new StringBuilder();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                            for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {
                                Log.d(LOG_TAG, ">>>>>>" + s + "|" + s.length());
                                if(s.length()>0 && s.charAt(0)=='{' && s.charAt(s.length()-1)=='}') {
                                    builder.append(s);
                                }
                            }
                            httpclient.getConnectionManager().shutdown();
                            String str = builder.toString();
                            Log.d(LOG_TAG,"json:"+str);

                            JSONObject jsonObject = new JSONObject(str);
                            int ret = jsonObject.getInt("ret");
                            int code = jsonObject.getInt("code");
                            JSONObject data = jsonObject.getJSONObject("data");
                            String bqtalkid = data.getString("bqtalkid");
                            String play_url = data.getString("play_url");
                            Log.d(LOG_TAG,"ret:"+ret+"|code:"+code+"|bqtalkid:"+bqtalkid+"|play_url:"+play_url);

                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = play_url;
                            Log.d(LOG_TAG,"webpageUrl:"+webpage.webpageUrl);
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = sMsgTitle;
                            msg.description = "";
                            InputStream is = getResources().openRawResource(mMapGifPic.get(mCurGifId));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            Bitmap thumb = BitmapFactory.decodeStream(is, null, options);
                            is.close();
                            Log.d(LOG_TAG,"thubm="+thumb);
                            msg.thumbData = Util.bmpToByteArray(thumb, true);

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage");
                            req.message = msg;
                            // WXSceneTimeline posts to the timeline instead of a single chat.
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            boolean bSendReqResult = wx_api.sendReq(req);
                            boolean bWXAppInstalled = wx_api.isWXAppInstalled();
                            boolean bWXAppSupportAPI = wx_api.isWXAppSupportAPI();
                            Log.d(LOG_TAG,"bSendReqResult:"+bSendReqResult+"|bWXAppInstalled:"+bWXAppInstalled+"|bWXAppSupportAPI"+bWXAppSupportAPI);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Message msg_stop = new Message();
                            msg_stop.what = MSG_STOP_SHOW_SENDING;
                            mHandler.sendMessage(msg_stop);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Animated gifs for the first grid; identical to mGifIds[4] and index-aligned with mPics4.
     */
    private Integer[] mGifs4 = {
            R.drawable.dy_108, R.drawable.dy_109, R.drawable.dy_110, R.drawable.dy_111,
            R.drawable.dy_112, R.drawable.dy_113, R.drawable.dy_114, R.drawable.dy_115,
            R.drawable.dy_116, R.drawable.dy_117, R.drawable.dy_118, R.drawable.dy_119,
            R.drawable.dy_120, R.drawable.dy_121, R.drawable.dy_122, R.drawable.dy_123,
            R.drawable.dy_124, R.drawable.dy_125, R.drawable.dy_126, R.drawable.dy_127,
            R.drawable.dy_128, R.drawable.dy_129, R.drawable.dy_130, R.drawable.dy_131

    };

    /**
     * Static grid pictures for the first grid, index-aligned with mGifs4.
     */
    private Integer[] mPics4 = {
            R.drawable.st_108, R.drawable.st_109, R.drawable.st_110, R.drawable.st_111,
            R.drawable.st_112, R.drawable.st_113, R.drawable.st_114, R.drawable.st_115,
            R.drawable.st_116, R.drawable.st_117, R.drawable.st_118, R.drawable.st_119,
            R.drawable.st_120, R.drawable.st_121, R.drawable.st_122, R.drawable.st_123,
            R.drawable.st_124, R.drawable.st_125, R.drawable.st_126, R.drawable.st_127,
            R.drawable.st_128, R.drawable.st_129, R.drawable.st_130, R.drawable.st_131

    };

    /**
     * Animated gifs per category row, with row lengths 31, 43, 24, 9 and 24. The item-number
     * offsets in the click listeners (1, 32, 75, 99, 108) assume these lengths and this order, so
     * adding or removing an entry shifts every later offset.
     */
    Integer[][] mGifIds = {
            {R.drawable.dy_1, R.drawable.dy_2, R.drawable.dy_3, R.drawable.dy_4,
                R.drawable.dy_5, R.drawable.dy_6, R.drawable.dy_7, R.drawable.dy_8,
                R.drawable.dy_9, R.drawable.dy_10, R.drawable.dy_11, R.drawable.dy_12,
                R.drawable.dy_13, R.drawable.dy_14, R.drawable.dy_15, R.drawable.dy_16,
                R.drawable.dy_17, R.drawable.dy_18, R.drawable.dy_19, R.drawable.dy_20,
                R.drawable.dy_21, R.drawable.dy_22, R.drawable.dy_23, R.drawable.dy_24,
                R.drawable.dy_25, R.drawable.dy_26, R.drawable.dy_27, R.drawable.dy_28,
                R.drawable.dy_29, R.drawable.dy_30, R.drawable.dy_31},

            {R.drawable.dy_32, R.drawable.dy_33, R.drawable.dy_34, R.drawable.dy_35,
                R.drawable.dy_36, R.drawable.dy_37, R.drawable.dy_38, R.drawable.dy_39,
                R.drawable.dy_40, R.drawable.dy_41, R.drawable.dy_42, R.drawable.dy_43,
                R.drawable.dy_44, R.drawable.dy_45, R.drawable.dy_46, R.drawable.dy_47,
                R.drawable.dy_48, R.drawable.dy_49, R.drawable.dy_50, R.drawable.dy_51,
                R.drawable.dy_52, R.drawable.dy_53, R.drawable.dy_54, R.drawable.dy_55,
                R.drawable.dy_56, R.drawable.dy_57, R.drawable.dy_58, R.drawable.dy_59,
                R.drawable.dy_60, R.drawable.dy_61, R.drawable.dy_62, R.drawable.dy_63,
                R.drawable.dy_64, R.drawable.dy_65, R.drawable.dy_66, R.drawable.dy_67,
                R.drawable.dy_68, R.drawable.dy_69, R.drawable.dy_70, R.drawable.dy_71,
                R.drawable.dy_72, R.drawable.dy_73, R.drawable.dy_74},

            {R.drawable.dy_75, R.drawable.dy_76, R.drawable.dy_77, R.drawable.dy_78,
                R.drawable.dy_79, R.drawable.dy_80, R.drawable.dy_81, R.drawable.dy_82,
                R.drawable.dy_83, R.drawable.dy_84, R.drawable.dy_85, R.drawable.dy_86,
                R.drawable.dy_87, R.drawable.dy_88, R.drawable.dy_89, R.drawable.dy_90,
                R.drawable.dy_91, R.drawable.dy_92, R.drawable.dy_93, R.drawable.dy_94,
                R.drawable.dy_95, R.drawable.dy_96, R.drawable.dy_97, R.drawable.dy_98},

            {R.drawable.dy_99, R.drawable.dy_100, R.drawable.dy_101, R.drawable.dy_102,
                R.drawable.dy_103, R.drawable.dy_104, R.drawable.dy_105, R.drawable.dy_106,
                R.drawable.dy_107},

            {R.drawable.dy_108, R.drawable.dy_109, R.drawable.dy_110, R.drawable.dy_111,
                R.drawable.dy_112, R.drawable.dy_113, R.drawable.dy_114, R.drawable.dy_115,
                R.drawable.dy_116, R.drawable.dy_117, R.drawable.dy_118, R.drawable.dy_119,
                R.drawable.dy_120, R.drawable.dy_121, R.drawable.dy_122, R.drawable.dy_123,
                R.drawable.dy_124, R.drawable.dy_125, R.drawable.dy_126, R.drawable.dy_127,
                R.drawable.dy_128, R.drawable.dy_129, R.drawable.dy_130, R.drawable.dy_131
            }
    };

    /**
     * Grid thumbnails with the same shape as mGifIds: mPicIds[r][j] is the cell whose click shows
     * mGifIds[r][j].
     */
    Integer[][] mPicIds = {
            {R.drawable.st_1, R.drawable.st_2, R.drawable.st_3, R.drawable.st_4,
                R.drawable.st_5, R.drawable.st_6, R.drawable.st_7, R.drawable.st_8,
                R.drawable.st_9, R.drawable.st_10, R.drawable.st_11, R.drawable.st_12,
                R.drawable.st_13, R.drawable.st_14, R.drawable.st_15, R.drawable.st_16,
                R.drawable.st_17, R.drawable.st_18, R.drawable.st_19, R.drawable.st_20,
                R.drawable.st_21, R.drawable.st_22, R.drawable.st_23, R.drawable.st_24,
                R.drawable.st_25, R.drawable.st_26, R.drawable.st_27, R.drawable.st_28,
                R.drawable.st_29, R.drawable.st_30, R.drawable.st_31},

            {R.drawable.st_32, R.drawable.st_33, R.drawable.st_34, R.drawable.st_35,
                R.drawable.st_36, R.drawable.st_37, R.drawable.st_38, R.drawable.st_39,
                R.drawable.st_40, R.drawable.st_41, R.drawable.st_42, R.drawable.st_43,
                R.drawable.st_44, R.drawable.st_45, R.drawable.st_46, R.drawable.st_47,
                R.drawable.st_48, R.drawable.st_49, R.drawable.st_50, R.drawable.st_51,
                R.drawable.st_52, R.drawable.st_53, R.drawable.st_54, R.drawable.st_55,
                R.drawable.st_56, R.drawable.st_57, R.drawable.st_58, R.drawable.st_59,
                R.drawable.st_60, R.drawable.st_61, R.drawable.st_62, R.drawable.st_63,
                R.drawable.st_64, R.drawable.st_65, R.drawable.st_66, R.drawable.st_67,
                R.drawable.st_68, R.drawable.st_69, R.drawable.st_70, R.drawable.st_71,
                R.drawable.st_72, R.drawable.st_73, R.drawable.st_74},

            {R.drawable.st_75, R.drawable.st_76, R.drawable.st_77, R.drawable.st_78,
                R.drawable.st_79, R.drawable.st_80, R.drawable.st_81, R.drawable.st_82,
                R.drawable.st_83, R.drawable.st_84, R.drawable.st_85, R.drawable.st_86,
                R.drawable.st_87, R.drawable.st_88, R.drawable.st_89, R.drawable.st_90,
                R.drawable.st_91, R.drawable.st_92, R.drawable.st_93, R.drawable.st_94,
                R.drawable.st_95, R.drawable.st_96, R.drawable.st_97, R.drawable.st_98},

            {R.drawable.st_99, R.drawable.st_100, R.drawable.st_101, R.drawable.st_102,
                R.drawable.st_103, R.drawable.st_104, R.drawable.st_105, R.drawable.st_106,
                R.drawable.st_107},

            {R.drawable.st_108, R.drawable.st_109, R.drawable.st_110, R.drawable.st_111,
                R.drawable.st_112, R.drawable.st_113, R.drawable.st_114, R.drawable.st_115,
                R.drawable.st_116, R.drawable.st_117, R.drawable.st_118, R.drawable.st_119,
                R.drawable.st_120, R.drawable.st_121, R.drawable.st_122, R.drawable.st_123,
                R.drawable.st_124, R.drawable.st_125, R.drawable.st_126, R.drawable.st_127,
                R.drawable.st_128, R.drawable.st_129, R.drawable.st_130, R.drawable.st_131
            }
    };

    /**
     * Maps each animated gif id to its static picture id for the share thumbnail, so every gif
     * that can become mCurGifId needs an entry; it is filled by an instance-initializer block in
     * an anonymous HashMap subclass.
     */
    HashMap<Integer, Integer> mMapGifPic = new HashMap<Integer, Integer>()
    {
        {
            put(R.drawable.dy_1,R.drawable.st_1);
            put(R.drawable.dy_2,R.drawable.st_2);
            put(R.drawable.dy_3,R.drawable.st_3);
            put(R.drawable.dy_4,R.drawable.st_4);
            put(R.drawable.dy_5,R.drawable.st_5);
            put(R.drawable.dy_6,R.drawable.st_6);
            put(R.drawable.dy_7,R.drawable.st_7);
            put(R.drawable.dy_8,R.drawable.st_8);
            put(R.drawable.dy_9,R.drawable.st_9);
            put(R.drawable.dy_10,R.drawable.st_10);
            put(R.drawable.dy_11,R.drawable.st_11);
            put(R.drawable.dy_12,R.drawable.st_12);
            put(R.drawable.dy_13,R.drawable.st_13);
            put(R.drawable.dy_14,R.drawable.st_14);
            put(R.drawable.dy_15,R.drawable.st_15);
            put(R.drawable.dy_16,R.drawable.st_16);
            put(R.drawable.dy_17,R.drawable.st_17);
            put(R.drawable.dy_18,R.drawable.st_18);
            put(R.drawable.dy_19,R.drawable.st_19);
            put(R.drawable.dy_20,R.drawable.st_20);
            put(R.drawable.dy_21,R.drawable.st_21);
            put(R.drawable.dy_22,R.drawable.st_22);
            put(R.drawable.dy_23,R.drawable.st_23);
            put(R.drawable.dy_24,R.drawable.st_24);
            put(R.drawable.dy_25,R.drawable.st_25);
            put(R.drawable.dy_26,R.drawable.st_26);
            put(R.drawable.dy_27,R.drawable.st_27);
            put(R.drawable.dy_28,R.drawable.st_28);
            put(R.drawable.dy_29,R.drawable.st_29);
            put(R.drawable.dy_30,R.drawable.st_30);
            put(R.drawable.dy_31,R.drawable.st_31);
            put(R.drawable.dy_32,R.drawable.st_32);
            put(R.drawable.dy_33,R.drawable.st_33);
            put(R.drawable.dy_34,R.drawable.st_34);
            put(R.drawable.dy_35,R.drawable.st_35);
            put(R.drawable.dy_36,R.drawable.st_36);
            put(R.drawable.dy_37,R.drawable.st_37);
            put(R.drawable.dy_38,R.drawable.st_38);
            put(R.drawable.dy_39,R.drawable.st_39);
            put(R.drawable.dy_40,R.drawable.st_40);
            put(R.drawable.dy_41,R.drawable.st_41);
            put(R.drawable.dy_42,R.drawable.st_42);
            put(R.drawable.dy_43,R.drawable.st_43);
            put(R.drawable.dy_44,R.drawable.st_44);
            put(R.drawable.dy_45,R.drawable.st_45);
            put(R.drawable.dy_46,R.drawable.st_46);
            put(R.drawable.dy_47,R.drawable.st_47);
            put(R.drawable.dy_48,R.drawable.st_48);
            put(R.drawable.dy_49,R.drawable.st_49);
            put(R.drawable.dy_50,R.drawable.st_50);
            put(R.drawable.dy_51,R.drawable.st_51);
            put(R.drawable.dy_52,R.drawable.st_52);
            put(R.drawable.dy_53,R.drawable.st_53);
            put(R.drawable.dy_54,R.drawable.st_54);
            put(R.drawable.dy_55,R.drawable.st_55);
            put(R.drawable.dy_56,R.drawable.st_56);
            put(R.drawable.dy_57,R.drawable.st_57);
            put(R.drawable.dy_58,R.drawable.st_58);
            put(R.drawable.dy_59,R.drawable.st_59);
            put(R.drawable.dy_60,R.drawable.st_60);
            put(R.drawable.dy_61,R.drawable.st_61);
            put(R.drawable.dy_62,R.drawable.st_62);
            put(R.drawable.dy_63,R.drawable.st_63);
            put(R.drawable.dy_64,R.drawable.st_64);
            put(R.drawable.dy_65,R.drawable.st_65);
            put(R.drawable.dy_66,R.drawable.st_66);
            put(R.drawable.dy_67,R.drawable.st_67);
            put(R.drawable.dy_68,R.drawable.st_68);
            put(R.drawable.dy_69,R.drawable.st_69);
            put(R.drawable.dy_70,R.drawable.st_70);
            put(R.drawable.dy_71,R.drawable.st_71);
            put(R.drawable.dy_72,R.drawable.st_72);
            put(R.drawable.dy_73,R.drawable.st_73);
            put(R.drawable.dy_74,R.drawable.st_74);
            put(R.drawable.dy_75,R.drawable.st_75);
            put(R.drawable.dy_76,R.drawable.st_76);
            put(R.drawable.dy_77,R.drawable.st_77);
            put(R.drawable.dy_78,R.drawable.st_78);
            put(R.drawable.dy_79,R.drawable.st_79);
            put(R.drawable.dy_80,R.drawable.st_80);
            put(R.drawable.dy_81,R.drawable.st_81);
            put(R.drawable.dy_82,R.drawable.st_82);
            put(R.drawable.dy_83,R.drawable.st_83);
            put(R.drawable.dy_84,R.drawable.st_84);
            put(R.drawable.dy_85,R.drawable.st_85);
            put(R.drawable.dy_86,R.drawable.st_86);
            put(R.drawable.dy_87,R.drawable.st_87);
            put(R.drawable.dy_88,R.drawable.st_88);
            put(R.drawable.dy_89,R.drawable.st_89);
            put(R.drawable.dy_90,R.drawable.st_90);
            put(R.drawable.dy_91,R.drawable.st_91);
            put(R.drawable.dy_92,R.drawable.st_92);
            put(R.drawable.dy_93,R.drawable.st_93);
            put(R.drawable.dy_94,R.drawable.st_94);
            put(R.drawable.dy_95,R.drawable.st_95);
            put(R.drawable.dy_96,R.drawable.st_96);
            put(R.drawable.dy_97,R.drawable.st_97);
            put(R.drawable.dy_98,R.drawable.st_98);
            put(R.drawable.dy_99,R.drawable.st_99);
            put(R.drawable.dy_100,R.drawable.st_100);
            put(R.drawable.dy_101,R.drawable.st_101);
            put(R.drawable.dy_102,R.drawable.st_102);
            put(R.drawable.dy_103,R.drawable.st_103);
            put(R.drawable.dy_104,R.drawable.st_104);
            put(R.drawable.dy_105,R.drawable.st_105);
            put(R.drawable.dy_106,R.drawable.st_106);
            put(R.drawable.dy_107,R.drawable.st_107);
            put(R.drawable.dy_108,R.drawable.st_108);
            put(R.drawable.dy_109,R.drawable.st_109);
            put(R.drawable.dy_110,R.drawable.st_110);
            put(R.drawable.dy_111,R.drawable.st_111);
            put(R.drawable.dy_112,R.drawable.st_112);
            put(R.drawable.dy_113,R.drawable.st_113);
            put(R.drawable.dy_114,R.drawable.st_114);
            put(R.drawable.dy_115,R.drawable.st_115);
            put(R.drawable.dy_116,R.drawable.st_116);
            put(R.drawable.dy_117,R.drawable.st_117);
            put(R.drawable.dy_118,R.drawable.st_118);
            put(R.drawable.dy_119,R.drawable.st_119);
            put(R.drawable.dy_120,R.drawable.st_120);
            put(R.drawable.dy_121,R.drawable.st_121);
            put(R.drawable.dy_122,R.drawable.st_122);
            put(R.drawable.dy_123,R.drawable.st_123);
            put(R.drawable.dy_124,R.drawable.st_124);
            put(R.drawable.dy_125,R.drawable.st_125);
            put(R.drawable.dy_126,R.drawable.st_126);
            put(R.drawable.dy_127,R.drawable.st_127);
            put(R.drawable.dy_128,R.drawable.st_128);
            put(R.drawable.dy_129,R.drawable.st_129);
            put(R.drawable.dy_130,R.drawable.st_130);
            put(R.drawable.dy_131,R.drawable.st_131);
        }
    };

    // 当前表情的点击
    private View.OnClickListener currentBQClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.v(LOG_TAG,"click selected 表情");
        }
    };

    /**
     * Returns false, so a long press is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(LOG_TAG,"OnTouch|view:"+v.getId()+"|action:"+event.getAction()+"|bRecording:"+bRecording);
        if(v.getId()==R.id.button_record) {
            // Without external storage it shows a toast and makes the button non-clickable; the
            // flag comes from the startup worker thread.
            if(!isSDCardAvailable) {
                ShowToast("存储卡已拔出，录音功能暂不可用");
                v.setClickable(false);
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Presses while bRecording is still true are ignored, including the second
                        // or so after release while the stop worker finishes.
                        if(!bRecording) {
                            bRecording = true;
                            mButtonRecord.setText(getString(R.string.text_record_end));

                            startRecording();

                            // The start time is taken after startRecording returns, so recorder
                            // setup is left out of the measured length.
                            mRecordingStartTime = System.currentTimeMillis();

                            MobclickAgent.onEvent(this,"PressToRecord");

                            mViewRecording.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        if(bRecording) {
                            mViewRecording.setVisibility(View.INVISIBLE);

                            long nowTime = System.currentTimeMillis();
                            // The release time is taken before stopRecording, whose worker keeps
                            // the recorder running about one more second and then clears
                            // bRecording.
                            stopRecording();

                            mButtonRecord.setText(getString(R.string.text_record_start));

                            // Holds of 1000 ms or less, such as 800 ms, only show the too-short
                            // toast, while 1500 ms opens the play dialog; in both cases the file
                            // path stays in mFilePath.
                            if(nowTime-mRecordingStartTime<=1000) {
                                Message msg = new Message();
                                msg.what = MSG_RECORDING_TOO_SHORT;
                                mHandler.sendMessage(msg);
                                MobclickAgent.onEvent(this,"TipsRecordTooShort");
                            } else {
                                MobclickAgent.onEvent(this,"PopPlayingDialog");
                                // Refreshes the dialog gif to the current selection before showing
                                // the dialog, and shows the play image again for the next play
                                // tap.
                                DoSetPlayingGif();

                                mImageViewPlay.setVisibility(View.VISIBLE);
                                mViewPlay.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    /**
     * Plays mFilePath on a worker thread: it waits 1 s, then waits until bRecording clears so the
     * file is complete, then prepares and starts the player.
     */
    private void startPlaying() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mPlayer = new MediaPlayer();

                try {
                    Thread.sleep(1000);
                    while(bRecording) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // A setDataSource failure is only logged; prepare then throws
                // IllegalStateException, and the player is released and nulled.
                try {
                    mPlayer.setDataSource(mFilePath);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    mPlayer.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mPlayer.release();
                    mPlayer = null;
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    mPlayer.release();
                    mPlayer = null;
                    return;
                }

                mPlayer.start();

                Log.d(LOG_TAG,"startPlaying|开始播放：路径:"+mFilePath);
                bPlaying = true;

                // On natural completion the player is released and bPlaying cleared, so the next
                // play tap starts a new player.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Log.d(LOG_TAG,"正常播放完毕：路径:"+mFilePath);
                        mediaPlayer.release();
                        bPlaying = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a new path under bqtalk_files named file_, class, item and millis joined by
     * underscores with an m4a extension: class 5, item 108 and millis 1000 give
     * .../bqtalk_files/file_5_108_1000.m4a. Returns an empty string when storage is not mounted.
     */
    private String getFilePath() {
        String mPath = "";
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String mDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.d(LOG_TAG,"mDir:"+mDir);

            long nowTime = System.currentTimeMillis();
            String mName = "file_"+mClassIdSelected+"_"+mItemIdSelected+"_"+nowTime+".m4a";

            mPath = mDir+"/bqtalk_files/"+mName;
        }
        return mPath;
    }

    /**
     * Does nothing when mPlayer is null; otherwise stops and releases the player and clears both
     * the field and the playing flag.
     */
    private void stopPlaying() {
        if(mPlayer!=null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            bPlaying = false;
            Log.d(LOG_TAG,"stopPlaying|结束播放：路径:"+mFilePath);
        }
    }

    /**
     * Configures a new MediaRecorder for microphone input in an MPEG_4 container with AAC audio,
     * capped at 60000 ms, writing to a fresh getFilePath path that is also stored in mFilePath for
     * playback and upload.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();

        // The calls follow MediaRecorder's required order: audio source, then output format, then
        // output file and encoder, then prepare, then start.
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setMaxDuration(60000);
            mFilePath = getFilePath();
            mRecorder.setOutputFile(mFilePath);
            Log.d(LOG_TAG,"startRecording|开始录音：路径:"+mFilePath);
        } catch (Exception e) {
            Log.e(LOG_TAG, "startRecording|filepath error");
            e.printStackTrace();
        }

        // The encoder must be set after setOutputFormat and before prepare.
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // Failures in prepare or start are only logged; bRecording stays true, and the later stop
        // in stopRecording fails and is logged too.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "startRecording|prepare() failed");
            e.printStackTrace();
        }

        try {
            mRecorder.start();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "startRecording|start() failed");
            e.printStackTrace();
        }
    }

    /**
     * Stops asynchronously: a worker waits 1 s, so about one more second after release is still
     * recorded, then stops and releases the recorder, nulls it and clears bRecording, which frees
     * any thread polling that flag.
     */
    private void stopRecording() {
        if(mRecorder!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        mRecorder.stop();
                    } catch (Exception e) {
                        Log.e(LOG_TAG,"stopRecording|stop error");
                        e.printStackTrace();
                    }

                    try {
                        mRecorder.release();
                    } catch (Exception e) {
                        Log.e(LOG_TAG,"stopRecording|release error");
                        e.printStackTrace();
                    }

                    // bRecording is cleared only after release, so threads waiting on it find the
                    // file closed.
                    mRecorder = null;
                    bRecording = false;
                    Log.d(LOG_TAG,"stopRecording|结束录音：路径:"+mFilePath);
                }
            }).start();
        }
    }
}
