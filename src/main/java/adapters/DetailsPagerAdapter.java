package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.fragments.LoginPhoneFragment;

import app.fragments.LoginEmailFragment;
import androidx.fragment.app.FragmentPagerAdapter;

public class DetailsPagerAdapter extends FragmentPagerAdapter {
    private final int pageCount;

    public DetailsPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public int i() {
        return pageCount;
    }

    @Override
    public Fragment y(int position) {
        // Only positions 0 and 1 produce a fragment, the email page first and then the phone page.
        // Every other position returns null.
        switch (position) {
            case 0:
                return new LoginEmailFragment();
            case 1:
                return new LoginPhoneFragment();
            default:
                return null;
        }
    }
}
