/*
 * Shows a pull-to-refresh feed of photo posts. Each post has love and rose counters, an optional
 * voice clip and up to three comment previews, and taps open the detail, comment and profile
 * screens. Feed pages and love requests are posted from worker threads, and every reply comes back
 * through one Handler keyed by Message.arg1, which updates the shared mPhotoCommentArray before
 * the adapter redraws. Row views are found again after clicks or async image loads by integer tags
 * built as a per-kind offset plus the row position. Voice clips are looked up in a folder on
 * external storage, downloaded on a worker thread when missing, and played through a single
 * MediaPlayer whose row is tracked by currentPlayPosition and isplaying.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.entity.CommentInfo;
import com.welvidor.natives.ivp.entity.PhotoCommentInfo;
import com.welvidor.natives.ivp.entity.RoseRecordInfo;
import com.welvidor.natives.ivp.ui.PhotoRoseDialog;
import com.welvidor.natives.ivp.ui.PullToRefreshView;
import com.welvidor.natives.ivp.ui.WaitingDialog;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.DownLoadFile;
import com.welvidor.natives.ivp.util.HttpTools;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.OnImageLoadListener;
import com.welvidor.natives.ivp.util.ProtocolUtils;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态界面
 */
public class IvpDynamicActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener
{
	private static final String TAG = "IvpDynamicActivity";
	private View mRootView;
	private ListView mListView;
	private DynamicAdapter mAdapter;
	private AsyncImageLoader mImageLoader;
	/**
	 * Backing list for the adapter; getView and every click listener index it by row position. It
	 * is cleared and appended in the handler and has single entries replaced in onActivityResult,
	 * and the love listener changes its items in place.
	 */
	private List<PhotoCommentInfo> mPhotoCommentArray;
	/**
	 * These are put in Message.arg1 to tell the handler which request a reply belongs to.
	 */
	private final int REQUEST_DYNAMIC_LIST = 1;
	private final int REQUEST_PHOTO_LOVE = 2;
	private final int REQUEST_DOWNLOAD_AMR = 3;
	/**
	 * Shared by the photo tap, the comment button and the more-comments row, so onActivityResult
	 * handles the result of all three detail launches the same way.
	 */
	private final int ACTIVITY_REQUEST_CODE_PHOTO_DETAIL = 1;
	/**
	 * Records which action started the current list request: 0 for the first load, which shows the
	 * waiting dialog; 1 for a header pull, whose reply replaces the list; 2 for a footer pull,
	 * whose reply is appended. It is only ever set to 1 or 2 after the start, so after any pull,
	 * later loads such as the one after re-login run without the dialog.
	 */
	private int mHeaderOrFooter = 0;
	private int mPhotoLoveId = 0;
	private int mPhotoLoveFlag = 0;
	/**
	 * mUpdatedNumber counts photos received since the last pull, and mStartIndex is the offset
	 * sent to the server. Example: the first load returns 5 photos, so mUpdatedNumber is 5; a
	 * footer pull then sets mStartIndex to 0+5=5 and zeroes the counter, and the next reply adds
	 * its own length again. A header pull sets both back to 0.
	 */
	private int mUpdatedNumber = 0;
	private int mStartIndex = 0;
	/**
	 * Re-read in onResume because the user may have logged in anew after a session timeout; the
	 * worker threads send whatever value is here when they run.
	 */
	private int mMyUid;
	private Button mBackBtn;
	private LinearLayout mEmptyView;
	//音频播放资源
	private MediaPlayer mMediaPlayer = null;
	/**
	 * The animation now running on one row's voice status icon, kept so stopPlaySound can halt it.
	 */
	private AnimationDrawable mAnim;
	/**
	 * isplaying is true only between a successful start() in PlaySound and the next stopPlaySound.
	 * currentPlayPosition is the row whose clip is downloading or playing, or -1 for none. A row
	 * with currentPlayPosition set but isplaying false is still downloading.
	 */
	private boolean isplaying = false;
	private int currentPlayPosition = -1;
	/**
	 * Set when the server answers 401 or 10032; onResume uses it to reload the feed once the login
	 * screen has stored a positive uid.
	 */
	private boolean mIsSessionTimeOut = false;
	
	private PullToRefreshView mPullView;
	private Toast toast;
	/**
	 * Tag bases for row views: each view's tag is its base plus the row position, so one integer
	 * both finds the view with findViewWithTag and tells a click listener its row. Example: row
	 * 3's love icon gets 0x020003, and subtracting LOVE_OFFSET gives 3 back. The bases are
	 * distinct multiples of 0x10000, so two kinds of view can only share a tag once a position
	 * reaches 65536.
	 */
	private static final int IMG_OFFSET = 0x010000;
	private static final int LOVE_OFFSET = 0x020000;
	private static final int LOVE_NUM_OFFSET = 0x030000;
	private static final int ROSE_OFFSET = 0x040000;
	private static final int ROSE_NUM_OFFSET = 0x050000;
	private static final int VOICE_LAYOUT_OFFSET = 0x0B0000;
	private static final int VOICE_STATUS_OFFSET = 0x0A0000;
	private static final int HOST_AVATER_OFFSET = 0x060000;
	private static final int USER1_AVATER_OFFSET = 0x070000;
	private static final int USER2_AVATER_OFFSET = 0x080000;
	private static final int USER3_AVATER_OFFSET = 0x090000;
	private static final int COMMENT_LAYOUT_OFFSET = 0x0C0000;
	private static final int COMMENT_BUTTON_OFFSET = 0x0D0000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		/** 隐藏标题栏 */
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, which is why this runs before the
		// layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRootView = LayoutInflater.from(IvpDynamicActivity.this).inflate(R.layout.activity_ivp_dynamic, null);
		setContentView(mRootView);
		
