/*
 * Presents a list of preset charge amounts plus one row for a typed custom amount, and opens a
 * payment screen with whichever amount the user confirms. onCreate reads ratio, award, award limit
 * and pay way from the launching intent, wires the back and OK buttons, then calls initView to
 * build one row per entry in choices, each row tagged with its amount. The row click handler and
 * the text field's click handler both move the selection by swapping radio image and notice
 * visibility between the old and new rows and updating selectedView. The OK handler takes the
 * amount from selectedView's tag, or from the text field when that tag is 0, and starts the
 * payment activity for a result. onActivityResult hands success or session timeout back to this
 * screen's own caller.
 */
package com.welvidor.natives.ivp;

import air.ivp.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvidor.natives.ivp.util.MobclickAgentEvent;
import com.welvidor.natives.ivp.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

public class IvpChooseAmountActivity extends Activity implements OnClickListener{
	
	 /**
	  * Request code used for the payment screen; SEESION_TIME_OUT below is a result code that
	  * screen may return, and it is forwarded unchanged.
	  */
	 private static final  int REQUEST_CODE             = 100; 
	 private static final  int SEESION_TIME_OUT         = 101; 
	 private static final  String TAG = "IvpChooseAmountActivity";  
	 // the last entry (0) is the custom amount typed by the user
	 private int []choices ={10, 20, 30, 50, 100, 200, 0};
	 /**
	  * Multiplier applied to an amount to get the value shown in each row's goldText view; it is
	  * also passed on to the payment screen.
	  */
	 private int mRatio;
	 /**
	  * Award values only fill the award text on this screen and are not passed on.
	  */
	 private int mAward;
	 private int mAwardLimit;
	 
	 private EditText textInput;
	 private Button btn;
	 private TextView textView;
	 private LinearLayout layout;
	 private View rootView;
	 /**
	  * Currently selected row, whose Integer tag is its amount, or 0 for the custom row; initView
	  * sets it to the fourth row, so it is non-null once onCreate returns.
	  */
	 private View selectedView;
	 
	 /**
	  * 1 picks IvpPayShenzhoufuActivity; 0 and every other value pick IvpPayZhifubaoActivity.
	  */
	 private int mPayWay;
	 
	 private static final int MESSAGE_REQUST_SUCCESS = 0;
	 
