/*
 * Shows the local and peer call video in an OpenGL surface, with a solid background behind two YUV
 * video items that all share one GLBaseRenderer. showPreview installs a renderer listener. Its
 * onSurfaceChanged records the size, sets the local video aspect and raises the surfaceChanged
 * flag. The next onDrawFrame then runs initViews on the GL thread, which rebuilds the background
 * and video items and registers CallService render adapters that push incoming frames into them.
 * calculateVideoRect picks the layout from CallState, and the connection and camera handlers
 * change blur and repaint the stored last frames.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IChatPreview;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.VideoRenderAdapter;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseView;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.gameengine.opengl.GLSolidRectFrame;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.ObjectGetter;
import me.torrenor.mobilecg.handler.PreviewHelper;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IPreviewHelper;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipImage;

public class ChatPreview extends AbstractLivePreview implements IChatPreview {

    IVoipAndroidManager voipAndroidManager;
	ISystemStatus systemStatus;
	ICallService callService;
	IEventSender eventSender;
	
	public IConfig configHandler;
	
	ICamera cameraHandler;
	
	IPreviewHelper previewHelper;
	
    GLSurfaceView surfaceView;
    GLBaseRenderer renderer;
    YUVVideoDisplayItemImp myVideo;
    YUVVideoDisplayItemImp peerVideo;
    GLSolidRectFrame background;
	
	/**
	 * Last size reported by onSurfaceChanged; both stay 0 until the first callback, which is why
	 * showPreview checks them before setting the local video.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Both are read from dimension resources in showPreview, so calculateVideoRect places rects
	 * without padding if it runs before that.
	 */
	private int padding;
	private int livingPadding;

	/**
	 * Set by showPreview, onSurfaceChanged and invalidate, and cleared only in onDrawFrame after
	 * initViews has run, so any number of requests collapses into one rebuild on the GL thread.
	 */
	private boolean surfaceChanged;
	
	@Override
	void init()
	{
		super.init();
		// Each handler is fetched through its getInstance_ factory; the fields stay null until
		// init runs, and every method below depends on them.
		configHandler = ConfigHandler.getInstance_(context);
		voipAndroidManager = VoipAndroidManager.getInstance_(context);
		systemStatus = SystemStatus.getInstance_();
		eventSender = EventSender.getInstance_();
		cameraHandler = CameraHandler.getInstance_(context);
		callService = CallServiceHandler.getInstance_();
		previewHelper = PreviewHelper.getInstance_(context, this);
	}
	
	protected ChatPreview(Context context) {
		super(context);
	}
	
	/**
	 * Builds a new preview on each call rather than returning a shared one.
	 */
	public static ChatPreview getInstance_(Context context) {
        return new ChatPreview(context);
    }

	/**
	 * These lifecycle hooks are empty; the preview is driven only by the renderer listener and the
	 * handler callbacks below.
	 */
	@Override
	public void end(){}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onStateChange() {}
    
	@Override
	public void showPreview(ViewGroup parent_, GLBaseRenderer renderer_, GLSurfaceView surfaceView_) 
	{
		// Dropping the old items makes loadBackground build a fresh background and keeps loadVideo
		// from removing views that belonged to an earlier renderer.
		peerVideo = null;
		myVideo = null;
		background = null;

        surfaceView = surfaceView_;
        renderer = renderer_;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_dimen_20);
        livingPadding = context.getResources().getDimensionPixelOffset(R.dimen.solrofen_dimen_4);

        CallService.getInstance().resumePreview();

		// Forces initViews on the first drawn frame even before any size callback, using whatever
		// size is already recorded.
		surfaceChanged = true;
		renderer_.setListener(new GLBaseRenderer.StateListener() {
			
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, final int width, final int height) {
            	surfaceWidth = width;
        		surfaceHeight = height;
        		Utils.debugFormat("onSurfaceChanged %d,%d",width,  height);
        		surfaceChanged = true; 
                // The local video aspect is taken from the rect the layout will give my video, so
                // it follows the living or not-living layout at the moment of the size change.
                Rect localRect = calculateVideoRect(true);
                voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.MEDIUM, previewHelper.getAspect(localRect.width(), localRect.height()));
                eventSender.sendChatPreviewSurfaceChange(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Views are rebuilt on the GL thread after a size change, unless the app is in background
                if (surfaceChanged && !MainApp.wasInBackground) {
                	initViews(surfaceWidth, surfaceHeight);
                	// While the app was in background the flag stays set, so the rebuild happens
                	// on the first frame drawn after returning.
                	surfaceChanged = false;
                }
            }

			@Override
			public void onDestroyed() {
				
			}
            
        });
		
        // Attaching the surface view is what lets the GL surface be created and the listener
        // callbacks start.
        parent_.addView(surfaceView);
        
        // onSurfaceChanged sets the local video once the new listener runs; here it is set
        // only when a size from an earlier surface is already known.
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            Rect myRect = calculateVideoRect(true);
            voipAndroidManager
                    .setLocalVideo(VoipAndroid.WindowSizeLevel.MEDIUM, previewHelper.getAspect(myRect.width(), myRect.height()));
        }
        callService.setRemoteVideoLevel(VoipAndroid.WindowSizeLevel.MEDIUM);
	}

	public void initViews(int surfaceWidth, int surfaceHeight)
	{
		// Runs on the GL thread from onDrawFrame, since it creates and registers GL views.
		Utils.debugFormat("ChatPreview initViews width:%d,height:%d",surfaceWidth,surfaceHeight);
		
		loadBackground(surfaceWidth,surfaceHeight);
		loadVideo(surfaceWidth,surfaceHeight);
		// Adapters are installed last so that frames arriving afterwards render into the items
		// just created.
		setVideoRender();
	}
	
	public void setVideoRender()
	{
		// Local frames are rendered with true as the second argument, and the last argument is 0
		// for a front camera and 1 otherwise.
		CallService.getInstance().setMyRender(new VideoRenderAdapter(){
			
			@Override
            public void render(VoipImage data, boolean reRender) {
                if (myVideo != null) {
                    myVideo.render(data, true, data.rotation, data.isFrontCamera ? 0 : 1);
                }
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                super.startFlipAnimation(callBack);
				// No per-view animation runs for the local video; the callback is told the angle
				// is 0 straight away, with the same 600 ms value used for the peer flip.
				callBack.angleChanged(0f, 600L, 600L);
            }

			@Override
			public void setBlurRect(int width, int height, int targetWidth,
					int targetHeight) {
				if (myVideo != null) {
					myVideo.setBlurRect(width, height, targetWidth, targetHeight);
				}
			}
			
			
		});
		// Peer frames use the same camera mapping as local frames, but with false as the second
		// argument.
		CallService.getInstance().setPeerRender(new VideoRenderAdapter(){
			
			@Override
            public void render(VoipImage data, boolean reRender) {
                if (peerVideo != null) {
                    peerVideo.render(data, false, data.rotation, data.isFrontCamera ? 0 : 1);
                }
            }

            @Override
            public void startFlipAnimation(GLFlipAnimation.CallBack callBack) {
                if (peerVideo != null) {
                    for (GLBaseView view : peerVideo.getView()) {
                    	// Each GL view of the peer item gets its own 600 ms flip that is set to
                    	// recover at the end, all sharing the one callback.
                    	GLFlipAnimation flipAnimation = new GLFlipAnimation(
								1, 600L, callBack);
                        flipAnimation.setIsRecoveryAtEnd(true);
                        view.startGLAnimation(flipAnimation);
                    }
                }
            }

			@Override
			public void setBlurRect(int width, int height, int targetWidth,
					int targetHeight) {
				if (peerVideo != null) {
					peerVideo.setBlurRect(width, height, targetWidth, targetHeight);
				}
			}
			

		});
		// Repaints the peer item with the stored last frame so it is not blank until live frames
		// arrive.
		showLastFrame();
	}

    private void showLastFrame() {
        // Only while living, because before that the peer rect is empty; the stored frame arrives
        // through the getter and is cast to VoipImage.
        if(CallState.getInstance().isLiving()) {
            systemStatus.getLastPeerFrame(new ObjectGetter() {

                @Override
                public void getter(Object object) {
                    VoipImage lastFrame = (VoipImage) object;

                    if (peerVideo != null) {
                        peerVideo.render(lastFrame, false, lastFrame.rotation, lastFrame.isFrontCamera ? 0 : 1);
                    }
                }
            });
        }
    }
	
	public void loadBackground(int surfaceWidth, int surfaceHeight)
	{
		// The background is created once per showPreview and afterwards only resized and re-added
		// on each rebuild.
		if (background == null) {
			int color = context.getResources().getColor(R.color.solrofen_group_video_background);
	        background = new GLSolidRectFrame(renderer, surfaceWidth, surfaceHeight, new Rect(0,0,surfaceWidth,surfaceHeight), color);
		}
        background.setActive(true);
        
        background.setBorderRect(0, 0, surfaceWidth, surfaceHeight);
        renderer.addViews(background.getView());
	}
	

	public void loadVideo(int surfaceWidth,int surfaceHeight)
	{
		// Views of the previous items are removed before new ones are built at the current surface
		// size.
		if (myVideo != null) {
			renderer.removeViews(myVideo.getView());
		}

		if (peerVideo != null) {
			renderer.removeViews(peerVideo.getView());
		}
		
        // In the not-living state the peer item gets the empty rect, so only my video occupies
        // space.
        myVideo = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight,calculateVideoRect(true), 0);
        peerVideo = new YUVVideoDisplayItemImp(renderer, surfaceWidth, surfaceHeight, calculateVideoRect(false), 0);
        myVideo.setBorderRect(calculateVideoRect(true));
        peerVideo.setBorderRect(calculateVideoRect(false));
        myVideo.setNewActive(true);
        peerVideo.setNewActive(true);
        renderer.addViews(myVideo.getView());
        renderer.addViews(peerVideo.getView());

        
	}
	
	/**
	 * Before going live only my video is shown, centered with a 2:3 aspect; while living
	 * both videos are placed side by side.
	 */
	public Rect calculateVideoRect(boolean isMy) {
        // videoWidth holds the vertical extent and videoHeight the horizontal one; for a 1200x900
        // surface with padding 40, my rect is (300,-20,900,880), which is 600 wide and 900 tall,
        // shifted up by half the padding.
        int videoWidth = surfaceHeight;
        int videoHeight = surfaceHeight * 2 / 3;

        if(CallState.getInstance().isNotLiving()) {
            if(isMy) {
                videoWidth = surfaceHeight;
            	videoHeight = surfaceHeight * 2 / 3;
                int left = (surfaceWidth - videoHeight) / 2;
                int top = (surfaceHeight - videoWidth) / 2 - padding / 2;
                return new Rect(left, top, left + videoHeight, top + videoWidth);
            } else {
            	return new Rect(0,0,0,0);
            }
        } else {
        	// With livingPadding 8 on a 1200x900 surface, each video is 588x884; mine is
        	// (8,8,596,892) and the peer is (604,8,1192,892), so the three gaps total 24.
        	videoWidth = (surfaceWidth - livingPadding * 3) / 2;
        	videoHeight = surfaceHeight - livingPadding * 2;
            if(isMy) {
                return new Rect(livingPadding, livingPadding, livingPadding + videoWidth, livingPadding + videoHeight);
            } else {
                return new Rect(livingPadding * 2 + videoWidth, livingPadding, surfaceWidth - livingPadding, livingPadding + videoHeight);
            }
        }
    }
	
	@Override
	public void handlePeerCameraStateChanged()
	{
		
	}
	
	@Override
    public void showPeerLastVideo(VoipImage yuvImage) {
        if(peerVideo != null) {
            // The last argument is always 0 here, whatever camera produced the frame.
            peerVideo.render(yuvImage, false, yuvImage.rotation, 0);

        }
    }

	@Override
	public void switch2Voice()
	{
		
	}

	@Override
	public void repaint()
	{
		
	}

	@Override
	public void handleMyCameraChanged() {
		 // Repaints the last local frame after the camera state changes, fully blurred (0..1) when
		 // the camera is inactive and unblurred when it is active.
		 systemStatus.getLastFrame(new ObjectGetter() {

                 @Override
                 public void getter(Object object) {
                     VoipImage data = (VoipImage) object;
                     if(myVideo != null) {
                         if(cameraHandler.isActive()) {
                             myVideo.setBlurRect(0f, 0f, 0f, 0f);
                         } else {
                             myVideo.setBlurRect(0f, 0f, 1f, 1f);
                         }
                         myVideo.render(data, true, data.rotation, 0);
                     }
				 }
             });
	}
	
	@Override
	public void showLastFrame(GLYUVVideoFrame videoFrame, String url) {
	}

	@Override
	public void handleConnectionChanged(boolean disconnect) {
		if (peerVideo != null) {
			if (disconnect) {
				// A disconnect blurs the whole peer frame with an extra argument of 10; a
				// reconnect clears the blur, and showLastFrame then repaints the stored peer
				// frame.
				peerVideo.setBlurRect(0f, 0f, 1f, 1f, 10);
			} else {
				peerVideo.setBlurRect(0f, 0f, 0f, 0f);
			}
		}
		showLastFrame();
	}

	@Override
	public void invalidate() 
	{
		// Only marks the views for rebuild; the work happens on the next onDrawFrame unless the
		// app is in background.
		surfaceChanged = true;
	}

}
