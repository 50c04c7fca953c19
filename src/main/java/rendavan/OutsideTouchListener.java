/*
 * Touch listener that lets touches inside a content area pass through and hands the others to a
 * dialog. The area is the bounds of the touched view's android.R.id.content child, moved by the
 * left and top of the rect captured at construction.
 */
package rendavan;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener
{
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;


    public OutsideTouchListener(Dialog dialog, Rect rect)
    {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        ViewConfiguration vc = ViewConfiguration.get(dialog.getContext());
        this.touchSlop = vc.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Looked up on every touch, so the current layout of the content view is used.
        View decorView = view.findViewById(android.R.id.content);
        // With rect left 100 and top 50 and content at 0,24 sized 300 by 200, the area spans x 100
        // to 400 and y 74 to 274; a touch at 120,80 lies inside.
        int x1 = left + decorView.getLeft();
        int x2 = x1 + decorView.getWidth();
        int y1 = top + decorView.getTop();
        int y2 = y1 + decorView.getHeight();
        RectF rect = new RectF(x1, y1, x2, y2);
        // RectF.contains includes the left and top edges but not the right and bottom ones.
        if (rect.contains(event.getX(), event.getY()))
        {
            // Touch inside the content area
            return false;
        }
        else
        {
            // Touch outside the content: forward it to the dialog
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            // The copy from obtain lets the action be changed without altering the event being
            // delivered.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // A release outside the content is reported as ACTION_OUTSIDE
                cancelEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            // Runs for every forwarded event, down and move included, not only for the release.
            view.performClick();
            // The dialog's result decides whether this listener reports the event as consumed.
            return dialog.onTouchEvent(cancelEvent);
        }
    }
}
