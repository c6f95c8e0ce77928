/*
 * Runs the video screen of an active call: it shows the local camera preview and the remote video,
 * and it can show audio and video link statistics. Each camera frame is copied into a pooled
 * buffer on the preview callback. The buffer is posted as a message to a handler on a background
 * looper thread, which writes a small header and the pixel data to a loopback TCP socket and then
 * puts the buffer back in the pool. The call list is filled from service events between onResume
 * and onPause. onPause stops the thread, releases the camera and drops the list, in that order.
 */
package com.beldanix.vbyantisip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipRtpStats;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.GLSVVideoDisplay;
import com.beldanix.amsip.OnAmsipEventListener;
import com.beldanix.amsip.VideoCameraPreview;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.beldanix.widgets.TextDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for clicks on the hang-up and stop-video buttons, and receives service call events so it
 * can track which calls are active.
 */
public class FragmentInVideoCall extends FragmentExt
		implements View.OnClickListener, OnAmsipEventListener {

	/**
	 * The log tag is also used by the nested static poster thread, so it must stay static.
	 */
	private static final String mTag = "FragmentInVideoCall";

	/* the surface where the local video is seen
	 */
	private VideoCameraPreview mPreview;

	/* the surface where the remote video is seen
	 */
	private GLSVVideoDisplay mRemoteView;


	/**
	 * Holds the UI thread priority saved in onResume before it is lowered to the lowest level;
	 * onPause restores it.
	 */
	private int oldpriority=android.os.Process.THREAD_PRIORITY_DISPLAY;
	/**
	 * Created as a CopyOnWriteArrayList in onResume and set to null in onPause, so null means the
	 * screen is paused. Event callbacks can add or remove entries while other code iterates
	 * without a ConcurrentModificationException.
	 */
	private List<AmsipCall> mAmsipCalls=null;

	private TextView mTextView_vc_info;
	private ImageView mImageView_callaudioquality;
	private ImageView mImageView_callvideoquality;
	private TextView mTextView_remotelossrate;
	private TextView mTextView_videoremotelossrate;
	private TextView mTextView_lossrate;
	private TextView mTextView_videolossrate;
	private TextView mTextView_uploadrate;
	private TextView mTextView_downloadrate;
	private TextView mTextView_videouploadrate;
	private TextView mTextView_videodownloadrate;

	private ImageButton mButton_hang;
	private ImageButton mButton_stopvideo;
	/**
	 * Toggled from the menu and read on the poster thread for each frame; when set, the static
	 * placeholder image is sent instead of camera data.
	 */
	private boolean mPrivacy = false;
	/**
	 * Toggled by taps on the remote view; the poster thread checks it every 20 frames before
	 * refreshing the statistics.
	 */
	boolean display_statistics = false;
	/**
	 * Holds the last orientation in degrees computed by getCameraDisplayOrientation; it is the key
	 * under which a manual image rotation is saved.
	 */
	private int mCurrentDisplayRotation = 0;
	/** rotation applied to the outgoing images */
    private int mImageRotation = 0;

	/**
	 * Opened in onResume or on a camera switch, and released in onPause or before a switch.
	 */
	private Camera mCamera;
	/**
	 * Reset in onCreate and onResume, and logged every 100 frames by the preview callback.
	 */
	private int mStat_nb_outgoing_image=0;
    
	/** blocking queue of available AsyncImageObject buffers
	 */
	private BlockingQueue<AsyncImageObject> available_object;
	/**
	 * Published by the poster thread once its looper is prepared; until then the preview callback
	 * drops frames. onPause clears it.
	 */
	private ImageHandler imagePosterHandler=null;
    /**
     * A reusable frame buffer that moves between the preview callback (which fills it) and the
     * poster thread (which sends it and returns it to the pool).
     */
    public class AsyncImageObject {
    	public int size=0;
    	public AsyncImageObject() { }
    	/**
    	 * Allocates a new array only when the size changes or none exists, so a steady 640x480
    	 * NV21 stream reuses one 460800-byte array. The format, width and height arguments are not
    	 * stored. If data holds fewer than size bytes, arraycopy throws, and the caller catches
    	 * that.
    	 */
    	public void update_image(byte[]data, int size, int format, int width, int height) {
    		if(this.size != size || this.data==null) this.data=new byte[size];
    		this.size=size;
    		System.arraycopy(data, 0, this.data, 0, size);
    	}
    	
    	public byte[]data=null;
    }

	/**
	 * The private constructor limits creation to this outer class; the poster thread builds an
	 * anonymous subclass after Looper.prepare, so it binds to that thread's queue.
	 */
	public static class ImageHandler extends Handler {		
		private ImageHandler() {		
		}
	}

   /**
    * A thread that owns the loopback socket and runs the looper that sends frames. It holds the
    * fragment only weakly.
    */
   public static class AsyncImagePoster extends Thread {
		private final WeakReference<FragmentInVideoCall> myWeakRef;
		/**
		 * The socket and its stream are opened lazily and reset to null on any failure, so the
		 * next message tries to connect again.
		 */
		private OutputStream mRemoteVideoSenderStream = null;
		private Socket mRemoteVideoSender = null;
		/**
		 * Counts the messages that get past the connection check; it drives the refresh every 20
		 * images and the one-in-15 privacy sends.
		 */
		public int countImagePosted=0;
		/**
		 * Set true just before the loop starts and false by stopthread; the handler quits its
		 * looper when it sees false.
		 */
		public boolean imagePosterRunning=false;
		/**
		 * Static, so the count is shared by all poster instances. It throttles the failure log.
		 * The first failure logs and the count goes to 1. When a failure makes it reach 101, the
		 * error text is shown and the count resets to 0, so the next failure logs again.
		 */
		public static int slow_log=0;
		/**
		 * A scratch array for header fields: the 4-byte length, then three 2-byte pairs.
		 */
		public byte[]bSize = new byte[4];
		public byte[]bytesStaticImage=null;
		/**
		 * The placeholder image is RGB at 3 bytes per pixel, so 176*144*3 = 76032 bytes.
		 */
		private int STATICIMAGE_WIDTH=176;
		private int STATICIMAGE_HEIGHT=144;

		public AsyncImagePoster(FragmentInVideoCall aView) {
			myWeakRef = new WeakReference<FragmentInVideoCall>(aView);
		}
		
		/**
		 * Connects to the loopback address on the engine's video reader port. If the socket
		 * already exists, only the stream is fetched again. On failure both fields end up null,
		 * and the caller treats that as no connection.
		 */
		private void connect() {
			if(mRemoteVideoSender == null) {
				try {
					mRemoteVideoSender = new Socket(InetAddress.getByName("127.0.0.1"), AmsipServiceBase.mMssocketreader_videoport);
				} catch (IOException e) {
					if(0 == slow_log) AmsipLog.e(mTag,"cannot connect to graph // video is probably not started");
					if(++slow_log > 100) {
						FragmentInVideoCall iv = myWeakRef.get();
						// Status 0 makes the fragment show the video-call error text on the UI
						// thread.
						if(iv!=null) iv.displayInfoMessage(0);
						slow_log = 0;
					}
					mRemoteVideoSender = null;
				}
			}
			if(mRemoteVideoSender == null) return;
			
			try {
				mRemoteVideoSenderStream = mRemoteVideoSender.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				mRemoteVideoSenderStream = null;
				try {
					mRemoteVideoSender.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mRemoteVideoSender = null;
			}
		}
			
       	/**
       	 * Called from onPause after the bounded join. It closes the socket and drops the fragment
       	 * reference and buffers held by this thread.
       	 */
       	public void releaseressource() {
    		if(mRemoteVideoSender!=null) {
    			try {
					mRemoteVideoSender.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			mRemoteVideoSender=null;
    		}
            myWeakRef.clear();   		
            bytesStaticImage=null;
            bSize=null;
    	}

        /**
         * Builds the placeholder image, prepares a looper, publishes its handler to the fragment,
         * resets the counters and connects once, then blocks in Looper.loop until a quit.
         */
        public void run() {
        	int len = STATICIMAGE_WIDTH*STATICIMAGE_HEIGHT*3;
        	if(bytesStaticImage==null) {
        		bytesStaticImage=new byte[len];
        		// Fills the placeholder bytes: each byte at an index divisible by 3 is 0 and the
        		// two bytes after it are 150, so pixel 0 is bytes 0, 150, 150.
        		for(int i=0;i<len;i++) {
        			if((i%3)==0) bytesStaticImage[i]=(byte) 0;
        			else bytesStaticImage[i]=(byte) 150;	
        		}
        	}
        	
        	// Must run before the handler below is constructed, so the handler attaches to this
        	// thread's message queue and not to another looper.
        	Looper.prepare();

        	myWeakRef.get().imagePosterHandler = new ImageHandler() {
				@Override
				public void handleMessage(@NonNull Message msg) {
               	FragmentInVideoCall fragment = myWeakRef.get();
					int len;
	                AsyncImageObject lAsyncImageObjectT=null;
	                // what -1 is the stop message sent by stopthread, and it carries no buffer.
	                if(msg.what!=-1) lAsyncImageObjectT= (AsyncImageObject) msg.obj;
	
	                // When stopping, the looper quits and any buffer carried by the message goes
	                // back to the pool, so the pool does not lose its only buffer.
	                if(imagePosterRunning == false || msg.what==-1) {
						Looper iamlooper = Looper.myLooper();
						if(iamlooper != null) iamlooper.quit();
						if(getLooper() != null) getLooper().quit();

				    	if(lAsyncImageObjectT!=null) {
							// offer fails only when the queue of capacity 2 is already full.
							if(!fragment.available_object.offer(lAsyncImageObjectT)) {
						   		AmsipLog.i(mTag,"available_object.offer // bug");					    			
							}
				    	}
	                	return;
	                } 

            	    // Reconnects on each message while there is no stream, so the sender recovers
            	    // if the engine's video graph starts after this screen.
            	    if(mRemoteVideoSenderStream == null) connect();
            	    
                	// With no connection the frame is dropped, but its buffer is still returned so
                	// the preview callback can poll it again.
                	if(mRemoteVideoSenderStream == null) {
						if(lAsyncImageObjectT!=null) {
							if(!fragment.available_object.offer(lAsyncImageObjectT)) {
						   		AmsipLog.i(mTag,"available_object.offer // bug");					    			
							}
						}
							
                		return;
                	}
                	
                	// refresh the statistics every 20 images
                	countImagePosted++;
					// displayStatistics queries the engine on this thread and then posts the view
					// update to the UI thread.
					if((countImagePosted % 20)==0) {
						if(fragment.display_statistics == true) {
							fragment.displayStatistics();	
						}
					}

					if(lAsyncImageObjectT == null) return;

	                // arg1 and arg2 carry the preview width and height set by the preview
	                // callback.
	                int w = msg.arg1;
	                int h = msg.arg2;
	                len = lAsyncImageObjectT.size;
	                boolean privacy = fragment.mPrivacy;
	                
	                // in privacy mode, only one static image out of 15 is sent: return the buffer to the queue
	                if(privacy == true && (countImagePosted%15)!=0) {
						if(!fragment.available_object.offer(lAsyncImageObjectT)) {
					   		AmsipLog.i(mTag,"available_object.offer // bug");					    			
						}
		                return;
	                }
	    	        
	    	        // Rotation stays 0 for the placeholder image; camera frames carry the
	    	        // fragment's current image rotation.
	    	        int rotation = 0;
	                if(privacy == true)
	                {
	                	msg.what=2;// device rgb 24
	                	w=STATICIMAGE_WIDTH;
	                	h=STATICIMAGE_HEIGHT;
	                	// For the placeholder this gives 76032 bytes, whatever the camera frame
	                	// size.
	                	len=w*h*3;
	                }
	                else {
						rotation = fragment.mImageRotation;
					}

			    	// Writes a 10-byte header, then len bytes of pixels: a 4-byte little-endian
			    	// length, 1 byte of format code, 1 byte of rotation, then width and height as
			    	// 2-byte little-endian values. For 640x480 NV21, len 460800 = 0x00070800 goes
			    	// out as 00 08 07 00, and width 640 = 0x0280 goes out as 80 02.
			    	try {
			    		// Casting to byte keeps only the low 8 bits of each shifted value.
			    		bSize[0]= (byte) (len);
			    		bSize[1]= (byte) (len>>>8);
			    		bSize[2]= (byte) (len>>>16);
			    		bSize[3]= (byte) (len>>>24);
		    			mRemoteVideoSenderStream.write(bSize, 0, 4);
			    		bSize[0]= (byte) msg.what;
			    		bSize[1]= (byte) rotation;
		    			mRemoteVideoSenderStream.write(bSize, 0, 2);
			    		bSize[0]= (byte) w;
			    		bSize[1]= (byte) (w>>>8);
		    			mRemoteVideoSenderStream.write(bSize, 0, 2);
			    		bSize[0]= (byte) h;
			    		bSize[1]= (byte) (h>>>8);
		    			mRemoteVideoSenderStream.write(bSize, 0, 2);

	    	        	if(privacy == true) {
	    	        		mRemoteVideoSenderStream.write(bytesStaticImage, 0, len);
	    	        	}
	    	        	else {
			    			mRemoteVideoSenderStream.write(lAsyncImageObjectT.data, 0, len);
	    	        	}
			    	} catch (Exception e) {
			    		AmsipLog.i(mTag,"Disconnected from filter");	    			
			    		mRemoteVideoSenderStream = null;
			            try {
	    					mRemoteVideoSender.close();
			    		} catch (Exception e1) {
							e1.printStackTrace();				
			    		}
			    		mRemoteVideoSender = null;
			    	}

					// After a send attempt, successful or not, the buffer goes back to the pool.
					if(!fragment.available_object.offer(lAsyncImageObjectT)) {
				   		AmsipLog.i(mTag,"available_object.offer // bug");					    			
					}
	            }
        	};
        	// Messages posted before this point wait in the queue until Looper.loop runs, so the
        	// handler always sees the running flag already set.
        	countImagePosted=0;
        	imagePosterRunning=true;
        	// Connects up front so the first frame can be sent without a connect delay.
        	connect();
            Looper.loop();
        }
        
        /**
         * This sets the flag and posts a stop message (what -1), so the loop ends once the handler
         * reaches it, which onPause waits for with join.
         */
        public void stopthread() {
            imagePosterRunning=false;
            FragmentInVideoCall fragment = myWeakRef.get();
            // If the handler was never published, no stop message is sent; onPause still waits at
            // most 1000 ms in join.
            if(fragment != null && fragment.imagePosterHandler != null) fragment.imagePosterHandler.sendEmptyMessage(-1);
            // do not stop and clean other objects here to avoid to block the caller
            // stop other objects in releaseressource()
        }        
    }
    /**
     * Created lazily on the first preview frame, then stopped and set to null in onPause.
     */
    private AsyncImagePoster imagePoster;

    /**
     * Called by the remote view's image-ready listener; a decoded frame hides the connecting text
     * through status 2.
     */
    private void onImageReady(boolean decoded){
        if(decoded)displayInfoMessage(2);
    }

    /**
     * On a tap (ACTION_UP), toggles the action bar, both buttons and the statistics views.
     * ACTION_DOWN returns true so the view keeps receiving the rest of the gesture; all other
     * actions return false.
     */
    private boolean onRemoteViewTouch(View view, MotionEvent e) {
        if(!mVisible) return false;
        
        switch(e.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    		break;
	    		
	    	case MotionEvent.ACTION_UP:
	    		// The hang-up button's visibility serves as the shown or hidden state of the
	    		// controls.
	    		if(mButton_hang.getVisibility() == View.INVISIBLE) {
					ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
					if (actionBar != null) actionBar.show();

					mButton_hang.setVisibility(View.VISIBLE);
	    			mButton_stopvideo.setVisibility(View.VISIBLE);
	    			display_statistics = true;
	    		} else {
					ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
					if (actionBar != null) actionBar.hide();
	    	        
					mButton_hang.setVisibility(View.INVISIBLE);
	    			mButton_stopvideo.setVisibility(View.INVISIBLE);
	    			display_statistics = false;
	    		}
	    		
				if(display_statistics == true) {
					mTextView_downloadrate.setVisibility(View.VISIBLE);
					mTextView_uploadrate.setVisibility(View.VISIBLE);
					mTextView_lossrate.setVisibility(View.VISIBLE);
					mTextView_remotelossrate.setVisibility(View.VISIBLE);
					mImageView_callaudioquality.setVisibility(View.VISIBLE);
					mTextView_videodownloadrate.setVisibility(View.VISIBLE);
					mTextView_videouploadrate.setVisibility(View.VISIBLE);
					mTextView_videolossrate.setVisibility(View.VISIBLE);
					mTextView_videoremotelossrate.setVisibility(View.VISIBLE);
					mImageView_callvideoquality.setVisibility(View.VISIBLE);		
					
					// Shows zero rates until the update posted by displayStatistics below arrives.
					mTextView_uploadrate.setText(String.format(getString(R.string.bitrate_kbps), 0.0f));
					mTextView_downloadrate.setText(String.format(getString(R.string.bitrate_kbps), 0.0f));
					mTextView_lossrate.setText(String.format(getString(R.string.loss_percent), 0.0f));
					mTextView_remotelossrate.setText(String.format(getString(R.string.loss_percent), 0.0f));
					mTextView_videouploadrate.setText(String.format(getString(R.string.bitrate_kbps), 0.0f));
					mTextView_videodownloadrate.setText(String.format(getString(R.string.bitrate_kbps), 0.0f));
					mTextView_videolossrate.setText(String.format(getString(R.string.loss_percent), 0.0f));
					mTextView_videoremotelossrate.setText(String.format(getString(R.string.loss_percent), 0.0f));
					displayStatistics();
				} else {
					mTextView_downloadrate.setVisibility(View.GONE);
					mTextView_uploadrate.setVisibility(View.GONE);
					mTextView_lossrate.setVisibility(View.GONE);
					mTextView_remotelossrate.setVisibility(View.GONE);
					mImageView_callaudioquality.setVisibility(View.GONE);
					mTextView_videodownloadrate.setVisibility(View.GONE);
					mTextView_videouploadrate.setVisibility(View.GONE);
					mTextView_videolossrate.setVisibility(View.GONE);
					mTextView_videoremotelossrate.setVisibility(View.GONE);
					mImageView_callvideoquality.setVisibility(View.GONE);		
					
				}	    		
	    		// Reports the click to the view so standard click handling and accessibility
	    		// events still fire.
	    		view.performClick();
	    		break;
	    		
	    	default:
	    		return false;
        }
    	return true;
    }

	/**
	 * Picks the camera id. The front camera uses frontFacingCameraId, or 0 if none was found. The
	 * rear camera uses 0 with fewer than two cameras, otherwise (front+1)%count; for example a
	 * front id of 1 with 2 cameras gives (1+1)%2 = 0.
	 */
	private Camera openCamera() {
		PackageManager pkgManager = getActivity().getPackageManager();

		if(numberOfCameras<1)return null;
		if(!pkgManager.hasSystemFeature("android.hardware.camera") && !pkgManager.hasSystemFeature("android.hardware.camera.front")) return null;

		if(useFrontFacingCamera) {
			if(frontFacingCameraId >= 0)
				return GingerBread_openCamera(frontFacingCameraId);
			else
				return GingerBread_openCamera(0);
		} else {
			if(numberOfCameras < 2)
				return GingerBread_openCamera(0);
			else
				return GingerBread_openCamera((frontFacingCameraId+1)%numberOfCameras);
		}
	}

	private int mCurrentCameraId; // current camera id
	/**
	 * Opens the camera, turns on continuous video autofocus when supported, and returns null if
	 * anything throws a RuntimeException. The local mCamera shadows the field; callers assign the
	 * result.
	 */
	private Camera GingerBread_openCamera(int id) {
		Camera mCamera=null;

		PackageManager pkgManager = getActivity().getPackageManager();

		if(pkgManager.hasSystemFeature("android.hardware.camera") || pkgManager.hasSystemFeature("android.hardware.camera.front")){
			try {
		        mCamera = Camera.open(id);
	        	if(mCamera != null) {
					// The id must be stored before getCameraDisplayOrientation runs, because that
					// method reads mCurrentCameraId.
					mCurrentCameraId=id;
			    	mCamera.setDisplayOrientation(getCameraDisplayOrientation());
	        	}
       			// If open returned null, this call throws a NullPointerException, which the
       			// RuntimeException handler below catches, so the method returns null.
       			Camera.Parameters mCameraParameters = mCamera.getParameters();
       			if(mCameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	       			AmsipLog.d(mTag, "turn on continuous autofocus video mode");
	    			mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	        	}
	    		mCamera.setParameters(mCameraParameters);
	        } catch (RuntimeException e) {
	        	AmsipLog.e(mTag,"Camera failed to open: " + e.getLocalizedMessage());
	        	mCamera = null;
	        }
        }
        return mCamera;
    }

	/**
	 * Holds the last status shown, or -1 before any; displayInfoMessage skips a status equal to
	 * it.
	 */
	private int previous_info_status=-1;
	/**
	 * Runs on the UI thread. Status 0 shows the error text, 1 shows the connecting text, and 2
	 * hides the view; any other value only records the status.
	 */
	private void updateInfoText(int status) {
        try {
			previous_info_status=status;
			if(status == 0) {
				mTextView_vc_info.setText(getString(R.string.card_title_video_call_error));
				mTextView_vc_info.setVisibility(View.VISIBLE);
			} else if(status == 1) {
				mTextView_vc_info.setText(getString(R.string.card_title_video_call_connecting));
				mTextView_vc_info.setVisibility(View.VISIBLE);
			} else if(status == 2) {
				mTextView_vc_info.setText(getString(R.string.card_title_video_call_connecting));
				mTextView_vc_info.setVisibility(View.GONE);
			}
        }catch(Exception e) {
        	e.printStackTrace();
        }
	}
	/**
	 * Callable from any thread, including the poster thread and the remote view listener. The
	 * duplicate check runs on the calling thread, but the field is updated later on the UI thread,
	 * so two quick identical calls can both post.
	 */
	void displayInfoMessage(final int status) {
		if(previous_info_status == status) return;

		Activity activity = getActivity();
		if(activity==null)return;

        activity.runOnUiThread(new Runnable() { 
            public void run() { 
            	updateInfoText(status);
            } 
        }); 
	}

	/**
	 * The preview geometry is read from the first frame after a reset; a width of 0 means it is
	 * not known yet.
	 */
	private int mCurrentWidth;
	private int mCurrentHeight;
	private int mCurrentFormat;
	private int mCurrentLength;

	/**
	 * Called after a camera is released, so the next frame reads the size and format of the new
	 * camera.
	 */
	private void resetCameraFormat() {
		this.mCurrentWidth=0;
		this.mCurrentHeight=0;
		this.mCurrentFormat=0;
		this.mCurrentLength=0;
	}

	/** keep track of the front facing camera and use later */
	private int frontFacingCameraId;
	/**
	 * Set false in onCreate when no front camera is found; the switch-camera menu flips it.
	 */
	private boolean useFrontFacingCamera=true;

	/** keep number of camera in memory */
    private int numberOfCameras;
	/**
	 * Returns 0 without the camera feature; it falls back to 1 when the feature exists but the
	 * count query throws.
	 */
	private int GingerBread_getNumberOfCamerasMethod() {
		int numberOfCameras=0;
		PackageManager pkgManager = getActivity().getPackageManager();

		if(pkgManager.hasSystemFeature("android.hardware.camera") || pkgManager.hasSystemFeature("android.hardware.camera.front")){
			numberOfCameras = 1;
			try {
				numberOfCameras = Camera.getNumberOfCameras();
			} catch (Exception e) {
				AmsipLog.e(mTag, "Exception" + e.getLocalizedMessage());
			}
		}
		return numberOfCameras;
	}

	/**
	 * Returns the index of the first front-facing camera, or -1. It loops up to numberOfCameras,
	 * so onCreate must set that count before calling it.
	 */
	private int GingerBread_getFrontFacingCameraId() {
		int cameraId=-1;
		PackageManager pkgManager = getActivity().getPackageManager();

		if(pkgManager.hasSystemFeature("android.hardware.camera") || pkgManager.hasSystemFeature("android.hardware.camera.front")){
			try {
		        Camera.CameraInfo info = new Camera.CameraInfo();
		        for (int i = 0; i < numberOfCameras; i++) {
		            Camera.getCameraInfo(i, info);
		            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		            	return i;
		            }
		        }
		    } catch (Exception e) {
		    	AmsipLog.e(mTag, "Exception" + e.getLocalizedMessage());
			}
	    }
	    return cameraId;
	}

	/** video callback */
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (data == null) {
				AmsipLog.i(mTag, "Empty data provided");
				return;
			}

			mStat_nb_outgoing_image++;
			if(mStat_nb_outgoing_image%100 == 0) {
				AmsipLog.i(mTag, "stat: nb_outgoing_image=" + mStat_nb_outgoing_image);
			}

			// The first frame after a reset reads the preview size and format from the camera
			// parameters.
			if(mCurrentWidth == 0) {
				try {
					Camera.Parameters parameters = camera.getParameters();
					Camera.Size size = parameters.getPreviewSize();
					mCurrentWidth = size.width;
					mCurrentHeight = size.height;
					mCurrentFormat = parameters.getPreviewFormat();
				}catch(Exception e) {
					AmsipLog.i(mTag, "camera is most probably in a wrong state");
					camera.addCallbackBuffer(data);
					return;
				}

				// Only NV21 is accepted. Any other format clears the geometry and drops the frame,
				// so every later frame checks again.
				if(mCurrentFormat != ImageFormat.NV21)
				{
					mCurrentWidth = 0;
					mCurrentHeight = 0;
					mCurrentFormat = 0;
					mCurrentLength = 0;
					camera.addCallbackBuffer(data);
					return;
				}

				try {
					// Asks ImageFormat for its bits per pixel through reflection. NV21 gives 12,
					// so 640*480*12/8 = 460800 bytes. If the lookup fails, mCurrentLength stays 0
					// and each copy moves no bytes.
					Method method = Class.forName("android.graphics.ImageFormat").getMethod("getBitsPerPixel", int.class);
					if( method != null ) {
						int bits_per_pixel = (Integer) method.invoke(null, mCurrentFormat);
						mCurrentLength = mCurrentWidth*mCurrentHeight*bits_per_pixel/8;
					}
				} catch (ClassNotFoundException e) {
					AmsipLog.e(mTag, "ClassNotFoundException" + e.getLocalizedMessage());
				} catch (NoSuchMethodException e) {
					AmsipLog.e(mTag, "NoSuchMethodException" + e.getLocalizedMessage());
				} catch (IllegalAccessException e) {
					AmsipLog.e(mTag, "IllegalAccessException" + e.getLocalizedMessage());
				} catch (InvocationTargetException e) {
					AmsipLog.e(mTag, "InvocationTargetException" + e.getLocalizedMessage());
				} catch (SecurityException e) {
					AmsipLog.e(mTag, "SecurityException" + e.getLocalizedMessage());
				}
			}
			// The first frame starts the poster thread and a pool of capacity 2 holding one
			// buffer. Only one frame is in flight at a time: while the poster holds the buffer,
			// poll returns null and frames are dropped.
			if (imagePoster == null) {
				available_object = new ArrayBlockingQueue<AsyncImageObject>(2);
				
                AsyncImageObject lAsyncImageObject= new AsyncImageObject() ;
				if(!available_object.add(lAsyncImageObject)) {
                	AmsipLog.e(mTag,"available_object.add failure");
				}
				imagePoster = new AsyncImagePoster(FragmentInVideoCall.this);
				imagePoster.start();
			}
			// The thread has not published its handler yet, so the frame is skipped.
			if(imagePosterHandler == null) {
				camera.addCallbackBuffer(data);
				return;
			}

		    // poll does not block, so the camera callback never waits on the poster thread.
		    AsyncImageObject lAsyncImageObject= available_object.poll() ;
			if(lAsyncImageObject == null) {
            	AmsipLog.e(mTag,"available_object is empty?");
				camera.addCallbackBuffer(data);
            	return;
            }

			// The copy lets the camera's own buffer go back immediately while the poster sends the
			// copy.
			try {
					lAsyncImageObject.update_image( data, mCurrentLength, mCurrentFormat, mCurrentWidth, mCurrentHeight);
			} catch (Exception ex1) {
				AmsipLog.e(mTag,"Failed to copy data into lAsyncImageObject -- Exception:" + ex1.getMessage());
				if(!available_object.offer(lAsyncImageObject)) {
					AmsipLog.i(mTag,"available_object.offer // bug");
				}
				camera.addCallbackBuffer(data);
				return;
			}

			// msg.what carries the format code that the poster writes as the header's format byte.
			Message msg = Message.obtain();
			if(mCurrentFormat == ImageFormat.NV21) {
				if(Build.MODEL.equalsIgnoreCase("Titanium"))
					msg.what = 9;
				else
					msg.what = 8;
			} else if(mCurrentFormat == ImageFormat.YUY2) {
				msg.what = 6;
			}

			msg.arg1 = mCurrentWidth;
			msg.arg2 = mCurrentHeight;
			msg.obj = lAsyncImageObject;

			imagePosterHandler.sendMessage(msg);
			camera.addCallbackBuffer(data);
		}
	};

    /**
     * Created in onActivityCreated from the default shared preferences. It maps a display
     * orientation to the image rotation and stores manual rotations.
     */
    private VideoOrientationCompatibility videoOrientationCompatibility;
    
	/**
	 * Returns the preview rotation in degrees and, as a side effect, sets mCurrentDisplayRotation
	 * and mImageRotation. A front camera with orientation 270 at display rotation 90 gives (360 -
	 * (270+90)%360)%360 = 0. A back camera with orientation 90 at rotation 0 gives 90. It returns
	 * 0 without the camera feature or on any exception.
	 */
	private int getCameraDisplayOrientation() {
		PackageManager pkgManager = getActivity().getPackageManager();
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		int degrees = 0;
		if(pkgManager.hasSystemFeature("android.hardware.camera") || pkgManager.hasSystemFeature("android.hardware.camera.front")){
			try {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(this.mCurrentCameraId, info);
				switch (rotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
				}

				int result;
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = (360 - (info.orientation + degrees) % 360) % 360;
					AmsipLog.i(mTag,"camera (ffacing): " + info.facing + " info.orientation:" + info.orientation
							+ " getCameraDisplayOrientation=" + result);
					this.mCurrentDisplayRotation=result;
					this.mImageRotation = this.videoOrientationCompatibility.getFrontFacingCameraImageRotation(this.mCurrentDisplayRotation);
		        } else {  // back-facing
		            result = (info.orientation - degrees + 360) % 360;
					AmsipLog.i(mTag,"camera (rear   ): " + info.facing + " info.orientation:" + info.orientation
							+ " getCameraDisplayOrientation=" + result);
					this.mCurrentDisplayRotation=result;
					this.mImageRotation = this.videoOrientationCompatibility.getRearCameraImageRotation(this.mCurrentDisplayRotation);
		        }

				return result;
			} catch (Exception e) {
				AmsipLog.e(mTag, "getCameraDisplayOrientation" + e.getLocalizedMessage());
			}
		}
	
		return 0;
	}

	/**
	 * Runs on the UI thread. It fills the rate and loss views and draws a graded letter badge for
	 * audio and for video, with loss taken as a fraction.
	 */
	private void updateStatistics(AmsipRtpStats audioStats, AmsipRtpStats videoStats, float remoteloss_audio_pourcent, float remoteloss_video_pourcent) {

		try {
			mTextView_downloadrate.setVisibility(View.VISIBLE);
			mTextView_uploadrate.setVisibility(View.VISIBLE);
			mTextView_lossrate.setVisibility(View.VISIBLE);
			mTextView_remotelossrate.setVisibility(View.VISIBLE);
			
			if(videoStats != null) {
				mTextView_videodownloadrate.setVisibility(View.VISIBLE);
				mTextView_videouploadrate.setVisibility(View.VISIBLE);
				mTextView_videolossrate.setVisibility(View.VISIBLE);
				mTextView_videoremotelossrate.setVisibility(View.VISIBLE);		
				mImageView_callvideoquality.setVisibility(View.VISIBLE);
			} else {
				mTextView_videodownloadrate.setVisibility(View.GONE);
				mTextView_videouploadrate.setVisibility(View.GONE);
				mTextView_videolossrate.setVisibility(View.GONE);
				mTextView_videoremotelossrate.setVisibility(View.GONE);
				mImageView_callvideoquality.setVisibility(View.GONE);
			}

			// Grades use loss percent and round-trip time. A fraction of 0.03 is 3%, so with rtt 1
			// the grade is C; rtt above 3 would give D. The "1" branch is reached only when the
			// loss is negative or NaN.
			String lQuality = "D";
			int lColor;
			if(audioStats != null) {
				mTextView_uploadrate.setText(String.format(getString(R.string.bitrate_kbps), audioStats.upload_rate / 1000.0f));
				mTextView_downloadrate.setText(String.format(getString(R.string.bitrate_kbps), audioStats.download_rate / 1000.0f));
				mTextView_lossrate.setText(String.format(getString(R.string.loss_percent), audioStats.cur_packet_loss_fraction * 100.0f));
				if(remoteloss_audio_pourcent >= 0.0f) {
					mTextView_remotelossrate.setText(String.format(getString(R.string.loss_percent), remoteloss_audio_pourcent));
				}

				if (audioStats.incoming_received == 0) {
					lQuality = "F?";
					lColor = Color.parseColor("#DD2C00");
				} else if ((audioStats.cur_packet_loss_fraction * 100 > 10) || (audioStats.rtt > 4)) {
					lQuality = "E";
					lColor = Color.parseColor("#DD2C00");
				} else if ((audioStats.cur_packet_loss_fraction * 100 > 5) || (audioStats.rtt > 3)) {
					lQuality = "D";
					lColor = Color.parseColor("#D84315");
				} else if ((audioStats.cur_packet_loss_fraction * 100 > 2) || (audioStats.rtt > 1.5)) {
					lQuality = "C";
					lColor = Color.parseColor("#424242");
				} else if ((audioStats.cur_packet_loss_fraction * 100 > 0) || (audioStats.rtt > 0.5) || (audioStats.jitter_ms > 400)) {
					lQuality = "B";
					lColor = Color.parseColor("#827717");
				} else if ((audioStats.cur_packet_loss_fraction * 100 == 0)) {
					lQuality = "A";
					lColor = Color.parseColor("#2E7D32");
				} else {
					lQuality = "1";
					lColor = Color.parseColor("#DD2C00");
				}

				// The border depends only on rtt and jitter: 5 when nothing was received, and 2
				// for rtt 2.
				int thickness = 0;
				if (audioStats.incoming_received == 0) {
					thickness = 5;
				} else if (audioStats.rtt > 4) {
					thickness = 4;
				} else if (audioStats.rtt > 3) {
					thickness = 3;
				} else if (audioStats.rtt > 1.5) {
					thickness = 2;
				} else if ((audioStats.rtt > 0.5) || (audioStats.jitter_ms > 400)) {
					thickness = 1;
				} else if (audioStats.rtt > 0) {
					thickness = 0;
				}

				TextDrawable drawable = TextDrawable.builder()
				.beginConfig()
				.toUpperCase()
				.width(30)  // width in px
				.height(30) // height in px
				.withBorder(thickness, Color.GRAY) /* thickness in px */
				.endConfig()
				.buildRound(lQuality .subSequence(0, 1).toString().toUpperCase(), lColor);
				mImageView_callaudioquality.setImageDrawable(drawable);
			}
			// Reset before grading video; every video branch below assigns its own color.
			lQuality = "D";
			
			if(videoStats != null) {
				mTextView_videouploadrate.setText(String.format(getString(R.string.bitrate_kbps), videoStats.upload_rate / 1000.0f));
				mTextView_videodownloadrate.setText(String.format(getString(R.string.bitrate_kbps), videoStats.download_rate / 1000.0f));
				mTextView_videolossrate.setText(String.format(getString(R.string.loss_percent), videoStats.cur_packet_loss_fraction * 100.0f));
				if(remoteloss_video_pourcent >= 0.0f) {
					mTextView_videoremotelossrate.setText(String.format(getString(R.string.loss_percent), remoteloss_video_pourcent));
				}

				if (videoStats.incoming_received == 0) {
					lQuality = "F?";
					lColor = Color.parseColor("#DD2C00");
				} else if ((videoStats.cur_packet_loss_fraction * 100 > 10) || (videoStats.rtt > 4)) {
					lQuality = "E";
					lColor = Color.parseColor("#DD2C00");
				} else if ((videoStats.cur_packet_loss_fraction * 100 > 5) || (videoStats.rtt > 3)) {
					lQuality = "D";
					lColor = Color.parseColor("#D84315");
				} else if ((videoStats.cur_packet_loss_fraction * 100 > 2) || (videoStats.rtt > 1.5)) {
					lQuality = "C";
					lColor = Color.parseColor("#424242");
				} else if ((videoStats.cur_packet_loss_fraction * 100 > 0) || (videoStats.rtt > 0.5)) {
					lQuality = "B";
					lColor = Color.parseColor("#827717");
				} else if ((videoStats.cur_packet_loss_fraction * 100 == 0)) {
					lQuality = "A";
					lColor = Color.parseColor("#2E7D32");
				} else {
					lQuality = "1";
					lColor = Color.parseColor("#DD2C00");
				}

				int thickness = 0;
				if (videoStats.incoming_received == 0) {
					thickness = 5;
				} else if (videoStats.rtt > 4) {
					thickness = 4;
				} else if (videoStats.rtt > 3) {
					thickness = 3;
				} else if (videoStats.rtt > 1.5) {
					thickness = 2;
				} else if ((videoStats.rtt > 0.5) || (videoStats.jitter_ms > 400)) {
					thickness = 1;
				} else if (videoStats.rtt > 0) {
					thickness = 0;
				}

				TextDrawable drawable = TextDrawable.builder()
						.beginConfig()
						.toUpperCase()
						.width(30)  // width in px
						.height(30) // height in px
						.withBorder(thickness, Color.GRAY) /* thickness in px */
						.endConfig()
						.buildRound(lQuality .subSequence(0, 1).toString().toUpperCase(), lColor);
				mImageView_callvideoquality.setImageDrawable(drawable);
			}			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the poster thread and from the UI thread. It finds the first call with a
	 * positive cid and status 2, reads its engine stats and remote losses, and posts
	 * updateStatistics to the UI thread.
	 */
	void displayStatistics() {
		AmsipRtpStats audioStats = null;
		AmsipRtpStats videoStats = null;
		float remote_audio_loss = 0.0f;
		float remote_video_loss = 0.0f;

		AmsipCall call = null;
		// the UI thread changes the list, and onPause drops it
		List<AmsipCall> calls = this.mAmsipCalls;
		if(calls == null) return;
		for(AmsipCall tmpcall: calls) {
			if(tmpcall.getCid()>0)
			if(tmpcall.getStatus() == 2) {
				call = tmpcall;
				break;
			}
		}

		if(call == null) return;
		
		AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
		if(mAmsipService==null) return;
		
		AmsipTask mAmsipTask = mAmsipService.getAmsipTask();
		if(mAmsipTask==null) return;
		audioStats = mAmsipTask.amsessiongetaudiostats(call.getDid());	
		videoStats = mAmsipTask.amsessiongetvideostats(call.getDid());
		// The engine gives the loss in percent, as the audio call screen shows it; this screen works with fractions.
		if(audioStats != null) audioStats.cur_packet_loss_fraction /= 100.0f;
		if(videoStats != null) videoStats.cur_packet_loss_fraction /= 100.0f;

		// Remote loss reports are read until a negative value and then averaged. Values 4, 2, then
		// -1 give (4+2)/2 = 3. The value stays -2 when stats exist but no report is pending, and
		// updateStatistics shows remote loss only when it is at least 0.
		int nb = 0;
		if(audioStats != null) {
			float tmploss = mAmsipTask.amsessiongetaudioremotepacketloss(call.getDid());
			// negative value: no remote loss available
			remote_audio_loss = -2.0f;
			if(tmploss>=0) {
				remote_audio_loss = 0;
				while(tmploss>=0) {
					remote_audio_loss+=tmploss;
					nb++;
					tmploss = mAmsipTask.amsessiongetaudioremotepacketloss(call.getDid());
				}
				// nb is at least 1 here, because the loop ran at least once.
				if(remote_audio_loss >= 0) remote_audio_loss/=nb;
			}
		}
		if(videoStats != null) {
			float tmploss = mAmsipTask.amsessiongetvideoremotepacketloss(call.getDid());
			remote_video_loss = -2.0f;
			if(tmploss>=0) {
				// Reset so the video average does not count the audio reports.
				nb=0;
				remote_video_loss = 0;
				while(tmploss>=0) {
					remote_video_loss+=tmploss;
					nb++;
					tmploss = mAmsipTask.amsessiongetvideoremotepacketloss(call.getDid());
				}
				if(remote_video_loss >= 0) remote_video_loss/=nb;
			}
		}
		
		// Final copies are needed to capture the values in the Runnable.
		final float lremote_audio_loss=remote_audio_loss;
		final float lremote_video_loss=remote_video_loss;
		final AmsipRtpStats laudioStats=audioStats;
		final AmsipRtpStats lvideoStats=videoStats;
		Activity activity = getActivity();
		if(activity==null)return;

        activity.runOnUiThread(new Runnable() { 
            public void run() { 
            	updateStatistics(laudioStats, lvideoStats, lremote_audio_loss, lremote_video_loss);
            } 
        }); 
	}

	/**
	 * Ignored while paused (list null) or when a call with the same cid and did is already listed.
	 */
	private void onNewAmsipCallEvent(AmsipCall call) {
		if(call==null) return;
		try {
			if(this.mAmsipCalls==null) return;
			for(AmsipCall lcall : this.mAmsipCalls) {
				if(lcall.getCid() == call.getCid() && lcall.getDid() == call.getDid()) {
					AmsipLog.e(mTag, "Adding twice the same call on FragmentInVideoCall");
					return;
				}
			}
			this.mAmsipCalls.add(call);
		} catch (Exception e) {
			AmsipLog.e(mTag,"onNewAmsipCallEvent: " + e);
		}

	}
	
	/**
	 * If no call with a positive cid and status 2 remains after the removal, the fragment pops
	 * itself off the back stack.
	 */
	private void onRemoveAmsipCallEvent(AmsipCall call) {
		try {
			if(this.mAmsipCalls==null) return;
			this.mAmsipCalls.remove(call);
			AmsipCall ccall=null;
			for(AmsipCall lcall : this.mAmsipCalls) {
				if(lcall.getCid()>0)
				if(lcall.getStatus() == 2) {
					ccall = lcall;
					break;
				}
			}
			
			if(ccall == null) {
				getFragmentManager().popBackStack();
			}
		} catch (Exception e) {
			AmsipLog.e(mTag,"onRemoveAmsipCallEvent: " + e);
		}
	}

    /**
     * Hang-up turns the speaker off, ends the active call and leaves the screen. Stop video turns
     * the speaker off and leaves the screen without ending the call. Both do nothing while paused
     * or with no active call, and exceptions are swallowed.
     */
    @Override
    public void onClick(View aview) {
    	try {
	        if(mVisible == false) return;
	        if(mAmsipCalls == null) return;
	        if(aview == mButton_hang) {
				AmsipCall call = null;
	    		for(AmsipCall tmpcall: mAmsipCalls) {
					if(tmpcall.getCid()>0)
					if(tmpcall.getStatus() == 2) {
						call = tmpcall;
						break;
					}
	    		}
				if(call == null) return;
	
				final AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
				if(mAmsipService==null) return;

				mAmsipService.setSpeakerModeOff();
	
				mAmsipService.terminateCall(call, null);
				getFragmentManager().popBackStack();
	    	} else if(aview == mButton_stopvideo) {
				AmsipCall call = null;
	    		for(AmsipCall tmpcall: mAmsipCalls) {
					if(tmpcall.getCid()>0)
    				if(tmpcall.getStatus() == 2) {
						call = tmpcall;
						break;
	    				}
	    		}
				if(call == null) return;
				
				
				final AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
				if(mAmsipService==null) return;

				mAmsipService.setSpeakerModeOff();
				getFragmentManager().popBackStack();
			}
    	}catch(Exception e)
    	{
    		
    	}
    }

	/**
	 * Recomputes the orientation after a rotation and applies it to both the camera and the
	 * preview. This also updates mImageRotation for outgoing frames.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		try {
			int result = getCameraDisplayOrientation();
			if(mCamera != null)
				mCamera.setDisplayOrientation(result);
			else
			{
				AmsipLog.e(mTag,"XXX No camera available");
			}
			
			if(mPreview != null)
				mPreview.setRotateValue(result);	
			else
			{
				AmsipLog.e(mTag,"XXX No mPreview available");
			}
		} catch (Exception e) {
			AmsipLog.e(mTag,"Exception raised",e);
		}		
	}

    /**
     * Keeps the screen on, hides the action bar, and counts cameras before looking up the front
     * camera, because that lookup depends on the count.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	AmsipLog.i(mTag,"lifecycle // onCreate");
		super.onCreate(savedInstanceState);
		
		mStat_nb_outgoing_image=0;
		Window w = getActivity().getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// The flag is added only when it is not already set.
		boolean keepscreenon = ((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		if(keepscreenon == false)
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) actionBar.hide();

        resetCameraFormat();

		numberOfCameras=GingerBread_getNumberOfCamerasMethod();
		frontFacingCameraId=GingerBread_getFrontFacingCameraId();
		if(frontFacingCameraId < 0) {
			useFrontFacingCamera=false;
		}
		setHasOptionsMenu(true);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Inflate the layout for this fragment
    	return inflater.inflate(R.layout.video_camera, container, false);  
    }
    
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater)
    {
    	inflater.inflate(R.menu.menu_video,menu);
    }

    /**
     * Looks the views up through the activity, wires the touch, click and preview callbacks, and
     * creates the orientation helper. The helper must exist before getCameraDisplayOrientation,
     * which dereferences it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	AmsipLog.i(mTag,"lifecycle // onActivityCreated");
    	super.onActivityCreated(savedInstanceState);

    	mPreview = (VideoCameraPreview) getActivity().findViewById(R.id.camera_preview2);
    	mTextView_vc_info = (TextView) getActivity().findViewById(R.id.TextView_vc_info);
    	mTextView_vc_info.setText(getString(R.string.card_title_video_call_connecting));
    	mTextView_vc_info.setVisibility(View.VISIBLE);
    	mRemoteView = (GLSVVideoDisplay) getActivity().findViewById(R.id.video_view2);
    	mRemoteView.setImageReadyListener(decoded -> onImageReady(decoded));

    	mTextView_uploadrate = (TextView) getActivity().findViewById(R.id.TextView_audiouploadrate);
    	mTextView_uploadrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_upload).color(Color.GRAY).sizeDp(18), null, null, null);
    	mTextView_downloadrate = (TextView) getActivity().findViewById(R.id.TextView_audiodownloadrate);
    	mTextView_downloadrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_download).color(Color.GRAY).sizeDp(18), null, null, null);
    	mTextView_lossrate = (TextView) getActivity().findViewById(R.id.TextView_audiolossrate);
    	mTextView_lossrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_download).color(Color.GRAY).sizeDp(18), null, null, null);
    	mTextView_remotelossrate = (TextView) getActivity().findViewById(R.id.TextView_audioremotelossrate);
    	mTextView_remotelossrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_upload).color(Color.GRAY).sizeDp(18), null, null, null);
    	mImageView_callaudioquality = (ImageView) getActivity().findViewById(R.id.ImageView_callaudioquality);

    	mTextView_videouploadrate = (TextView) getActivity().findViewById(R.id.TextView_videouploadrate);
    	mTextView_videouploadrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_upload).color(Color.GRAY).sizeDp(18), null, null, null);
    	mTextView_videodownloadrate = (TextView) getActivity().findViewById(R.id.TextView_videodownloadrate);
    	mTextView_videodownloadrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_download).color(Color.GRAY).sizeDp(18), null, null, null);
    	mTextView_videolossrate = (TextView) getActivity().findViewById(R.id.TextView_videolossrate);
    	mTextView_videolossrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_download).color(Color.GRAY).sizeDp(18), null, null, null);
    	mTextView_videoremotelossrate = (TextView) getActivity().findViewById(R.id.TextView_videoremotelossrate);
    	mTextView_videoremotelossrate.setCompoundDrawables(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_file_upload).color(Color.GRAY).sizeDp(18), null, null, null);
    	mImageView_callvideoquality = (ImageView) getActivity().findViewById(R.id.ImageView_callvideoquality);

    	mButton_hang = (ImageButton) getActivity().findViewById(R.id.Button_vc_hang);
    	mButton_stopvideo = (ImageButton) getActivity().findViewById(R.id.Button_vc_stopvideo);
    	mButton_hang.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_call_end).color(Color.WHITE).sizeDp(48));
    	mButton_stopvideo.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
    			.icon(GoogleMaterial.Icon.gmd_videocam_off).color(Color.WHITE).sizeDp(48));
    	// Both buttons stay hidden until the first tap on the remote view.
    	mButton_hang.setVisibility(View.INVISIBLE);
    	mButton_stopvideo.setVisibility(View.INVISIBLE);
    	mButton_hang.setOnClickListener(this);
    	mButton_stopvideo.setOnClickListener(this);

    	mRemoteView.setOnTouchListener((view, event) -> onRemoteViewTouch(view, event));
    	mPreview.setPreviewCallback(mPreviewCallback);

    	try {
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    		videoOrientationCompatibility = new VideoOrientationCompatibility(prefs);
    		int result = getCameraDisplayOrientation();
    		mPreview.setRotateValue(result);
    	} catch (Exception e) {
    		AmsipLog.e(mTag,"Exception raised",e);
    	}
    }

    /**
     * Shows the action bar again, since onCreate hid it.
     */
    @Override
    public void onDestroy() {
    	AmsipLog.i(mTag,"lifecycle // onDestroy");

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) actionBar.show();

		super.onDestroy();
    }
    
    /**
     * While paused, every item is consumed and nothing happens. Switching cameras checks the
     * count, releases the current camera in a fixed order, flips the front or rear choice, opens
     * the other camera and restarts the preview.
     */
    @Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if(mAmsipCalls == null) return true;
		switch(item.getItemId()) {
    		case R.id.menu_switchcamera:
    			if(numberOfCameras <= 0) {
	        		try {
	        			AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
	        			builder.setIcon(new IconicsDrawable(getActivity().getApplicationContext())
	        						        .icon(GoogleMaterial.Icon.gmd_videocam_off)
	        						        .color(Color.DKGRAY)
	        						        .sizeDp(48));				
	        			builder.setMessage("You don't have any camera")
	        				   .setNeutralButton("Close", null);
	        			final AlertDialog dialog = builder.create();
	        			dialog.show();
	        		} catch (Exception e) {
						AmsipLog.e(mTag,"Exception raised",e);
	        		}
					return true;
    			}
    			
    			if(numberOfCameras <= 1) {
	        		try {
	        			AlertDialog.Builder builder = new  AlertDialog.Builder(getActivity());
	        			builder.setIcon(new IconicsDrawable(getActivity().getApplicationContext())
	        						        .icon(GoogleMaterial.Icon.gmd_videocam)
	        						        .color(Color.DKGRAY)
	        						        .sizeDp(48));				
	        			builder.setMessage("Only ONE camera")
	        				   .setNeutralButton("Close", null);
	        			final AlertDialog dialog = builder.create();
	        			dialog.show();
	        		} catch (Exception e) {
						AmsipLog.e(mTag,"Exception raised",e);
	        		}
					return true;
    			}
 	
    			if(mCamera!=null) {
    				// Clears the callback and stops the preview before release, so no frame
    				// arrives for a released camera. Resetting the format makes the next frame
    				// read the new size.
    				mCamera.setPreviewCallback(null);
    				mCamera.stopPreview();
    		        mPreview.setCamera(null);
    		        mCamera.release();
    				mCamera=null;
    				resetCameraFormat();
    			}

    			useFrontFacingCamera = useFrontFacingCamera==true?false:true;
    			mCamera=openCamera();
    			if(mCamera==null) return true;
    			
    		    mPreview.switchCamera(mCamera);
    	    	try {
    	    		mCamera.startPreview();
    	    	} catch (Exception e) {
    				AmsipLog.e(mTag,"Exception caused by startPreview()", e);
    			}
    			return true;

    		case R.id.menu_toggleprivacy:
    			mPrivacy=mPrivacy==true?false:true;
    			return true;
    		// Asks the service to add video to the active call; it returns false only when the
    		// service is missing.
    		case R.id.menu_restartvideo:
				final AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
				if(mAmsipService==null) return false;

    			AmsipCall call = null;
	    		for(AmsipCall tmpcall: mAmsipCalls) {
					if(tmpcall.getCid()>0)
    				if(tmpcall.getStatus() == 2) {
						call = tmpcall;
						break;
	    				}
	    		}
				if(call == null) return true;

				mAmsipService.addVideo(call);
				return true;
				
			// Cycles the rotation through 0 to 3: any value outside that range restarts at 0
			// first, then the increment wraps, so 3 becomes 0 and 1 becomes 2. The result is saved
			// under the current display orientation, with a flag for whether the current camera is
			// the front one.
			case R.id.menu_togglerotateselfviewimage:
				if(this.mImageRotation == 0
					|| this.mImageRotation == 1
					|| this.mImageRotation == 2
					|| this.mImageRotation == 3)
					;
				else
					this.mImageRotation = 0;
				
				this.mImageRotation++;
				
				if(this.mImageRotation>3)this.mImageRotation=0;

				boolean useFrontMirror=false;
				if(frontFacingCameraId == mCurrentCameraId) {
					useFrontMirror=true;
				}

				this.videoOrientationCompatibility.saveImageRotation(useFrontMirror, this.mCurrentDisplayRotation, this.mImageRotation);
				return true;
				    			
			default:
				return false;
			}
    }
    
	/**
	 * Order matters here: the thread is signalled first, then the camera is released so no more
	 * frames arrive, then the thread is joined for up to 1000 ms and its socket closed. Pending
	 * messages are then removed and the pool refilled, and finally the service listener and the
	 * call list are dropped.
	 */
	@Override
    public void onPause() {
		AmsipLog.i(mTag,"lifecycle // onPause");
		
		android.os.Process.setThreadPriority(oldpriority);

		super.onPause();

		this.mButton_hang.setClickable(false);
		this.mButton_stopvideo.setClickable(false);
		
		if(imagePoster!=null)
		{
			imagePoster.stopthread();
		}
		
		if(mCamera != null) {	
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
	        mPreview.setCamera(null);
	        mCamera.release();
			mCamera=null;
			resetCameraFormat();
		}

        if (imagePoster != null)
        {        	
        	try {
				imagePoster.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	imagePoster.releaseressource();
            imagePoster=null;
        }

        // put back the buffer lost with the pending messages
        if(imagePosterHandler!=null) {
        	AmsipLog.e(mTag, "available_object checking for message in the queue");
			// Discards any frame messages still queued; their buffer would never come back, so an
			// empty pool gets one new buffer.
			imagePosterHandler.removeCallbacksAndMessages(null);
			
			if(available_object!=null) {
	            if(available_object.peek() == null) {
					AmsipLog.e(mTag, "available_object.peek shows an empty BlockingQueue: Object was lost during stop");							
					AsyncImageObject lAsyncImageObject= new AsyncImageObject() ;
					if(!available_object.add(lAsyncImageObject)) {
		            	AmsipLog.e(mTag,"available_object.add failure");
					}            	
	            }			
			}
        }
        imagePosterHandler=null;
        
		AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
		if(mAmsipService != null) mAmsipService.setSpeakerModeOff();
		// The listener is removed before the list is cleared and set to null, so no later event
		// adds to it.
		if(mAmsipService != null) mAmsipService.removeListener(this);
		this.mAmsipCalls.clear();
		this.mAmsipCalls=null;
		this.mRemoteView.onPauseVideoDisplay();		
	}
    
    /**
     * Lowers the UI thread priority and opens the camera unless the account disables it. It
     * recreates the call list and registers for events, then switches on the speaker for an active
     * call with an established dialog when no headset is connected, and makes the buttons
     * clickable.
     */
    @Override
    public void onResume() {
		super.onResume();

		AmsipLog.i(mTag,"lifecycle // onResume");

		mStat_nb_outgoing_image=0;

		oldpriority=android.os.Process.getThreadPriority(android.os.Process.myTid());
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		if (mPreview == null) {
			return;
		}

		AmsipCall call=null;

		AmsipServiceBase mAmsipService = AmsipServiceBase.getService();
        AmsipAccount mAmsipAccount= mAmsipService!=null?mAmsipService.getAccount():null;
        
        if(mAmsipAccount != null && mAmsipAccount.key_video_disablecamera == false) {
			mCamera = openCamera();
			if(mCamera!=null) {
				// With a surface already available, the camera is switched in and started now;
				// otherwise it is only handed to the preview.
				if (mPreview.hasActiveSurface()) {
					mPreview.switchCamera(mCamera);
			    	try {
			    		mCamera.startPreview();
						AmsipLog.i(mTag,"mCamera.startPreview() ?");			    		
			    	} catch (Exception e) {
						AmsipLog.e(mTag,"Exception caused by startPreview()", e);
					}
				} else {
					mPreview.setCamera(mCamera);
				}
			}
        }

		if(mAmsipCalls==null) this.mAmsipCalls=new CopyOnWriteArrayList<AmsipCall>();
		
		if(mAmsipService != null) mAmsipService.addListener(this);

		for(AmsipCall tmpcall: this.mAmsipCalls) {
    		if(tmpcall.getCid()>0)
			if(tmpcall.getStatus() == 2) {
				call = tmpcall;
				break;
			}
		}
		
		// With no active call in the list, speaker mode and the buttons' clickable state are left
		// unchanged.
		if(call == null) return;

	    if(mAmsipService != null) {
	    	if (call.getDid()>0) {
		        if (!mAmsipService.IsHeadsetConnected())
		        	mAmsipService.setSpeakerModeOn();
	    	}
	    }
	  
		this.mButton_hang.setClickable(true);
		this.mButton_stopvideo.setClickable(true);
	}

    @Override
    public void onStart() 
    {
		super.onStart();
		AmsipLog.i(mTag,"lifecycle // onStart");
    }

	/**
	 * New calls are added to the list through the duplicate check in onNewAmsipCallEvent.
	 */
	@Override
	public void onAmsipEventCallNew(AmsipCall call) {
    	if(call==null) return;

		this.onNewAmsipCallEvent(call);
	}

	/**
	 * The remaining listener callbacks, except call removal, are required by the interface and
	 * ignore their events.
	 */
	@Override
	public void onAmsipEventCallOtherAnswerReceived(AmsipCall call) {
	}

	@Override
	public void onAmsipEventCallOtherRequestReceived(AmsipCall call) {
	}

	/**
	 * A removed call may make the fragment leave the screen when no active call is left.
	 */
	@Override
	public void onAmsipEventCallRemove(AmsipCall call) {
		this.onRemoveAmsipCallEvent(call);
	}

	@Override
	public void notifyAppStatus(int type, int value, String info) {
	}

	@Override
	public void onAmsipEventCallInitial2xxAnswerReceived(AmsipCall call) {
	}

	@Override
	public void onAmsipEventCallInitial2xxAnswerSent(AmsipCall call) {
	}

	@Override
	public void onAmsipEventCallInitial1xxAnswerReceived(AmsipCall call) {
	}
	
	@Override
	public void onAmsipEventCallMediaUpdate2xxAnswerSent(AmsipCall call) {
	}

	@Override
	public void onAmsipEventCallMediaUpdate2xxAnswerReceived(AmsipCall call) {
	}

	@Override
	public void onRegistrationEvent(int reg_id, String msg, int type,
			String reason) {
	}

}
