/*
 * An empty platform Fragment subclass that adds nothing of its own.
 */
package com.welrevex.reindeer.fragment;

import android.app.Fragment;

public class RulesFragment extends Fragment {
}
