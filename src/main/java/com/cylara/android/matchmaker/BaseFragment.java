package com.cylara.android.matchmaker;

import android.support.v4.app.Fragment;

/**
 * Shared base for fragments; it adds nothing to Fragment.
 */
public class BaseFragment extends Fragment {
}
