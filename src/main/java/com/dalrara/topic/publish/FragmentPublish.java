/*
 * Shows the publish page by inflating a fixed layout and returning it, with no views wired, no
 * data loaded and no state kept.
 */
package com.dalrara.topic.publish;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrara.topic.R;

public class FragmentPublish extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_publish, container, false);
    }
}
