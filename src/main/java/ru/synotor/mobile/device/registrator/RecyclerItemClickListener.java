/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. Each event passed
 * to onInterceptTouchEvent goes to the GestureDetector built in the constructor. A single tap
 * makes the detector return true, so the intercept method reports onItemClick for the child under
 * the finger and consumes the event. A long press is reported from the detector's own onLongPress.
 * Both callbacks get the child's adapter position.
 */
package ru.synotor.mobile.device.registrator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public static interface OnItemClickListener{
        public void onItemClick(View view, int position);
        public void onLongItemClick(View view, int position);
    }

    public final OnItemClickListener itemClickListener;
    public final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView,
                            OnItemClickListener onItemClickListener){
        this.itemClickListener = onItemClickListener;
        gestureDetector =
                new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Returning true makes gestureDetector.onTouchEvent report a completed
                        // single tap, which is the condition that fires onItemClick in
                        // onInterceptTouchEvent.
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                        if (child != null && itemClickListener != null) {
                            itemClickListener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
                        }
                    }
                });

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuit order, the detector is fed only events that land on a child
        // while a listener is set, so touches on empty space never reach it.
        if (childView != null && itemClickListener != null && gestureDetector.onTouchEvent(e)) {
            itemClickListener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            // Returning true intercepts the tap, so the RecyclerView does not also handle it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
