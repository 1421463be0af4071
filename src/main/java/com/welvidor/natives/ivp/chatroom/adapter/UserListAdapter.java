/*
 * Binds room members to rows showing a level icon, a VIP badge, a nickname and a mic indicator,
 * and wires four tap targets per row. Every target hides the shared member-list panel; the name
 * area opens the profile screen for that member, while the talk, whisper and gift buttons copy the
 * member's id and nickname into RoomCommonData.currentUser and then rearrange the room's shared
 * views. Talk and whisper require login and differ only in the value passed to setCTalkUser and
 * their analytics event name; gift skips the login check and hands off to the listener's gift
 * popup. All room views it touches are static fields of RoomCommonData, so they must be set before
 * any row is tapped.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import air.ivp.R;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidor.natives.ivp.IvpProfileActivity;
import com.welvidor.natives.ivp.chatroom.RoomCommonData;
import com.welvidor.natives.ivp.chatroom.RoomUserInfo;
import com.welvidor.natives.ivp.chatroom.showRoomPopListener;
import com.welvidor.natives.ivp.util.Log;
import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.UserLevelUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<RoomUserInfo>{

	protected static final String TAG="UserListAdapter";
	/**
	 * Supplies the login popup for talk and whisper and the gift popup for the gift button.
	 */
	private showRoomPopListener lner;
	/**
	 * Used to force the soft keyboard up once the chat input has focus.
	 */
	private InputMethodManager imm;
	
	public UserListAdapter(Context context, int resourceId,
			List<RoomUserInfo> objects,InputMethodManager imm,showRoomPopListener listener) {
		super(context, resourceId,objects);
		mResource = resourceId;
		this.imm=imm;
		lner=listener;
	}

	@Override
	public void add(RoomUserInfo object) {
		super.add(object);
	}

	private int mResource;
	public class ViewHolder{
		
		ImageView iconImg;
		ImageView iconVip;
		TextView nkView;
		ImageView micImg;
		LinearLayout clicklner;
		ImageButton talk;
		ImageButton pour_out;
		ImageButton gift;
	}
	/**
	 * Same holder pattern as the song list: the eight tag lookups run only when a row is first
	 * inflated, and reused rows are rebound through the stored holder.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final RoomUserInfo item = getItem(position);
		ViewHolder holder;
		if(convertView==null){
			LayoutInflater inflate =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflate.inflate(mResource, null);
			holder=new ViewHolder();
			// Each tag must exist in the row layout, or the matching holder field is null and
			// binding or listener setup throws.
			holder.iconImg=(ImageView)convertView.findViewWithTag("list_icon");
			holder.iconVip=(ImageView)convertView.findViewWithTag("list_vip");
			holder.micImg=(ImageView)convertView.findViewWithTag("list_mic");
			holder.nkView=(TextView)convertView.findViewWithTag("list_nickname");
			holder.clicklner=(LinearLayout)convertView.findViewWithTag("clickarea");
			holder.talk = (ImageButton)convertView.findViewWithTag("user_list_talk");
			holder.pour_out=(ImageButton)convertView.findViewWithTag("user_list_pour_out");
			holder.gift=(ImageButton)convertView.findViewWithTag("user_list_gift");
			convertView.setTag(holder);
		}
		else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		// Authenticated members show a host-level icon chosen from getLevel; others show a
		// rich-level icon chosen from getRichLevel.
		boolean hasAuth=item.isHasAuthen();
		if(hasAuth){
			holder.iconImg.setImageResource(UserLevelUtils.getHostLevelDrawableID(item.getLevel()));
		}else{
			holder.iconImg.setImageResource(UserLevelUtils.getRichLevelDrawableID(item.getRichLevel()));
		}
		
		// A VIP value above 0 picks a badge; otherwise the drawable is cleared so a recycled row
		// does not keep the previous member's badge.
		if(item.getVip()>0){
			holder.iconVip.setImageResource(UserLevelUtils.getVipLevelDrawableID(item.getVip()));
		}else{
			holder.iconVip.setImageDrawable(null);
		}
		
		holder.nkView.setText(item.getNickname());
		// Visibility is set in both branches for the same recycling reason; GONE also removes the
		// icon's space from the row.
		if(item.hasMic()){
			holder.micImg.setVisibility(View.VISIBLE);
		}else holder.micImg.setVisibility(View.GONE);
		
		// Listeners are recreated on each bind and capture the final item, so a tap always acts on
		// the member now shown in this row.
		holder.clicklner.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				RoomCommonData.userlistView.setVisibility(View.INVISIBLE);
				// The profile screen receives the member's nickname and id as the extras
				// "nickname" and "uid".
				Intent intent = new Intent(getContext(),IvpProfileActivity.class);
		    	intent.putExtra("nickname", item.getNickname());
		    	intent.putExtra("uid",item.getId());
		    	getContext().startActivity(intent);
			}});
		
		holder.talk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d(TAG,">>>nick::"+item.getNickname());
				RoomCommonData.userlistView.setVisibility(View.INVISIBLE);
				// The analytics event is sent before the login check, so it is counted even when a
				// guest is redirected to login.
				MobclickAgent.onEvent(RoomCommonData.mCtx.getActivity(), "ivp_room_memlist_chat", MobclickAgentEvent.getParam(RoomCommonData.mCtx.getActivity()));
				if(!RoomCommonData.isLogin){
					lner.showLoginPopWin();
					
				}else {
					// The tapped member becomes the shared currentUser before the input bar
					// appears.
					RoomCommonData.currentUser.setId(item.getId());
					RoomCommonData.currentUser.setNickname(item.getNickname());

					// Talk passes 0 here; the whisper button passes 1, which is the only
					// behavioral difference between the two branches.
					RoomCommonData.setCTalkUser(0);
					
					// Resets the gift and emoji flags, restores the chat icon, swaps the bottom
					// bar for the input row and hides the emoji pager; focus is requested before
					// showSoftInput because the keyboard attaches to the focused view.
					RoomCommonData.isGiftFlipView = 0;
		        	RoomCommonData.isEmoShow = false;
		        	RoomCommonData.chat_key_icon_button.setBackgroundResource(R.drawable.a_chaticonbtn);
					RoomCommonData.toolbar_relLayout.setVisibility(View.VISIBLE);
					RoomCommonData.btmBtnBar.setVisibility(View.INVISIBLE);
					RoomCommonData.input_view.setVisibility(View.VISIBLE);
					RoomCommonData.emoFlipView.setVisibility(View.GONE);
					RoomCommonData.inputEdit.requestFocus();
					imm.showSoftInput(RoomCommonData.inputEdit, InputMethodManager.SHOW_FORCED);
					// Reads MsgIndic, so that static view must also be set before this branch
					// runs.
					Log.d("RoomActivityFunction", "userlistadapter msgdic top = " +RoomCommonData.MsgIndic.getTop());
				}
				
			}});
		holder.pour_out.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d(TAG,">>>nick::"+item.getNickname());
				RoomCommonData.userlistView.setVisibility(View.INVISIBLE);
				MobclickAgent.onEvent(RoomCommonData.mCtx.getActivity(), "ivp_room_memlist_whisper", MobclickAgentEvent.getParam(RoomCommonData.mCtx.getActivity()));
				if(!RoomCommonData.isLogin){
					lner.showLoginPopWin();
					
				}else {
					RoomCommonData.currentUser.setId(item.getId());
					RoomCommonData.currentUser.setNickname(item.getNickname());
					
					// Whisper mode; the rest of the branch repeats the talk button's steps.
					RoomCommonData.setCTalkUser(1);
					
					RoomCommonData.isGiftFlipView = 0;
		        	RoomCommonData.isEmoShow = false;
		        	RoomCommonData.chat_key_icon_button.setBackgroundResource(R.drawable.a_chaticonbtn);
					RoomCommonData.toolbar_relLayout.setVisibility(View.VISIBLE);
					RoomCommonData.btmBtnBar.setVisibility(View.INVISIBLE);
					RoomCommonData.input_view.setVisibility(View.VISIBLE);
					RoomCommonData.emoFlipView.setVisibility(View.GONE);
					RoomCommonData.inputEdit.requestFocus();
					imm.showSoftInput(RoomCommonData.inputEdit, InputMethodManager.SHOW_FORCED);
					Log.d("RoomActivityFunction", "userlistadapter msgdic top = " +RoomCommonData.MsgIndic.getTop());
				}
				
			}});
		// No login check here: sets isGiftFlipView to 1, hides the toolbar and input row, marks
		// the gift button as pressed, then opens the gift popup through the listener.
		holder.gift.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d(TAG,">>>nick::"+item.getNickname());
				MobclickAgent.onEvent(RoomCommonData.mCtx.getActivity(), "ivp_room_memlist_giftbox", MobclickAgentEvent.getParam(RoomCommonData.mCtx.getActivity()));
				RoomCommonData.userlistView.setVisibility(View.INVISIBLE);
				
				RoomCommonData.currentUser.setId(item.getId());
				RoomCommonData.currentUser.setNickname(item.getNickname());
				
				RoomCommonData.isGiftFlipView = 1;
				RoomCommonData.toolbar_relLayout.setVisibility(View.GONE);
				RoomCommonData.input_view.setVisibility(View.GONE);
				RoomCommonData.GiftBtn.setBackgroundResource(R.drawable.a_chatgift_click);
				lner.showGiftPopWin();
			}});
		return convertView;
	}
}
