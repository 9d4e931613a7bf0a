// Stand-in for the obfuscated android.support.v4.app.a_2 = android.support.v4.app.ActionBarDrawerToggle (support-v4);
// a(View) / b(View) are its onDrawerOpened / onDrawerClosed hooks.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class a_2 extends ActionBarDrawerToggle {
    public a_2(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes,
            int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        a(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        b(drawerView);
    }

    /** onDrawerOpened */
    public void a(View drawerView) {
    }

    /** onDrawerClosed */
    public void b(View drawerView) {
    }
}