	 private Button mBackButton;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);  
            // Views in this screen are looked up by tag rather than by id.
            rootView=LayoutInflater.from(this).inflate(R.layout.activity_ivp_choose_amount, null);
	        setContentView(rootView); 
	        
	        
	        mBackButton=(Button) rootView.findViewWithTag("backButton");
	        mBackButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	        
	        // Missing extras default to 0; the "mAwardLimit" key matches what
	        // IvpChoosePayWayActivity writes.
	        mRatio=getIntent().getIntExtra("ratio", 0);
	        mAward=getIntent().getIntExtra("award", 0);
	        mAwardLimit=getIntent().getIntExtra("mAwardLimit", 0);
	        mPayWay=getIntent().getIntExtra("payway", 0);
	        
	        TextView aword=(TextView) rootView.findViewWithTag("charge_charge_aword");
	        // The award line appears only for a positive award; a positive limit selects the
	        // format that takes both award and limit, otherwise only the award is formatted.
	        if(mAward>0)
	        {
	        	aword.setVisibility(View.VISIBLE);
	        	if(mAwardLimit>0)
	            	aword.setText(getString(SystemUtils.getStringResourceId(R.string.a_ivp_amount_limit), mAward,mAwardLimit));
	            else
	            	aword.setText(getString(SystemUtils.getStringResourceId(R.string.a_ivp_amount), mAward));
	            
	        }
	        
	        
	        layout =(LinearLayout)rootView.findViewWithTag("listlayout");
	        btn = (Button)rootView.findViewWithTag("okbutton");
	        btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is the boxed Integer set in initView, so 0 here means the custom row
					// was selected.
					int money = (Integer)selectedView.getTag();
					if (money == 0) {
						// The custom amount must be non-empty and positive, and the next check
						// requires at least 10, so "5" shows the minimum-amount message while "25"
						// goes through.
						if( textInput.getText()==null||"".equals(textInput.getText().toString())||Integer.valueOf(textInput.getText().toString())<=0){
							Toast.makeText(IvpChooseAmountActivity.this, SystemUtils.getStringResourceId(R.string.a_ivp_please_input_amount),
									Toast.LENGTH_SHORT).show();
							return;
						}
						if(Integer.valueOf(textInput.getText().toString())<10){
							Toast.makeText(IvpChooseAmountActivity.this, SystemUtils.getStringResourceId(R.string.a_ivp_more_than_10_yuan),
									Toast.LENGTH_SHORT).show();
							return;
						}
						money = Integer.valueOf(textInput.getText().toString());
					}
					// The generic next event is always logged, while a per-amount event fires only
					// for the six preset values: a custom 25 logs only the generic event, but a
					// custom 50 also logs ivp_charge_50.
					MobclickAgent.onEvent(IvpChooseAmountActivity.this, "ivp_charge2_cli_next",MobclickAgentEvent.getParam(IvpChooseAmountActivity.this));
					if(money == 10 )MobclickAgent.onEvent(IvpChooseAmountActivity.this, "ivp_charge_10",MobclickAgentEvent.getParam(IvpChooseAmountActivity.this));
					else if(money == 20 )MobclickAgent.onEvent(IvpChooseAmountActivity.this, "ivp_charge_20",MobclickAgentEvent.getParam(IvpChooseAmountActivity.this));
					else if(money == 30 )MobclickAgent.onEvent(IvpChooseAmountActivity.this, "ivp_charge_30",MobclickAgentEvent.getParam(IvpChooseAmountActivity.this));
					else if(money == 50 )MobclickAgent.onEvent(IvpChooseAmountActivity.this, "ivp_charge_50",MobclickAgentEvent.getParam(IvpChooseAmountActivity.this));
					else if(money == 100 )MobclickAgent.onEvent(IvpChooseAmountActivity.this, "ivp_charge_100",MobclickAgentEvent.getParam(IvpChooseAmountActivity.this));
					else if(money == 200 )MobclickAgent.onEvent(IvpChooseAmountActivity.this, "ivp_charge_200",MobclickAgentEvent.getParam(IvpChooseAmountActivity.this));
					
					Intent intent;
					switch(mPayWay) {
						case 0:
							intent = new Intent(IvpChooseAmountActivity.this, IvpPayZhifubaoActivity.class);
							break;
						case 1:
							intent = new Intent(IvpChooseAmountActivity.this, IvpPayShenzhoufuActivity.class);
							break;
						default:intent = new Intent(IvpChooseAmountActivity.this, IvpPayZhifubaoActivity.class);
					}
					
					// The payment screen receives only the amount and the ratio.
					intent.putExtra("money", money);
					intent.putExtra("ratio", mRatio);
					startActivityForResult(intent, REQUEST_CODE);
				}
			});
        // initView must run before any click is handled, because it assigns selectedView and
        // textInput, which both click handlers use.
        initView();
	 }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		 
			// Only resultCode is checked, since REQUEST_CODE is the only request started here.
			// RESULT_OK and the session timeout are passed up so the calling screen can close too.
			switch(resultCode) { 
				case Activity.RESULT_OK:
					setResult(RESULT_OK);
					finish();
					break;
				case SEESION_TIME_OUT:
					setResult(SEESION_TIME_OUT);
					finish();
					break;
			} 
	} 
	 
	 private void initView(){
		 LayoutInflater inflater = LayoutInflater.from(IvpChooseAmountActivity.this);
		 DisplayMetrics dm = new DisplayMetrics();
		 dm = getResources().getDisplayMetrics();
	     float density = dm.density; 
	        
	        for(int i=0;i<choices.length;i++)
	        {
	        	// Each row is tagged with its amount so the handlers can read the amount straight
	        	// from the clicked view.
	        	View item = inflater.inflate(R.layout.a_list_item,null);
		        item.setTag(choices[i]); 
		        item.setOnClickListener(this);
		        TextView goldText = (TextView)item.findViewWithTag("goldText");
		        TextView money_lable_v = (TextView)item.findViewWithTag("moneylable");
		        // For the entry 50 with mRatio 10, the label is "50" followed by the currency
		        // string, and goldText shows SystemUtils.fomartMoney(500).
		        money_lable_v.setText(""+choices[i]+getResources().getString(SystemUtils.getStringResourceId(R.string.ivp_yuan)));
		        goldText.setText(SystemUtils.fomartMoney(choices[i]*mRatio));
		        // Index 3, the amount 50, starts selected with its radio image and notice shown.
		        if(i==3)
		        {
		        	LinearLayout notice_layout=(LinearLayout)item.findViewWithTag("noticelayout");
		        	ImageView img= (ImageView)item.findViewWithTag("radioBtn");
		        	img.setImageResource(R.drawable.a_radiobutton_selected);
		        	 notice_layout.setVisibility(View.VISIBLE);
		        	selectedView = item;
		        }
		        
		        // A one-pixel separator goes before every row except the first, so seven rows get
		        // six separators.
		        if(i>0){
		        	ImageView lineView = new ImageView(this);
		        	lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,1));		        	
					lineView.setBackgroundResource(R.drawable.a_item_line_background);
					layout.addView(lineView);
		        }
		        
		        // The last entry, tag 0, is the custom row: the label is swapped for the text
		        // field, which starts non-focusable and becomes editable only once this row is
		        // selected.
		        if(i==choices.length-1){
		        	textInput = (EditText)item.findViewWithTag("textInput");
		        	money_lable_v.setVisibility(View.GONE);
		        	textInput.setVisibility(View.VISIBLE);
		        	textInput.setFocusable(false);  
		        	textInput.setFocusableInTouchMode(false);
		        	
		        	textView = (TextView)item.findViewWithTag("goldText");
		        	textInput.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Recomputes the row's value on each keystroke in long arithmetic,
							// e.g. "25" with mRatio 10 shows fomartMoney(250); an empty field
							// shows "0".
							if( textInput.getText()!=null&&!("".equals(textInput.getText().toString()))){
								textView.setText(SystemUtils.fomartMoney(Long.valueOf(textInput.getText().toString())*mRatio));
							}else{
								textView.setText("0");
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							
						}
					});
		        }
		        // Rows are 41 dp tall, converted to pixels, e.g. density 1.5 gives round(61.5) =
		        // 62.
		        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Math.round(41*density)));
		        layout.addView(item);
	        }
	        
	        // textInput refers to the custom row's field assigned in the loop's last pass.
	        textInput.setOnClickListener(new OnClickListener(){
				   @Override
				   public void onClick(View v) {
					   textInput.setEnabled(true);
					   textInput.setFocusable(true);  
					   textInput.setFocusableInTouchMode(true);  
					   textInput.requestFocus();
					   InputMethodManager inputManager =    
			                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					   inputManager.showSoftInput(textInput, 0);
					   
					   // Finds the custom row, the only list row tagged 0; when it is already
					   // selected, only the focus and keyboard steps above take effect.
					   View view = rootView.findViewWithTag(0);
				       if(!view.equals(selectedView))
				        {
				        	LinearLayout notice_layout=(LinearLayout)view.findViewWithTag("noticelayout");
				        	ImageView img= (ImageView)view.findViewWithTag("radioBtn");
				        	img.setImageResource(R.drawable.a_radiobutton_selected);
				        	 notice_layout.setVisibility(View.VISIBLE);
				        	
				        	LinearLayout notice_lild=(LinearLayout)selectedView.findViewWithTag("noticelayout");
				        	ImageView img_lild= (ImageView)selectedView.findViewWithTag("radioBtn");
				        	img_lild.setImageResource(R.drawable.a_radiobutton_unselected);
				        	notice_lild.setVisibility(View.INVISIBLE);
				        	
				        	selectedView = view;
				        }
				   }
			   });
	 }

	@Override
	public void onClick(View v) {
		// The tag is the row's amount from choices, so 0 identifies the custom row.
		int id = (Integer)v.getTag();
		// Clicking the row that is already selected changes nothing.
		if(selectedView.getTag().equals(v.getTag()) )
			return;
		else
		{
			
			LinearLayout notice_ld=(LinearLayout)v.findViewWithTag("noticelayout");
			ImageView img_ld= (ImageView)v.findViewWithTag("radioBtn");
			img_ld.setImageResource(R.drawable.a_radiobutton_selected);
			notice_ld.setVisibility(View.VISIBLE);
			
			
        	LinearLayout notice_lild=(LinearLayout)selectedView.findViewWithTag("noticelayout");
        	ImageView img_lild= (ImageView)selectedView.findViewWithTag("radioBtn");
        	img_lild.setImageResource(R.drawable.a_radiobutton_unselected);
        	notice_lild.setVisibility(View.INVISIBLE);
        	// Selecting the custom row makes the field editable and opens the keyboard; selecting
        	// a preset hides the keyboard and makes the field non-focusable again, so any typed
        	// text remains but is ignored unless the custom row is chosen again.
        	if(id==0){
				textInput.setEnabled(true);
				textInput.setFocusable(true);  
				textInput.setFocusableInTouchMode(true);  
				textInput.requestFocus();
				InputMethodManager inputManager =    
		                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(textInput, 0);
			}else{
				InputMethodManager inputManager =    
		                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.hideSoftInputFromWindow(textInput.getWindowToken(),0);
				textInput.clearFocus();
				textInput.setFocusable(false);  
				textInput.setFocusableInTouchMode(false);
				v.requestFocus();
			}
        	selectedView = v;
		}
		
	}
}
