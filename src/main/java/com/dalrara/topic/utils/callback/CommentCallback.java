package com.dalrara.topic.utils.callback;

import com.dalrara.topic.bean.CommentBean;

/**
 * A callback that gets the reply read as a CommentBean (code, msg, money ...).
 */
public abstract class CommentCallback extends JsonCallback<CommentBean> {
}
