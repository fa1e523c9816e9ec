/*
 * Wraps WebView so a single listener hears about scroll changes and display refreshes. Each
 * touch-down nudges the scroll position by one pixel and back, which makes the view repaint and
 * reports two scroll changes, the second back to the start. Refreshes are reported from
 * invalidate, but only once the page has content.
 */
package com.valtalia.enews.activities.pageview.digital.span;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class DigitalWebView extends WebView {

    public interface Listener {
        void pageScrolled( int l, int t, int oldl, int oldt );
        void pageRefreshed();
    }

    private Listener listener;

    public DigitalWebView( Context context ) {
        super( context );
    }

    public void setListener( Listener listener ) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged( int l, int t, int oldl, int oldt ) {
        super.onScrollChanged( l, t, oldl, oldt );
        if ( listener != null ) {
            listener.pageScrolled( l, t, oldl, oldt );
        }
    }

    /**
     * Little trick to cause webview to refresh the display : any scroll will do
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {

        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            // The original offset is kept so the one-pixel nudge leaves the view exactly where it
            // was.
            int scrollY = getScrollY();
            scrollTo( getScrollX(), getScrollY() + 1 );
            scrollTo( getScrollX(), scrollY );
        }
        return super.onTouchEvent( event );
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // A zero content height means nothing is laid out yet, so refreshes before that point are
        // not reported.
        if ( getContentHeight() > 0 ) {
            if ( listener != null ) {
                listener.pageRefreshed();
            }
        }
    }

}