		// The loader must exist before the adapter draws any row, because getView calls
		// setImageView.
		initAsycImageLoader();
		
		mPhotoCommentArray = new ArrayList<PhotoCommentInfo>();
		
		// Views are found by the string tags given in the layout rather than by id.
		mListView = (ListView)mRootView.findViewWithTag("list_attention");
		mPullView = (PullToRefreshView)mRootView.findViewWithTag("pull_refresh_view");
		mBackBtn = (Button)mRootView.findViewWithTag("btn_back");
		mAdapter = new DynamicAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mEmptyView = (LinearLayout)mRootView.findViewWithTag("curempty");
		
		mPullView.setOnHeaderRefreshListener(this);
		mPullView.setOnFooterRefreshListener(this);
		
		// Guarded because findViewWithTag returns null when no view carries that tag; the button
		// just closes the screen.
		if (mBackBtn != null)
		{
			mBackBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		
		// Read before the first request, since the worker thread sends this uid.
		mMyUid = CommonData.getUserInfo(this).uid;
		
		// The request runs on a worker thread and its reply is handled on this thread, so no rows
		// can be built before onCreate returns and the MediaPlayer below exists.
		getDynamicFromServer(); /** 获取动态列表 */
		
		mMediaPlayer = new MediaPlayer();
		// When a clip ends, stopPlaySound resets the row icon and the playback state.
		mMediaPlayer.setOnCompletionListener(pComListen);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
		mMyUid = CommonData.getUserInfo(this).uid;
		// Reloads only after a session timeout sent the user to the login screen and a valid uid
		// is now stored. The flag is cleared first, so one return triggers one reload.
		if(mIsSessionTimeOut && mMyUid > 0)
		{
			mIsSessionTimeOut = false;
			getDynamicFromServer();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void onStop()
	{
		super.onStop();
		// Playback stops whenever the activity stops being visible, which also resets the playing
		// row's icon.
		stopPlaySound();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Frees the player once; onStop has already stopped any clip.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The detail screen returns the possibly edited post under "info". It is matched by photo
        // id rather than position; the first match replaces the stored entry, refreshes the list
        // and returns without calling super, while no match falls through to super.
        if (requestCode == ACTIVITY_REQUEST_CODE_PHOTO_DETAIL)
        {
        		PhotoCommentInfo info = data.getParcelableExtra("info");
            for (int i = 0; i < mPhotoCommentArray.size(); i ++)
            {
            		if (mPhotoCommentArray.get(i).getPhotoId() == info.getPhotoId())
            		{
            			mPhotoCommentArray.set(i, info);
            			mAdapter.notifyDataSetChanged();
            			return;
            		}
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void showToast(String text)
	{
		// One Toast is created and afterwards only has its text changed, so quick successive
		// messages replace each other instead of queueing.
		if (toast == null)
		{
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		else
		{
			toast.setText(text);
		}

		toast.show();
	}
	
	@Override
	/** 上拉加载 */
	public void onFooterRefresh(PullToRefreshView view)
	{
		// Append mode: the offset moves past every photo received since the last pull, so the next
		// request continues after them.
		mHeaderOrFooter = 2;
		mStartIndex += mUpdatedNumber;
		mUpdatedNumber = 0;

		getDynamicFromServer();
	}
	
	@Override
	/** 下拉刷新 */
	public void onHeaderRefresh(PullToRefreshView view)
	{
		// Refresh mode: restarts from offset 0, and the handler clears the list before adding the
		// reply.
		mHeaderOrFooter = 1;
		mStartIndex = 0;
		mUpdatedNumber = 0;
		
		getDynamicFromServer();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
	}
	
	/**
	 * Adapter over mPhotoCommentArray. getItem and getItemId are not used to identify rows; every
	 * listener recovers its row from the clicked view's tag instead.
	 */
	public class DynamicAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		
		public DynamicAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return mPhotoCommentArray.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (position > mPhotoCommentArray.size())
				return null;
			// A newly inflated row gets its ViewHolder and all its click listeners once. The
			// listeners hold no position and read it from the clicked view's tag at click time, so
			// a recycled row always acts on the post it currently shows.
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.a_photo_comments_item, null);
				holder.photoImage = (ImageView)convertView.findViewWithTag("img_photo");

				// The photo is the screen width minus 2 px and 6 dp wide, and 0.913 of that width
				// high. Example: 720 px at density 2 gives 720-2-12=706 px wide and (int)644.6=644
				// px high.
				float imageWidth = CommonData.mCurWidthPixels -2 -6*CommonData.mCurDensity;
				
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)imageWidth, (int)(imageWidth*0.913));
				holder.photoImage.setLayoutParams(params); 
				
				holder.photoImage.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	            				MobclickAgent.onEvent(IvpDynamicActivity.this, "ivp_wall_cli_pic", MobclickAgentEvent.getParam(IvpDynamicActivity.this));
	            				// The tag was set in the binding step below, so this yields the
	            				// row position; the detail screen receives the post and may send
	            				// back a changed copy to onActivityResult.
	            				int pos = (Integer) v.getTag() - IMG_OFFSET;
	    					PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	    				    Intent it = new Intent(IvpDynamicActivity.this, IvpPhotoDetailActivity.class);
	    				    it.putExtra("info", info);
	    				    startActivityForResult(it,ACTIVITY_REQUEST_CODE_PHOTO_DETAIL );	                    										
		            }
				});
				holder.loveImage = (ImageView)convertView.findViewWithTag("img_love");
				holder.loveImage.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//点赞
	                		MobclickAgent.onEvent(IvpDynamicActivity.this, "ivp_wall_cli_like", MobclickAgentEvent.getParam(IvpDynamicActivity.this));
	                		// Optimistic toggle: the post and the icon change at once, and then
	                		// the server is told.
	                		int pos = (Integer)v.getTag() - LOVE_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	    					int isloved = info.getIsLoved();
	    					int loveNum = info.getLovenum();
	    					// Example: a post with loveNum 7 that is not loved becomes loved with
	    					// 8, and the request carries flag 1; if the network is down,
	    					// requestPhotoLoveFromServer restores 0 and 7.
	    					if(isloved == 0)
	    					{
	    						info.setIsLoved(1);
	    						loveNum ++;
	    						((ImageView)v).setImageResource(R.drawable.a_photo_love);
	    					}
	    					else
	    					{
	    						info.setIsLoved(0);
	    						loveNum --;
	    						((ImageView)v).setImageResource(R.drawable.a_photo_unlove);
	    					}    					
	    					
