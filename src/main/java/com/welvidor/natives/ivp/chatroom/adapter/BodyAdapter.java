/*
 * Backs a scrolling list of gift cells with a list of GiftInfo: each cell shows the image named
 * after the gift id, the price, and a background chosen by local type. Images come from
 * AsyncImageLoader's cache when they are present there. Otherwise a load is started, and the
 * loader's callback later finds the cell's ImageView inside the constructor's view by its position
 * tag. Cells are reused through a ViewHolder stored as the convertView tag.
 */
package com.welvidor.natives.ivp.chatroom.adapter;

import air.ivp.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvidor.natives.ivp.CommonData;
import com.welvidor.natives.ivp.chatroom.GiftInfo;
import com.welvidor.natives.ivp.util.AsyncImageLoader;
import com.welvidor.natives.ivp.util.OnImageLoadListener;

import java.util.List;

public class BodyAdapter extends BaseAdapter{

    /**
     * May be null, in which case getCount reports 0.
     */
    private List<GiftInfo> item_gifts;
    private Context context;

    private AsyncImageLoader mImageLoader;
    
    /**
     * Container searched by tag when an image finishes loading; it should hold the cells this
     * adapter creates.
     */
    private View view;
    
    
    public BodyAdapter(View view, Context context, List<GiftInfo> item_gifts) {
    	this.view = view;
        this.context = context;
        this.item_gifts = item_gifts;
        
        initAsycImageLoader();
    }

    @Override
    public int getCount() { // 长度
        return (null == item_gifts) ? 0 : item_gifts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the GiftInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    private void initAsycImageLoader(){
    	mImageLoader = new AsyncImageLoader(
				new OnImageLoadListener() {
					public void ImageLoadFinished(Bitmap bitmap,
							String imageUrl, int position) {
						// Each bind retags its ImageView with the new position. A cell that has
						// been reused for another position therefore no longer matches, and the
						// late bitmap is dropped instead of landing in the wrong cell.
						ImageView iv = (ImageView) view.findViewWithTag(position);
						if (iv != null && bitmap != null && !bitmap.isRecycled()){
							iv.setImageBitmap(bitmap);

						}
						
					}
				});
    }
    
    private void setGiftImageView(ImageView iv, String imgUrl, int position) {
    	Bitmap bitmap = mImageLoader.loadBitmapFromCache(imgUrl);
		// The tag is set before any load starts so the callback can find this view.
		iv.setTag(position);
		if (bitmap != null && !bitmap.isRecycled()) {
			iv.setImageBitmap(bitmap);
		} else {
			
			// Lazily fills the shared PNG_DIR with the app's files directory plus a trailing slash
			// before the first load.
			if (null == CommonData.PNG_DIR || CommonData.PNG_DIR.equals("")) {
				CommonData.PNG_DIR = new StringBuilder(context.getFilesDir()
						.getAbsolutePath()).append("/").toString();
			}

			mImageLoader.loadGift(imgUrl, position);
		}
	}
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        if(position>item_gifts.size()){
            return null;
        }
        else  
        { 
            // Child views are located by tags defined in the a_gift_item layout.
            if (convertView == null) { 
                convertView = LayoutInflater.from(context).inflate(  
                		R.layout.a_gift_item, null); 
                holder = new ViewHolder();  
                /**得到各个控件的对象*/  
                holder.setImageView((ImageView) convertView.findViewWithTag("giftImg"));  
                holder.setTextView((TextView) convertView.findViewWithTag("giftPrice"));
                holder.setTvNumber((TextView) convertView.findViewWithTag("gift_num"));
                convertView.setTag(holder);//绑定ViewHolder对象 
            }  
            else { 
                holder = (ViewHolder)convertView.getTag();//取出ViewHolder对象 
            }  
            
            
            
            // The image name is built from the gift id; id 12 gives "12.png".
            setGiftImageView(
	    			holder.getImageView(), 
	    			new StringBuilder(String.valueOf(item_gifts.get(position)
							.getGiftId()))
							.append(".png").toString(),
	    			position);
            
            // The count label is hidden on every bind, including reused cells.
            holder.getTvNumber().setVisibility(View.INVISIBLE);
            holder.getTextView().setText(""+item_gifts.get(position).getGiftPrice());
            
            LinearLayout ll = (LinearLayout) convertView.findViewWithTag("a_gift_item");
            // Local type 1 gets the prize background; every other type gets the normal background,
            // reset each time so that reused cells do not keep the wrong one.
            if (1 == item_gifts.get(position).getGiftLocalType()){
            	
            	ll.setBackgroundResource(R.drawable.a_gift_item_prize_bg);
            }else{
            	ll.setBackgroundResource(R.drawable.a_gift_item_bg);
            }
        }   
        return convertView; 
    }  

    public class ViewHolder {  
        private ImageView imageView;  
        private TextView textView;
        private TextView tvNumber;

        public ImageView getImageView() {
            return imageView;
        }
        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }
        public TextView getTextView() {
            return textView;
        }
        public void setTextView(TextView textView) {
            this.textView = textView;
        }
        public void setTvNumber(TextView tv){
        	tvNumber = tv;
        }
        public TextView getTvNumber(){
        	return tvNumber;
        }
    } 
}
