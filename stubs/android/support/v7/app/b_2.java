package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Toolbar;

/**
 * Stand-in for the support library's action bar drawer toggle, under its shrunk name: the
 * toolbar's navigation button opens and closes the start drawer.
 */
public class b_2 implements DrawerLayout.Listener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;

    public b_2(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescription,
               int closeDescription) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
    }

    @Override
    public void onDrawerChanged(boolean open) {
        toolbar.setNavigationContentDescription(activity.getString(open ? closeDescription : openDescription));
    }

    /** Puts the navigation button on the toolbar, in step with the drawer. */
    public void b() {
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        onDrawerChanged(drawerLayout.e(Gravity.START));
        toolbar.setNavigationOnClickListener(v -> {
            if (drawerLayout.e(Gravity.START)) {
                drawerLayout.a(Gravity.START);
            } else {
                drawerLayout.open(Gravity.START);
            }
        });
    }
}
