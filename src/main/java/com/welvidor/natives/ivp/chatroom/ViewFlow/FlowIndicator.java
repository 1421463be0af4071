package com.welvidor.natives.ivp.chatroom.ViewFlow;

/**
 * An indicator tied to a ViewFlow. It gets page switches through ViewSwitchListener and raw
 * horizontal scroll offsets through onScrolled.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
        
        /**
         * <p>Setter for the <tt>ViewFlow</tt>.

         * @param view  该指示器的ViewFlow
         */
        public void setViewFlow(ViewFlow view);
        
        /**
         *    <p>The actual implementation of this method should register itself
         * to the <tt>ViewFlow</tt> as an onScrollChangedListener, otherwise
         * the calls to this method will be useless.
         * @param h
         * @param v
         * @param oldh
         * @param oldv
         */
        public void onScrolled(int h, int v, int oldh, int oldv);
        

}
