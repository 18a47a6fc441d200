/*
 * Base fragment that the app's screens build on, holding the application singleton, its context
 * and shared handler, plus the hosting activity. onAttach and onDetach set and clear
 * parentActivity, while onCreate and onDestroy fetch and drop the application references. When the
 * fragment manager asks for a transition, onCreateAnimation loads the enter or exit animation
 * picked through setAnimation. When an enter animation ends, it calls the registered
 * OnDisplayAnimationEndListener, if one is set.
 */
package com.renvolia.swissbase.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.renvolia.framework.utils.Log;
import com.renvolia.swissbase.R;
import com.renvolia.swissbase.SwissRadioActivity;
import com.renvolia.swissbase.SwissRadioMainApplication;

public class SwissRadioFragment extends Fragment{

	protected SwissRadioMainApplication app;
	protected Context appContext;
	
	protected ViewGroup rootView = null;
	protected SwissRadioActivity parentActivity = null;
	protected Handler handler;
	
	protected boolean fragmentVisible;
	protected OnDisplayAnimationEndListener displayAnimationEndListener = null;
	
	protected int inAnimationId = R.anim.slide_in_right;
	protected int outAnimationId = R.anim.slide_out_left;
	
	public static SwissRadioFragment newInstance() {
        SwissRadioFragment fragment = new SwissRadioFragment();
        
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }
	
	public interface OnDisplayAnimationEndListener{
		void onDisplayAnimationEnd();
	}
	
	public void setOnDisplayAnimationEndListener(OnDisplayAnimationEndListener listener){
		displayAnimationEndListener = listener;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // appContext and handler stay null when getInstance returns null or has no application
        // context, so subclasses must check them before use.
        app = SwissRadioMainApplication.getInstance();
		if (app != null){
			if (app.getApplicationContext() != null){
				appContext = app.getApplicationContext();
				handler = app.handler;
			}
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	app = null;
    	appContext = null;
    	rootView= null;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	// The host must be a SwissRadioActivity, otherwise this cast throws ClassCastException.
    	parentActivity = (SwissRadioActivity) activity;
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	
    	parentActivity = null;
    }
    
    /**
     * Only animations created after this call use the new ids, so set them before the transaction
     * that shows or hides the fragment.
     */
    public void setAnimation(int in, int out){
    	inAnimationId = in;
    	outAnimationId = out;
    }
    

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation result = null;
		
		Log.d("onCreateAnimation()");
		Log.d("enter: "+enter);
		if (enter){
			result = AnimationUtils.loadAnimation(getActivity(), inAnimationId);
			result.setAnimationListener(new Animation.AnimationListener(){
	
				@Override
				public void onAnimationStart(Animation animation) {
					Log.d("onAnimationStart()");
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					Log.d("onAnimationRepeat()");
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					Log.d("onAnimationEnd()");
					
					// The listener is read when the animation ends, not when it is created, so one
					// set during the animation is still called.
					if (displayAnimationEndListener != null){
						Log.d("displayAnimationEndListener != null");
						displayAnimationEndListener.onDisplayAnimationEnd();
					}
				}
				
			});
		}else{
			result = AnimationUtils.loadAnimation(getActivity(), outAnimationId);
			result.setAnimationListener(new Animation.AnimationListener(){
	
				@Override
				public void onAnimationStart(Animation animation) {
					Log.d("onAnimationStart()");
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
					Log.d("onAnimationRepeat()");
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					Log.d("onAnimationEnd()");
					
				}
				
			});
		}
		
		
		return result;
	}
	
	/**
	 * Returns false in this base class, and subclasses can override it to return true.
	 */
	public boolean onBackPressed() {
		return false;
	}
}
