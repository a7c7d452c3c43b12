package com.dalnemex.touch;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Date;

/**
 * Turns a ListView into one which can support swipe for action.  The action is defined as a touch event
 * starting on the view with another on the same view to the left at high enough speed which causes this view to
 * scroll to the left.  An action view which was provided in the constructor of this class is then shown next to
 * the view which was swiped.
 */
public class SwipeForActionListViewTouchListener implements View.OnTouchListener {

  private Context mContext = null;
  private ListView mListView = null;
  private ViewGroup mListViewContainer = null;
  private View mActionView = null;
  private Button mActionButton = null;

  private SwipeForActionCallbacks mCallbacks;

  private float mDownX = 0;
  private long mDownT = 0;
  private View mDownView = null;
  private View mSwipedView = null;

  private int mSelectedPosition = 0;

  public interface SwipeForActionCallbacks {
    public void onClick(int position);
  }

  /**
   * Constructor
   *
   * @param context The context this view is in.
   * @param listView The list view which contains the items we will swipe.
   * @param callbacks The callbacks invoked when the action button is clicked.
   * @param actionResourceId The resource id of the action view.
   * @param actionButtonId The button view id found inside the action view.
   */
  public SwipeForActionListViewTouchListener(Context context, ListView listView, SwipeForActionCallbacks callbacks,
                                             int actionResourceId, int actionButtonId) {
    this.mContext = context;
    this.mListView = listView;
    mCallbacks = callbacks;

    //add the view
    LayoutInflater inflater =
      (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mActionView = inflater.inflate(actionResourceId, null);
    mActionButton = (Button) mActionView.findViewById(actionButtonId);
    mActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This reports the position recorded by the last swipe.
        mCallbacks.onClick(mSelectedPosition);
      }
    });

    // The action view is parked, hidden, in the list's parent. This gives it layout params before
    // it is first moved into a row.
    mListViewContainer = (ViewGroup) mListView.getParent();

    mListViewContainer.addView(mActionView);

    mActionView.setVisibility(View.INVISIBLE);
  }

  // Size of the action view in dp.
  private int mActionViewWidth = 70;

  public AbsListView.OnScrollListener createScrollListener() {
    return new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any change in scroll state cancels a pending touch and slides back the swiped row,
        // because rows move or get reused during a scroll.
        mDownView = null;
        setSwiped(null);
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
}

  };
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    boolean returnValue = true;

    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN: {
      int[] listViewCoords = getTouchCoordinates(event);

      mDownView = findViewForLocation(listViewCoords);

      if (mDownView != null) {
        //start of touch
        mDownX = event.getRawX() * event.getXPrecision();
        mDownT = new Date().getTime();
      }
      break;
    }
    case MotionEvent.ACTION_UP: {
      if (mDownView != null) {
        int[] listViewCoords = getTouchCoordinates(event);
        View swipeCurrentSelectedView = findViewForLocation(listViewCoords);

        if (mDownView == swipeCurrentSelectedView) {
          //if up is within our down view
          float upX = event.getRawX() * event.getXPrecision();
          long upT = new Date().getTime();
          // Velocity is x units per millisecond, with both x values scaled the same way. For
          // example, 60 units left in 200 ms gives -0.3, which counts as a left swipe. If both
          // times are equal, the float division gives an infinity or NaN, and NaN passes neither
          // threshold.
          float vel = (upX - mDownX) / (upT - mDownT);
          if (vel < -0.05F) {
            //swipe is right to left

            //calculate position properly
            ListView listView = (ListView)mDownView.getParent();
            // List children are only the visible rows, so the adapter position is the first
            // visible position plus the child index.
            mSelectedPosition = listView.getFirstVisiblePosition() + listView.indexOfChild(mDownView);

            setSwiped(mDownView);
          } else if (mDownView == mSwipedView && vel > 0.05F) {
            setSwiped(null);
          } else {
            // Anything that is not a swipe is passed to the view's own handling, for example a
            // normal tap.
            view.onTouchEvent(event);
          }
        } else {
          //Up view is not equal to down view
          returnValue = false;
        }
      } else {
        returnValue = false;
      }
      break;
    }
    // Returning false for moves and other actions lets the list keep scrolling.
    default: {
      returnValue = false;
    }
    }
    return returnValue;
  }

  public void swipe(View view) {
    if (view == null) {
      setSwiped(null);
    } else {
      //calculate position properly
      ListView listView = (ListView)view.getParent();
      mSelectedPosition = listView.getFirstVisiblePosition() + listView.indexOfChild(view);

      setSwiped(view);
    }
  }

  private boolean animating = false;

  /**
   * Sets the view as swiped, if no view is passed in then unswipes all.
   *
   * @param view The swiped view or null if swipe is about removing the swiped view.
   */
  private void setSwiped(final View view) {
    // Requests that arrive while a slide is running are dropped, not queued.
    if (!animating) {

        if (view != null) {

          if (mSwipedView != null) {
            //remove it and add it
            unsetViewSwiped(null, new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {

              }

              @Override
              public void onAnimationRepeat(Animator animation) {

              }

              @Override
              public void onAnimationEnd(Animator animation) {
                setSwiped(view);
              }

              @Override
              public void onAnimationCancel(Animator animation) {

              }
            });
          } else {
            setViewSwiped(view, null);
          }
        } else {
          if (mSwipedView != null) {
              unsetViewSwiped(view, null);
          }
        }
    }
  }

  /**
   * Sets a new view as swiped.
   *
   * @param view The view to set swiped.
   * @param listener The listener to get callbacks too.
   */
  private void setViewSwiped(final View view, final Animator.AnimatorListener listener) {
    // Action view width converted from dp to pixels.
    final int calculatedActionViewWidth = (int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, mActionViewWidth, mContext.getResources().getDisplayMetrics());

    //one time removal of action view from main view
    if (mListViewContainer != null) {
      // This runs on the first swipe only. Setting the container to null below stops the action
      // view from being pulled out of the parent again.
      mListViewContainer.removeView(mActionView);
      mActionView.setVisibility(View.VISIBLE);

      ViewGroup.LayoutParams actionViewParams = mActionView.getLayoutParams();
      actionViewParams.width = calculatedActionViewWidth;

      mListViewContainer = null;
    }

    view.animate().translationX(-calculatedActionViewWidth).setDuration(150).setListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        // The row must be a LinearLayout. It is widened by the action width so the action view,
        // appended at its end, fills the gap left by the slide.
        LinearLayout linearLayout = (LinearLayout)view;
        ViewGroup.LayoutParams viewParams = linearLayout.getLayoutParams();
        viewParams.width = linearLayout.getWidth() + calculatedActionViewWidth;


        // add the actionView to linear layout to animate
        linearLayout.addView(mActionView);

        // Make sure that they are the same height
        ViewGroup.LayoutParams actionViewParams = mActionView.getLayoutParams();
        // The action view copies the row's layout height so both are the same height.
        actionViewParams.height = viewParams.height;

        mSwipedView = view;
        animating = true;

        if (listener != null) {
          listener.onAnimationStart(animation);
        }
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        if (listener != null) {
          listener.onAnimationRepeat(animation);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Reset the width of the view to the width of the list.
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        // After the slide, the row's width goes back to the list width. The row must be a direct
        // child of a ListView.
        viewParams.width = ((ListView)view.getParent()).getWidth();

        mSwipedView = view;
        animating = false;

        if (listener != null) {
          listener.onAnimationEnd(animation);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        if (listener != null) {
          listener.onAnimationCancel(animation);
        }
      }
    });
  }

  /**
   * Unsets swiped mode for currently swiped view.
   *
   * @param listener The listener to get callbacks too.
   * @param view The view recorded as swiped once the animation ends.
   */
  private void unsetViewSwiped(final View view, final Animator.AnimatorListener listener) {

    mSwipedView.animate().translationX(0).setDuration(150).setListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        animating = true;

        if (listener != null) {
          listener.onAnimationStart(animation);
        }
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        if (listener != null) {
          listener.onAnimationRepeat(animation);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        ViewManager viewGroup = (ViewManager)mSwipedView;

        viewGroup.removeView(mActionView);

        // Passing null here clears the swiped row, and passing a view records that view instead.
        mSwipedView = view;

        // Clear the flag before notifying the listener. The chained setSwiped(view) call in
        // setSwiped would otherwise be dropped while animating is still true.
        animating = false;

        if (listener != null) {
          listener.onAnimationEnd(animation);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        if (listener != null) {
          listener.onAnimationCancel(animation);
        }
      }
    });
  }

  /**
   * From this touch event get the touch coordinates.
   *
   * @param event The touch event from the touch event.
   * @return The touche coordinated in an int array in the format of [x, y]
   */
  private int[] getTouchCoordinates(MotionEvent event) {
    int x = (int)event.getRawX();
    int y = (int)event.getRawY();

    // map to the coordinates of the list view
    int[] coords = mapToListFromScreenCoords(x, y);

    return coords;
  }

  /**
   * Finds the child of the list view which contains the location.
   *
   * @param location The int array of list relative coordinates.  Require first int to be
   *                 x coodinate and second to be y.
   * @return The view found for the location, or null if none.
   */
  private View findViewForLocation(int[] location) {
    int subViewCount = mListView.getChildCount();

    View foundView = null;
    for (int i = 0; i < subViewCount; ++i) {
      View subView = mListView.getChildAt(i);

      Rect listViewRect = new Rect();
      listViewRect.right  = subView.getRight();
      listViewRect.top    = subView.getTop();
      listViewRect.left   = subView.getLeft();

      listViewRect.bottom = subView.getBottom();

      // The first child whose bounds contain the point is returned. A point in a divider or empty
      // area gives null.
      if (listViewRect.contains(location[0], location[1])) {
        foundView = subView;
        break;
      }
    }
    return foundView;
  }


  /**
   * Takes screen coordinates and applies an adjustment so that they are list relative.
   *
   * @param x The x value of raw coordinate.
   * @param y The y value of raw coordinate.
   * @return An array of list relative coordinates.
   */
  private int[] mapToListFromScreenCoords(int x, int y) {
    int coords[] = { x, y };

    // This gets the screen coordinates of the list view
    int listCoords[] = new int[2];
    mListView.getLocationOnScreen(listCoords);

    coords[0] -= listCoords[0];
    coords[1] -= listCoords[1];

    return coords;
  }
}
