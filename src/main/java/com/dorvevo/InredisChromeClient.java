/*
 * Plays a web page's full-screen video natively: when the WebView offers a custom view whose
 * focused child is a VideoView, the activity's content is swapped from the main container to that
 * view and playback starts. Completion, an error or a call to Stop each stop the player, hide the
 * video, tell the WebView through the saved callback and set the main container back as content.
 * The shared fields and the player listeners are set only in onShowCustomView, so the other paths
 * depend on it having run first.
 */
package com.dorvevo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

public class InredisChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private Activity interfazWeb;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private LinearLayout mErrorConsoleContainer;
    private LinearLayout mContentView;
    private VideoView mCustomVideoView;
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(480, 320, Gravity.CENTER);

    public InredisChromeClient(Activity activity) {
        interfazWeb = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        System.out.println("onShowCustomView");
        super.onShowCustomView(view, callback);
        // Anything other than a FrameLayout whose focused child is a VideoView gets no content
        // swap and no playback.
        if (view instanceof FrameLayout) {
            this.mCustomViewContainer = (FrameLayout) view;
            this.mCustomViewCallback = callback;
            mContentView = (LinearLayout) this.interfazWeb.findViewById(R.id.mainContainer);
            if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
                mCustomVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
                mContentView.setVisibility(View.GONE);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                interfazWeb.setContentView(mCustomViewContainer);
                mCustomVideoView.setOnCompletionListener(this);
                mCustomVideoView.setOnErrorListener(this);
                mCustomVideoView.start();
                System.out.println("player video");
            }
        }

    }
    @Override
    public void onHideCustomView() {

        // Keyed on the video field, which is cleared below, so a second call after the view is
        // hidden does nothing.
        if (mCustomVideoView != null) {
            mCustomVideoView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomVideoView);
            mCustomVideoView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
        }

    }
    public void Stop(){
        // Stop does nothing unless a video was shown and not yet hidden.
        if(mCustomVideoView!=null && mCustomViewContainer!=null && interfazWeb!=null && mContentView!=null){
            mCustomVideoView.stopPlayback();
            mCustomViewContainer.setVisibility(View.GONE);
            this.onHideCustomView();
            interfazWeb.setContentView(mContentView);
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        mCustomViewContainer.setVisibility(View.GONE);
        this.onHideCustomView();
        interfazWeb.setContentView(mContentView);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.stop();
        // Swapped back as on completion, so the page shows again and the callback is told.
        mCustomViewContainer.setVisibility(View.GONE);
        this.onHideCustomView();
        interfazWeb.setContentView(mContentView);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

}
