package app.fragments;

import androidx.fragment.app.Fragment;

/**
 * Names the back stack entry of a screen opened for an organisation from a deep link
 * (AppUtils.replaceFragmentForOrg).
 */
public class DeepLinkNavigationFragment extends Fragment {
    public static final String TAG = "DeepLinkNavigationFragment";
}
