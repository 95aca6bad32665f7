/*
 * Confirmation screen after joining a topic: reads the topic id, album id, award and title from
 * its intent. When an award extra is present it opens TopicJoinPrizeActivity on top at once. Its
 * two handlers open the topic's album list or the album's detail, then finish this screen.
 */
package com.dalrara.topic.publish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

public class TopicJoinOkActivity extends BaseActivity {
	
	String topic_id,topic_title,album_id,award;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_join_ok);
		Intent intent = getIntent();
		topic_id = intent.getStringExtra(TomoUtil.intent_param_topicid);
		album_id = intent.getStringExtra(TomoUtil.intent_param_albumid);
		award = intent.getStringExtra(TomoUtil.intent_param_money);
		
		topic_title = intent.getStringExtra(TomoUtil.intent_param_topic_title);
		
		// Tests presence rather than value, so any intent carrying the money extra opens the prize
		// screen.
		if(intent.hasExtra(TomoUtil.intent_param_money)){
			go2prize ();
		}
	}
	
	private void go2prize () {
		Intent intent = new Intent(context,TopicJoinPrizeActivity.class);
		intent.putExtra(TomoUtil.intent_param_topicid, topic_id);
		intent.putExtra(TomoUtil.intent_param_money, award);
		intent.putExtra(TomoUtil.intent_param_topic_title, topic_title);
		startActivity(intent);
	}
	
	public void goTopicAlbumlist(View view){
		Intent intent = new Intent(context, TopicAlbumListActivity.class);
		intent.putExtra(TomoUtil.intent_param_topicid, topic_id);
		startActivity(intent);
		// Finishing here keeps this confirmation screen out of the back stack.
		finish();
	}
	
	public void goTopicAlbumDetail(View view){
		Intent intent = new Intent(context, AlbumDetailActivity.class);
		intent.putExtra(TomoUtil.intent_param_albumid, album_id);
		intent.putExtra("fenxiang", true);
		startActivity(intent);
		finish();
	}
}
