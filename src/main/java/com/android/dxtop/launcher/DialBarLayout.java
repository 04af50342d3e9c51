/*
 * Hosts the three dial bar buttons and turns taps and drags on the bar into launcher actions. The
 * side buttons start the activity for a shortcut code held on Launcher. The middle button, and any
 * tap in the middle third of the screen, runs the launcher's drawer action. Drags that start in
 * that middle third are moved into the dial drawer's coordinates and passed to it: first from
 * onInterceptTouchEvent, then from onTouchEvent while mDragging is set. onFinishInflate must run
 * before touch handling or skinning, since it finds the buttons, reads the display size and builds
 * the shared shortcut-availability lists that the menu adapter reads.
 */
package com.android.dxtop.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DialBarLayout extends RelativeLayout implements View.OnClickListener{

    private final String LOG_KEY = "dxTopDialBar";
    /**
     * Milliseconds a touch must stay within touch slop before checkLongPress reports a long press,
     * timed from the first still ACTION_MOVE.
     */
    private static final long LONG_PRESS_KEY_DELAY = 750L;
    
    static final String ADD = "add";
    static final String PHONE = "phone";
    static final String SETTINGS = "settings";
    static final String CONTACTS = "contacts";
    static final String BROWSER = "browser";
    static final String MESSAGING = "messaging";
    static final String CALL_LOG = "call_log";
    static final String FAVORITES = "favorites";
    static final String GMAIL = "gmail";  
    static final String APPS_DRAWER = "apps_drawer";
    static final String RECENTS_DRAWER = "recents_drawer";        
        

    static final String LEFT_DIAL_BUTTON_ACTION = "left_dial_button_action";
    static final String RIGHT_DIAL_BUTTON_ACTION = "right_dial_button_action";
    static final String MIDDLE_DIAL_BUTTON_ACTION = "middle_dial_button_action";
    
    /**
     * Loaded once at class initialization from the running Launcher, so this class must not be
     * touched before Launcher.thisInstance is set. Entry i of each array describes shortcut code
     * i+1.
     */
    static final String[] DIALBAR_SHORTCUT_LIST_NAMES = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_left_right_button_list_names);
    static final String[] DIALBAR_SHORTCUT_LIST_VALUES = Launcher.thisInstance.getResources().getStringArray(R.array.dial_bar_left_right_button_list_values);
    
    /**
     * Shortcut codes are 1-based positions in the list arrays above: code 1 (phone) is entry 0,
     * code 2 (add) is entry 1, and so on. The intent builders, the availability flags and the icon
     * lookup all rely on this.
     */
    static final int DIALBAR_SHORTCUT_ADD = 2;
    static final int DIALBAR_SHORTCUT_PHONE = 1;
    static final int DIALBAR_SHORTCUT_SETTINGS = 3;
    static final int DIALBAR_SHORTCUT_CONTACTS = 4;
    static final int DIALBAR_SHORTCUT_BROWSER = 5;
    static final int DIALBAR_SHORTCUT_MESSAGING = 6;
    static final int DIALBAR_SHORTCUT_CALL_LOG = 7;
    static final int DIALBAR_SHORTCUT_FAVORITES = 8;
    static final int DIALBAR_SHORTCUT_GMAIL = 9;
    static final int DIALBAR_DRAWER_APPS = 500;
    static final int DIALBAR_DRAWER_RECENTS = 510;
    static final int DIALBAR_EXPANDED = 700;
    static final int DIALBAR_COLLAPSED = 710;
    
    static final int DIALOG_LEFT_BUTTON = 1;
    static final int DIALOG_MIDDLE_BUTTON = 2;
    static final int DIALOG_RIGHT_BUTTON = 3;
    
    static final String ICON_PREFIX = "ic_dialbar_";
    static final String SLD_ICON_PREFIX = "dialbar_";
    static final String ICON_BROWSER = "ic_dialbar_browser";
    static final String ICON_CONTACTS = "ic_dialbar_contacts";
    static final String ICON_SETTINGS = "ic_dialbar_settings";
    static final String ICON_MESSAGING = "ic_dialbar_messaging";
    static final String ICON_FAVORITES = "ic_dialbar_favorites";
    static final String ICON_PHONE = "ic_dialbar_phone";
    static final String ICON_ADD = "ic_dialbar_add";
    static final String ICON_CALL_LOG = "ic_dialbar_call_log";
        
	/**
	 * Long-press timer state. When firstTime is true, the next still move starts the timer.
	 * mStartTime holds the start in ms, and 0 means no timing is running.
	 */
	private boolean firstTime = true;

    /**
     * Display density, set in both constructors.
     */
    final float scale;
    
    private float deltaX = 0;
    private float deltaY = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int drawerWidth = 0;
    private int drawerHeight = 0;
    private int handleHeight = 0;
    private  int handleWidth = 0;
    /**
     * Set once a drag has been handed to the dial drawer. While it is set, onTouchEvent forwards
     * every event to the drawer until UP or CANCEL.
     */
    private boolean mDragging;

    private float mLastX = 0;
    private float mLastY = 0;
    private float mStartingX = 0;
    private float mStartingY = 0;
    private long mStartTime = 0;
    /**
     * True from ACTION_DOWN until the finger moves past touch slop or a long press fires. An
     * ACTION_UP while it is still true counts as a tap on the middle button.
     */
    private boolean mPress = false;
    private int mTouchSlop = 0;
    /**
     * Orientation taken at inflate. It picks vertical drag handling (portrait) or horizontal drag
     * handling (landscape).
     */
    private boolean landscape;
    
    Drawable mBackground;
    Paint dialBarBackgroundPaint;  
    
    TransitionDrawable middleButtonDrawable;
    
    ImageButton leftButton,middleButton,rightButton;
    
    private RectF dockBackgroundRectF;    
    
    private Context thisContext = null;
    private Intent[] mIntentArrays = null;
    /**
     * Static, so every instance shares it, and it follows the orientation of the bar that was
     * inflated last.
     */
    private static boolean mRotateDock;
    /**
     * Filled once per process by createValidIntentLists. mValidIntents is indexed like the full
     * shortcut list, while the name and value lists keep only the available entries.
     */
    private static ArrayList<String> validIntentNames = null;
    private static ArrayList<String> validIntentValues = null;
    private static boolean[] mValidIntents = null;
    
    public DialBarLayout(Context context) {
        super(context);

        scale = getContext().getResources().getDisplayMetrics().density;
        thisContext = context;
    }

    public DialBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scale = getContext().getResources().getDisplayMetrics().density;
        thisContext=context;
    }

    /**
     * Returns true only for a non-null view that is one of the three dial buttons.
     */
    static boolean checkViewId(View view) {
        
        return view != null && 
        ((view.getId() == R.id.left_dial_button)
         || (view.getId() == R.id.middle_dial_button)
         || (view.getId() == R.id.right_dial_button));
    }
    
    /**
     * Builds the same intents as findIntentForButton, except that the add code asks Launcher to
     * add items and returns without launching anything. An unknown code leaves an empty Intent,
     * which is started only if Launcher.isIntentAvailable accepts it. An ActivityNotFoundException
     * is caught, so a missing app leads to no action.
     */
    private void findActivityForButton(int buttonIntent) {
        
        Intent intent = new Intent();
        
        switch (buttonIntent) {
            
            case DIALBAR_SHORTCUT_PHONE:
            {
                intent.setAction(Intent.ACTION_DIAL);
                break;
            }
            case DIALBAR_SHORTCUT_BROWSER:
            {
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The browser opens the homepage from the user's preference rather than a fixed
                // address.
                intent.setData(Uri.parse(getHomepage()));
                break;
            }
            case DIALBAR_SHORTCUT_CALL_LOG:
            {
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setDataAndType(CallLog.Calls.CONTENT_URI, "vnd.android.cursor.dir/calls");
                // The class name pins one activity of the contacts package, so the intent resolves
                // only where that package provides it.
                intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity");
                break;
            }
            case DIALBAR_SHORTCUT_CONTACTS:
            {
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setClassName("com.android.contacts", "com.android.contacts.ContactsListActivity");
                break;

            }
            case DIALBAR_SHORTCUT_ADD:
                Launcher.thisInstance.addItemsIfPossible();
                				
                return;
            case DIALBAR_SHORTCUT_FAVORITES:
           {
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsFavoritesEntryActivity");
                break;
                
            }
            case DIALBAR_SHORTCUT_GMAIL:
            {
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setComponent(new ComponentName("com.google.android.gm",
						"com.google.android.gm.ConversationListActivity"));
                break;
            }
            case DIALBAR_SHORTCUT_MESSAGING:
            {
                intent.setAction("android.intent.action.MAIN");                
                intent.setDataAndType(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, "vnd.android-dir/mms-sms");
                break;
            }
            case DIALBAR_SHORTCUT_SETTINGS:
            {
                intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                break;
            }        
        }
        try {
            if (Launcher.isIntentAvailable(thisContext, intent)){
            	// If we found the activity, launch it
            	thisContext.startActivity(intent);        
            }
            }catch (ActivityNotFoundException e) {
            }
    }
    
    /**
     * Reads the browser_homepage preference, and falls back to the
     * dial_bar_default_browser_homepage string resource when it is unset.
     */
    private String getHomepage() {

        SharedPreferences homepagePref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        
        return homepagePref.getString("browser_homepage", getResources().getString(R.string.dial_bar_default_browser_homepage));
        

    }

    /**
     * Returns a new array on each call. createValidIntentLists must have run first, because both
     * lists are null until then.
     */
    static String[] getValidIntentNames(){
        
        return validIntentNames.toArray(new String[validIntentNames.size()]);
    }
    
    static String[] getValidIntentValues(){
        
        return validIntentValues.toArray(new String[validIntentValues.size()]);
    }
    
    /**
     * Returns the shared flag array, not a copy. It is indexed by shortcut code minus one.
     */
    static boolean[] getValidIntents(){
        
        return mValidIntents;
    }
    /**
     * Times a still touch. The first call stores the current time. A later call returns true once
     * more than 750 ms have passed, after clearing all tap state so that the release is not also
     * taken as a tap. Once a move past slop has set firstTime to false and mStartTime to 0, this
     * returns false until resetValues runs.
     */
    boolean checkLongPress(){
    if(firstTime){
        mStartTime = System.currentTimeMillis(); 
        firstTime=false;
    }
            
    if(mStartTime != 0){          
            long diff = System.currentTimeMillis() - mStartTime;
            if(diff > LONG_PRESS_KEY_DELAY){ 
        
            resetValues();
            mPress = false;
            firstTime = true;
            mStartTime=0;
            return true;
            }
    }
    
    
    return false;
    
    }
    void checkShortcutsExist(){
        
        
      mValidIntents = new boolean[DIALBAR_SHORTCUT_LIST_NAMES.length];
        
        if(mIntentArrays != null){
        
            for(int i = 0 ; i < DIALBAR_SHORTCUT_LIST_NAMES.length ; i++){
            
                mIntentArrays[i] = findIntentForButton(i+1);
          } 
        } 
    }
    
    /**
     * Does its work only once per process, guarded by the static mValidIntents. For each position
     * up to the shorter of the two arrays, it builds the intent for code i+1 and records whether
     * that intent resolves. It then copies the names and values of the available entries into the
     * lists the settings dialog uses. Example: if only codes 1 and 4 resolve, the lists hold
     * entries 0, 1 (add, forced) and 3, in that order. Flags past the shorter array's length stay
     * false.
     */
    void createValidIntentLists(){
        
        if(mValidIntents == null) {
            
            mValidIntents = new boolean[DIALBAR_SHORTCUT_LIST_VALUES.length];
            
            int listLength = Math.min( DIALBAR_SHORTCUT_LIST_NAMES.length , DIALBAR_SHORTCUT_LIST_VALUES.length ); 
 
             for(int i = 0 ; i < listLength ; i++){
				Intent intent = findIntentForButton(i+1);
                mValidIntents[i] = Launcher.isIntentAvailable(thisContext , intent);
          } 
             // the "add" entry has no activity to look up, so it is always valid
             mValidIntents[DIALBAR_SHORTCUT_ADD - 1] = true;
             validIntentNames = new ArrayList<String>();
             validIntentValues = new ArrayList<String>();
             for(int i = 0 ; i < listLength ; i++){
                if(mValidIntents[i]) {
                    validIntentNames.add(DIALBAR_SHORTCUT_LIST_NAMES[i]);
                    validIntentValues.add(DIALBAR_SHORTCUT_LIST_VALUES[i]);
                }
             }
        }
    }
    /**
     * Draws either the skin background or the rounded color fill, since setDialBarBG leaves only
     * one of the two set. In landscape it then draws the middle button's transition drawable
     * turned by the canvas. The child views are drawn last, on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        
        final Drawable drawable = mBackground;
        if (drawable != null) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }
        
        if(dialBarBackgroundPaint != null){
	        	
	        	// The corner radius is 10 pixels and is not scaled by density. The rect comes from
	        	// onMeasure.
	        	canvas.drawRoundRect(dockBackgroundRectF, 10 ,10, dialBarBackgroundPaint);        	
        }
        
        
        
        if (mRotateDock){
        	// save and restore keep the translate and the rotations from reaching the children
        	// that super.dispatchDraw draws.
        	canvas.save();        	
        	canvas.translate(0, -1 * (getHeight()/ 2.375f) );
        	canvas.rotate(90f, (getWidth()/ 2f) , (getWidth()/ 2f) );
        	canvas.rotate(180f, (getHeight() / 2f), (getWidth()/ 2f));
        	middleButtonDrawable.draw(canvas);        	
        	canvas.restore();
        }
        
              
        super.dispatchDraw(canvas);
    }    

    /**
     * Maps a shortcut code to the intent that opens it, without launching it. The add code and any
     * unknown code fall through to an empty Intent.
     */
    Intent findIntentForButton(int buttonIntent) {
        
        Intent intent = new Intent();
                
        switch (buttonIntent) {
        
        case DIALBAR_SHORTCUT_PHONE:
        {
            intent.setAction(Intent.ACTION_DIAL);
            break;
        }
        case DIALBAR_SHORTCUT_BROWSER:
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(getHomepage()));
        	
            break;
        }
        case DIALBAR_SHORTCUT_CALL_LOG:
        {
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setDataAndType(CallLog.Calls.CONTENT_URI, "vnd.android.cursor.dir/calls");
            intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity");
            break;
        }
        case DIALBAR_SHORTCUT_CONTACTS:
        {
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setClassName("com.android.contacts", "com.android.contacts.ContactsListActivity");
            break;

        }
        
        case DIALBAR_SHORTCUT_FAVORITES:
        {
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsFavoritesEntryActivity");
            break;
            
        }
        case DIALBAR_SHORTCUT_GMAIL:
        {
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setComponent(new ComponentName("com.google.android.gm",
					"com.google.android.gm.ConversationListActivity"));
            break;
        }
        case DIALBAR_SHORTCUT_MESSAGING:
        {
            intent.setAction("android.intent.action.MAIN");                
            intent.setDataAndType(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, "vnd.android-dir/mms-sms");
            break;
        }
        case DIALBAR_SHORTCUT_SETTINGS:
        {
            intent.setAction(android.provider.Settings.ACTION_SETTINGS);
            break;
        }        
        }
        return intent;
    }
    
	/**
	 * Ignored while the workspace is locked. The side buttons launch whatever shortcut code
	 * Launcher currently holds for them, and the middle button defers to the launcher's drawer
	 * action. onInterceptTouchEvent also calls this with middleButton for taps on the bar.
	 */
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (!Launcher.thisInstance.getWorkspace().isLocked()){		
		if (id == R.id.left_dial_button) {
						
			findActivityForButton(Launcher.mLeftDialButtonAction);
			
		} else if (id == R.id.middle_dial_button) {
									
			Launcher.thisInstance.handleCurrentDialBarDrawerAction();
																
		} else if (id == R.id.right_dial_button) {
	
			findActivityForButton(Launcher.mRightDialButtonAction);
										
		}
		}

	}
	
    /**
     * The buttons must be found before listeners and layout params are set. mRotateDock must be
     * set before skinMiddleButton, which reads it to turn the middle icon.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The display size is read only here. onInterceptTouchEvent uses it to define the
        // middle-third touch zone.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        WindowManager wm = (WindowManager) Launcher.thisInstance.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
       
        createValidIntentLists();
        
        landscape = Launcher.thisInstance.landscapeOrientation;
               
        leftButton = (ImageButton) findViewById(R.id.left_dial_button);
                
        middleButton = (ImageButton) findViewById(R.id.middle_dial_button);
        rightButton = (ImageButton) findViewById(R.id.right_dial_button);
        leftButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // "reverseButtons" swaps the places of the side buttons; each keeps its action and dialog.
        if (Launcher.reverseButtons) {
            LayoutParams left = (LayoutParams) leftButton.getLayoutParams();
            leftButton.setLayoutParams(rightButton.getLayoutParams());
            rightButton.setLayoutParams(left);
        }
        
            // Long presses on any of the three buttons are handled by Launcher.
            leftButton.setOnLongClickListener(Launcher.thisInstance);
            middleButton.setOnLongClickListener(Launcher.thisInstance);
            rightButton.setOnLongClickListener(Launcher.thisInstance);
                
        // Reset on each inflate because the field is static and shared.
        mRotateDock = false;
        
        if (Launcher.thisInstance.landscapeOrientation){
        	mRotateDock = true;
        }
        
        skinMiddleButton(DIALBAR_COLLAPSED);
              
    }
    
    /**
     * Only touches whose ACTION_DOWN point lies strictly inside the middle third of the screen
     * width (portrait) or height (landscape) are handled here; all others go to RelativeLayout.
     * Example: on a portrait screen 480 px wide, the zone is 160 < x < 320. The start point is
     * kept until resetValues zeroes it, and a zeroed point lies outside the zone.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
			
    	if(ev.getAction() == MotionEvent.ACTION_DOWN){
    		
    		mStartingX = ev.getX();
    		mStartingY = ev.getY();
    	
    	}    	
    	
    	//only handle touches that start within a center portion of the screen
    	if((!landscape && mStartingX > (displayWidth / 3) && mStartingX < ( displayWidth - (displayWidth / 3))) || 
    			(landscape && mStartingY > (displayHeight / 3) &&  mStartingY < (displayHeight - (displayHeight / 3)))){
    		
    		handleHeight = Launcher.thisInstance.getDialDrawer().getHandle().getHeight();
    		handleWidth = Launcher.thisInstance.getDialDrawer().getHandle().getWidth();
    		
    		// deltaX and deltaY measure movement since the previous handled event. After
    		// resetValues the last point is 0, so the first delta equals the raw position.
    		float x  = ev.getX();
	        float y = ev.getY();
	
	        deltaX = x - mLastX;
	        deltaY = y - mLastY;
	        
	        int xTMoved = (int) Math.abs(deltaX);
	        int yTMoved = (int) Math.abs(deltaY);
	        boolean xMoved = xTMoved > mTouchSlop;
	        boolean yMoved = yTMoved > mTouchSlop;
	        			
	        switch (ev.getAction()){   	
	        	
	        	case MotionEvent.ACTION_DOWN:
	        		mPress=true;
	        		break;
	        	case MotionEvent.ACTION_UP:
	        		
	        		// A release with no move past slop and no long press counts as a tap on the
	        		// middle button.
	        		if(mPress){
	        			
	        			onClick(middleButton);	       
	        		}
	        		resetValues();
	        		break;
	        		
	        	case MotionEvent.ACTION_MOVE:
	        		
	        		// While the finger is still, this starts or checks the long-press timer, and
	        		// the touch is intercepted once the timer fires.
	        		if (!xMoved && !yMoved) {
	        			if (checkLongPress()) {
	        				return true;
	        			}
	        			break;
	        		}
	        		
	        		// Movement past slop ends any tap or long-press timing.
	        		firstTime=false;
	        		mStartTime=0;
	        		mPress=false;
	        		//-----------top------------bottom------------//
	        		if(!landscape){
	        			// A small downward step, at most one handle height, moves y into drawer
	        			// coordinates by adding drawerHeight minus the bar height, and the drawer
	        			// takes over the gesture. Example: with a drawer of 800, a bar of 80 and y
	        			// of 40, the result is 760.
	        			if(deltaY <= handleHeight && deltaY > 0){
	        		
		            		drawerHeight = Launcher.thisInstance.getDialDrawer().getHeight();	            	
		            		ev.setLocation(ev.getX(), drawerHeight - getHeight() + ev.getY());
		            		Launcher.thisInstance.returnCurrentDialBarDrawer().onInterceptTouchEvent(ev);
		            		resetValues();
		            	
		            		mDragging = true;
		            		return true;
	        			}else if(deltaY < 0){
	        			
	        				// On an upward drag, the event is placed on the drawer's handle
	        				// (drawer height minus handle height) and turned into ACTION_DOWN, so
	        				// the drawer starts a new drag from its handle.
	        				drawerHeight = Launcher.thisInstance.getDialDrawer().getHeight();		        			
		            		ev.setLocation(ev.getX(), drawerHeight - Launcher.thisInstance.getDialDrawer().getHandle().getHeight());
		            		ev.setAction(MotionEvent.ACTION_DOWN);
		            		Launcher.thisInstance.returnCurrentDialBarDrawer().onInterceptTouchEvent(ev);
		            		resetValues();
		            	
		            		mDragging = true;
		            		return true;
	        			}
	        		}else if(landscape){	        	
		        		//***left****right***/
		        		if(deltaX <= handleWidth && deltaX > 0){
		            	
		            		// Landscape mirrors the portrait case on the x axis, using the drawer
		            		// and handle widths.
		            		drawerWidth = Launcher.thisInstance.getDialDrawer().getWidth();		            	
		            		ev.setLocation(drawerWidth - getWidth() + ev.getX(),
		            				y);
		            		Launcher.thisInstance.returnCurrentDialBarDrawer().onInterceptTouchEvent(ev);
		            		resetValues();
		            	
		            		mDragging = true;
		            		return true;
		            	
		        		}else if(deltaX < 0){
	        			
	        				drawerWidth = Launcher.thisInstance.getDialDrawer().getWidth();		        			
		            		ev.setLocation(drawerWidth - Launcher.thisInstance.getDialDrawer().getHandle().getWidth(),
		            				y);
		            		ev.setAction(MotionEvent.ACTION_DOWN);
		            		Launcher.thisInstance.returnCurrentDialBarDrawer().onInterceptTouchEvent(ev);
		            		resetValues();
		            	
		            		mDragging = true;
		            		return true;
	        			}
	        		}
	        		// Reached by movement that matched no branch, such as a downward step larger
	        		// than the handle. The event stays with the bar.
	        		break;
	        		
	        	case MotionEvent.ACTION_CANCEL:
	        		resetValues();
	        		break;
	        }
	        
    	  // Stored only for events in the zone, so the deltas measure movement between handled
    	  // events.
    	  mLastX = ev.getX();
          mLastY = ev.getY();
	           
      }else{
      	return super.onInterceptTouchEvent(ev);
      }

    return false;
    }
    
    /**
     * Builds the background rect from the spec sizes before super.onMeasure. It therefore covers
     * the space the parent offers rather than the final measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int left = 0;
        int top = 0;

        dockBackgroundRectF = new RectF(left,top,w,h);              
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	/**
	 * While a drag is handed off, every event is moved into drawer coordinates as in
	 * onInterceptTouchEvent and passed to the drawer, and the bar consumes it. This includes the
	 * final UP or CANCEL that clears mDragging.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if(mDragging){
	        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
	        	mDragging = false;
	        }
	        	if(!landscape){	        		
		            	drawerHeight = Launcher.thisInstance.getDialDrawer().getHeight();	            	
		            	ev.setLocation(ev.getX(), drawerHeight - getHeight() + ev.getY());
		            	Launcher.thisInstance.returnCurrentDialBarDrawer().onTouchEvent(ev);
		            	
		            	return true;
	        		
	        	}else if(landscape){	        		
		            	drawerWidth = Launcher.thisInstance.getDialDrawer().getWidth();		            	
		            	ev.setLocation(drawerWidth - getWidth() + ev.getX(),
		            			ev.getY());
		            	Launcher.thisInstance.returnCurrentDialBarDrawer().onTouchEvent(ev);
		            	
		            	return true;		            	
	        	}
	        
	        }
		return super.onTouchEvent(ev);
	
    }
    
    /**
     * Clears tap and long-press tracking and the start point. mDragging is left alone, since
     * onTouchEvent ends it.
     */
    void resetValues(){
    	firstTime = true;
    	mStartingX = 0;
    	mStartingY = 0;
    	mLastX = 0;
	    mLastY = 0;
	    mStartTime = 0;
	    mPress =false;
    }
    
    /**
     * Uses the skin's dial_bar_bg drawable when there is one. When the skin gives none,
     * dispatchDraw fills the bar with the theme's dial dock color instead. The Paint must exist
     * before setDialBarColor, which dereferences it.
     */
    void setDialBarBG(){
        mBackground = Launcher.thisInstance.getDrawableNoRootInflator("dial_bar_bg", R.drawable.dial_bar_bg);
        if(mBackground == null){
        
	        dialBarBackgroundPaint = new Paint();
	        setDialBarColor(Launcher.thisInstance.getCustomColor(ThemeManager.COLOR_DIAL_DOCK));   
        
        } else {
            dialBarBackgroundPaint = null; // the skin's drawable replaces the fill
        }
    
    }
    
    /**
     * Requires the Paint created by setDialBarBG. postInvalidate allows this to be called from a
     * thread other than the UI thread.
     */
    void setDialBarColor(int color){
        dialBarBackgroundPaint.setColor(color);
        postInvalidate();
     
    }
    
    /**
     * Both transitions need middleButtonDrawable, which skinMiddleButton sets only when the skin's
     * center drawable is a TransitionDrawable.
     */
    void showClosingTransition(){
    	
    	middleButtonDrawable.reverseTransition(350);    	
    }
    
    void showOpeningTransition(){
    	
    	// Resetting first shows the first layer, so the 350 ms animation starts from a known state
    	// whatever ran before.
    	middleButtonDrawable.resetTransition();
    	middleButtonDrawable.reverseTransition(350);
    }
      
    /**
     * Reapplies the current theme: the background, then both side icons for Launcher's current
     * shortcut codes, then the middle icon.
     */
    void skin(ThemeManager themeManager){
		
        setDialBarBG();
        skinButton(LEFT_DIAL_BUTTON_ACTION , Launcher.mLeftDialButtonAction);
        skinButton(RIGHT_DIAL_BUTTON_ACTION , Launcher.mRightDialButtonAction);
        skinMiddleButton(DIALBAR_COLLAPSED);
    }
    
	/**
	 * The icon name is SLD_ICON_PREFIX plus the list value at shortcut - 1. It is looked up in
	 * this package and passed with that name to getDrawableNoRootInflator. The which argument is
	 * compared by reference, so callers must pass the LEFT or RIGHT constant itself; any other
	 * string changes neither button.
	 */
	void skinButton(String which, int shortcut) {

			String icon = SLD_ICON_PREFIX + DIALBAR_SHORTCUT_LIST_VALUES[shortcut - 1];
			int iconId = Launcher.thisInstance.getResources().getIdentifier(icon, "drawable", 
					Launcher.thisInstance.getPackageName());
			Drawable dbDrawable = Launcher.thisInstance.getDrawableNoRootInflator(
					icon, iconId);
			
			if (which == LEFT_DIAL_BUTTON_ACTION) {
				leftButton.setImageDrawable(dbDrawable);
			} else if(which == RIGHT_DIAL_BUTTON_ACTION){
				rightButton.setImageDrawable(dbDrawable);
			}

	}
	
	/**
	 * Loads the combined center drawable and installs it only if it is a TransitionDrawable.
	 * Otherwise the button and middleButtonDrawable keep their previous values. With cross-fade
	 * on, the first layer fades out as the second fades in.
	 */
	void skinMiddleButton(int shortcut) {
		
		
		int iconId = Launcher.thisInstance.getResources().getIdentifier(
					"dialbar_center_button_all", "drawable", Launcher.thisInstance.getPackageName());
		Drawable middleDrawable = Launcher.thisInstance.getDrawableNoRootInflator(
				"dialbar_center_button_all",iconId); 
		
		if(middleDrawable instanceof TransitionDrawable){
			
			middleButtonDrawable = (TransitionDrawable) middleDrawable;
			middleButtonDrawable.setCrossFadeEnabled(true);
			middleButton.setImageDrawable(middleButtonDrawable);

			if(mRotateDock){
				
				// In landscape the image is turned 90 degrees through the image matrix.
				Matrix s = new Matrix();
				s.preRotate(90f);
				middleButton.setImageMatrix(s);						
				
			}
		}		
		
		
	}
     
}
