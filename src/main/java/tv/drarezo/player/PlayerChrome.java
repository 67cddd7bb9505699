/*
 * Switches a player screen between its normal layout and a full-screen mode in which only the
 * video frame stays visible and the control row floats over its bottom edge. Entering saves the
 * root's padding, the frame and tool layout params, the tools' index and every child's visibility;
 * leaving restores exactly those, so the saved fields mean something only while full is true. In
 * full mode the controls hide on a main-thread timer, and taps or D-pad keys bring them back.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.IdentityHashMap;
import java.util.Map;

final class PlayerChrome {
    final Activity activity;final LinearLayout root,tools;final FrameLayout frame;final Handler ui=new Handler(Looper.getMainLooper());
    boolean full=false;int left,top,right,bottom,toolsIndex;final Map<View,Integer> visibility=new IdentityHashMap<>();ViewGroup.LayoutParams frameParams,toolsParams;
    /**
     * While any descendant of the tools is pressed, the hide is retried a second later, so the
     * controls never vanish under a held finger or key.
     */
    final Runnable hide=new Runnable(){public void run(){if(!full)return;if(pressed(tools)){ui.postDelayed(this,1000);return;}tools.setVisibility(View.GONE);frame.requestFocus();}};
    /**
     * Outside full mode the listener returns false and lets touches through. In full mode it
     * consumes every event but acts only on ACTION_UP, hiding visible controls or revealing hidden
     * ones.
     */
    PlayerChrome(Activity activity,LinearLayout root,FrameLayout frame,LinearLayout tools){this.activity=activity;this.root=root;this.frame=frame;this.tools=tools;frame.setFocusable(true);frame.setFocusableInTouchMode(true);frame.setOnTouchListener((v,e)->{if(!full||e.getAction()!=MotionEvent.ACTION_UP)return full;if(tools.getVisibility()==View.VISIBLE){tools.setVisibility(View.GONE);ui.removeCallbacks(hide);}else reveal();v.performClick();return true;});}
    /**
     * The root's tag is TRUE only in full mode. A repeated call with the same value returns early,
     * so the saved layout state is never overwritten by a second entry.
     */
    void set(boolean value){if(full==value)return;full=value;root.setTag(value?Boolean.TRUE:null);ui.removeCallbacks(hide);
        // The tools' visibility is recorded before they move, so leaving restores it too. The
        // frame gets weight 1 with zero height to fill the emptied root. On exit the tools must
        // leave the frame before rejoining the root at their old index and params, because a view
        // can have only one parent.
        if(value){left=root.getPaddingLeft();top=root.getPaddingTop();right=root.getPaddingRight();bottom=root.getPaddingBottom();frameParams=frame.getLayoutParams();toolsParams=tools.getLayoutParams();toolsIndex=root.indexOfChild(tools);visibility.clear();for(int i=0;i<root.getChildCount();i++){View v=root.getChildAt(i);visibility.put(v,v.getVisibility());if(v!=frame)v.setVisibility(View.GONE);}root.removeView(tools);frame.addView(tools,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));tools.setBackgroundColor(0xD9070C16);root.setPadding(0,0,0,0);frame.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1));frame.setVisibility(View.VISIBLE);bars();reveal();}
        else{frame.removeView(tools);root.addView(tools,toolsIndex,toolsParams);tools.setBackgroundColor(Color.TRANSPARENT);for(Map.Entry<View,Integer>e:visibility.entrySet())e.getKey().setVisibility(e.getValue());frame.setLayoutParams(frameParams);root.setPadding(left,top,right,bottom);activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);visibility.clear();root.requestApplyInsets();}}
    void bars(){if(full)activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);}
    /**
     * Each reveal restarts the countdown: 8000 ms on TV and 3500 ms elsewhere.
     */
    void reveal(){if(!full)return;tools.setVisibility(View.VISIBLE);ui.removeCallbacks(hide);ui.postDelayed(hide,AppStyle.tv(activity)?8000:3500);}
    /**
     * D-pad and Enter always restart the timer. Only when the controls were hidden is the key
     * consumed and focus moved to the first control, so that press does not also trigger a
     * control; with the controls visible it returns false and navigation proceeds normally.
     */
    boolean key(KeyEvent e){if(!full)return false;int c=e.getKeyCode();boolean reveal=tools.getVisibility()!=View.VISIBLE;if(c==KeyEvent.KEYCODE_DPAD_CENTER||c==KeyEvent.KEYCODE_ENTER||c==KeyEvent.KEYCODE_DPAD_UP||c==KeyEvent.KEYCODE_DPAD_DOWN||c==KeyEvent.KEYCODE_DPAD_LEFT||c==KeyEvent.KEYCODE_DPAD_RIGHT){reveal();if(reveal){focusFirst(tools);return true;}}
        return false;}
    /**
     * Runs a depth-first pre-order search and reports whether a focusable, visible view accepted
     * focus.
     */
    boolean focusFirst(View view){if(view.isFocusable()&&view.getVisibility()==View.VISIBLE)return view.requestFocus();if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)if(focusFirst(group.getChildAt(i)))return true;}return false;}
    boolean pressed(View view){if(view.isPressed())return true;if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)if(pressed(group.getChildAt(i)))return true;}return false;}
    /**
     * Drops every pending callback, including a queued hide.
     */
    void cancel(){ui.removeCallbacksAndMessages(null);}
}
