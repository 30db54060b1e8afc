package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout, under its shrunk member names: a FrameLayout
 * whose child with a layout_gravity of start is a drawer, hidden until it is opened.
 */
public class DrawerLayout extends FrameLayout {

    /** Told when a drawer opens or closes. */
    public interface Listener {
        void onDrawerChanged(boolean open);
    }

    private Listener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        drawer(android.view.Gravity.START).setVisibility(GONE);
    }

    private View drawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity == gravity) {
                return child;
            }
        }
        throw new IllegalArgumentException("No drawer with gravity " + gravity);
    }

    /** Whether the drawer with that gravity is open. */
    public boolean e(int gravity) {
        return drawer(gravity).getVisibility() == VISIBLE;
    }

    public void open(int gravity) {
        show(gravity, true);
    }

    /** Closes the drawer with that gravity. */
    public void a(int gravity) {
        show(gravity, false);
    }

    private void show(int gravity, boolean open) {
        View drawer = drawer(gravity);
        drawer.setVisibility(open ? VISIBLE : GONE);
        drawer.bringToFront();
        if (listener != null) {
            listener.onDrawerChanged(open);
        }
    }

    /** Takes the listener, such as the drawer toggle. */
    public void a(Listener listener) {
        this.listener = listener;
    }
}
