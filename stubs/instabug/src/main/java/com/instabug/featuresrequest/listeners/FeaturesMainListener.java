package com.instabug.featuresrequest.listeners;

import androidx.fragment.app.Fragment;

/** Stand-in for the bug-reporting SDK's core: gives the feature list pages. */
public interface FeaturesMainListener {
    Fragment getPageFragment(int pageNumber);
}