	    					info.setLovenum(loveNum);
	    					// The counter is found through its own tag offset because the listener
	    					// only has the clicked icon; the lookup gives null when no view
	    					// carries that tag.
	    					TextView loveNumView = (TextView)mRootView.findViewWithTag(LOVE_NUM_OFFSET + pos);
	    					if(loveNumView != null)
	    					{
	    						loveNumView.setText(""+loveNum);
	    					}    					
	    					requestPhotoLoveFromServer(info.getPhotoId(), info.getIsLoved());
		            }
				});
				
				holder.loveNumText = (TextView)convertView.findViewWithTag("txt_love_num");
				holder.roseImage = (ImageView)convertView.findViewWithTag("img_rose");
				holder.roseImage.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//送花
	                	  MobclickAgent.onEvent(IvpDynamicActivity.this, "ivp_wall_cli_flower", MobclickAgentEvent.getParam(IvpDynamicActivity.this));
	                		// The rose counter view is found the same way and passed to
	                		// PhotoRoseDialog together with the post; it is null when no view
	                		// carries that tag.
	                		int pos = (Integer)v.getTag() - ROSE_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	                		TextView roseNumView = (TextView)mRootView.findViewWithTag(ROSE_NUM_OFFSET + pos);
	                		new PhotoRoseDialog(IvpDynamicActivity.this, info, roseNumView).show();
		            }
				});
				holder.roseNumText = (TextView)convertView.findViewWithTag("txt_rose_num");
				
				holder.voiceLayout = (RelativeLayout)convertView.findViewWithTag("ly_voice");
				holder.voiceLayout.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						//播放录音
						MobclickAgent.onEvent(IvpDynamicActivity.this, "ivp_wall_cli_voice", MobclickAgentEvent.getParam(IvpDynamicActivity.this));
						// The clip is read from external storage, so the tap does nothing unless
						// storage is mounted.
						if (!Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED))
						{
							return;
						}
                		
                		int pos = (Integer)v.getTag() - VOICE_LAYOUT_OFFSET;
                		// A second tap on the row that is playing or downloading stops it.
                		if(currentPlayPosition == pos)
                		{
                			stopPlaySound();
                			
                		}
                		else
                		{
                			// The file name is the last path segment of the URL, so a/b/c.amr
                			// gives c.amr. It is looked up in the imifun folder on external
                			// storage; a present file plays at once, otherwise it is fetched
                			// first.
                			String recordUrl = mPhotoCommentArray.get(pos).getRecordUrl();
                			String strs[] = recordUrl.split("/");
                			String filename = strs[strs.length - 1];
                			File dir = new File(Environment.getExternalStorageDirectory(), "imifun"); //设置目录 
		                    if (!dir.exists()){
		                        dir.mkdirs();
		                    }
		                    File file = new File(dir, filename);	
			                if (file.exists())
			        		{//如果文件存在了，就无需下载，直接从本地路径播放
		                		PlaySound(file.getPath(), pos);
			        		}
			        		else
			        		{			        			
			        			downLoadSound(recordUrl, pos);
			        		}							
                		}
					}

				});
				holder.voiceSecondText = (TextView)convertView.findViewWithTag("txt_voice_second");
				holder.voiceStatusImage = (ImageView)convertView.findViewWithTag("img_voice_status");
				holder.hostAvatarImage = (ImageView)convertView.findViewWithTag("img_host_avatar");
				holder.hostAvatarImage.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//主播头像
	                		MobclickAgent.onEvent(IvpDynamicActivity.this, "ivp_wall_cli_hostphoto", MobclickAgentEvent.getParam(IvpDynamicActivity.this));
	                		// Opens the poster's profile with uid and nickname extras.
	                		int pos = (Integer)v.getTag() - HOST_AVATER_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	    					Intent it = new Intent(IvpDynamicActivity.this, IvpProfileActivity.class);
	            				Bundle bundle = new Bundle();
	            				bundle.putInt("uid", info.getUserId());
	            				bundle.putString("nickname", info.getNickname());
	            				it.putExtras(bundle);
	    					startActivity(it);
		            }
				});
				
				holder.uploadTimeText = (TextView)convertView.findViewWithTag("text_upload_time");
				holder.hostNameText = (TextView)convertView.findViewWithTag("text_host_name");
				holder.commentButton = (Button)convertView.findViewWithTag("btn_comment");
				holder.commentButton.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//评论
	                		MobclickAgent.onEvent(IvpDynamicActivity.this, "ivp_wall_cli_comment", MobclickAgentEvent.getParam(IvpDynamicActivity.this));
	                		// Opens the same detail screen as a photo tap, with isComment set to
	                		// true.
	                		int pos = (Integer)v.getTag() - COMMENT_BUTTON_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	                		Intent it = new Intent(IvpDynamicActivity.this, IvpPhotoDetailActivity.class);
	    				    it.putExtra("info", info);
	    				    it.putExtra("isComment", true);
	    				    startActivityForResult(it,ACTIVITY_REQUEST_CODE_PHOTO_DETAIL);
		            }
				});
				holder.picDescbText = (TextView)convertView.findViewWithTag("text_pic_descb");
				holder.commnent1Layout = (LinearLayout)convertView.findViewWithTag("ly_commnent_1");
				holder.userAvatar1Image = (ImageView)convertView.findViewWithTag("img_user_avatar_1");
				holder.userAvatar1Image.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//用户头像1
	                		int pos = (Integer)v.getTag() - USER1_AVATER_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	                		Intent it = new Intent(IvpDynamicActivity.this, IvpProfileActivity.class);
	            				Bundle bundle = new Bundle();
	            				bundle.putInt("uid", info.getCommentInfoList().get(0).getUid());
	            				bundle.putString("nickname", info.getCommentInfoList().get(0).getName());
	            				it.putExtras(bundle);
	    					startActivity(it);
	                		
		            }
				});
				holder.userComment1Text = (TextView)convertView.findViewWithTag("text_user_comment_1");
				holder.commnent2Layout = (LinearLayout)convertView.findViewWithTag("ly_commnent_2");
				holder.userAvatar2Image = (ImageView)convertView.findViewWithTag("img_user_avatar_2");
				holder.userAvatar2Image.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//用户头像2
	                		int pos = (Integer)v.getTag() - USER2_AVATER_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	                		Intent it = new Intent(IvpDynamicActivity.this, IvpProfileActivity.class);
	            				Bundle bundle = new Bundle();
	            				bundle.putInt("uid", info.getCommentInfoList().get(1).getUid());
	            				bundle.putString("nickname", info.getCommentInfoList().get(1).getName());
	            				it.putExtras(bundle);
	    					startActivity(it);
	                		
		            }
				});
				holder.userComment2Text = (TextView)convertView.findViewWithTag("text_user_comment_2");
				holder.commnent3Layout = (LinearLayout)convertView.findViewWithTag("ly_commnent_3");
				holder.userAvatar3Image = (ImageView)convertView.findViewWithTag("img_user_avatar_3");
				holder.userAvatar3Image.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//用户头像3
	                		int pos = (Integer)v.getTag() - USER3_AVATER_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	                		Intent it = new Intent(IvpDynamicActivity.this, IvpProfileActivity.class);
	            				Bundle bundle = new Bundle();
	            				bundle.putInt("uid", info.getCommentInfoList().get(2).getUid());
	            				bundle.putString("nickname", info.getCommentInfoList().get(2).getName());
	            				it.putExtras(bundle);
	    					startActivity(it);
	                		
		            }
				});
				holder.userComment3Text = (TextView)convertView.findViewWithTag("text_user_comment_3");
			  holder.moreCommnentLayout = (LinearLayout)convertView.findViewWithTag("ly_more_comment");
			  holder.moreCommnentLayout.setOnClickListener(new View.OnClickListener()
				{
	                @Override
	                public void onClick(View v)
	                {	
	                		//更多评论
	                		MobclickAgent.onEvent(IvpDynamicActivity.this, "ivp_wall_cli_allcomment", MobclickAgentEvent.getParam(IvpDynamicActivity.this));
	                		int pos = (Integer)v.getTag() - COMMENT_LAYOUT_OFFSET;
	                		PhotoCommentInfo info = mPhotoCommentArray.get(pos);
	                		Intent it = new Intent(IvpDynamicActivity.this, IvpPhotoDetailActivity.class);
	    				    it.putExtra("info", info);
	    				    startActivityForResult(it,ACTIVITY_REQUEST_CODE_PHOTO_DETAIL);
		            }
				});
				holder.moreCommentText = (TextView)convertView.findViewWithTag("text_more_comment");
				// Stores the holder so that recycled rows skip all the lookups and listener setup
				// above.
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			// Binding part: it runs for new and recycled rows and rewrites every tag, so the
			// offsets always point at this position.
			PhotoCommentInfo info = mPhotoCommentArray.get(position);
			holder.photoImage.setTag(IMG_OFFSET + position);
			// setImageView also uses this tag as the key for the async load, so a bitmap that
			// arrives after the row has been reused lands only on a view that now carries that
			// tag.
			setImageView(holder.photoImage, info.getImageBigUrl(), IMG_OFFSET + position);
			
			holder.loveImage.setTag(LOVE_OFFSET + position);
			holder.loveNumText.setText("" + info.getLovenum());
			holder.loveNumText.setTag(LOVE_NUM_OFFSET + position);
			if(info.getIsLoved() == 0)
			{
				holder.loveImage.setImageResource(R.drawable.a_photo_unlove);
			}
			else
			{
				holder.loveImage.setImageResource(R.drawable.a_photo_love);
			}	
			holder.roseImage.setTag(ROSE_OFFSET + position);
			holder.roseNumText.setText("" + info.getRosenum());
			holder.roseNumText.setTag(ROSE_NUM_OFFSET + position);
			
			holder.voiceLayout.setTag(VOICE_LAYOUT_OFFSET + position);
			holder.voiceStatusImage.setTag(VOICE_STATUS_OFFSET + position);
			
			// A post with playTime 0 has no clip, so its voice layout is hidden but keeps its
			// space.
			if(info.getPlayTime() > 0)
			{
				holder.voiceLayout.setVisibility(View.VISIBLE);
				holder.voiceSecondText.setText(info.getPlayTime() + "\u201D");
				
				// The row the player is handling shows the playing animation while isplaying is
				// true and the loading animation while its download is still running; every other
				// row gets the static stop icon. mAnim is pointed at the new drawable so that
				// stopPlaySound can stop it.
				if(position == currentPlayPosition)
        		{
        				if (isplaying)
        				{
    						holder.voiceStatusImage.setBackgroundResource(R.anim.a_btn_audio_loading);	
    						mAnim = (AnimationDrawable) holder.voiceStatusImage.getBackground();
    						mAnim.start();
    					
        				}
        				else
        				{
        					holder.voiceStatusImage.setBackgroundResource(R.anim.a_btnloading);
    						mAnim = (AnimationDrawable) holder.voiceStatusImage.getBackground();
    						mAnim.start();
        				}        				
        		}
        		else
        		{
        				holder.voiceStatusImage.setBackgroundResource(R.drawable.a_voice_stop);
        		}
			}
			else
			{
				holder.voiceLayout.setVisibility(View.INVISIBLE);
			}
			holder.hostAvatarImage.setTag(HOST_AVATER_OFFSET + position);
			setImageView(holder.hostAvatarImage, info.getAvatarUrl(), HOST_AVATER_OFFSET + position);
			holder.uploadTimeText.setText(info.getAddTime());
			holder.hostNameText.setText(info.getNickname());
			
			holder.commentButton.setTag(COMMENT_BUTTON_OFFSET + position);
			if(info.getDescb() != null && !info.getDescb().equals(""))
			{
				holder.picDescbText.setVisibility(View.VISIBLE);
				holder.picDescbText.setText(info.getDescb());
			}
			else
			{
				holder.picDescbText.setVisibility(View.GONE);
			}
			
			// Up to three comments are previewed. Each slot is shown only if the list has that
			// many entries, and a null list counts as zero.
			CommentInfo c3 = null;
			CommentInfo c2 = null;
			CommentInfo c1 = null;
			int commentNum = 0;
			if (info.getCommentInfoList() != null)
			{
				commentNum = info.getCommentInfoList().size();
			}
			if(commentNum >= 3)
			{
				c3 = info.getCommentInfoList().get(2);
				holder.commnent3Layout.setVisibility(View.VISIBLE);
				holder.userAvatar3Image.setTag(USER3_AVATER_OFFSET + position);
				setImageView(holder.userAvatar3Image, c3.getAvatarUrl(), USER3_AVATER_OFFSET + position);
				holder.userComment3Text.setText(c3.getName() + "：" + c3.getWords());
				
			}
			else
			{
				holder.commnent3Layout.setVisibility(View.GONE);
			}
			
			if(commentNum >= 2)
			{
				c2 = info.getCommentInfoList().get(1);
				holder.commnent2Layout.setVisibility(View.VISIBLE);
				holder.userAvatar2Image.setTag(USER2_AVATER_OFFSET + position);
				setImageView(holder.userAvatar2Image, c2.getAvatarUrl(), USER2_AVATER_OFFSET + position);
				holder.userComment2Text.setText(c2.getName() + ":" + c2.getWords());
			}
			else
			{
				holder.commnent2Layout.setVisibility(View.GONE);
			}
			
			if(commentNum >= 1)
			{
				c1 = info.getCommentInfoList().get(0);
				holder.commnent1Layout.setVisibility(View.VISIBLE);
				holder.userAvatar1Image.setTag(USER1_AVATER_OFFSET + position);
				setImageView(holder.userAvatar1Image, c1.getAvatarUrl(), USER1_AVATER_OFFSET + position);
				holder.userComment1Text.setText(c1.getName() + " : " + c1.getWords());
			}
			else
			{
				holder.commnent1Layout.setVisibility(View.GONE);
			}
			
			// The footer uses the server's commentCount rather than the size of the preview list,
			// so it can show a total above three.
			holder.moreCommnentLayout.setTag(COMMENT_LAYOUT_OFFSET + position);
			if(info.getCommentNum() > 0)
			{
				holder.moreCommnentLayout.setVisibility(View.VISIBLE);
				holder.moreCommentText.setText(getString(SystemUtils.getStringResourceId(R.string.a_all_comment),info.getCommentNum()));
			}
			else
			{
				holder.moreCommnentLayout.setVisibility(View.GONE);
			}			
			return convertView;
		}
	}
	
	/**
	 * Per-row cache of the views found once in getView.
	 */
	public final class ViewHolder
	{
		public ImageView photoImage;
		public ImageView loveImage;
		public TextView loveNumText;
		public ImageView roseImage;
		public TextView roseNumText;
		public RelativeLayout voiceLayout;
		public TextView voiceSecondText;
		public ImageView voiceStatusImage;
		public ImageView hostAvatarImage;
		public TextView uploadTimeText;
		public TextView hostNameText;
		public Button commentButton;
		public TextView picDescbText;
		public LinearLayout commnent1Layout;
		public ImageView userAvatar1Image;
		public TextView userComment1Text;
		public LinearLayout commnent2Layout;
		public ImageView userAvatar2Image;
		public TextView userComment2Text;
		public LinearLayout commnent3Layout;
		public ImageView userAvatar3Image;
		public TextView userComment3Text;
		public LinearLayout moreCommnentLayout;
		public TextView moreCommentText;
	}
	
	private void initAsycImageLoader()
	{
		// setImageView passes tag values to the loader as positions, so the callback finds the
		// ImageView by the value it receives. A null or recycled bitmap is ignored.
		mImageLoader = new AsyncImageLoader(new OnImageLoadListener()
		{
			@Override
			public void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position)
			{
				Log.d(TAG, "ImageLoadFinished ,bitmap:" + bitmap + "----imageURL:" + imageUrl + "----position:" + position);
				ImageView iv = (ImageView)mRootView.findViewWithTag(position);
				if (iv != null && bitmap != null && !bitmap.isRecycled())
				{
					iv.setImageBitmap(bitmap);
				}
			}
		});
	}
	
	/**
	 * 设置异步加载图片
	 */
	private void setImageView(ImageView iv, String imgUrl, int position)
	{
		// A cached bitmap is shown at once. Otherwise the view is blanked, so a recycled row does
		// not keep the previous post's picture, until the listener in initAsycImageLoader gets a
		// bitmap for this tag.
		Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
		iv.setTag(position);
		if (bitmap != null && !bitmap.isRecycled())
			iv.setImageBitmap(bitmap);
		else
		{
			iv.setImageBitmap(null);
			mImageLoader.loadBitmap(imgUrl, position);
		}
	}
	
	// ---------------------------通信部分-------------------------------
	private void getDynamicFromServer()
	{

		// A status of 0 from getNetworkStatus is treated as offline: a prompt is shown and both
		// pull indicators are closed, because no reply will arrive to close them.
		if (HttpTools.getNetworkStatus(this) == 0)
		{
			showToast(getString(SystemUtils.getStringResourceId(R.string.a_network_prompt)));
			mPullView.onHeaderRefreshComplete();
			mPullView.onFooterRefreshComplete();
		}
		else
		{
			// The dialog is shown only for the first load, since the pulls show their own
			// indicator.
			final WaitingDialog dlg = new WaitingDialog(this);
			if (dlg != null && mHeaderOrFooter == 0)
			{
				dlg.show();
				dlg.setDialogWindowStyle();
			}
			new Thread(new Runnable()
			{
				public void run()
				{
					// Runs off the UI thread. The reply goes back as a Message with arg1
					// REQUEST_DYNAMIC_LIST, with what 1 and the body for a non-empty reply, and
					// what 0 otherwise.
					Message msg = new Message();
					msg.arg1 = REQUEST_DYNAMIC_LIST;
					JSONObject json = ProtocolUtils.getDynamicJsonObject(mMyUid, mStartIndex, 5, 0, 3);
					Log.d(TAG, "attention: ACID =1069  json = " + json);
					String result = HttpTools.post(IvpDynamicActivity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_DYNAMIC), json.toString(), CommonData.getUserInfo(IvpDynamicActivity.this).sessionId);

					if (result != null && !result.equals(""))
					{
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}
					else
					{
						msg.what = 0;
						handler.sendMessage(msg);
					}
					if (mHeaderOrFooter == 0)
					{
						dlg.dismiss();
					}
				}
			}).start();
		}
	}
	
	private void requestPhotoLoveFromServer(final int photoId, final int flag)
	{
		// Offline, no request is sent, so the optimistic toggle made by the love listener is
		// undone on every post with this id. Flag 1 means it was just loved, so it becomes unloved
		// and loses one; flag 0 does the reverse.
		if (HttpTools.getNetworkStatus(this) == 0)
		{
			showToast(getString(SystemUtils.getStringResourceId(R.string.a_network_prompt)));
			for (PhotoCommentInfo info : mPhotoCommentArray)
			{
				if (info.getPhotoId() == photoId)
				{
					info.setIsLoved(flag == 1 ? 0 : 1);
					info.setLovenum(info.getLovenum() + (flag == 1 ? -1 : 1));
				}
			}
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// These are kept in fields; the worker thread builds the request from the parameters
			// captured for this call.
			mPhotoLoveId = photoId;
			mPhotoLoveFlag = flag;
			new Thread(new Runnable()
			{
				public void run()
				{
					Message msg = new Message();
					msg.arg1 = REQUEST_PHOTO_LOVE;
					JSONObject json = ProtocolUtils.getPhotoLoveJsonObject(mMyUid, photoId, flag);
					Log.d(TAG, "attention: ACID =1067  json = " + json);
					String result = HttpTools.post(IvpDynamicActivity.this, ProtocolUtils.getProtocolUrl(ProtocolUtils.PROTOCOL_MSG_ID_PHOTO_LOVE), json.toString(), CommonData.getUserInfo(IvpDynamicActivity.this).sessionId);

					if (result != null && !result.equals(""))
					{
						msg.what = 1;
						msg.obj = result;
						handler.sendMessage(msg);
					}
					else
					{
						msg.what = 0;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	
	/**
	 * Built along with the activity, so it is bound to the UI thread's looper; every worker reply
	 * is processed here, which keeps list and view changes on that thread. arg1 picks the request
	 * kind and what says whether a reply came.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
			case REQUEST_DYNAMIC_LIST:
				switch (msg.what)
				{
				case 0:
			        	showToast(getString(SystemUtils.getStringResourceId(R.string.a_network_prompt)));
					break;
				case 1:
					String result = (String) msg.obj;
					Log.d(TAG, "dynamic list: result = " + result);
					try
					{
						// Only code "200" is parsed. Each photo needs every key read below; a
						// missing one throws JSONException, which jumps to the catch and skips the
						// rest of the parse, the empty-view update and the adapter refresh.
						JSONObject json = new JSONObject(result);
						String retCode = json.getString("code");
						if (retCode.equals("200"))
						{
							JSONObject dataObj = json.getJSONObject("data");
							JSONArray photoList = new JSONArray(dataObj.getString("photoList"));
							// Counted for every reply, so the next footer pull skips exactly the
							// photos received since the last pull.
							mUpdatedNumber += photoList.length();
							// The first load and header pulls replace the list; only a footer pull
							// appends.
							if(mHeaderOrFooter != 2)
							{
								mPhotoCommentArray.clear();
							}
							for(int i = 0; i < photoList.length(); i ++)
							{
								JSONObject obj = photoList.getJSONObject(i);
								PhotoCommentInfo photoCommentInfo = new PhotoCommentInfo();
								photoCommentInfo.setPhotoId(obj.getInt("id"));
								photoCommentInfo.setUserId(obj.getInt("userId"));
								photoCommentInfo.setNickname(obj.getString("nickname"));
								photoCommentInfo.setIsLoved(obj.getInt("isLoved"));
								photoCommentInfo.setLovenum(obj.getInt("loveNum"));
								photoCommentInfo.setRosenum(obj.getInt("roseNum"));
								photoCommentInfo.setDescb(obj.getString("descb"));
								photoCommentInfo.setImageBigUrl(obj.getString("imageBigUrl"));
								photoCommentInfo.setAvatarUrl(obj.getString("phoneAvatar"));
								photoCommentInfo.setRecordUrl(obj.getString("recordUrl"));
								photoCommentInfo.setAddTime(SystemUtils.getGapDaysString(obj.getString("addTime")));
								photoCommentInfo.setPlayTime(obj.getInt("playTime"));
								
								JSONArray commentList = obj.getJSONArray("commentList");
								List<CommentInfo> commentInfoList = new ArrayList<CommentInfo>();
								for(int j = 0; j < commentList.length(); j ++)
								{
									JSONObject obj1 = commentList.getJSONObject(j);
									CommentInfo commentInfo = new CommentInfo(obj1.getString("phoneAvatar"), obj1.getString("nickname"), obj1.getString("commContent"), obj1.getInt("commUserId"));
									commentInfoList.add(commentInfo);
								}
								photoCommentInfo.setCommentInfoList(commentInfoList);
								
								photoCommentInfo.setCommentNum(obj.getInt("commentCount"));
								
								JSONArray roseList = obj.getJSONArray("roseList");
								List<RoseRecordInfo> roseRecordInfoList = new ArrayList<RoseRecordInfo>();
								for(int k = 0; k < roseList.length(); k ++)
								{
									JSONObject obj2 = roseList.getJSONObject(k);
									RoseRecordInfo roseRecordInfo = new RoseRecordInfo(obj2.getString("phoneAvatar"), obj2.getString("nickname"), obj2.getInt("roseNum"), obj2.getInt("roseUserId"));
									roseRecordInfoList.add(roseRecordInfo);
								}
								photoCommentInfo.setRoseRecordInfoList(roseRecordInfoList);
								
								mPhotoCommentArray.add(photoCommentInfo);
							}
							// The placeholder shows only when the whole list is empty, so a footer
							// pull that brings nothing new leaves it hidden.
							if(mPhotoCommentArray.size() > 0)
							{
								mEmptyView.setVisibility(View.GONE);
							}
							else
							{
								mEmptyView.setVisibility(View.VISIBLE);
							}
							mAdapter.notifyDataSetChanged();
						}
						else if(retCode.equals("501") || retCode.equals("701"))
						{
							showToast(getString(SystemUtils.getStringResourceId(R.string.a_network_prompt1)));
						}
						else if(retCode.equals("401") || retCode.equals("10032"))
						{
							
							// Flags the timeout before opening the login screen, so onResume
							// reloads the feed on return.
							mIsSessionTimeOut = true;
							showToast(getString(SystemUtils.getStringResourceId(R.string.session_timeout_relogin)));
							final Intent it = new Intent(IvpDynamicActivity.this, IvpUserLoginActivity.class);
							startActivity(it);
						}
						else
						{
							showToast(json.getString("message"));
						}
					}
					catch (JSONException e)
					{
						Log.d(TAG, "[notifyUserActivity] json exception!");
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				// Both pull indicators are closed after every list reply, whether it succeeded or
				// not and whichever pull started it.
				mPullView.onHeaderRefreshComplete();
				mPullView.onFooterRefreshComplete();
				break;
			case REQUEST_PHOTO_LOVE:
				// The love reply is only logged; the click has already changed the local state.
				String photoLoveResult = (String) msg.obj;
				Log.d(TAG, "dynamic list: result = " + photoLoveResult);
				break;
			case REQUEST_DOWNLOAD_AMR:
				switch (msg.what)
				{
				case 0:
			        	showToast(getString(SystemUtils.getStringResourceId(R.string.a_photo_voice_download_fail)));
			        	// A failed download stops the row only if it is still current, because
			        	// another row may have been started meanwhile.
			        	if(currentPlayPosition == msg.getData().getInt("position"))
			        	{
			        		stopPlaySound();
			        	}
					break;
				case 1:
					Bundle b = msg.getData();
					int position = b.getInt("position");
					String strFilePath = b.getString("filepath");//获得传递的路径值
					// A finished download plays only if its row is still current. Tapping that row
					// again or another clip meanwhile changes currentPlayPosition, so the file is
					// not played.
					if(currentPlayPosition == position)
					{
						PlaySound(strFilePath, position);
					}
					break;
				default:
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * Fetches one clip off the UI thread and reports to the handler with arg1
	 * REQUEST_DOWNLOAD_AMR. Both outcomes carry the row position so the handler can check it is
	 * still current: what is 1 with the file path when downloadfile returned one, and 0 when it
	 * returned null.
	 */
	class DownloadFileThread implements Runnable
	{  
	    private String url;
	    private String filepath;
	    private int position;
	    public DownloadFileThread(String url, int position)
	    {  
	        super();  
	        this.url = url;
	        this.position = position;
	    }  
	  
	    @Override  
	    public void run()
	    {  
	         filepath = DownLoadFile.downloadfile(this.url);  //该方法下载url对应的文件，并且返回值为下载文件存储的路径
	         if (handler != null)
	         {
	        	 	Message message = handler.obtainMessage();
	        	 	message.arg1 = REQUEST_DOWNLOAD_AMR;
		         if(filepath != null)
		         {
		        	    Bundle bundle = new Bundle();
		        	 	bundle.putString("filepath", filepath);
		        	 	bundle.putInt("position", position);
			            message.setData(bundle);
			            message.what = 1;
		         }
		         else
		         {
		        	     Bundle bundle = new Bundle();
		        	     bundle.putInt("position", position);
		        	     message.setData(bundle);
		        	     message.what = 0;
		         }
		         if (handler != null)
		         {
		        	    handler.sendMessage(message);
		         }
	         }
	    }  
	}
	
	//下载录音文件
	private void downLoadSound(final String path, final int pos)
	{
		// Any clip already playing or downloading is stopped first. The row is made current here,
		// and its reply cannot be handled before this method returns because the handler runs on
		// this thread; the row shows the loading animation until PlaySound replaces it.
		if(currentPlayPosition != -1)
		{
			stopPlaySound();				
		}
		
		DownloadFileThread dfThr = new DownloadFileThread(path, pos);
		new Thread(dfThr).start();
		currentPlayPosition = pos;
		
		ImageView v = (ImageView)mRootView.findViewWithTag(VOICE_STATUS_OFFSET + currentPlayPosition);
		if (v != null)
		{
			v.setBackgroundResource(R.anim.a_btnloading);
			mAnim = (AnimationDrawable) v.getBackground();
			mAnim.start();
		}
		
	}
	//播放录音文件
	private void PlaySound(final String path, final int pos)
	{
		// Stopping first resets the previous row and sets currentPlayPosition to -1. prepare()
		// blocks the calling thread until it finishes. If any of the three calls throws, the
		// exception is printed, no row is current and isplaying stays false.
		if(currentPlayPosition != -1)
		{
			stopPlaySound();				
				
		}
	    try {
	    	    // reset() puts the player back into its idle state, so a new data source can be
	    	    // set after an earlier clip.
	    	    mMediaPlayer.reset();
	    	    mMediaPlayer.setDataSource(path);
	    	    mMediaPlayer.prepare();   // might take long! (for buffering, etc)
	    	    mMediaPlayer.start();
	    	    isplaying = true;
	    	    currentPlayPosition = pos;
	    	    if(currentPlayPosition != -1)
				{
					//开始播放动画
					ImageView v = (ImageView)mRootView.findViewWithTag(VOICE_STATUS_OFFSET + currentPlayPosition);
					if (v != null)
					{
						v.setBackgroundResource(R.anim.a_btn_audio_loading);
						mAnim = (AnimationDrawable) v.getBackground();
						mAnim.start();
					}
				}
	    } catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Can be called at any time; with nothing current it only clears the flags. stop() is called
	 * only after a successful start, since MediaPlayer does not accept stop in some states such as
	 * idle.
	 */
	public void stopPlaySound()
	{
		if(isplaying)
        {
        		mMediaPlayer.stop();
        }
		isplaying = false;
		if (mAnim != null)
		{
			mAnim.stop();
			mAnim = null;
		}
		if(currentPlayPosition != -1)
		{
			// Restores the static icon on the current row, found by its status tag; a row out of
			// view is skipped and gets the right icon from getView when it is drawn again.
			ImageView v = (ImageView)mRootView.findViewWithTag(VOICE_STATUS_OFFSET + currentPlayPosition);
			if (v != null)
			{
				v.setBackgroundResource(R.drawable.a_voice_stop);
			}
		}
		currentPlayPosition = -1;
		
	}
	
	/**
	 * Resets the row and the playback state when a clip reaches its end.
	 */
	private MediaPlayer.OnCompletionListener pComListen = new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(MediaPlayer mp)
        {
			stopPlaySound();
        }		
    };

	
}
