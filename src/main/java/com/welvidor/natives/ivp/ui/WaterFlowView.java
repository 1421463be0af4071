/*
 * A ListView subclass with no added behaviour; the one- and two-argument constructors chain to the
 * three-argument one with null attributes and style 0.
 */
package com.welvidor.natives.ivp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class WaterFlowView extends ListView{

	public WaterFlowView(Context context) {
        this(context, null);  
    }  
  
    public WaterFlowView(Context context, AttributeSet attrs) {  
        this(context, attrs, 0);  
    }  
  
    public WaterFlowView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }  
}
