/*
 * Hosts a single FragmentMyMsgList inside BaseListActivity, titled in initHead. onAttachFragment
 * keeps the first FragmentMyMsgList attached, and createFragment returns null once a fragment is
 * held, so only the first call creates a new instance.
 */
package com.dalrara.topic.activity.myCenter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalrara.topic.R;
import com.dalrara.topic.activity.BaseListActivity;
import com.dalrara.topic.fragment.listIm.FragmentMyMsgList;

public class MyMsgActivityNew extends BaseListActivity {
    Fragment fragment;

    @Override
    protected void handleIntent(Intent intent) {

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only the first FragmentMyMsgList attached is kept; later attaches do not replace it.
        if (this.fragment == null && fragment instanceof FragmentMyMsgList) {
            this.fragment = fragment;
        }
    }

    @Override
    protected void initHead(View view) {
        view.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText("私聊");
    }


    @Override
    protected Fragment createFragment() {
        if (fragment != null) {
            return null;
        }
        fragment = new FragmentMyMsgList();
        return fragment;
    }

    @Override
    public void onClick(View view) {
    }


}
