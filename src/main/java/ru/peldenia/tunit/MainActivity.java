/*
 * Hosts every screen in the R.id.content container and switches screens on EventBus events. A
 * TransactionFragment pushes a screen onto the back stack and puts a back arrow in the toolbar. A
 * TransactionHomeFragment clears the back stack and shows one of four home screens with the menu
 * button. mHomeTitle is shared by the home switch and the back-stack listener, so emptying the
 * stack restores the home screen's title. The EventBus registration lasts from onCreate to
 * onDestroy.
 */
package ru.peldenia.tunit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.peldenia.tunit.ui.fragments.DashboardFragment;
import ru.peldenia.tunit.ui.fragments.HomeFragment;
import ru.peldenia.tunit.ui.fragments.SearchDeviceFragment;
import ru.peldenia.tunit.ui.fragments.ServiceToolsFragment;
import ru.peldenia.tunit.ui.fragments.SupportFragment;
import ru.peldenia.tunit.utils.SlidingMenuHelper;
import ru.peldenia.tunit.utils.ToolbarHelper;
import ru.peldenia.tunit.utils.TransactionFragment;
import ru.peldenia.tunit.utils.TransactionHomeFragment;

public class MainActivity extends FragmentActivity {

    // Title of the screen under the back stack, shown again when the back stack empties.
    private String mHomeTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Later code reaches the toolbar and the menu through ToolbarHelper.getInstance() and
        // SlidingMenuHelper.getInstance(), so both helpers are created here before any event uses
        // them.
        ToolbarHelper toolbar = new ToolbarHelper(this, findViewById(R.id.toolbar));
        toolbar.setClickListenerMenu(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlidingMenuHelper.getInstance().show();
            }
        });
        toolbar.setClickListenerBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // mHomeTitle is still empty at this point, so the first home screen shows no title.
        toolbar.showMainMenu(mHomeTitle);
        new SlidingMenuHelper((DrawerLayout) findViewById(R.id.drawer_layout));

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only popping the last pushed screen switches the toolbar from the back arrow
                // back to the menu button with the home title.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ToolbarHelper.getInstance().showMainMenu(mHomeTitle);
                }
            }
        });
        // On recreation the FragmentManager restores the earlier screens itself, and a new
        // HomeFragment here would replace the restored screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new HomeFragment()).commit();
        }
        // Registered last, so no transaction event is handled before the toolbar and the
        // back-stack listener exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(TransactionFragment transaction) {
        // addToBackStack lets the back button, and the toolbar's back arrow that calls
        // onBackPressed, return to the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, transaction.getFragment())
                .addToBackStack(null)
                .commit();
        ToolbarHelper.getInstance().showBack(transaction.getTitle());
    }

    @Subscribe
    public void onEvent(TransactionHomeFragment transaction) {
        Fragment fragment;
        // Index 0 is the dashboard, 1 support and 2 search. Any other index, for example 3, falls
        // to the service tools screen.
        switch (transaction.getIndex()) {
            case 0:
                fragment = new DashboardFragment();
                mHomeTitle = "";
                break;
            case 1:
                fragment = new SupportFragment();
                mHomeTitle = getString(R.string.support);
                break;
            case 2:
                fragment = new SearchDeviceFragment();
                mHomeTitle = getString(R.string.search);
                break;
            default:
                fragment = new ServiceToolsFragment();
                mHomeTitle = getString(R.string.settings);
                break;
        }
        // Clears every pushed screen first, so the chosen home screen becomes the base of the
        // stack and back does not return to old pushed screens.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        // Called directly because the back-stack listener does not fire when the stack was already
        // empty.
        ToolbarHelper.getInstance().showMainMenu(mHomeTitle);
    }
}
