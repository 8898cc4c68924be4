/*
 * Supplies a fragment pager whose page count is fixed by the caller. Position 0 builds a region
 * login page that receives the registration listener, and position 1 builds a phone login page.
 * Each call to getItem constructs a new fragment.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.fragments.LoginPhoneFragment;

import app.fragments.RegionLoginFragment;
import app.registration.RegistrationListener;
import androidx.fragment.app.FragmentPagerAdapter;

public class DetailsPagerAdapter extends FragmentPagerAdapter {
    private final int pageCount;
    private final RegistrationListener emailLoginListener;

    public DetailsPagerAdapter(FragmentManager fm, int pageCount, RegistrationListener emailLoginListener) {
        super(fm);
        this.pageCount = pageCount;
        this.emailLoginListener = emailLoginListener;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 produce a page; any other position yields null.
        switch (position) {
            case 0:
                return new RegionLoginFragment(emailLoginListener);
            case 1:
                return new LoginPhoneFragment();
            default:
                return null;
        }
    }
}
